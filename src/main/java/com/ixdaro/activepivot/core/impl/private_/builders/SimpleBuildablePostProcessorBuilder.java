/*
 * Builds a post-processor measure once its plugin key is known. The builder is immutable: adding a
 * property, or changing folder, formatter, visibility or measure groups, returns a new instance
 * with an updated property map or BaseMeasureBuilder. Any method that starts another measure, a
 * dimension or a query cube first calls end(). end() builds a PostProcessorDescription from the
 * base name, the plugin key and the properties converted to Properties, applies the base display
 * settings, and adds it to the parent with addMeasure. The call is then forwarded to the builder
 * addMeasure returns.
 */
package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IBasicAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMeasures;
import com.ixdaro.activepivot.core.intf.api.description.builder.IHasAtLeastOneMeasure;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IQueryCubeDescriptionBuilder;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;

import java.util.function.Consumer;

/**
 * Implementation of {@link ICanStartBuildingMeasures.BuildablePostProcessorBuilder}.
 */
final class SimpleBuildablePostProcessorBuilder implements ICanStartBuildingMeasures.BuildablePostProcessorBuilder {

	/**
	 * Cube builder shared by every copy made from this instance; only end() changes it.
	 */
	private final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent;

	/**
	 * Holds the measure name and the common settings (folder, formatter, visibility, groups)
	 * applied after the description is built.
	 */
	private final BaseMeasureBuilder base;

	private final String pluginKey;

	/**
	 * Properties collected so far; the map is immutable, so copies never share changes.
	 */
	private final ImmutableMap<String, Object> properties;

	/** Constructor. */
	public SimpleBuildablePostProcessorBuilder(
			SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent,
			BaseMeasureBuilder base,
			String pluginKey,
			ImmutableMap<String, Object> properties) {
		this.base = base;
		this.parent = parent;
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	/**
	 * Builds the {@link IPostProcessorDescription} from this object parameters.
	 *
	 * @return The built {@link IPostProcessorDescription}.
	 */
	private IPostProcessorDescription toPostProcessorDescription() {
		// The map is converted to Properties only here, at build time; the measure name comes from
		// base.name.
		PostProcessorDescription description = new PostProcessorDescription(this.base.name, this.pluginKey, this.properties.toProperties());
		// Applied after construction, so folder, formatter, visibility and groups set on the base
		// are written on top of the new description.
		this.base.applyParametersToMeasureDescription(description);
		return description;
	}

	/**
	 * Creates a new {@link SimpleBuildablePostProcessorBuilder} with a modified {@link BaseMeasureBuilder}.
	 *
	 * @param newBase
	 *            The new base.
	 *
	 * @return The new {@link SimpleBuildablePostProcessorBuilder}.
	 */
	private SimpleBuildablePostProcessorBuilder withBase(BaseMeasureBuilder newBase) {
		// Keeps parent, key and properties, swapping only the base; every display setter below
		// goes through it.
		return new SimpleBuildablePostProcessorBuilder(
				this.parent,
				newBase,
				this.pluginKey,
				this.properties);
	}


	/**
	 * End the post processor building by adding a description to the {@link #parent} cube definition.
	 *
	 * @return The {@link #parent} cube definition builder.
	 */
	private IHasAtLeastOneMeasure end() {
		// Each call adds one measure to the parent. Calling two terminating methods on the same
		// instance would add the same post-processor twice.
		return this.parent.addMeasure(toPostProcessorDescription());
	}

	/**
	 * @see ICanStartBuildingMeasures.BuildablePostProcessorBuilder#withProperty(String, Object)
	 */
	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withProperty(String key, Object value) {
		// Returns a new builder with the extended map; the old instance still holds the map
		// without this entry.
		return new SimpleBuildablePostProcessorBuilder(this.parent, this.base, this.pluginKey, this.properties.put(key, value));
	}

	/**
	 * @see ICanStartBuildingMeasures.BuildablePostProcessorBuilder#withinFolder(String)
	 */
	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withinFolder(String folder) {
		return withBase(this.base.withFolder(folder));
	}

	/**
	 * @see ICanStartBuildingMeasures.BuildablePostProcessorBuilder#withFormatter(String)
	 */
	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withFormatter(String formatter) {
		return withBase(this.base.withFormatter(formatter));
	}

	/**
	 * @see ICanStartBuildingMeasures.BuildablePostProcessorBuilder#isVisible(boolean)
	 */
	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder isVisible(boolean visibility) {
		return withBase(this.base.withVisibility(visibility));
	}

	/**
	 * @see ICanStartBuildingMeasures.BuildablePostProcessorBuilder#withMeasureGroups(String...)
	 */
	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withMeasureGroups(String... groups) throws IllegalArgumentException {
		// Adds no check of its own; the declared IllegalArgumentException can only come from
		// base.withMeasureGroups.
		return withBase(this.base.withMeasureGroups(groups));
	}

	/**
	 * @see ICanStartBuildingMeasures#withDimension(String)
	 */
	@Override
	public IDimensionBuilder withDimension(String name) {
		// Adds this post-processor to the cube, then starts the dimension section from the
		// parent's returned builder.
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
		return end().asQueryCube();
	}

	/**
	 * @see ICanStartBuildingMeasures#withPostProcessor(String)
	 */
	@Override
	public ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor(String name) {
		// Finishes this post-processor and starts the next one by name on the parent's returned
		// builder.
		return end().withPostProcessor(name);
	}

	/**
	 * @see ICanStartBuildingMeasures#withPostProcessor(IPostProcessorDescription)
	 */
	@Override
	public IHasAtLeastOneMeasure withPostProcessor(IPostProcessorDescription description) {
		return end().withPostProcessor(description);
	}

	/** @see ICanStartBuildingMeasures#withContributorsCount() */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
		// Finishes this measure and then begins a native contributors-count measure.
		return end().withContributorsCount();
	}

	/**
	 * @see ICanStartBuildingMeasures#withUpdateTimestamp()
	 */
	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withUpdateTimestamp() {
		return end().withUpdateTimestamp();
	}

	@Override
	public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder withAggregatedMeasure() {
		return end().withAggregatedMeasure();
	}

	/**
	 * @see ICanStartBuildingMeasures#withAggregatedMeasure(IBasicAggregatedMeasureDescription)
	 */
	@Override
	public IHasAtLeastOneMeasure withAggregatedMeasure(IBasicAggregatedMeasureDescription description) {
		return end().withAggregatedMeasure(description);
	}

	/** @see ICanStartBuildingMeasures#withCalculations(Consumer) */
	@Override
	public IHasAtLeastOneMeasure withCalculations(Consumer<ICopperContext> calculations) {
		// The post-processor is added before the calculations run, so they see it as already
		// defined on the cube.
		return end().withCalculations(calculations);
	}

}
