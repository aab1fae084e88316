/*
 * Collects the settings of a cube (dimensions, measures, aggregation procedures, executor plugins,
 * aggregates cache, aggregate provider, epoch dimension, shared context values, fact filter,
 * default measures and name) and turns them into an instance description, which build() passes
 * through a result function. The builder is persistent: every setter calls the private constructor
 * with all current fields and one changed value, so earlier references keep their old state.
 * Nested builders receive either this builder or a callback, and they hand back a new builder when
 * they finish. Single-valued options may be set once, enforced by ensureNoOptionalOverride against
 * markers of the default state. Lists and sets accumulate, and dimension names are checked for
 * uniqueness only when toDescription runs.
 */
package com.ixdaro.activepivot.core.impl.internal.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.AggregateProviderDefinition;
import com.ixdaro.activepivot.core.impl.api.description.impl.AggregatesCacheDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.AxisDimensionsDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ContextValuesDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.EpochDimensionDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.FilterDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.MeasuresDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.PluginDefinition;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.ResultConsumerDrillthroughPropertiesBuilder;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ResultConsumerMdxContextBuilder;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.ResultConsumerSubCubePropertiesBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.BaseMeasureBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.DelegatingNamedCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.ParentReferenceAggregateProviderDefinitionBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.ParentReferenceAggregatesCacheDefinitionBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.ResultConsumerPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.SimpleNativeMeasureBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.SimplePostProcessorBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.SimplePreAggregatedMeasureBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.dimensions.AnalysisAggregationProcedureBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.dimensions.SimpleDimensionBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.dimensions.SimpleEpochDimensionBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.distributed.ParentReferenceDataCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAdvancedAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatesCacheDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IEpochDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IFilterDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregationProcedureBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMeasures;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IHasAtLeastOneMeasure;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.property.IPropertyInfo;
import com.ixdaro.tech.core.internal.collections.ImmutableCollection;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.ImmutableSet;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import com.ixdaro.tech.core.internal.collections.impl.Immutable;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * DescriptionT is the type that build() returns: the instance description after resultConsumer has
 * been applied to it. Because the class is final, its protected members can only be reached from
 * this class and its package.
 */
