/*
 * Builds a native measure description and passes it to a caller-supplied function rather than to a
 * fixed parent. The function's IHasAtLeastOneMeasure result is the point where the chain
 * continues. Setters return new immutable instances with a changed alias or BaseMeasureBuilder.
 * Every method that moves on to another measure, a dimension or a query cube first calls end().
 * end() builds a NativeMeasureDescription, applies the base settings and any alias, hands it to
 * the function, and forwards the call to the function's result.
 */
package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.NativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IBasicAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMeasures;
import com.ixdaro.activepivot.core.intf.api.description.builder.IHasAtLeastOneMeasure;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IQueryCubeDescriptionBuilder;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Implementation of {@link ICanStartBuildingMeasures.INativeMeasureBuilder}.
 */
public final class SimpleNativeMeasureBuilder implements ICanStartBuildingMeasures.INativeMeasureBuilder {

	/**
	 * The measure alias.
	 *
	 * @see INativeMeasureDescription#getAlias()
	 */
	protected final String alias;

	/** The measure base parameters. */
	protected final BaseMeasureBuilder base;

	/** The consumer of the built native measure description. */
	protected final Function<INativeMeasureDescription, IHasAtLeastOneMeasure> resultConsumer;

	/** Constructor. */
	public SimpleNativeMeasureBuilder(Function<INativeMeasureDescription, IHasAtLeastOneMeasure> resultConsumer, BaseMeasureBuilder base, String alias) {
		// A null alias means none was set; toDescription then leaves the description's own alias
		// unchanged.
		this.alias = alias;
		this.resultConsumer = resultConsumer;
		this.base = base;
	}

	/**
	 * Creates a new {@link SimpleNativeMeasureBuilder} with a modified {@link BaseMeasureBuilder}.
	 *
	 * @param newBase
	 *            The new base.
	 *
	 * @return The new {@link SimpleNativeMeasureBuilder}.
	 */
	protected SimpleNativeMeasureBuilder withBase(BaseMeasureBuilder newBase) {
		// Keeps the consumer and alias, replacing only the base; all display setters use it.
		return new SimpleNativeMeasureBuilder(this.resultConsumer, newBase, this.alias);
	}

	/**
	 * Builds the {@link INativeMeasureDescription} from this object parameters.
	 *
	 * @return The built {@link INativeMeasureDescription}.
	 */
	protected INativeMeasureDescription toDescription() {
		// A new description is made on every build, so building twice never shares one object.
		final NativeMeasureDescription result = new NativeMeasureDescription();
		// Base settings are applied before the alias, so the alias set below is not overwritten by
		// them.
		this.base.applyParametersToMeasureDescription(result);
		// When alias is null, setAlias is skipped and the description keeps whatever alias
		// NativeMeasureDescription starts with.
		if (this.alias != null) {
			result.setAlias(this.alias);
		}
		return result;
	}

	/**
	 * @see ICanStartBuildingMeasures.INativeMeasureBuilder#withAlias(String)
	 */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withAlias(String alias) {
		// Replaces only the alias; passing null takes the builder back to "no alias set".
		return new SimpleNativeMeasureBuilder(this.resultConsumer, this.base, alias);
	}

	/**
	 * @see ICanStartBuildingMeasures.INativeMeasureBuilder#isVisible(boolean)
	 */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder isVisible(boolean visibility) {
		// Returns a copy with the new visibility; this builder keeps its old base.
		return withBase(this.base.withVisibility(visibility));
	}

	/**
	 * @see ICanStartBuildingMeasures.INativeMeasureBuilder#withinFolder(String)
	 */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withinFolder(String folder) {
		return withBase(this.base.withFolder(folder));
	}

	/**
	 * @see ICanStartBuildingMeasures.INativeMeasureBuilder#withMeasureGroups(String...)
	 */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withMeasureGroups(String... groups) throws IllegalArgumentException {
		// Adds no check of its own; the declared IllegalArgumentException can only come from
		// base.withMeasureGroups.
		return withBase(this.base.withMeasureGroups(groups));
	}

	/**
	 * @see ICanStartBuildingMeasures.INativeMeasureBuilder#withFormatter(String)
	 */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withFormatter(String formatter) {
		return withBase(this.base.withFormatter(formatter));
	}

	/**
	 * End the measure building by calling this object lambda.
	 *
	 * @return The {@link #resultConsumer} lambda result.
	 */
	protected IHasAtLeastOneMeasure end() {
		// One call hands one description to the consumer; the consumer decides where it is stored
		// and what comes next.
		return this.resultConsumer.apply(toDescription());
	}

	/** @see ICanStartBuildingMeasures#withContributorsCount() */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
		// For example, withContributorsCount().withUpdateTimestamp() finishes the
		// contributors-count measure here and starts a new native builder for the timestamp.
		return end().withContributorsCount();
	}

	/**
	 * @see ICanStartBuildingMeasures#withUpdateTimestamp()
	 */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withUpdateTimestamp() {
		return end().withUpdateTimestamp();
	}

	/** @see ICanStartBuildingMeasures#withAggregatedMeasure() */
	@Override
	public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder withAggregatedMeasure() {
		// Finishes the native measure before opening a pre-aggregated measure builder on the
		// consumer's result.
		return end().withAggregatedMeasure();
	}

	/**
	 * @see ICanStartBuildingMeasures#withAggregatedMeasure(IBasicAggregatedMeasureDescription)
	 */
	@Override
	public IHasAtLeastOneMeasure withAggregatedMeasure(IBasicAggregatedMeasureDescription description) {
		return end().withAggregatedMeasure(description);
	}

	/**
	 * @see ICanStartBuildingMeasures#withPostProcessor(String)
	 */
	@Override
	public ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor(String name) {
		// Hands the native measure to the consumer first, then starts a post-processor by name on
		// what it returned.
		return end().withPostProcessor(name);
	}

	/**
	 * @see ICanStartBuildingMeasures#withPostProcessor(IPostProcessorDescription)
	 */
	@Override
	public IHasAtLeastOneMeasure withPostProcessor(IPostProcessorDescription description) {
		return end().withPostProcessor(description);
	}

	/** @see ICanStartBuildingMeasures#withCalculations(Consumer) */
	@Override
	public IHasAtLeastOneMeasure withCalculations(Consumer<ICopperContext> calculations) {
		// The native measure is passed to the consumer before the calculations callback runs.
		return end().withCalculations(calculations);
	}

	/**
	 * @see ICanStartBuildingMeasures#withDimension(String)
	 */
	@Override
	public IDimensionBuilder withDimension(String name) {
		// Ends the measures section for this measure and opens a dimension builder on the returned
		// builder.
		return end().withDimension(name);
	}

	/**
	 * @see ICanStartBuildingMeasures#withDimensions(ICanStartBuildingDimensions.DimensionsAdder)
	 */
	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(ICanStartBuildingDimensions.DimensionsAdder adder) {
		return end().withDimensions(adder);
	}

	/**
	 * @see ICanStartBuildingMeasures#asQueryCube()
	 */
	@Override
	public IQueryCubeDescriptionBuilder asQueryCube() {
		// Finishes the measure and switches to the query cube builder, which is the last
		// forwarding path in this builder.
		return end().asQueryCube();
	}

}
