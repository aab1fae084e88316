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
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Generated;

/**
 * Copper II implementation of the leafAggregationMeasures plugin.
 */
public class LeafAggregationMeasure extends BaseCopperMeasure {
	
	private final IInternalCopperMeasure underlyingMeasure;
	private final String aggregationFunction;

	@Generated
	public List<LevelIdentifier> getLeafLevels() {
		return leafLevels;
	}

	private final List<LevelIdentifier> leafLevels;

	/**
	 * Private constructor, for {@link Factory} pattern.
	 *
	 * @param metadata           the measure metadata.
	 * @param underlyingMeasure  the input measure.
	 * @param continuousQueryHandlerParameters mode to use when running continuous queries on this measure.
	 * @param leafLevels         levels to aggregate to.
	 * @param aggregationFunction the aggregation function
	 */
	private LeafAggregationMeasure(
		final MeasureMetadata metadata,
		final IInternalCopperMeasure underlyingMeasure,
		final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
		final List<LevelIdentifier> leafLevels,
		final String aggregationFunction) {
		super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters);
		this.underlyingMeasure = underlyingMeasure;
		this.aggregationFunction = aggregationFunction;
		this.leafLevels = leafLevels;
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		return this.leafLevels.stream()
			  .map(LevelIdentifier::getHierarchy)
			  .collect(Collectors.toSet());
	}

	@Override
	protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	/**
	 * Create copy of this measure with a new mode for post process evaluation.
	 *
	 * @param continuousQueryHandlerParameters the new mode to use
	 * @return the new measure
	 */
	@Override
	public BaseCopperMeasure createNewInstance(ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}
	
	@Override
	public LeafAggregationMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	@Override
	public void validate(final IInternalCopperContext context) {
		this.leafLevels.stream().forEach(context::ensureExist);
	}

	@Override
	public int computeType(final IInternalCopperContext context) {
		return IAggregationFunction.retrieveType(aggregationFunction, context.getMeasureType(this.underlyingMeasure));
	}

	@Override
	public boolean needsDataCube() {
		return false;
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
		final int leafType = Types.setNullable(context.getMeasureType(underlyingMeasure));
		final PropertiesCodec codec = initializePropertiesCodec(context, this.underlyingMeasure)
			  .write("aggregationFunction", this.aggregationFunction)
			  .write("leafType", leafType)
			  .writeLevels("leafLevels", this.leafLevels);
		return new PostProcessorDescription(context.getMeasureName(this), "CopperII.LeafIdentity", codec.getTarget());
	}

	/**
	 * Factory responsible for {@link LeafAggregationMeasure} instance creation.
	 */
	public static class Factory extends BaseCopperMeasureFactory<LeafAggregationMeasure> {
		/**
		 * Singleton factory instance.
		 */
		public static final Factory INSTANCE = new Factory();

		/**
		 * Creates a new instance of LeafAggregationMeasure.
		 *
		 * @param metadata           the measure metadata.
		 * @param underlyingMeasure  the input measure.
		 * @param continuousQueryHandlerParameters mode to use when running continuous queries on this measure.
		 * @param leafLevels         levels to aggregate to.
		 * @param aggregationFunction the aggregation function
		 */
		public LeafAggregationMeasure create(
			final MeasureMetadata metadata,
			final IInternalCopperMeasure underlyingMeasure,
			final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
			final List<LevelIdentifier> leafLevels,
			final String aggregationFunction) {
			return this.bootstrap(new LeafAggregationMeasure(metadata,
				underlyingMeasure,
				continuousQueryHandlerParameters,
				leafLevels,
				aggregationFunction));
		}

		
		@Override
		public LeafAggregationMeasure createFrom(final LeafAggregationMeasure measure, final List<IInternalCopperMeasure> dependencies) {
			return this.create(
				measure.metadata,
				dependencies.get(0),
				measure.continuousQueryHandlerParameters,
				measure.leafLevels,
				measure.aggregationFunction);
		}

		@Override
		public LeafAggregationMeasure createFrom(
			LeafAggregationMeasure measure, ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			return create(
				measure.metadata,
				measure.underlyingMeasure,
				continuousQueryHandlerParameters,
				measure.leafLevels,
				measure.aggregationFunction);
		}

		@Override
		public LeafAggregationMeasure createFromSafely(final LeafAggregationMeasure measure, final MeasureMetadata metadata) {
			return this.create(metadata, measure.underlyingMeasure, measure.continuousQueryHandlerParameters, measure.leafLevels, measure.aggregationFunction);
		}

		@Override
		public String createDefaultName(final LeafAggregationMeasure measure) {
			return measure.underlyingMeasure.getName()
				  + ".per("
				  + measure.leafLevels.stream().map(LevelIdentifier::getLevelName).collect(Collectors.joining(", "))
				  + ")."
				  + measure.aggregationFunction.toLowerCase()
				  + "()";
		}
	}
}
