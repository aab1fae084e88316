/*
 * Describes a measure that takes the values of one underlying measure, read at given source
 * coordinates, and writes them under a target scope as a Copper.COPY post-processor description.
 * The source maps hierarchies to Object[] paths. Its hierarchy keys serve three roles: they are
 * the measure's hierarchy dependencies, they are the hierarchies validate checks, and, turned into
 * descriptions, they become the keys of the Source property. The nested Factory builds every
 * instance through bootstrap, and each rebuild replaces exactly one of the underlying measure, the
 * continuous query settings or the metadata while keeping the source, member names and target
 * scope. A null target scope becomes CubeFilter.NO_FILTER, so targetScope is never null after
 * construction.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.internal.measure.Bronze;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class CopyMeasure extends BaseCopperMeasure {

	/**
	 * The only dependency; the same measure is the single element of the list given to the
	 * superclass.
	 */
	private final IInternalCopperMeasure underlyingMeasure;

	/**
	 * Coordinates to read from; paths() maps each hierarchy to an Object[] of values.
	 */
	private final Bronze.CopyReadCoordinates source;

	@Nonnull
	private final ICubeFilter targetScope;

	/**
	 * Member names written into the description under MemberNames.
	 */
	private final Set<String> memberNames;

	/**
	 * Constructs a new {@link CopyMeasure} on the given underlying measure, metadata and
	 * continuous query settings.
	 *
	 * @param underlyingMeasure         underlying measure
	 * @param metadata                  metadata
	 * @param continuousQuerySettings   continuous query settings
	 * @param source                    coordinates the underlying measure is read from
	 * @param memberNames               member names
	 * @param targetScope               limitations applied to the scope when writing to the cube,
	 *                                  no filter if {@code null}
	 */
	public CopyMeasure(
			final IInternalCopperMeasure underlyingMeasure,
			final MeasureMetadata metadata,
			final ContinuousQueryHandlerParameters continuousQuerySettings,
			final Bronze.CopyReadCoordinates source,
			final Set<String> memberNames,
			@Nullable final ICubeFilter targetScope) {
		super(
				Collections.singletonList(underlyingMeasure),
				metadata,
				continuousQuerySettings);
		this.underlyingMeasure = underlyingMeasure;
		this.source = source;
		this.memberNames = memberNames;
		// Replacing null with NO_FILTER gives the description and the default name a filter to
		// write in every case.
		this.targetScope = targetScope == null ? CubeFilter.NO_FILTER : targetScope;
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		// Returns the key set of the source paths, so every hierarchy the source reads from counts
		// as a dependency.
		return this.source.paths().keySet();
	}

	@Override
	protected BaseCopperMeasure createNewInstance(final MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public BaseCopperMeasure createNewInstance(
			final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	@Override
	public CopyMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	@Override
	public boolean needsDataCube() {
		// Returns false; neither validate nor toMeasureDescription here casts the context to
		// DataCubeContext.
		return false;
	}

	@Override
	public int computeType(final IInternalCopperContext context) {
		// Takes the same type as the underlying measure, as the context resolves it.
		return context.getMeasureType(this.underlyingMeasure);
	}

	@Override
	public void validate(final IInternalCopperContext context) {
		// Calls ensureExist once for each hierarchy in the source paths.
		this.source.paths().keySet().forEach(context::ensureExist);
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
		final PropertiesCodec codec = initializePropertiesCodec(context, this.underlyingMeasure);
		// Re-keys the paths by each hierarchy's description and keeps the Object[] values.
		// Collectors.toMap throws an IllegalStateException if two hierarchies produce the same
		// description.
		final Map<String, Object[]> coordinates = this.source.paths().entrySet().stream().collect(Collectors.toMap(
				entry -> entry.getKey().toDescription(),
				Map.Entry::getValue
		));
		// Each write returns the codec, so all four properties end up in the same target that
		// getTarget later hands to the description.
		codec.write("Source", coordinates)
				.write("Target", this.targetScope)
				.write("MemberNames", this.memberNames)
				.write("aggregationFunction", "COPY");

		return new PostProcessorDescription(context.getMeasureName(this), "Copper.COPY", codec.getTarget());
	}

	/**
	 * Factory class to create a {@link CopyMeasure}.
	 */
	public static class Factory extends BaseCopperMeasureFactory<CopyMeasure> {

		public static final Factory INSTANCE = new Factory();

		public CopyMeasure create(
				final IInternalCopperMeasure underlyingMeasure,
				final MeasureMetadata metadata,
				final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
				final Bronze.CopyReadCoordinates source,
				final Set<String> memberNames,
				final ICubeFilter targetScope) {
			return bootstrap(new CopyMeasure(
					underlyingMeasure,
					metadata,
					continuousQueryHandlerParameters,
					source,
					memberNames,
					targetScope));
		}

		@Override
		public String createDefaultName(CopyMeasure measure) {
			// For example, an underlying measure named pnl gets the name pnl.copy(<source>,
			// <target>), with the source and the target rendered through string concatenation.
			return measure.underlyingMeasure.getName() + ".copy(" + measure.source + ", " + measure.targetScope + ")";
		}

		@Override
		public CopyMeasure createFrom(
				CopyMeasure measure,
				List<IInternalCopperMeasure> dependencies) {
			// Only the first dependency becomes the new underlying measure; an empty list throws
			// an IndexOutOfBoundsException from get(0).
			return this.create(
					dependencies.get(0),
					measure.metadata,
					measure.continuousQueryHandlerParameters,
					measure.source,
					measure.memberNames,
					measure.targetScope);
		}

		@Override
		public CopyMeasure createFrom(
				CopyMeasure measure,
				ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			// Only the continuous query settings change; all other state carries over.
			return this.create(
					measure.underlyingMeasure,
					measure.metadata,
					continuousQueryHandlerParameters,
					measure.source,
					measure.memberNames,
					measure.targetScope);
		}

		@Override
		public CopyMeasure createFromSafely(CopyMeasure measure, MeasureMetadata metadata) {
			// Only the metadata changes; the underlying measure and the settings carry over.
			return this.create(
					measure.underlyingMeasure,
					metadata,
					measure.continuousQueryHandlerParameters,
					measure.source,
					measure.memberNames,
					measure.targetScope);
		}
	}

}
