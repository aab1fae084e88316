package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.private_.DataCubeHelper;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.LogicalCopperLevelCondition;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.SingleCopperLevelCondition;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.impl.internal.description.DefinitionUtil;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelCondition;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.AndCondition;
import com.ixdaro.tech.core.api.filtering.impl.ComparisonMatchingCondition;
import com.ixdaro.tech.core.api.filtering.impl.OrCondition;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;

/**
 * Copper measure that filters its underlying measure by applying the conditions set in the {@link CopperLevelCondition}.
 */
public class LevelFilteringMeasure extends BaseCopperMeasure {

	/**
	 * Operator to merge 2 predicates using a AND logical operation
	 */
	private static final BinaryOperator<ICondition> AND_OPERATOR =
			(left, right) -> new AndCondition(List.of(left, right));

	/**
	 * Operator to merge 2 predicates using a OR logical operation
	 */
	private static final BinaryOperator<ICondition> OR_OPERATOR = (left, right) -> new OrCondition(List.of(left, right));

	protected final IInternalCopperMeasure underlyingMeasure;

	/** Stored conditions (description as a tree). */
	protected final CopperLevelCondition levelConditions;

	public LevelFilteringMeasure(IInternalCopperMeasure underlyingMeasure,
			CopperLevelCondition levelConditions,
			MeasureMetadata metadata,
			ContinuousQueryHandlerParameters continuousQueryHandlerParameters
	) {
		super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters);

		this.underlyingMeasure = underlyingMeasure;
		this.levelConditions = levelConditions;

	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		final Collection<HierarchyIdentifier> hierarchies = new HashSet<>();

		// A set, so several conditions on levels of one hierarchy count it once.
		retrieveLevels(levelConditions, l -> hierarchies.add(l.getHierarchy()));

