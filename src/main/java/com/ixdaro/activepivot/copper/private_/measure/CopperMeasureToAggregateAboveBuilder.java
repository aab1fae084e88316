/*
 * Offers the choices for how a measure is combined above a fixed list of leaf levels. Each
 * aggregation method creates a LeafAggregationMeasure over the same measure and leaf levels, and
 * the methods differ only in the plugin key passed: "SHORT", "LONG", "SUM", "AVG", "MIN", "MAX",
 * or a key the caller supplies. The masking methods create a MaskMeasure instead, with a final
 * boolean that is false for doNotAggregateAbove and true for maskAtOrBelow. Every result uses null
 * metadata and the default continuous query settings, and the builder's fields are never
 * reassigned, so one builder can produce several measures.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.AggregationLevels;
import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperMeasureToAggregateAbove;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.List;

/**
 * Implementation of {@link CopperMeasureToAggregateAbove}.
 */
public class CopperMeasureToAggregateAboveBuilder implements CopperMeasureToAggregateAbove {

	/**
	 * Measure passed unchanged to every measure this builder creates.
	 */
	protected final IInternalCopperMeasure measure;
	/**
	 * Leaf levels handed as is to each created measure.
	 */
	protected final List<LevelIdentifier> leafLevels;

	public CopperMeasureToAggregateAboveBuilder(
			IInternalCopperMeasure measure, List<LevelIdentifier> leafLevels) {
		this.measure = measure;
		this.leafLevels = leafLevels;
	}

	@Override
	public CopperMeasure shortSum() {
		// Null metadata is passed here, as in every other method of this builder.
		return LeafAggregationMeasure.Factory.INSTANCE
				.create(null, measure, ContinuousQueryHandlerParameters.defaultSettings(), leafLevels, "SHORT");
	}

	@Override
	public CopperMeasure longSum() {
		return LeafAggregationMeasure.Factory.INSTANCE
				.create(null, measure, ContinuousQueryHandlerParameters.defaultSettings(), leafLevels, "LONG");
	}

	@Override
	public CopperMeasure sum() {
		return LeafAggregationMeasure.Factory.INSTANCE
				.create(null, measure, ContinuousQueryHandlerParameters.defaultSettings(), leafLevels, "SUM");
	}

	@Override
	public CopperMeasure avg() {
		return LeafAggregationMeasure.Factory.INSTANCE
				.create(null, measure, ContinuousQueryHandlerParameters.defaultSettings(), leafLevels, "AVG");
	}

	@Override
	public CopperMeasure min() {
		return LeafAggregationMeasure.Factory.INSTANCE
				.create(null, measure, ContinuousQueryHandlerParameters.defaultSettings(), leafLevels, "MIN");
	}

	@Override
	public CopperMeasure max() {
		return LeafAggregationMeasure.Factory.INSTANCE
				.create(null, measure, ContinuousQueryHandlerParameters.defaultSettings(), leafLevels, "MAX");
	}

	@Override
	public CopperMeasure custom(String pluginKey) {
		// Passes the caller's plugin key through unchanged, in the same position the built-in
		// methods use for their fixed keys.
		return LeafAggregationMeasure.Factory.INSTANCE
				.create(null, measure, ContinuousQueryHandlerParameters.defaultSettings(), leafLevels, pluginKey);
	}

	@Override
	public CopperMeasure doNotAggregateAbove() {
		// Without a mask argument, AggregationLevels.ANY is used.
		return doNotAggregateAbove(AggregationLevels.ANY);
	}

	@Override
	public CopperMeasure doNotAggregateAbove(AggregationLevels mask) {
		// The final false marks the doNotAggregateAbove variant; maskAtOrBelow passes true with
		// the same other arguments.
		return MaskMeasure.Factory.INSTANCE
				.create(null, ContinuousQueryHandlerParameters.defaultSettings(), measure, leafLevels, mask, false);
	}

	@Override
	public CopperMeasure maskAtOrBelow() {
		// Defaults to AggregationLevels.ANY, as doNotAggregateAbove does.
		return maskAtOrBelow(AggregationLevels.ANY);
	}

	@Override
	public CopperMeasure maskAtOrBelow(AggregationLevels mask) {
		return MaskMeasure.Factory.INSTANCE
				.create(null, ContinuousQueryHandlerParameters.defaultSettings(), measure, leafLevels, mask, true);
	}

}
