/*
 * Builds a measure that picks, for each member of one level, which underlying measure to evaluate,
 * with an optional default measure and an optional above-level measure. The Factory turns the
 * member-to-measure map into a list of distinct dependencies plus integer positions into that
 * list, so the measure stores only indexes, and -1 marks an absent measure. computeType derives a
 * single output type from the types of all dependencies, and toMeasureDescription turns the
 * indexes back into measure names for a post-processor description. Every copy goes through the
 * singleton Factory, which reuses the index map and replaces only the metadata, the query
 * parameters or the dependencies, or appends an above-level measure.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperSwitchMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.operation.operator.Operators;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Selects the underlying measure to evaluate based on a level.
 *
 */
public class SwitchOnMeasure extends BaseCopperMeasure implements CopperSwitchMeasure {

	/**
	 * Positions in dependencies, one per level member; because they are found with List.indexOf, a
	 * member whose measure was null gets -1.
	 */
	private final Map<Object, Integer> memberToMeasureIndex;
	private final LevelIdentifier level;
	/**
	 * Position of the default measure in dependencies, or -1 when none was given.
	 */
	private final int defaultMeasureIndex;
	/**
	 * Position of the above-level measure in dependencies; the public create sets it to -1 and
	 * only createWithAboveLevelMeasure gives it a real position.
	 */
	private final int aboveLevelMeasureIndex;

	protected SwitchOnMeasure(
		final MeasureMetadata metadata,
		final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
		final LevelIdentifier level,
		final Map<Object, Integer> memberToMeasureIndex,
		final int defaultMeasureIndex,
		final int aboveLevelMeasureIndex,
		final List<IInternalCopperMeasure> dependencies) {
		super(dependencies, metadata, continuousQueryHandlerParameters);
		this.level = level;
		this.memberToMeasureIndex = memberToMeasureIndex;
		this.defaultMeasureIndex = defaultMeasureIndex;
		this.aboveLevelMeasureIndex = aboveLevelMeasureIndex;
	}

	@Override
	public CopperMeasure withAboveLevelMeasure(CopperMeasure aboveLevelMeasure) {
		// The argument is cast to IInternalCopperMeasure, so passing any other CopperMeasure
		// implementation fails with a ClassCastException.
		return Factory.INSTANCE.createWithAboveLevelMeasure(this, (IInternalCopperMeasure) aboveLevelMeasure);
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		// Only the hierarchy of the switched level is reported here, not the hierarchies of the
		// underlying measures.
		return Set.of(level.getHierarchy());
	}

