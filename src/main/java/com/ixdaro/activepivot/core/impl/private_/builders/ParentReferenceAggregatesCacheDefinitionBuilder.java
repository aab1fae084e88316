/*
 * Builds the aggregates cache part of a cube description in two stages. withSize fixes the cache
 * size and returns a mutable builder whose setters record whether the measure list is an include
 * or exclude list, which measures it names, and which branches are cached. Calling one of the
 * cube-level methods on that builder ends the cache definition. It builds an
 * AggregatesCacheDescription from the current fields, registers it on the shared parent cube
 * builder, and forwards the call to the builder the parent returns. The measure setters overwrite
 * the same two fields, so the last one called decides the selection.
 */
package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.AggregatesCacheDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.function.Function;

/**
 * Intermediate builder of the aggregates cache of a cube description.
 */
public final class ParentReferenceAggregatesCacheDefinitionBuilder<DescriptionT>
    implements IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> {

	/**
	 * Cube builder that receives the finished cache description; every sized builder created by
	 * withSize registers on this same instance.
	 */
	protected final SimpleCubeDescriptionBuilder<DescriptionT> parent;

	/** Constructor. */
	public ParentReferenceAggregatesCacheDefinitionBuilder(
			SimpleCubeDescriptionBuilder<DescriptionT> parent) {
		// Stored without a null check; a null parent only fails later, when a sized builder ends
		// the cache definition.
		this.parent = parent;
	}

	/**
	 * @see com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder#withSize(int)
	 */
	@Override
	public IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> withSize(int size) {
		// Each call creates a new second-stage builder with include=true and no measures or
		// branches. The size is not validated here and reaches the description unchanged.
		return new SizedAggregatesCacheDescriptionCompleteBuilder<>(parent, size);
	}

	/**
	 * Aggregates cache description builder.
	 */
	protected static class SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT>
		implements
			IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> {

		/** The parent builder. */
		protected final SimpleCubeDescriptionBuilder<DescriptionT> parent;

		/**
		 * The size.
		 *
		 * @see AggregatesCacheDescription#size
		 */
		protected final int size;

		/**
		 * The include flag.
		 *
		 * @see AggregatesCacheDescription#include
		 */
		protected boolean include = true;

		/**
		 * The selected measures.
		 *
		 * @see AggregatesCacheDescription#measureNames
		 */
		protected String[] selectedMeasures;

		/**
		 * The selected aggregates providers branches.
		 *
		 * @see AggregatesCacheDescription#branches
		 */
		protected String[] branches;

		/** Constructor. */
		public SizedAggregatesCacheDescriptionCompleteBuilder(
				SimpleCubeDescriptionBuilder<DescriptionT> parent,
				int size) {
			// Until the setters run, selectedMeasures and branches stay null and include stays
			// true. Building right away therefore gives a description of (size, true, null, null).
			this.parent = parent;
			this.size = size;
		}

		/**
		 * @see IAggregatesCacheDescriptionCompleteBuilder#cachingOnlyMeasures(String...)
		 */
		@Override
		public SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingOnlyMeasures(
				String... cachedMeasures) {
			// include=true makes the list mean "cache only these". The varargs array is kept by
			// reference, so later changes to a caller-supplied array show up in the built
			// description.
			this.include = true;
			this.selectedMeasures = cachedMeasures;
			return this;
		}

		/**
		 * @see IAggregatesCacheDescriptionCompleteBuilder#cachingAllMeasuresBut(String...)
		 */
		@Override
		public SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingAllMeasuresBut(
				String... measuresToNotCache) {
			// include=false turns the same field into an exclusion list. For example,
			// cachingOnlyMeasures("a") followed by cachingAllMeasuresBut("b") ends with
			// include=false and measures ["b"], because the second call overwrites both fields.
			this.include = false;
			this.selectedMeasures = measuresToNotCache;
			return this;
		}

		/**
		 * @see IAggregatesCacheDescriptionCompleteBuilder#cachingOnlyBranches(String...)
		 */
		@Override
		public SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingOnlyBranches(String... branches) {
			// Independent of the measure selection; a second call replaces the array rather than
			// merging branch lists.
			this.branches = branches;
			return this;
		}

		/**
		 * Ends the aggregates cache definition by registering it on the parent builder.
		 *
		 * @return The parent builder for chained calls.
		 */
		protected ICanBuildCubeDescription<DescriptionT> endSelectingAllMeasures() {
			// Every terminating method below goes through here, so the fields are read at the
			// moment the chain leaves this builder. Each such call registers one new description
			// on the parent.
			return parent.withAggregatesCache(new AggregatesCacheDescription(this.size, this.include, this.selectedMeasures, this.branches));
		}

		/**
		 * Defines all aggregation procedures.
		 *
		 * @param builderConsumer
		 *            An object that will receive a builder on which the user can set all procedure values
		 * @return The parent builder for chained calls.
		 */
		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
			// Ends the cache definition first, so the procedures are set on the cube builder that
			// already holds this cache.
			return endSelectingAllMeasures().withAggregationProcedures(builderConsumer);
		}

		/**
		 * Starts the definition of an aggregate provider.
		 *
		 * @return An aggregate provider builder.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
			// Registers the cache, then opens an aggregate provider builder on the parent's
			// continuation.
			return endSelectingAllMeasures().withAggregateProvider();
		}

		/**
		 * Sets the aggregate provider definition to use in the description.
		 *
		 * @param aggregateProviderDefinition The aggregate provider description
		 * @return The cube description builder for chained calls.
		 */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(IAggregateProviderDefinition aggregateProviderDefinition) {
			return endSelectingAllMeasures().withAggregateProvider(aggregateProviderDefinition);
		}

		/**
		 * The plugin builder returned here comes back to the cube builder, not to this cache
		 * builder, once the plugin is finished.
		 */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
			return endSelectingAllMeasures().withDrillthroughExecutor();
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
			return endSelectingAllMeasures().withQueryExecutor();
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
			return endSelectingAllMeasures().withAggregatesContinuousQueryEngine();
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
			return endSelectingAllMeasures().withoutAutoFactlessHierarchies();
		}

		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(String... measures) {
			// The cache is registered before the default measures are set; the measure names are
			// passed through untouched.
			return endSelectingAllMeasures().withDefaultMeasures(measures);
		}

		@Override
		public IDataCubeDescriptionBuilder asDataCube() {
			// Switches to the data cube builder after the cache has been attached to the parent.
			return endSelectingAllMeasures().asDataCube();
		}

		@Override
		public DescriptionT build() {
			// Registers the cache and then builds the whole description, so build() is a valid
			// last call straight after the cache setters.
			return endSelectingAllMeasures().build();
		}

		@Override
		public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
			return parent.withAggregatesCache();
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue value) {
			return endSelectingAllMeasures().withSharedContextValue(value);
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... values) {
			return endSelectingAllMeasures().withSharedContextValues(values);
		}

		@Override
		public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
			return endSelectingAllMeasures().withSharedMdxContext();
		}

		@Override
		public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
			return endSelectingAllMeasures().withSharedDrillthroughProperties();
		}

		@Override
		public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
			return endSelectingAllMeasures().withSharedSubCubeProperties();
		}

		/**
		 * The return type is tied to IActivePivotInstanceDescription whatever DescriptionT is,
		 * because it forwards what the parent's withFactFilter returns.
		 */
		@Override
		public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(ICondition condition) {
			return endSelectingAllMeasures().withFactFilter(condition);
		}

		@Override
		public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
			// Last forwarding method; like the others, it attaches the cache before starting the
			// epoch dimension builder.
			return endSelectingAllMeasures().withEpochDimension();
		}

	}

}
