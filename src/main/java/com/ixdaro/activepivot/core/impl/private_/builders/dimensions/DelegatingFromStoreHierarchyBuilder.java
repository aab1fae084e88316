/*
 * Wraps a SimpleHierarchyBuilder so that the fluent cube-description chain only offers the
 * from-store hierarchy steps. Each setter forwards to the delegate and wraps whatever the delegate
 * returns in a new instance, so the chain keeps this narrower interface, while withLevel hands off
 * to DelegatingFromStoreLevelBuilder. The hierarchy reaches its parent dimension only when end()
 * runs, and the protected exit methods call end() before moving on to the dimension builder.
 * Aggregation procedures are collected through a separate procedure builder whose callback feeds
 * the result back into the delegate.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregationProcedureBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanBeFactless;

final class DelegatingFromStoreHierarchyBuilder implements ICanBeFactless.FromStoreHierarchyBuilder {

	/** The delegate builder */
	protected final SimpleHierarchyBuilder delegate;

	public DelegatingFromStoreHierarchyBuilder(SimpleHierarchyBuilder delegate) {
		this.delegate = delegate;
	}

	/**
	 * Ends the hierarchy building
	 *
	 * @return The dimension builder associated to the parent dimension.
	 */
	protected SimpleDimensionBuilder end() {
		// Reads the delegate's description stub and aggregation procedure description at the
		// moment it is called, so every setter must already have been applied; the parent's
		// addHierarchy then returns the dimension builder to continue on.
		return this.delegate.parent.addHierarchy(
				this.delegate.createDescriptionStub(), this.delegate.getAggregationProcedureDescription());
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder isVisible(boolean visibility) {
		// Same pattern as the other setters: the delegate carries all the state, and this wrapper
		// only restores the from-store return type.
		return new DelegatingFromStoreHierarchyBuilder(this.delegate.isVisible(visibility));
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder asDefaultHierarchy() {
		return new DelegatingFromStoreHierarchyBuilder(this.delegate.asDefaultHierarchy());
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder withinFolder(String folder) {
		return new DelegatingFromStoreHierarchyBuilder(this.delegate.withinFolder(folder));

	}

	@Override
	public ICanBeFactless.FromStoreLevelBuilder withLevel(String name) {
		// Switches the chain to level building; the level builder's constructor asserts that the
		// delegate returned a SimpleBuildableLevelBuilder.
		return new DelegatingFromStoreLevelBuilder(this.delegate.withLevel(name, null));
	}

	@Override
	public ICanBeFactless.FromStoreLevelBuilder withLevelOfSameName() {
		// Names the level after the hierarchy, so a hierarchy called Currency gets a level called
		// Currency.
		return this.withLevel(this.delegate.hierarchyName);
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder withHierarchyProperty(String key, String value) {
		return new DelegatingFromStoreHierarchyBuilder(this.delegate.withHierarchyProperty(key, value));
	}

	@Override
	public IAggregationProcedureBuilder.IWithAggregationProcedure<ICanBeFactless.FromStoreHierarchyBuilder>
			withAggregationProcedure(final String pluginKey) {
		// The procedure builder's result type does not match the declared one, hence the raw cast
		return (IAggregationProcedureBuilder.IWithAggregationProcedure) new AnalysisAggregationProcedureBuilder<>(aggregationProcedure -> {
					// Runs once the procedure builder completes: it stores the procedure on the
					// delegate and returns a wrapped hierarchy builder as the chain's next step.
					// The procedure is scoped to this hierarchy, identified by the parent
					// dimension's name and this hierarchy's name.
					return new DelegatingFromStoreHierarchyBuilder(
							DelegatingFromStoreHierarchyBuilder.this.delegate.setAggregationProcedure(aggregationProcedure));
				})
				.withAggregationProcedure(pluginKey)
				.handlingHierarchies(
						new HierarchyIdentifier(
								this.delegate.parent.name,
								this.delegate.hierarchyName));
	}

	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
		// Each of these exits first calls end(), which registers the hierarchy on the parent
		// dimension, and then continues on the dimension builder.
		return end().withDrillthroughExecutor();
	}

	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
		return end().withQueryExecutor();
	}

	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
		return end().withAggregatesContinuousQueryEngine();
	}

	protected IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
		return end().withAggregatesCache();
	}

	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
		return end().withoutAutoFactlessHierarchies();
	}

	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(
			IContextValue contextValue) {
		return end().withSharedContextValue(contextValue);
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder slicing() {
		return new DelegatingFromStoreHierarchyBuilder(this.delegate.slicing());
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder virtual() {
		return new DelegatingFromStoreHierarchyBuilder(this.delegate.virtual());
	}

}