	@Override
	protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public BaseCopperMeasure createNewInstance(ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	@Override
	public IInternalCopperMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	@Override
	public boolean needsDataCube() {
		return false;
	}

	@Override
	public void validate(final IInternalCopperContext context) {
		// Checks only that the level exists; the members used as keys are not checked here.
		context.ensureExist(this.level);
	}

	@Override
	public int computeType(final IInternalCopperContext context) {
		// If any underlying measure returns a vector, all of them must return that same type.
		if (dependencies.stream().anyMatch(dependency -> Types.isArray(context.getMeasureType(dependency)))) {
			// The first dependency's type is the reference. When any dependency is an array, all
			// types must equal it exactly: two identical array types pass, but an array mixed with
			// any other type throws.
			final int type = context.getMeasureType(dependencies.get(0));
			if (dependencies.stream().allMatch(dependency -> context.getMeasureType(dependency) == type)) {
				return type;
			} else {
				throw new UserErrorException(
					"If an underlying measure returns a vector, then all others must return the same.");
			}
		}

		// Otherwise, if all underlying measures return numerical scalars, return the widest numerical type.
		if (dependencies.stream().allMatch(dependency -> Types.isNumericalType(context.getMeasureType(dependency)))) {
			// Starts from the first type and replaces it whenever isWiderNumericalType reports the
			// current dependency's type as wider, so the result is the widest type by that
			// comparison.
			int type = context.getMeasureType(dependencies.get(0));
			for (final IInternalCopperMeasure dependency : dependencies) {
				final int currentType = context.getMeasureType(dependency);
				if (Operators.isWiderNumericalType(currentType, type)) {
					type = currentType;
				}
			}
			return type;
		}

		// Otherwise, if all underlying measures return strings, then return a STRING_NULLABLE
		if (dependencies.stream()
				.allMatch(dependency -> ContentType.fromType(context.getMeasureType(dependency)) == ContentType.STRING)) {
			// Reached only when every dependency has string content; all of their string types
			// collapse to the single nullable string type.
			return Types.TYPE_STRING_NULLABLE;
		}

		// If the underlying measures are of various unrelated types, then return TYPE_OBJECT.
		return Types.TYPE_OBJECT;
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(final IInternalCopperContext context) {
		PropertiesCodec codec = initializePropertiesCodec(context);

		// Save the members map
		final Map<Object, String> memberToMeasureName = new HashMap<>();
		// The description refers to measures by name, so each stored index is resolved through
		// dependencies and the context.
		memberToMeasureIndex.forEach((member, measureIndex) -> {
			// A negative index means the member maps to no measure, so it is not written.
			if (measureIndex >= 0) {
				final IInternalCopperMeasure measure = dependencies.get(measureIndex);
				memberToMeasureName.put(member, context.getMeasureName(measure));
			}
		});
		// Keys written to the codec become the properties of the post-processor description built
		// at the end.
		codec.write("memberToMeasure", memberToMeasureName);

		// Save the level
		codec.write("level", level);

		// Save the default measure if it defined.
		if (defaultMeasureIndex >= 0) {
			final IInternalCopperMeasure defaultMeasure = this.dependencies.get(this.defaultMeasureIndex);
			codec.write("defaultMeasure", context.getMeasureName(defaultMeasure));
		}

		// Save the above level measure if it defined.
		if (aboveLevelMeasureIndex >= 0) {
			final IInternalCopperMeasure aboveLevelMeasure = this.dependencies.get(this.aboveLevelMeasureIndex);
			codec.write("aboveLevelMeasure", context.getMeasureName(aboveLevelMeasure));
		}

		// The description uses the context's name for this measure and the fixed
		// "Copper.SwitchOnPostProcessor" plugin key.
		return new PostProcessorDescription(
			context.getMeasureName(this),
			"Copper.SwitchOnPostProcessor",
			codec.getTarget());
	}

	public static class Factory extends BaseCopperMeasureFactory<SwitchOnMeasure> {

		public static final Factory INSTANCE = new Factory();

		private Factory() {
			// Prevent outside instantiation due to the singleton design.
		}

		public SwitchOnMeasure create(final MeasureMetadata metadata,
									  final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
									  final LevelIdentifier level,
									  final Map<Object, ? extends IInternalCopperMeasure> memberToMeasure,
									  final IInternalCopperMeasure defaultMeasure) {
			// The default measure goes first in the stream, so when it is non-null it takes index
			// 0. Nulls are dropped, and distinct (based on equals) keeps one entry for a measure
			// shared by several members. Example: default D with {a→X, b→X, c→D} gives [D, X].
			final List<IInternalCopperMeasure> dependencies = Stream
				.concat(Stream.of(defaultMeasure), memberToMeasure.values().stream())
				.filter(Objects::nonNull)
				.distinct() // Remove duplicates
				.toList();
			// Keys come from a Map, so toMap sees no duplicate keys. Continuing the example, the
			// result is a=1, b=1, c=0, and a member mapped to null would get -1.
			final Map<Object, Integer> memberToMeasureIndex = memberToMeasure
				.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> dependencies.indexOf(entry.getValue())));
			final int defaultMeasureIndex = defaultMeasure != null ? dependencies.indexOf(defaultMeasure) : -1;
			// A newly built switch has no above-level measure, so its index starts at -1.
			return create(metadata, continuousQueryHandlerParameters, level, memberToMeasureIndex, defaultMeasureIndex,
							-1, dependencies);
		}

		private SwitchOnMeasure create(
			final MeasureMetadata metadata,
			final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
			final LevelIdentifier level,
			final Map<Object, Integer> memberToMeasureIndex,
			final int defaultMeasureIndex,
			final int aboveLevelMeasureIndex,
			final List<IInternalCopperMeasure> dependencies) {
			return bootstrap(new SwitchOnMeasure(metadata,
				continuousQueryHandlerParameters,
				level,
				memberToMeasureIndex,
				defaultMeasureIndex,
				aboveLevelMeasureIndex,
				dependencies));
		}

		/**
		 * Copies every field except the metadata, which is replaced.
		 */
		@Override
		protected SwitchOnMeasure createFromSafely(SwitchOnMeasure measure, MeasureMetadata metadata) {
			return create(
				metadata,
				measure.continuousQueryHandlerParameters,
				measure.level,
				measure.memberToMeasureIndex,
				measure.defaultMeasureIndex,
				measure.aboveLevelMeasureIndex,
				measure.dependencies);
		}

		@Override
		public String createDefaultName(SwitchOnMeasure measure) {
			// The name embeds the level's toString form.
			return "switch_on(" + measure.level + ")";
		}

		@Override
		public SwitchOnMeasure createFrom(SwitchOnMeasure measure, List<IInternalCopperMeasure> dependencies) {
			// The stored indexes are reused as they are, so the new dependency list must keep
			// every measure at the same position for them to stay meaningful.
			return create(
				measure.metadata,
				measure.continuousQueryHandlerParameters,
				measure.level,
				measure.memberToMeasureIndex,
				measure.defaultMeasureIndex,
				measure.aboveLevelMeasureIndex,
				dependencies
			);
		}

		@Override
		public SwitchOnMeasure createFrom(
			SwitchOnMeasure measure,
			final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			return create(
				measure.metadata,
				continuousQueryHandlerParameters,
				measure.level,
				measure.memberToMeasureIndex,
				measure.defaultMeasureIndex,
				measure.aboveLevelMeasureIndex,
				measure.dependencies
			);
		}

		public SwitchOnMeasure createWithAboveLevelMeasure(
			final SwitchOnMeasure measure,
			final IInternalCopperMeasure aboveLevelMeasure) {

			// If the measure is already a dependency (by equals), its position is reused and the
			// list is unchanged. Otherwise it is appended to a copy. Example: [D, X] with Y gives
			// [D, X, Y] and index 2, while X gives index 1.
			int aboveLevelMeasureIndex = measure.dependencies.indexOf(aboveLevelMeasure);
			final List<IInternalCopperMeasure> newDependencies;
			if (aboveLevelMeasureIndex < 0) {
				// The list is copied because the one built by Stream.toList is unmodifiable, and
				// because the original measure still holds it; appending at the end keeps every
				// existing index valid.
				newDependencies = new ArrayList<>(measure.dependencies);
				aboveLevelMeasureIndex = newDependencies.size();
				newDependencies.add(aboveLevelMeasure);
			} else {
				newDependencies = measure.dependencies;
			}

			return create(
				measure.metadata,
				measure.continuousQueryHandlerParameters,
				measure.level,
				measure.memberToMeasureIndex,
				measure.defaultMeasureIndex,
				aboveLevelMeasureIndex,
				newDependencies);
		}
	}
}
