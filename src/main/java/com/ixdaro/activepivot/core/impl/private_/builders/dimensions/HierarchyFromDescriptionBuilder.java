/*
 * Holds an already built axis hierarchy description together with the dimension builder it belongs
 * to, and lets the fluent cube-description chain continue from there. Every method first ends the
 * hierarchy by passing the description to the parent's addHierarchy. It then forwards the call
 * either to the returned dimension builder or, after a second end(), to the cube-level builder.
 * Because each method calls end(), invoking more than one of them on the same instance hands the
 * description to the parent more than once.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IAnalysisHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithAnalysisHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.function.Function;

/**
 * Builder wrapping an {@link IAxisHierarchyDescription}, which is added to the parent dimension builder
 * once the hierarchy building ends.
 */
public class HierarchyFromDescriptionBuilder implements IWithHierarchyDescriptionBuilder {

	/** The parent builder of the {@link IAxisHierarchyDescription}. */
	protected final SimpleDimensionBuilder parent;

	/** The {@link IAxisHierarchyDescription} originally passed to the builder. */
	protected final IAxisHierarchyDescription desc;

	/**
	 * Constructor.
	 *
	 * @param parent The parent builder of the {@link IAxisHierarchyDescription}.
	 * @param desc   The {@link IAxisHierarchyDescription} originally passed to the builder.
	 */
	public HierarchyFromDescriptionBuilder(SimpleDimensionBuilder parent, IAxisHierarchyDescription desc) {
		// Both fields stay unchanged until end() runs; a null parent only fails there, with a
		// NullPointerException on the first forwarded call.
		this.parent = parent;
		this.desc = desc;
	}

	/**
	 * Ends the hierarchy building.
	 *
	 * @return The dimension builder associated to the parent dimension.
	 */
	protected SimpleDimensionBuilder end() {
		// Passes no aggregation procedure description, so only the given description is
		// registered. Returns the dimension builder so that callers can keep adding to the same
		// dimension.
		return this.parent.addHierarchy(this.desc, null);
	}

	@Override
	public IActivePivotInstanceDescription build() {
		// Goes two steps up: the first end() closes the hierarchy and returns the dimension
		// builder, and the second closes the dimension and returns the cube-level builder, which
		// builds the instance description.
		return this.end().end().build();
	}

	// region Inherited API

	@Override
	public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(
			Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
		// Aggregation procedures are reached from the cube-level builder, so both the hierarchy
		// and its dimension are closed first.
		return this.end().end().withAggregationProcedures(builderConsumer);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
		// The dimension builder itself offers this option and the cube options that follow, so a
		// single end() is enough here.
		return this.end().withAggregateProvider();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(
			IAggregateProviderDefinition aggregateProviderDefinition) {
		return this.end().withAggregateProvider(aggregateProviderDefinition);
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
			withDrillthroughExecutor() {
		return this.end().withDrillthroughExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
			withQueryExecutor() {
		return this.end().withQueryExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
			withAggregatesContinuousQueryEngine() {
		return this.end().withAggregatesContinuousQueryEngine();
	}

	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription>
			withAggregatesCache() {
		return this.end().withAggregatesCache();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
		return this.end().withoutAutoFactlessHierarchies();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(String... measures) {
		return this.end().withDefaultMeasures(measures);
	}

	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		return this.end().asDataCube();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(
			IContextValue contextValue) {
		return this.end().withSharedContextValue(contextValue);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(
			IContextValue... contextValues) {
		// Variadic form of withSharedContextValue; the array goes to the dimension builder as
		// given.
		return this.end().withSharedContextValues(contextValues);
	}

	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
			withSharedMdxContext() {
		return this.end().withSharedMdxContext();
	}

	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
			withSharedDrillthroughProperties() {
		return this.end().withSharedDrillthroughProperties();
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
			withSharedSubCubeProperties() {
		return this.end().withSharedSubCubeProperties();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(ICondition filter) {
		// The interface calls this withFactFilter, while the dimension builder calls it
		// withFilter; the condition is passed straight on.
		return this.end().withFilter(filter);
	}

	@Override
	public IDimensionBuilder withDimension(String name) {
		// Starts a new dimension, so the current dimension must be closed as well, which takes two
		// end() calls.
		return this.end().end().withDimension(name);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(ICanStartBuildingDimensions.DimensionsAdder adder) {
		return this.end().end().withDimensions(adder);
	}

	@Override
	public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
		return this.end().end().withEpochDimension();
	}

	@Override
	public IHierarchyBuilder withHierarchy(String name) {
		// Adds a sibling hierarchy to the same dimension after registering this one, so only one
		// end() is needed.
		return this.end().withHierarchy(name);
	}

	@Override
	public IWithHierarchyDescriptionBuilder withHierarchy(IAxisHierarchyDescription hierarchyDescription) {
		// Registers this description, then hands the next prebuilt description to the same
		// dimension builder.
		return this.end().withHierarchy(hierarchyDescription);
	}

	@Override
	public IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey) {
		// Analysis hierarchies also join the current dimension, so hierarchies built from
		// descriptions and analysis hierarchies can be mixed within it.
		return this.end().withAnalysisHierarchy(pluginKey);
	}

	@Override
	public IAnalysisHierarchyBuilder withAnalysisHierarchy(String name, String pluginKey) {
		return this.end().withAnalysisHierarchy(name, pluginKey);
	}

	@Override
	public IWithAnalysisHierarchyDescriptionBuilder withAnalysisHierarchy(IAnalysisHierarchyDescription analysisHierarchyDescription) {
		return this.end().withAnalysisHierarchy(analysisHierarchyDescription);
	}

	// endregion
}