		return hierarchies;
	}

	@Override
	protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public BaseCopperMeasure createNewInstance(
			ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	@Override
	public LevelFilteringMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	/**
	 * Validates that the levels used in the conditions exist.
	 *
	 * @param context the copper context the measure is defined on
	 *
	 */
	@Override
	public void validate(IInternalCopperContext context) {
		final Set<LevelIdentifier> levels = new HashSet<>();
		// Levels are collected into a set first so each one is checked only once, even when
		// several conditions use it.
		retrieveLevels(levelConditions, levels::add);
		levels.forEach(context::ensureExist);
	}

	@Override
	public int computeType(IInternalCopperContext context) {
		return context.getMeasureType(underlyingMeasure);
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
		// extract conditions and their corresponding levels from the level conditions
		IPair<List<ICondition>, List<LevelIdentifier>> conditionsAndLevels = retrieveConditions(context, levelConditions);

		PropertiesCodec codec = initializePropertiesCodec(context, underlyingMeasure)
			.write("conditions", conditionsAndLevels.getLeft())
			.writeLevels("levels", conditionsAndLevels.getRight());

		// The conditions and levels are written as two parallel lists that the post processor
		// reads together by index.
		return new PostProcessorDescription(context.getMeasureName(this), "CopperII.Filtering", codec.getTarget());
	}

	private static void retrieveLevels(CopperLevelCondition cond, Consumer<LevelIdentifier> out) {
		if (cond instanceof LogicalCopperLevelCondition logicalCondition) {
			retrieveLevels(logicalCondition.cond1, out);
			retrieveLevels(logicalCondition.cond2, out);
		} else if (cond instanceof SingleCopperLevelCondition levelCondition) {
			out.accept(levelCondition.level);
		} else {
			// Only logical and single conditions are known; a null condition fails here with a
			// NullPointerException from getClass.
			throw new IllegalArgumentException("Unknown Copper condition type: " + cond.getClass().getSimpleName());
		}
	}

	/**
	 * Retrieves the {@link ICondition} corresponding to the {@link CopperLevelCondition}.
	 *
	 * @param context               the copper context the measure is defined on
	 * @param copperLevelCondition Copper Measure conditions
	 * @return pair containing all the {@link ICondition} and their corresponding level from the {@link CopperLevelCondition}
	 */
	protected static IPair<List<ICondition>, List<LevelIdentifier>> retrieveConditions(
			IInternalCopperContext context,
			CopperLevelCondition copperLevelCondition
	) {
		final Map<LevelIdentifier, ICondition> condMap = new HashMap<>();
		final Map<LevelIdentifier, List<ICondition>> predicatesByLevel = new HashMap<>();
		if (copperLevelCondition instanceof LogicalCopperLevelCondition logicalCopperLevelCondition) {
			condMap.putAll(retrieveConditions(context, logicalCopperLevelCondition));
		} else if (copperLevelCondition instanceof SingleCopperLevelCondition singleCopperLevelCondition) {
			condMap.putAll(retrieveConditions(context, singleCopperLevelCondition));
		} else {
			throw new IllegalArgumentException("Unknown Copper condition type: " + copperLevelCondition.getClass().getSimpleName());
		}
		// group predicates by level (merge will be done in the next step)
		for (Map.Entry<LevelIdentifier, ICondition> e : condMap.entrySet()) {
			// condMap has one entry per level, so each list here holds exactly one condition and
			// the AndCondition branch below is not reached from this path.
			predicatesByLevel.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue());
		}
		// group conditions and their corresponding level in a pair to be returned
		List<ICondition> levelPredicates = new ArrayList<>();
		List<LevelIdentifier> levels = new ArrayList<>();
		// One predicate per level, and a level's position in the predicate list matches its
		// position in the level list; HashMap order means the pairing across levels is not stable
		// between runs, only the index match is.
		predicatesByLevel.forEach((c, p) -> {
			levelPredicates.add(p.size() > 1 ? new AndCondition(p) : p.get(0));
			levels.add(c);
		});
		return new Pair<>(levelPredicates, levels);
	}

	/**
	 * Retrieves the {@link ICondition} for a {@link LogicalCopperLevelCondition}.
	 *
	 * @param context               the copper context the measure is defined on
	 * @param copperLevelCondition compose logical measure condition
	 * @return map containing all the {@link ICondition} and their corresponding level from the {@link LogicalCopperLevelCondition}
	 */
	protected static Map<LevelIdentifier, ICondition> retrieveConditions(
			IInternalCopperContext context,
			LogicalCopperLevelCondition copperLevelCondition
	) {
		BinaryOperator<ICondition> mergeOperator;
		switch (copperLevelCondition.type) {
			case "AND":
				mergeOperator = AND_OPERATOR;
				break;
			case "OR":
				mergeOperator = OR_OPERATOR;
				break;
			default:
				throw new IllegalArgumentException("Unknown logical condition type " + copperLevelCondition.type);
		}
		// retrieve conditions from each levelCondition
		final Map<LevelIdentifier, ICondition> m1 = copperLevelCondition.cond1 instanceof LogicalCopperLevelCondition logicalCopperLevelCondition
				? retrieveConditions(context, logicalCopperLevelCondition)
				: retrieveConditions(context, (SingleCopperLevelCondition) copperLevelCondition.cond1);
		final Map<LevelIdentifier, ICondition> m2 = copperLevelCondition.cond2 instanceof LogicalCopperLevelCondition logicalCopperLevelCondition
				? retrieveConditions(context, logicalCopperLevelCondition)
				: retrieveConditions(context, (SingleCopperLevelCondition) copperLevelCondition.cond2);

		// merge conditions of the same level using AND or OR operator
		final Map<LevelIdentifier, ICondition> m = new HashMap<>(m1);
		for (Map.Entry<LevelIdentifier, ICondition> e : m2.entrySet()) {
			// Same-level conditions from both sides fold with this node's operator; conditions on
			// different levels stay separate and are ANDed later only by being listed side by
			// side. For example, (A>1 OR B=2) becomes {A: A>1, B: B=2}, so the OR across levels is
			// not kept.
			m.merge(e.getKey(), e.getValue(), mergeOperator);
		}
		return m;
	}

	/**
	 * Create the {@link ICondition} for a {@link SingleCopperLevelCondition}.
	 *
	 * @param context               the copper context the measure is defined on
	 * @param copperLevelCondition compose single level condition
	 * @return map containing the {@link ICondition} and its corresponding level from a {@link SingleCopperLevelCondition}
	 */
	protected static Map<LevelIdentifier, ICondition> retrieveConditions(
			IInternalCopperContext context,
			SingleCopperLevelCondition copperLevelCondition
	) {
		final LevelIdentifier identifier = copperLevelCondition.level;
		ICondition condition;
		final IComparator<Object> levelComparator = getLevelComparator(context, identifier);

		if (copperLevelCondition.condition instanceof ComparisonMatchingCondition matchingCondition) {
			final Object value = matchingCondition.getMatchingParameter();
			// A level with no comparator falls back to the default level comparator so the range
			// tests below always have an ordering.
			final IComparator<Object> comparator = levelComparator == null ? DataCubeHelper.DEFAULT_LEVEL_COMPARATOR : levelComparator;

			condition = switch (matchingCondition.getType()) {
				// Only the four ordering types are rewritten into predicates over level members;
				// any other matching type throws, and other condition kinds pass through unchanged
				// at the else branch.
				case "GREATER" -> member -> Objects.compare(member, value, comparator) > 0;
				case "GREATEREQUAL" -> member -> Objects.compare(member, value, comparator) >= 0;
				case "LOWER" -> member -> Objects.compare(member, value, comparator) < 0;
				case "LOWEREQUAL" -> member -> Objects.compare(member, value, comparator) <= 0;
				default -> throw new RuntimeException("Unknown matching condition, type " + matchingCondition.getType());
			};
		} else {
			condition = copperLevelCondition.condition;
		}

		return Collections.singletonMap(identifier, condition);
	}

	@Override
	public CopperMeasure filter(CopperLevelCondition condition) {
		// Filtering again ANDs onto the existing tree instead of stacking a second filtering
		// measure on top; metadata is null and the continuous query settings are reset to defaults
		// on the new measure.
		final CopperLevelCondition mergedConditions = levelConditions.and(condition);
		return LevelFilteringMeasure.Factory.INSTANCE.create(
				null,
				ContinuousQueryHandlerParameters.defaultSettings(),
				underlyingMeasure,
				mergedConditions
		);
	}

	/**
	 * This measure needs a data cube to be computed.
	 */
	@Override
	public boolean needsDataCube() {
		return true;
	}

	public static IComparator<Object> getLevelComparator(
			IInternalCopperContext context,
			LevelIdentifier level
	) {
		// Throws if the level is unknown to the cube helper; callers depend on validate having run
		// first.
		final IComparatorDescription comparator = context.cubeHelper().getLevelInformation(level).levelDescription
				.getComparator();

		try {
			// An unchecked cast: the comparator is assumed to accept the level's member values as
			// Object.
			return (IComparator<Object>) DefinitionUtil.generateComparator(comparator);
		} catch (IxdaRoException e) {
			throw new IxdaRoRuntimeException("Could not create a level comparator for the level " + level, e);
		}

	}

	/**
	 * Factory to create the {@link LevelFilteringMeasure}.
	 *
	 */
	public static class Factory extends BaseCopperMeasureFactory<LevelFilteringMeasure> {
		public static final Factory INSTANCE = new Factory();

		/**
		 * Creates an {@link LevelFilteringMeasure} and bootstraps it.
		 *
		 * @param metadata                          metadata of the measure
		 * @param continuousQueryHandlerParameters  continuous query handler parameters of the measure
		 * @param underlyingMeasure                 measure to filter
		 * @param conditions                        the filter to apply to the measure
		 * @return the newly created {@link LevelFilteringMeasure}
		 */
		public LevelFilteringMeasure create(
				MeasureMetadata metadata,
				ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
				IInternalCopperMeasure underlyingMeasure,
				CopperLevelCondition conditions
		) {
			return bootstrap(new LevelFilteringMeasure(underlyingMeasure, conditions, metadata, continuousQueryHandlerParameters));
		}

		@Override
		public LevelFilteringMeasure createFrom(
				LevelFilteringMeasure measure,
				List<IInternalCopperMeasure> dependencies
		) {
			// Only the first dependency is used, because this measure was built with exactly one.
			return create(measure.metadata, measure.continuousQueryHandlerParameters,
					dependencies.get(0), measure.levelConditions);
		}

		@Override
		public LevelFilteringMeasure createFrom(
				LevelFilteringMeasure measure,
				ContinuousQueryHandlerParameters continuousQueryHandlerParameters
		) {
			return create(measure.metadata, continuousQueryHandlerParameters,
					measure.underlyingMeasure, measure.levelConditions);
		}

		@Override
		public String createDefaultName(LevelFilteringMeasure measure) {
			return  measure.underlyingMeasure.getName() + ".filter(" + measure.levelConditions + ")";
		}

		@Override
		public LevelFilteringMeasure createFromSafely(LevelFilteringMeasure measure, MeasureMetadata metadata) {
			return create(metadata, measure.continuousQueryHandlerParameters,
					measure.underlyingMeasure, measure.levelConditions);
		}

	}
}