public final class SimpleCubeDescriptionBuilder<DescriptionT> implements
		ICubeDescriptionBuilder,
		ICanBuildCubeDescription<DescriptionT> {

	/**
	 * Each default is held as a Supplier, so every builder made by the public constructor gets a
	 * new default object from get() rather than a shared instance. The plugin keys given here are
	 * plain strings handed to PluginDefinition.
	 */
	protected static final Supplier<IPluginDefinition> DEFAULT_DRILLTHROUGH_EXECUTOR =
			( ) -> new PluginDefinition( "BASE" );

	protected static final Supplier<IPluginDefinition> DEFAULT_QUERY_EXECUTOR =
			( ) -> new PluginDefinition( "BASE" );

	protected static final Supplier<IPluginDefinition> DEFAULT_AGGREGATES_CONTINUOUS_QUERY_ENGINE =
			( ) -> new PluginDefinition( "SYNC" );

	protected static final Supplier<IAggregatesCacheDescription> DEFAULT_AGGREGATES_CACHE =
			AggregatesCacheDescription::new;

	/**
	 * The same key is reused by the no-argument withAggregateProvider as the seed for its nested
	 * builder.
	 */
	protected static final Supplier<IAggregateProviderDefinition> DEFAULT_AGGREGATE_PROVIDER =
			( ) -> new AggregateProviderDefinition( "JUST_IN_TIME" );

	protected static final Supplier<IEpochDimensionDescription> DEFAULT_EPOCH_DIMENSION =
			( ) -> new EpochDimensionDescription( false,
					true );

	/**
	 * These public constants are starting values for nested builders; withDimension passes
	 * DEFAULT_MEASURE_GROUPS, DEFAULT_DIMENSION_TYPE and DEFAULT_VISIBILITY to
	 * SimpleDimensionBuilder.
	 */
	public static final boolean DEFAULT_AUTO_FACTLESS_HIERARCHIES =
			true;
	public static final boolean DEFAULT_SLICING = false;
	public static final boolean DEFAULT_VIRTUAL = false;
	public static final boolean DEFAULT_VISIBILITY =
			true;
	public static final String DEFAULT_MEASURE_GROUPS = null;
	public static final String DEFAULT_FOLDER = null;
	public static final String DEFAULT_LEVEL_FORMATTER = null;
	public static final String DEFAULT_PP_FORMATTER = null;
	public static final String DEFAULT_LEVEL_COMPARATOR = null;
	public static final IDimension.DimensionType DEFAULT_DIMENSION_TYPE = IDimension.DimensionType.REGULAR;
	public static final ILevelInfo.LevelType DEFAULT_LEVEL_TYPE = null;
	/**
	 * This empty list marks the default measures as unset. withDefaultMeasures compares against it
	 * with Objects.equals before it allows a replacement.
	 */
	protected static final ImmutableList<String> DEFAULT_DEFAULT_MEASURES =
			Empty.list();

	public static final ImmutableList<IPropertyInfo> DEFAULT_MEMBER_PROPERTIES =
			Empty.list();

	public static final ImmutableMap< String, Object > DEFAULT_PROPERTIES = Empty.map();

	/**
	 * Null marks the fact filter as unset; withFactFilter allows a filter only while filters still
	 * equals this value.
	 */
	protected static final IFilterDescription DEFAULT_FILTER = null;

	/**
	 * Null marks the calculations as unset; withCopperCalculations compares against it by
	 * identity.
	 */
	protected static final Consumer< ICopperContext > DEFAULT_COPPER_CALCULATIONS = null;


	/**
	 * Each isDefault flag records whether its option still holds the value from the public
	 * constructor. The flags are not final because the public constructor must assign them after
	 * delegating with this(...), and the constructor it delegates to leaves them at false. Each
	 * guarded setter copies the flags unchanged, except its own, which it passes as false.
	 */
	protected boolean isDefaultDrillthroughExecutor = false;

	protected boolean isDefaultQueryExecutor = false;

	protected boolean isDefaultAggregatesContinuousQueryEngine = false;

	protected boolean isDefaultAggregatesCache = false;

	protected boolean isDefaultAggregateProvider = false;

	protected boolean isDefaultEpochDimension = false;

	/**
	 * build() applies this function to the raw instance description. withResultConsumer extends it
	 * with andThen, which changes DescriptionT.
	 */
	protected final Function< IActivePivotInstanceDescription, DescriptionT > resultConsumer;

	protected final IAggregateProviderDefinition aggregateProvider;

	protected final ImmutableList< IAxisDimensionDescription > dimensions;

	/**
	 * Holds measure descriptions of mixed kinds. toDescription sorts them into the four measure
	 * groups by the interfaces they implement.
	 */
	protected final ImmutableList< IMeasureMemberDescription > measures;

	protected final Consumer< ICopperContext > copperCalculations;

	protected final ImmutableList< IAnalysisAggregationProcedureDescription> aggregationProcedures;

	protected final IPluginDefinition drillthroughExecutor;

	protected final IPluginDefinition queryExecutor;

	protected final IPluginDefinition aggregatesContinuousQueryEngine;

	protected final IAggregatesCacheDescription aggregatesCache;

	/**
	 * Because this is a set, sharedContextValues.add follows the set's own rules for equal
	 * elements. toDescription flattens it into a list.
	 */
	protected final ImmutableSet< IContextValue > sharedContextValues;

	/**
	 * Starts true. withoutAutoFactlessHierarchies uses this value itself as its guard, so it can
	 * switch the option off only once per chain.
	 */
	protected final boolean isAutoFactlessHierarchies;

	protected final IEpochDimensionDescription epochDimension;

	protected final ImmutableList<String> defaultMeasures;

	/**
	 * Null until withName supplies a name. It becomes the first argument of
	 * ActivePivotInstanceDescription.
	 */
	protected final String id;

	/**
	 * The public constructor passes null, and every copy made in this class passes the value
	 * through unchanged.
	 */
	protected final IDataClusterDefinition dataCluster;

	/**
	 * Null until withFactFilter wraps a condition. It goes to the outer instance description, not
	 * into the pivot description.
	 */
	protected final IFilterDescription filters;

	/**
	 * Starts every option at its default, with a null name and a null cluster. It then marks all
	 * six flag-guarded options as default, so each of them may be replaced once.
	 */
	public SimpleCubeDescriptionBuilder(final Function<IActivePivotInstanceDescription, DescriptionT> resultConsumer) {
		this(
				resultConsumer,
				null,
				DEFAULT_AGGREGATE_PROVIDER.get(),
				Empty.list(),
				Empty.list(),
				DEFAULT_COPPER_CALCULATIONS,
				Empty.list(),
				DEFAULT_DRILLTHROUGH_EXECUTOR.get(),
				DEFAULT_QUERY_EXECUTOR.get(),
				DEFAULT_AGGREGATES_CONTINUOUS_QUERY_ENGINE.get(),
				DEFAULT_AGGREGATES_CACHE.get(),
				Empty.set(),
				DEFAULT_AUTO_FACTLESS_HIERARCHIES,
				DEFAULT_EPOCH_DIMENSION.get(),
				DEFAULT_DEFAULT_MEASURES,
				DEFAULT_FILTER,
				null
		);
		this.isDefaultDrillthroughExecutor = true;
		this.isDefaultQueryExecutor = true;
		this.isDefaultAggregatesContinuousQueryEngine = true;
		this.isDefaultAggregatesCache = true;
		this.isDefaultAggregateProvider = true;
		this.isDefaultEpochDimension = true;
	}

	/**
	 * Copies all seventeen values as given, with no null checks, and leaves every isDefault flag
	 * at false. In this class only the public constructor delegates here, and it then overwrites
	 * the flags; an instance made here alone would make every flag-guarded setter throw.
	 */
	protected SimpleCubeDescriptionBuilder(
			final Function< IActivePivotInstanceDescription, DescriptionT > resultConsumer,
			final String id,
			final IAggregateProviderDefinition aggregateProvider,
			final ImmutableList< IAxisDimensionDescription > dimensions,
			final ImmutableList< IMeasureMemberDescription > measures,
			final Consumer< ICopperContext > copperCalculations,
			final ImmutableList< IAnalysisAggregationProcedureDescription> aggregationProcedures,
			final IPluginDefinition drillthroughExecutor,
			final IPluginDefinition queryExecutor,
			final IPluginDefinition aggregatesContinuousQueryEngine,
			final IAggregatesCacheDescription aggregatesCache,
			final ImmutableSet< IContextValue > sharedContextValues,
			final boolean isAutoFactlessHierarchies,
			final IEpochDimensionDescription epochDimension,
			final ImmutableList< String> defaultMeasures,
			final IFilterDescription filters,
			final IDataClusterDefinition dataCluster
	) {
		this.resultConsumer = resultConsumer;
		this.id = id;
		this.aggregateProvider = aggregateProvider;
		this.dimensions = dimensions;
		this.measures = measures;
		this.copperCalculations = copperCalculations;
		this.aggregationProcedures = aggregationProcedures;
		this.drillthroughExecutor = drillthroughExecutor;
		this.queryExecutor = queryExecutor;
		this.aggregatesContinuousQueryEngine = aggregatesContinuousQueryEngine;
		this.aggregatesCache = aggregatesCache;
		this.sharedContextValues = sharedContextValues;
		this.isAutoFactlessHierarchies = isAutoFactlessHierarchies;
		this.epochDimension = epochDimension;
		this.defaultMeasures = defaultMeasures;
		this.filters = filters;
		this.dataCluster = dataCluster;
	}

	/**
	 * Every setter goes through this constructor. It takes the full state plus all six flags, so a
	 * copy remembers which options were already set. Many parameters share a type, so swapping two
	 * IPluginDefinition or boolean arguments would still compile; keep the argument order exactly
	 * aligned with the parameters.
	 */
	private SimpleCubeDescriptionBuilder(
			final Function< IActivePivotInstanceDescription, DescriptionT > resultConsumer,
			final String id,
			final IAggregateProviderDefinition aggregateProvider,
			final ImmutableList< IAxisDimensionDescription > dimensions,
			final ImmutableList< IMeasureMemberDescription > measures,
			final Consumer< ICopperContext > copperCalculations,
			final ImmutableList< IAnalysisAggregationProcedureDescription> aggregationProcedures,
			final IPluginDefinition drillthroughExecutor,
			final IPluginDefinition queryExecutor,
			final IPluginDefinition aggregatesContinuousQueryEngine,
			final IAggregatesCacheDescription aggregatesCache,
			final ImmutableSet< IContextValue > sharedContextValues,
			final boolean isAutoFactlessHierarchies,
			final IEpochDimensionDescription epochDimension,
			final ImmutableList< String > defaultMeasures,
			final IFilterDescription filters,
			final IDataClusterDefinition dataCluster,
			final boolean isDefaultDrillthroughExecutor,
			final boolean isDefaultQueryExecutor,
			final boolean isDefaultAggregatesContinuousQueryEngine,
			final boolean isDefaultAggregatesCache,
			final boolean isDefaultAggregateProvider,
			final boolean isDefaultEpochDimension
	) {
		this.resultConsumer = resultConsumer;
		this.id = id;
		this.aggregateProvider = aggregateProvider;
		this.dimensions = dimensions;
		this.measures = measures;
		this.copperCalculations = copperCalculations;
		this.aggregationProcedures = aggregationProcedures;
		this.drillthroughExecutor = drillthroughExecutor;
		this.queryExecutor = queryExecutor;
		this.aggregatesContinuousQueryEngine = aggregatesContinuousQueryEngine;
		this.aggregatesCache = aggregatesCache;
		this.sharedContextValues = sharedContextValues;
		this.isAutoFactlessHierarchies = isAutoFactlessHierarchies;
		this.epochDimension = epochDimension;
		this.defaultMeasures = defaultMeasures;
		this.filters = filters;
		this.dataCluster = dataCluster;
		this.isDefaultDrillthroughExecutor = isDefaultDrillthroughExecutor;
		this.isDefaultQueryExecutor = isDefaultQueryExecutor;
		this.isDefaultAggregatesContinuousQueryEngine = isDefaultAggregatesContinuousQueryEngine;
		this.isDefaultAggregatesCache = isDefaultAggregatesCache;
		this.isDefaultAggregateProvider = isDefaultAggregateProvider;
		this.isDefaultEpochDimension = isDefaultEpochDimension;
	}

	/**
	 * The cast is unchecked and only changes the static type, because generics are erased. The
	 * same resultConsumer still runs at build(), so the runtime type of the built object does not
	 * change. Nested builders typed for IActivePivotInstanceDescription receive the builder
	 * through this cast.
	 */
	@SuppressWarnings("unchecked")
	protected SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> asActivePivotInstanceBuilder(  ) {
		return (SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription>) this;
	}


	/**
	 * Throws IllegalStateException when condition is false; callers pass true while their option
	 * is still at its default. For example, once withQueryExecutor has produced a copy with
	 * isDefaultQueryExecutor false, calling it on that copy fails with a message naming
	 * withQueryExecutor. The check looks only at the receiver, so two calls on one earlier builder
	 * reference both pass.
	 */
	protected void ensureNoOptionalOverride(boolean condition, final String methodName) throws IllegalStateException {
		if (condition != true) {
			throw new IllegalStateException(String.format(
					"You called twice %s on the cube builder, "
							+ "this is forbidden as the second call will override the previous call, "
							+ "please remove one of the calls to '%s'.",
					methodName,
					methodName
			));
		}
	}

	/**
	 * Runs the new function after the existing one, so build() first produces the instance
	 * description and then applies each added consumer in the order it was added. For example, if
	 * the builder's build() returns a String, withResultConsumer(String::length) gives a builder
	 * whose build() returns that string's length. All six flags are carried over.
	 */
	public < NewDescriptionT > SimpleCubeDescriptionBuilder<NewDescriptionT> withResultConsumer(Function<DescriptionT, NewDescriptionT> newResultConsumer) {
		return new SimpleCubeDescriptionBuilder<>(
				this.resultConsumer.andThen( newResultConsumer ),
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		);
	}

	/**
	 * Starts a dimension builder seeded with the shared DEFAULT_ constants, an empty list and an
	 * empty map, holding this builder through the unchecked cast. The call itself adds nothing to
	 * this builder.
	 */
	public IDimensionBuilder withDimension( String name ) {
		return new SimpleDimensionBuilder(
				this.asActivePivotInstanceBuilder(),
				name,
				DEFAULT_MEASURE_GROUPS,
				Empty.list(),
				DEFAULT_DIMENSION_TYPE,
				DEFAULT_VISIBILITY,
				Empty.map()
		);
	}

	/**
	 * Hands the adder a DelegatingNamedCubeDescriptionBuilder that wraps this builder, and returns
	 * whatever the adder returns through a raw cast. The adder therefore decides which builder,
	 * and which dimensions, the caller gets back.
	 */
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions( ICanStartBuildingDimensions.DimensionsAdder adder ) {
		return (ICanBuildCubeDescription) adder.apply( new DelegatingNamedCubeDescriptionBuilder( this.asActivePivotInstanceBuilder() ) );
	}

	/**
	 * Returns a nested builder that holds this builder. Unlike the overload below, starting it
	 * runs no guard.
	 */
	@Override
	public IEpochDimensionBuilder< DescriptionT > withEpochDimension(  ) {
		return new SimpleEpochDimensionBuilder< DescriptionT >(
				this
		);
	}

	/**
	 * Replaces the epoch dimension once. The guard passes only while isDefaultEpochDimension is
	 * true, and the copy is made with that flag false.
	 */
	public SimpleCubeDescriptionBuilder< DescriptionT > withEpochDimension( IEpochDimensionDescription newEpochDimension ) {
		this.ensureNoOptionalOverride( this.isDefaultEpochDimension, "withEpochDimension" );
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				newEpochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				false
		);
	}

	/**
	 * Returns a post-processor builder for name. The call changes no state of this builder.
	 */
	public ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor( String name ) {
		return new SimplePostProcessorBuilder( this.asActivePivotInstanceBuilder(), name );
	}

	/**
	 * Appends description with no uniqueness check and wraps the copy in a
	 * DelegatingNamedCubeDescriptionBuilder, which is the object returned as
	 * IHasAtLeastOneMeasure. The copy passes through the unchecked cast first. The measure
	 * builders below also use this method as their callback.
	 */
	public IHasAtLeastOneMeasure addMeasure( final IMeasureMemberDescription description ) {
		return new DelegatingNamedCubeDescriptionBuilder(
				new SimpleCubeDescriptionBuilder<>(
						resultConsumer,
						id,
						aggregateProvider,
						dimensions,
						measures.add( description ),
						copperCalculations,
						aggregationProcedures,
						drillthroughExecutor,
						queryExecutor,
						aggregatesContinuousQueryEngine,
						aggregatesCache,
						sharedContextValues,
						isAutoFactlessHierarchies,
						epochDimension,
						defaultMeasures,
						filters,
						dataCluster,
						isDefaultDrillthroughExecutor,
						isDefaultQueryExecutor,
						isDefaultAggregatesContinuousQueryEngine,
						isDefaultAggregatesCache,
						isDefaultAggregateProvider,
						isDefaultEpochDimension
				).asActivePivotInstanceBuilder()
		);
	}

	/**
	 * The guard compares calculations with null by identity rather than using a flag. A first call
	 * with a non-null consumer blocks later calls on the copy, whereas a call with null leaves
	 * calculations unset, so a later call still passes.
	 */
	public IHasAtLeastOneMeasure withCopperCalculations( Consumer<ICopperContext> calculations ) {
		this.ensureNoOptionalOverride( this.copperCalculations == DEFAULT_COPPER_CALCULATIONS, "withCopperCalculations" );
		return new DelegatingNamedCubeDescriptionBuilder(
				new SimpleCubeDescriptionBuilder<>(
						resultConsumer,
						id,
						aggregateProvider,
						dimensions,
						measures,
						calculations,
						aggregationProcedures,
						drillthroughExecutor,
						queryExecutor,
						aggregatesContinuousQueryEngine,
						aggregatesCache,
						sharedContextValues,
						isAutoFactlessHierarchies,
						epochDimension,
						defaultMeasures,
						filters,
						dataCluster,
						isDefaultDrillthroughExecutor,
						isDefaultQueryExecutor,
						isDefaultAggregatesContinuousQueryEngine,
						isDefaultAggregatesCache,
						isDefaultAggregateProvider,
						isDefaultEpochDimension
				).asActivePivotInstanceBuilder()
		);
	}

	/**
	 * Appends one procedure. Unlike the single-valued options, this may be called any number of
	 * times.
	 */
	public SimpleCubeDescriptionBuilder<DescriptionT> addAggregationProcedure( final IAnalysisAggregationProcedureDescription aggregationProcedure ) {
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures.add(aggregationProcedure),
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		);
	}

	/**
	 * Runs builderConsumer synchronously against a local IAggregationProceduresBuilder and
	 * collects each description that the inner AnalysisAggregationProcedureBuilder hands back. It
	 * then makes one copy with all of them appended after any existing procedures. The return
	 * value of builderConsumer is ignored; only what reached the descriptions list counts.
	 */
	@Override
	public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures( Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer ) {

		// Local collector, read once when the copy below is built.
		final List<IAnalysisAggregationProcedureDescription> descriptions = new ArrayList<>();
		final AtomicReference<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> ref = new AtomicReference<>();
		ICanBuildCommonCubeDescription.IAggregationProceduresBuilder builder = new ICanBuildCommonCubeDescription.IAggregationProceduresBuilder() {
			@Override
			public IAggregationProcedureBuilder.ICanHaveHandledHierarchies<IAggregationProcedureBuilder.IWithAggregationProcedure<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder>> withAggregationProcedure( String pluginKey ) {
				return new AnalysisAggregationProcedureBuilder<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder>(
						description -> {
							descriptions.add(description);
							return this;
						}
				).withAggregationProcedure(pluginKey);
			}
		};
		ref.set(builder);
		// This must run before the copy below is made, because the copy reads the descriptions
		// list.
		builderConsumer.apply(builder);
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures.addAll(descriptions),
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		);

	}

	/**
	 * Starts a native measure builder seeded with the string contributors.COUNT. The method
	 * reference addMeasure of this builder is the callback that receives the finished description.
	 */
	public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount(  ) {
		return new SimpleNativeMeasureBuilder(
				this::addMeasure,
				new BaseMeasureBuilder(
						"contributors.COUNT"
				),
				null
		);
	}

	/**
	 * Same as withContributorsCount, but seeded with update.TIMESTAMP.
	 */
	public ICanStartBuildingMeasures.INativeMeasureBuilder withUpdateTimestamp(  ) {
		return new SimpleNativeMeasureBuilder(
				this::addMeasure,
				new BaseMeasureBuilder(
						"update.TIMESTAMP"
				),
				null
		);
	}

	/**
	 * The callback is bound to this builder, so the finished measure is appended to this builder's
	 * state, not to any later copy.
	 */
	public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder withPreAggregatedMeasure(  ) {
		return new SimplePreAggregatedMeasureBuilder(
				this::addMeasure
		);
	}


	/**
	 * Appends a dimension without checking its name. Duplicates are detected only by
	 * toDescription, so the error surfaces at build() rather than here.
	 */
	public SimpleCubeDescriptionBuilder<DescriptionT> addDimension( final IAxisDimensionDescription description ) {
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions.add(description),
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		);
	}


	/**
	 * Returns a nested builder that holds this builder. The guard is in the overload below, so
	 * starting here always succeeds.
	 */
	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache(  ) {
		return new ParentReferenceAggregatesCacheDefinitionBuilder<>(
				this
		);
	}

	/**
	 * Sets the cache once and clears isDefaultAggregatesCache in the copy.
	 */
	public SimpleCubeDescriptionBuilder< DescriptionT > withAggregatesCache( IAggregatesCacheDescription description ) {
		this.ensureNoOptionalOverride( this.isDefaultAggregatesCache, "withAggregatesCache" );
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				description,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				false,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		);
	}

	/**
	 * Hands this builder, through the cast, to a data cube builder. The state of this builder is
	 * not changed.
	 */
	@Override
	public IDataCubeDescriptionBuilder asDataCube(  ) {
		return new ParentReferenceDataCubeDescriptionBuilder(
				this.asActivePivotInstanceBuilder()
		);
	}

	/**
	 * Sets or replaces the cube name with no guard, so a later withName call wins. The copy is
	 * wrapped the same way addMeasure wraps its result.
	 */
	@Override
	public ICubeDescriptionBuilder.INamedCubeDescriptionBuilder withName(final String newId) {
		return new DelegatingNamedCubeDescriptionBuilder(
				new SimpleCubeDescriptionBuilder<>(
						resultConsumer,
						newId,
						aggregateProvider,
						dimensions,
						measures,
						copperCalculations,
						aggregationProcedures,
						drillthroughExecutor,
						queryExecutor,
						aggregatesContinuousQueryEngine,
						aggregatesCache,
						sharedContextValues,
						isAutoFactlessHierarchies,
						epochDimension,
						defaultMeasures,
						filters,
						dataCluster,
						isDefaultDrillthroughExecutor,
						isDefaultQueryExecutor,
						isDefaultAggregatesContinuousQueryEngine,
						isDefaultAggregatesCache,
						isDefaultAggregateProvider,
						isDefaultEpochDimension
				).asActivePivotInstanceBuilder()
		);
	}


	/**
	 * Assembles a new pivot description from the current fields every time it runs, so two build()
	 * calls yield two separate description objects.
	 */
	protected IActivePivotInstanceDescription toDescription ( ) {
		final ActivePivotDescription pivotDesc = new ActivePivotDescription();
		// Runs first, so a duplicate dimension name aborts before any description is filled. With
		// dimensions named Time, Desk and Time, the third name fails, and the message begins "Cube
		// contains two dimensions with the same name: Time"; the prefix and the format each
		// contribute one of the two spaces.
		ensureNoDuplicateName(
				dimensions.map(IAxisDimensionDescription::getName),
				"dimensions",
				"Cube "
		);
		final AxisDimensionsDescription axisDimensionsDesc = new AxisDimensionsDescription(dimensions.toList());

		final MeasuresDescription measuresDesc = new MeasuresDescription();
		// Two conversions: the set is first turned into a list, and that list into the form that
		// ContextValuesDescription accepts.
		final ContextValuesDescription contextDesc = new ContextValuesDescription(sharedContextValues.toList().toList());

		// Measures are routed into groups by interface through filterByClass. A measure's group
		// therefore depends on the types it implements, not on which builder method added it.
		measuresDesc.setNativeMeasures(measures.filterByClass(INativeMeasureDescription.class).toList());
		measuresDesc.setAggregatedMeasuresDescription(measures.filterByClass(IAggregatedMeasureDescription.class).toList());
		measuresDesc.setAdvancedAggregatedMeasuresDescription(measures.filterByClass(IAdvancedAggregatedMeasureDescription.class).toList());
		measuresDesc.setPostProcessorsDescription(measures.filterByClass(IPostProcessorDescription.class).toList());
		// The array is sized to the list, so toArray fills it exactly; with no default measures,
		// an empty array is set.
		measuresDesc.setDefaultMeasures(defaultMeasures.toArray(new String[defaultMeasures.size()]));

		pivotDesc.setAxisDimensions(axisDimensionsDesc);
		pivotDesc.setAggregateProvider(aggregateProvider);
		pivotDesc.setMeasuresDescription(measuresDesc);

		// With no procedures nothing is set here, which leaves whatever value
		// ActivePivotDescription holds on its own.
		if (aggregationProcedures.isNotEmpty()) {
			pivotDesc.setAggregationProcedures(aggregationProcedures.toList());
		}
		pivotDesc.setDrillthroughExecutor(drillthroughExecutor);
		pivotDesc.setQueryExecutor(queryExecutor);
		pivotDesc.setAggregatesCacheDescription(aggregatesCache);
		pivotDesc.setSharedContexts(contextDesc);
		pivotDesc.setAggregatesContinuousQueryEngine(aggregatesContinuousQueryEngine);
		pivotDesc.setAutoFactlessHierarchies(isAutoFactlessHierarchies);
		pivotDesc.setEpochDimensionDescription(epochDimension);
		pivotDesc.setCopperCalculations(copperCalculations);

		// The name, filter and cluster sit on the outer instance description, around the pivot
		// description.
		return new ActivePivotInstanceDescription(id, filters, pivotDesc, dataCluster);
	}

	/**
	 * An IllegalArgumentException from the duplicate-name check propagates before resultConsumer
	 * runs.
	 */
	@Override
	public DescriptionT build(  ) {
		return this.resultConsumer.apply( this.toDescription() );
	}

	/**
	 * The guard is checked when the nested builder is started. Its seeds give that builder its
	 * starting state: the same JUST_IN_TIME key as the default, an empty list, an empty map and
	 * two nulls.
	 */
	@Override
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder< DescriptionT > withAggregateProvider(  ) {
		this.ensureNoOptionalOverride( this.isDefaultAggregateProvider, "withAggregateProvider" );
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				this,
				"JUST_IN_TIME",
				Empty.list(),
				Empty.map(),
				null,
				null
		);
	}

	/**
	 * Uses the same guard as the no-argument overload. The copy carries the definition and marks
	 * the provider as no longer default.
	 */
	@Override
	public SimpleCubeDescriptionBuilder< DescriptionT > withAggregateProvider( IAggregateProviderDefinition definition ) {
		this.ensureNoOptionalOverride( this.isDefaultAggregateProvider, "withAggregateProvider" );
		return new SimpleCubeDescriptionBuilder<>( resultConsumer, id, definition, dimensions, measures, copperCalculations, aggregationProcedures, drillthroughExecutor, queryExecutor, aggregatesContinuousQueryEngine, aggregatesCache, sharedContextValues, isAutoFactlessHierarchies, epochDimension, defaultMeasures, filters, dataCluster, isDefaultDrillthroughExecutor, isDefaultQueryExecutor, isDefaultAggregatesContinuousQueryEngine, isDefaultAggregatesCache, false, isDefaultEpochDimension );
	}

	/**
	 * The guard is checked now, on this builder. The lambda captures this, so whenever the plugin
	 * builder delivers the definition, the new builder is this builder's state with only the
	 * drillthrough executor replaced and its flag set to false.
	 */
	@Override
	public IPluginDescriptionBuilder< ICanBuildCubeDescription< DescriptionT >> withDrillthroughExecutor(  ) {
		this.ensureNoOptionalOverride( this.isDefaultDrillthroughExecutor, "withDrillthroughExecutor" );
		return new ResultConsumerPluginDescriptionBuilder<>(
				(newDrillthroughExecutorDescription) -> new SimpleCubeDescriptionBuilder<>(
						this.resultConsumer,
						this.id,
						this.aggregateProvider,
						this.dimensions,
						this.measures,
						this.copperCalculations,
						this.aggregationProcedures,
						newDrillthroughExecutorDescription,
						this.queryExecutor,
						this.aggregatesContinuousQueryEngine,
						this.aggregatesCache,
						this.sharedContextValues,
						this.isAutoFactlessHierarchies,
						this.epochDimension,
						this.defaultMeasures,
						this.filters,
						this.dataCluster,
						false,
						this.isDefaultQueryExecutor,
						this.isDefaultAggregatesContinuousQueryEngine,
						this.isDefaultAggregatesCache,
						this.isDefaultAggregateProvider,
						this.isDefaultEpochDimension
				)
		);
	}

	/**
	 * Same pattern as withDrillthroughExecutor, for the query executor and isDefaultQueryExecutor.
	 */
	@Override
	public IPluginDescriptionBuilder< ICanBuildCubeDescription< DescriptionT >> withQueryExecutor(  ) {
		this.ensureNoOptionalOverride( this.isDefaultQueryExecutor, "withQueryExecutor" );
		return new ResultConsumerPluginDescriptionBuilder<>(
				(newQueryExecutorDescription) -> new SimpleCubeDescriptionBuilder<>(
						this.resultConsumer,
						this.id,
						this.aggregateProvider,
						this.dimensions,
						this.measures,
						this.copperCalculations,
						this.aggregationProcedures,
						this.drillthroughExecutor,
						newQueryExecutorDescription,
						this.aggregatesContinuousQueryEngine,
						this.aggregatesCache,
						this.sharedContextValues,
						this.isAutoFactlessHierarchies,
						this.epochDimension,
						this.defaultMeasures,
						this.filters,
						this.dataCluster,
						this.isDefaultDrillthroughExecutor,
						false,
						this.isDefaultAggregatesContinuousQueryEngine,
						this.isDefaultAggregatesCache,
						this.isDefaultAggregateProvider,
						this.isDefaultEpochDimension
				)
		);
	}

	/**
	 * Same pattern again; in the copy, only the continuous query engine and its flag differ.
	 */
	@Override
	public IPluginDescriptionBuilder< ICanBuildCubeDescription< DescriptionT >> withAggregatesContinuousQueryEngine(  ) {
		this.ensureNoOptionalOverride( this.isDefaultAggregatesContinuousQueryEngine, "withAggregatesContinuousQueryEngine" );
		return new ResultConsumerPluginDescriptionBuilder<>(
				(newAggregatesContinuousQueryEngineDescription) -> new SimpleCubeDescriptionBuilder<>(
						this.resultConsumer,
						this.id,
						this.aggregateProvider,
						this.dimensions,
						this.measures,
						this.copperCalculations,
						this.aggregationProcedures,
						this.drillthroughExecutor,
						this.queryExecutor,
						newAggregatesContinuousQueryEngineDescription,
						this.aggregatesCache,
						this.sharedContextValues,
						this.isAutoFactlessHierarchies,
						this.epochDimension,
						this.defaultMeasures,
						this.filters,
						this.dataCluster,
						this.isDefaultDrillthroughExecutor,
						this.isDefaultQueryExecutor,
						false,
						this.isDefaultAggregatesCache,
						this.isDefaultAggregateProvider,
						this.isDefaultEpochDimension
				)
		);
	}

	/**
	 * Needs no separate flag, because the value itself is the guard. It is true by default, so
	 * once a copy holds false, a second call on that copy throws.
	 */
	@Override
	public ICanBuildCubeDescription< DescriptionT > withoutAutoFactlessHierarchies(  ) {
		this.ensureNoOptionalOverride( this.isAutoFactlessHierarchies, "withoutAutoFactlessHierarchies" );
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				false,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		);
	}

	/**
	 * No guard; each call adds one value to the set.
	 */
	@Override
	public ICanBuildCubeDescription< DescriptionT > withSharedContextValue( IContextValue value ) {
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues.add( value ),
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		);
	}


	/**
	 * Folds in the values one at a time, each call starting from the previous result. With no
	 * values, it returns this builder unchanged.
	 */
	@Override
	public ICanBuildCubeDescription< DescriptionT > withSharedContextValues( IContextValue... values ) {
		ICanBuildCubeDescription< DescriptionT > builder = this;
		for ( final IContextValue value : values ) {
			builder = builder.withSharedContextValue( value );
		}
		return builder;
	}

	/**
	 * The callback is bound to this builder, so each value handed to it is added to this builder's
	 * own state.
	 */
	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder< ICanBuildCubeDescription< DescriptionT > > withSharedMdxContext(  ) {
		return new ResultConsumerMdxContextBuilder<>(
				this::withSharedContextValue
		);
	}

	/**
	 * Same callback as withSharedMdxContext, used here for drillthrough properties.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder< ICanBuildCubeDescription< DescriptionT > > withSharedDrillthroughProperties(  ) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(
				this::withSharedContextValue
		);
	}

	/**
	 * Same callback as withSharedMdxContext, used here for sub-cube properties.
	 */
	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder< ICanBuildCubeDescription< DescriptionT > > withSharedSubCubeProperties(  ) {
		return new ResultConsumerSubCubePropertiesBuilder<>(
				this::withSharedContextValue
		);
	}

	/**
	 * The guard passes only while filters is still null. The condition is wrapped in a
	 * FilterDescription, and the copy is cast, so its static type is
	 * IActivePivotInstanceDescription whatever DescriptionT is.
	 */
	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter( ICondition condition ) {
		this.ensureNoOptionalOverride( Objects.equals( filters, DEFAULT_FILTER ), "withCubeFilter" );
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				new FilterDescription(condition),
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		).asActivePivotInstanceBuilder();

	}

	/**
	 * The guard compares the current list with the empty default using equals. The varargs array
	 * then becomes an immutable list, which toDescription uses as given for the default measures.
	 */
	@Override
	public ICanBuildCubeDescription<DescriptionT> withDefaultMeasures( String... defaultMeasures ) {
		this.ensureNoOptionalOverride( Objects.equals( this.defaultMeasures, DEFAULT_DEFAULT_MEASURES ), "withDefaultMeasures" );
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				Immutable.list(defaultMeasures),
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension
		);
	}


	/**
	 * Ensures the specified names does not contain duplicates.
	 *
	 * @param names           the names to test.
	 * @param itemErrorPrefix the item type names string used in the error message.
	 * @param parentToString  the string used to indicate the parent object in the error message, typically the cube.
	 * @throws IllegalArgumentException if there are duplicate names.
	 */
	public static void ensureNoDuplicateName(
			ImmutableCollection<String> names,
			String itemErrorPrefix,
			String parentToString
	) throws IllegalArgumentException {
		// check the pool for duplicate names
		final Set<String> collisionDetector = new HashSet<>();

		// HashSet.add returns false on a second occurrence, so the first repeated name in
		// iteration order triggers the exception. An empty collection passes, while two null names
		// also count as a duplicate and appear as null in the message.
		names.forEach(
				name -> {
					if (!collisionDetector.add(name)) {
						throw new IllegalArgumentException(
								String.format(
										"%s contains two %s with the same name: %s."
												+ " This is forbidden as all %s are supposed to have a unique name.",
										parentToString,
										itemErrorPrefix,
										name,
										itemErrorPrefix
								)
						);
					}
				}
		);
	}

	/**
	 * Joins the values with a comma separator through StringUtil.join. The lambda only builds the
	 * text for one value, stating that commas are the separator XMLA enforces; StringUtil.join
	 * decides when that text is used.
	 */
	public static String joinMeasureGroups(final String... values) {
		return StringUtil.join(
				value -> "The measure group '"
						+ value
						+ "' should not contain a comma in its name since this is the separator enforced by XMLA.",
				",",
				values
		);
	}

}
