/*
 * Applies a user-defined aggregation function to the underlying measures at the given leaf levels
 * and takes its output type from that function rather than from the dependencies. Its hierarchy
 * dependencies are the distinct hierarchies of the leaf levels, and validation checks that each
 * level exists. The description writes the function and the levels into a post-processor entry
 * under a fixed plugin key. The singleton Factory builds instances and copies them, replacing the
 * metadata, the query parameters or the dependencies while keeping the levels and the function.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregateFunction;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Measure computed with a user defined aggregation function following a leaf aggregation.
 *
 */
public class UserDefinedLeafAggregationMeasure extends BaseCopperMeasure {
	/**
	 * Plugin key under which the post-processor description is registered.
	 */
	private static final String PP_PLUGIN_KEY = "CopperII.UDAF";

	/**
	 * Supplies the output type, is written into the description, and its key forms the last part
	 * of the default name.
	 */
	protected final IUserDefinedAggregateFunction udaf;
	protected final List<LevelIdentifier> leafLevels;

	private UserDefinedLeafAggregationMeasure(
		final MeasureMetadata metadata,
		final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
		final List<IInternalCopperMeasure> dependencies,
		final List<LevelIdentifier> leafLevels,
		final IUserDefinedAggregateFunction udaf) {
		super(dependencies, metadata, continuousQueryHandlerParameters);
		this.udaf = udaf;
		this.leafLevels = leafLevels;
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		// Collecting into a set collapses duplicates, so two leaf levels of the same hierarchy
		// yield one entry.
		return this.leafLevels.stream()
			.map(LevelIdentifier::getHierarchy)
			.collect(Collectors.toSet());
	}

	@Override
	protected BaseCopperMeasure createNewInstance(final MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public BaseCopperMeasure createNewInstance(ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	@Override
	public UserDefinedLeafAggregationMeasure createNewInstance(final List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	@Override
	public void validate(final IInternalCopperContext context) {
		// Each leaf level must exist in the context; an empty list passes without any check.
		this.leafLevels.forEach(context::ensureExist);
	}

	@Override
	public int computeType(final IInternalCopperContext context) {
		// The type comes only from the aggregation function; the types of the underlying measures
		// play no part.
		return this.udaf.getAggregatedDataType();
	}

	@Override
	public boolean needsDataCube() {
		return false; // Does not need a CubeQuery
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(final IInternalCopperContext context) {
		// The codec writes are chained: the function object first, then the levels through the
		// level-specific writer.
		PropertiesCodec codec = initializePropertiesCodec(context)
			.write("userDefinedAggregationFunction", this.udaf)
			.writeLevels("leafLevels", this.leafLevels);

		return new PostProcessorDescription(
			context.getMeasureName(this),
			PP_PLUGIN_KEY,
			codec.getTarget());
	}

	public static class Factory extends BaseCopperMeasureFactory<UserDefinedLeafAggregationMeasure> {

		public static final Factory INSTANCE = new Factory();

		public UserDefinedLeafAggregationMeasure create(final MeasureMetadata metadata,
														final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
														final List<IInternalCopperMeasure> underlyingMeasures,
														final List<LevelIdentifier> leafLevels,
														final IUserDefinedAggregateFunction aggregationFunction) {
			return bootstrap(new UserDefinedLeafAggregationMeasure(metadata,
				continuousQueryHandlerParameters,
				underlyingMeasures,
				leafLevels,
				aggregationFunction));
		}

		@Override
		public UserDefinedLeafAggregationMeasure createFrom(UserDefinedLeafAggregationMeasure measure, List<IInternalCopperMeasure> dependencies) {
			return create(measure.metadata,
				measure.continuousQueryHandlerParameters,
				dependencies,
				measure.leafLevels,
				measure.udaf);
		}

		@Override
		public UserDefinedLeafAggregationMeasure createFrom(UserDefinedLeafAggregationMeasure measure, final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			return create(measure.metadata,
				continuousQueryHandlerParameters,
				measure.dependencies,
				measure.leafLevels,
				measure.udaf);
		}

		@Override
		public UserDefinedLeafAggregationMeasure createFromSafely(UserDefinedLeafAggregationMeasure measure, MeasureMetadata metadata) {
			return create(metadata,
				measure.continuousQueryHandlerParameters,
				measure.dependencies,
				measure.leafLevels,
				measure.udaf);
		}

		@Override
		public String createDefaultName(UserDefinedLeafAggregationMeasure measure) {
			// Measure names are joined with "," and level names with ", ", and the function key is
			// lower-cased. Example: measures a and b, levels City and Date, key "SUM" give
			// "a,b.per(City, Date).sum()".
			final String underlyingMeasuresName = measure.dependencies.stream()
				.map(IInternalCopperMeasure::getName)
				.collect(Collectors.joining(","));
			final String leafLevelsName = measure.leafLevels.stream()
				.map(LevelIdentifier::getLevelName)
				.collect(Collectors.joining(", "));
			return underlyingMeasuresName + ".per(" + leafLevelsName + ")." + measure.udaf.key().toLowerCase() + "()";
		}
	}
}
