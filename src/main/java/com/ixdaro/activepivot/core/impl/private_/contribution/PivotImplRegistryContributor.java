/*
 * Declares which classes this module supplies for which interfaces. It answers the five
 * IRegistryContributor getters: type contributions, plugins, plugin values, extended plugins and
 * extended plugin values. Every getter builds a new immutable set with Set.of on each call, from
 * the same constructor arguments each time. The class has no fields and no getter calls another,
 * so the getters can be called in any order and any number of times. The sets are linked only by
 * the interfaces they share: IAnalysisAggregationProcedure.IFactory gets a base plugin in one set
 * and four values in another, and IOperand appears in both the extended plugin set and the type
 * set.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution;

import com.ixdaro.activepivot.copper.internal.pivot.pp.AbsoluteLeadLagPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.AlternateHierarchyPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.ConstantValuePostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.ContextValuePostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.CopyPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.DatabasePostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.DictionarizedStoreLookupPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.DividePerDescendantCountPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.DrillupPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.ExtremaMemberPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.FirstLastPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.GlobalAlternateHierarchyPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.LazyAlternateHierarchyPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.LazyGlobalAlternateHierarchyPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.LeadLagPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.LeafIdentityPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.LevelFilteringPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.MapperPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.MaskPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.ShiftPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.StoreLookupPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.SwitchOnDepthPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.SwitchOnPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.UserDefinedAggregationPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.ValueAtExtremaMemberOfAncestorPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.ValueAtExtremaMemberPostProcessor;
import com.ixdaro.activepivot.copper.internal.pivot.pp.WindowReducePartitionedPostProcessor;
import com.ixdaro.activepivot.copper.private_.CountingMeasureNameProvider;
import com.ixdaro.activepivot.copper.private_.IMeasureNameProvider;
import com.ixdaro.activepivot.copper.private_.impl.CopperContextFactoryPlugin;
import com.ixdaro.activepivot.copper.private_.measure.StoreLookupMeasure;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.BucketingAnalysisAggregationProcedure;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.CalculatedMemberTrivialAnalysisHierarchy;
import com.ixdaro.activepivot.core.ext.api.postprocessing.continuous.impl.CommitStoreStream;
import com.ixdaro.activepivot.core.ext.api.postprocessing.continuous.impl.TimeLineHandler;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasureEvaluator;
import com.ixdaro.activepivot.core.impl.api.contextvalues.QueryMonitoring;
import com.ixdaro.activepivot.core.impl.internal.copper.agg.InnerJoinAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.impl.internal.copper.agg.LeftJoinAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.impl.internal.cube.formatter.impl.IdentityCubeFormatterFactory;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.TimeBucketHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.MultiVersionHierarchyExtendedPlugin;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.AggregatedMeasure;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasureHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MultiVersionMeasureHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.PostProcessedMeasure;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.BitmapAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.internal.formula.impl.OperandExtendedPlugin;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchemaExtendedPlugin;
import com.ixdaro.activepivot.core.impl.internal.impl.LocationDiscriminator;
import com.ixdaro.activepivot.core.impl.internal.impl.MdxCubeFormatterFactory;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivotExtendedPlugin;
import com.ixdaro.activepivot.core.impl.internal.impl.TimerActivePivotQueryExecutor;
import com.ixdaro.activepivot.core.impl.internal.monitoring.memory.impl.OnHeapPivotMemoryQuantifierPlugin;
import com.ixdaro.activepivot.core.impl.internal.property.AliasProperty;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.DrillthroughExecutorExtendedPlugin;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryExtendedPlugin;
import com.ixdaro.activepivot.core.impl.internal.realtime.AggregatesContinuousHandlerExtendedPlugin;
import com.ixdaro.activepivot.core.impl.internal.realtime.StreamExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.context.impl.ContextValueTranslatorPlugin;
import com.ixdaro.activepivot.core.impl.private_.contribution.impl.ActivePivotSyncActionQueryInfoExtractorPlugin;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.AnalysisHierarchyDescriptionProviderPlugin;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.AdvancedAggregatedMeasure;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.MultiVersionCube;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AggregateProviderBaseExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.MultiVersionAggregateProviderExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.MultiVersionGlobalAggregateProviderExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl.PartialProviderSelectorExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.Formula;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperatorPlugin;
import com.ixdaro.activepivot.core.impl.private_.impl.ActivePivotQueryExecutorExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AggregatesContinuousQueryEngineExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.query.impl.AttachedQueryExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.query.impl.ContinuousQueryExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.query.impl.ExpandLocationsQuery;
import com.ixdaro.activepivot.core.impl.private_.query.result.impl.CalculatedDrillthroughColumnExtendedPlugin;
import com.ixdaro.activepivot.core.impl.private_.query.result.impl.CalculatedDrillthroughColumnSetExtendedPlugin;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryMonitoring;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatterFactory;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescriptionProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IEvaluator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughExecutor;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumn;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumnSet;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IMeasureDependentAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.copper.ICopperContextFactory;
import com.ixdaro.activepivot.core.intf.internal.cube.IMultiVersionCube;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAdvancedAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.activepivot.core.intf.internal.formula.IOperand;
import com.ixdaro.activepivot.core.intf.internal.formula.IOperator;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationDiscriminator;
import com.ixdaro.activepivot.core.intf.internal.query.IActivePivotQueryExecutor;
import com.ixdaro.activepivot.core.intf.internal.query.IExpandLocationsQuery;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdaterFromMeasure;
import com.ixdaro.activepivot.core.intf.private_.formula.IFormula;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.impl.LeafCountPostProcessor;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.impl.FormulaPostProcessor;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.impl.ArithmeticFormulaPostProcessor;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.impl.FilteringPostProcessorOnTheFlyPattern;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.MemberListSearchPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.BasicPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.DynamicAggregationPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.FilteringPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.MinimumLevelsPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.NeighborValuePostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.ParentValuePostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.PercentOfMemberPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.PercentOfParentPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.PreviousValuePostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.Stream2PositionPostProcessor;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralTypePlugin;
import com.ixdaro.tech.core.api.filtering.ILogicalCondition;
import com.ixdaro.tech.core.api.filtering.IMatchingCondition;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.ordering.CustomComparator;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.property.ICustomProperty;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.impl.TypeContribution;
import com.ixdaro.tech.core.internal.format.impl.FormatterExtendedPlugin;
import com.ixdaro.tech.core.internal.property.impl.CustomPropertyExtendedPlugin;
import com.ixdaro.tech.core.internal.query.IAttachedQuery;
import com.ixdaro.tech.core.private_.filtering.LogicalConditionExtendedPlugin;
import com.ixdaro.tech.core.private_.filtering.MatchingConditionExtendedPlugin;
import com.ixdaro.tech.observability.internal.memory.IOnHeapMemoryQuantifier;
import com.ixdaro.tech.observability.internal.query.plugin.IQueryInfoExtractorPlugin;
import com.ixdaro.tech.mvcc.internal.format.EpochFormatter;

import java.util.Set;

/**
 * Contribution class for this module.
 * <p>
 * Contribute:
 * <ul>
 * <li>TypeContributions
 * <li>PluginContributions
 * <li>ExtendedPluginContributions
 * <li>PluginValueContributions
 * <li>ExtendedPluginValueContributions
 * </ul>
 *
 */
public class PivotImplRegistryContributor implements IRegistryContributor {

	/**
	 * Returns the extended plugin values. Each value names an interface, an implementing class, a
	 * third string and a key. The third string is "Default" for the first five entries and for
	 * TimeBucketHierarchy, and empty for every other entry, including all 42 IPostProcessor
	 * entries. The keys come in two styles. The first 27 post-processor entries use hand-written
	 * literals such as "CopperII.Mask". The next 15 read a constant from the class itself, which
	 * is PLUGIN_KEY, or PLUGIN_TYPE for BasicPostProcessor. Only the constant-based keys follow a
	 * change made inside the class; a literal key must be edited here by hand.
	 */
	@Override
	public Set<IExtendedPluginValueContribution> getExtendedPluginValueContributions() {
		// Set.of throws NullPointerException on a null element. It throws IllegalArgumentException
		// when two elements are equal, so if the contribution classes define equality, a copied
		// line fails as soon as this method runs. The set's iteration order is unspecified, so the
		// grouping and blank lines below carry no meaning. Some keys differ from their class
		// names: the ValueAtExtremaMember classes use "ValueAtFirstLastMember…" and
		// LevelFilteringPostProcessor uses "CopperII.Filtering". "DIVIDE_PER_DESCENDANT_COUNT" is
		// written twice, under IPostProcessor and under
		// IMeasureDependentAggregatesContinuousHandler for the nested continuous handler, so
		// renaming one leaves the two keys different.
		return Set.of(
				new ExtendedPluginValueContribution(IStream.class, CommitStoreStream.class, "Default", "STORE_TICK"),
				new ExtendedPluginValueContribution(IEvaluator.class, UnderlyingMeasureEvaluator.class, "Default", "UNDERLYING"),
				new ExtendedPluginValueContribution(IActivePivotQueryExecutor.class, TimerActivePivotQueryExecutor.class, "Default", "TIMER"),
				new ExtendedPluginValueContribution(ICustomProperty.class, AliasProperty.class, "Default", "ALIAS_PROPERTY"),
				new ExtendedPluginValueContribution(IMeasureDependentAggregatesContinuousHandler.class, TimeLineHandler.class, "Default", "TIMELINE"),

				new ExtendedPluginValueContribution(IPostProcessor.class, UserDefinedAggregationPostProcessor.class, "", "CopperII.UDAF"),
				new ExtendedPluginValueContribution(IPostProcessor.class, LeafIdentityPostProcessor.class, "", "CopperII.LeafIdentity"),
				new ExtendedPluginValueContribution(IPostProcessor.class, MapperPostProcessor.class, "", "CopperII.Mapper"),
				new ExtendedPluginValueContribution(IPostProcessor.class, MaskPostProcessor.class, "", "CopperII.Mask"),
				new ExtendedPluginValueContribution(IPostProcessor.class, WindowReducePartitionedPostProcessor.class, "", "CopperII.WindowReducePartitioned"),
				new ExtendedPluginValueContribution(IPostProcessor.class, LevelFilteringPostProcessor.class, "", "CopperII.Filtering"),
				new ExtendedPluginValueContribution(IPostProcessor.class, LeadLagPostProcessor.class, "", "CopperII.LeadLag"),
				new ExtendedPluginValueContribution(IPostProcessor.class, FirstLastPostProcessor.class, "", "CopperII.FirstLast"),
				new ExtendedPluginValueContribution(IPostProcessor.class, ValueAtExtremaMemberOfAncestorPostProcessor.class, "", "ValueAtFirstLastMemberOfAncestor"),
				new ExtendedPluginValueContribution(IPostProcessor.class, ValueAtExtremaMemberPostProcessor.class, "", "ValueAtFirstLastMember"),
				new ExtendedPluginValueContribution(IPostProcessor.class, ContextValuePostProcessor.class, "", "CopperII.ContextValue"),
				new ExtendedPluginValueContribution(IPostProcessor.class, DividePerDescendantCountPostProcessor.class, "", "DIVIDE_PER_DESCENDANT_COUNT"),
				new ExtendedPluginValueContribution(IPostProcessor.class, ConstantValuePostProcessor.class, "", "CopperII.ConstantValue"),
				new ExtendedPluginValueContribution(IPostProcessor.class, DrillupPostProcessor.class, "", "CopperII.Drillup"),
				new ExtendedPluginValueContribution(IPostProcessor.class, ShiftPostProcessor.class, "", "CopperII.Shift"),
				new ExtendedPluginValueContribution(IPostProcessor.class, DictionarizedStoreLookupPostProcessor.class, "", "Copper.DictionarizedStoreLookUp"),
				new ExtendedPluginValueContribution(IPostProcessor.class, StoreLookupPostProcessor.class, "", "Copper.StoreLookUp"),
				new ExtendedPluginValueContribution(IPostProcessor.class, ExtremaMemberPostProcessor.class, "", "CopperII.ExtremaMember"),
				new ExtendedPluginValueContribution(IPostProcessor.class, DatabasePostProcessor.class, "", "Copper.Database"),
				new ExtendedPluginValueContribution(IPostProcessor.class, SwitchOnPostProcessor.class, "", "Copper.SwitchOnPostProcessor"),
				new ExtendedPluginValueContribution(IPostProcessor.class, SwitchOnDepthPostProcessor.class, "", "Copper.SwitchOnDepthPostProcessor"),
				new ExtendedPluginValueContribution(IPostProcessor.class, CopyPostProcessor.class, "", "Copper.COPY"),
				new ExtendedPluginValueContribution(IPostProcessor.class, AlternateHierarchyPostProcessor.class, "", "Copper.ALTERNATE_HIERARCHY_PP"),
				new ExtendedPluginValueContribution(IPostProcessor.class, LazyAlternateHierarchyPostProcessor.class, "", "Copper.ALTERNATE_HIERARCHY_PP_LAZY"),
				new ExtendedPluginValueContribution(IPostProcessor.class, GlobalAlternateHierarchyPostProcessor.class, "", "Copper.GLOBAL_ALTERNATE_HIERARCHY_PP"),
				new ExtendedPluginValueContribution(IPostProcessor.class, LazyGlobalAlternateHierarchyPostProcessor.class, "", "Copper.GLOBAL_ALTERNATE_HIERARCHY_PP_LAZY"),
				new ExtendedPluginValueContribution(IPostProcessor.class, AbsoluteLeadLagPostProcessor.class, "", "CopperII.AbsoluteLeadLag"),

				new ExtendedPluginValueContribution(IPostProcessor.class, LeafCountPostProcessor.class, "", LeafCountPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, FormulaPostProcessor.class, "", FormulaPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, ArithmeticFormulaPostProcessor.class, "", ArithmeticFormulaPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, FilteringPostProcessorOnTheFlyPattern.class, "", FilteringPostProcessorOnTheFlyPattern.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, MemberListSearchPostProcessor.class, "", MemberListSearchPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, BasicPostProcessor.class, "", BasicPostProcessor.PLUGIN_TYPE),
				new ExtendedPluginValueContribution(IPostProcessor.class, DynamicAggregationPostProcessor.class, "", DynamicAggregationPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, FilteringPostProcessor.class, "", FilteringPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, MinimumLevelsPostProcessor.class, "", MinimumLevelsPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, NeighborValuePostProcessor.class, "", NeighborValuePostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, ParentValuePostProcessor.class, "", ParentValuePostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, PercentOfMemberPostProcessor.class, "", PercentOfMemberPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, PercentOfParentPostProcessor.class, "", PercentOfParentPostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, PreviousValuePostProcessor.class, "", PreviousValuePostProcessor.PLUGIN_KEY),
				new ExtendedPluginValueContribution(IPostProcessor.class, Stream2PositionPostProcessor.class, "", Stream2PositionPostProcessor.PLUGIN_KEY),

				new ExtendedPluginValueContribution(IMeasureDependentAggregatesContinuousHandler.class, DividePerDescendantCountPostProcessor.DividePerDescendantCountContinuousHandler.class, "", "DIVIDE_PER_DESCENDANT_COUNT"),

				new ExtendedPluginValueContribution(IAnalysisHierarchy.class, CalculatedMemberTrivialAnalysisHierarchy.class, "", "CopperII.CalculatedMember"),
				new ExtendedPluginValueContribution(IComparator.class, CustomComparator.class, "", "Custom"),
				new ExtendedPluginValueContribution(IFormatter.class, EpochFormatter.class, "", "EPOCH"),
				new ExtendedPluginValueContribution(IAnalysisHierarchy.class, TimeBucketHierarchy.class, "Default", "TIME_BUCKET")
				);
	}

	/**
	 * Returns the extended plugins. Each ExtendedPluginContribution pairs a type with an extended
	 * plugin class and a third string. That string is "Default" for most entries and empty for
	 * ICustomProperty, IFormatter, ILogicalCondition and IMatchingCondition. Three entries, for
	 * IMeasureDependentAggregatesContinuousHandler, IEvaluator and BitmapAggregateProviderBase,
	 * are built by baseExtendedPluginContribution, which takes only the type. IStream, IEvaluator,
	 * IActivePivotQueryExecutor, ICustomProperty, IMeasureDependentAggregatesContinuousHandler and
	 * IFormatter also receive values in getExtendedPluginValueContributions. IPostProcessor,
	 * IAnalysisHierarchy and IComparator receive values there but have no entry here.
	 */
	@Override
	public Set<IExtendedPluginContribution> getExtendedPluginContributions() {
		// The 25 entries name 25 different types. IAggregatesContinuousHandler and
		// IMeasureDependentAggregatesContinuousHandler are two of them, so each needs its own
		// line. The returned set is immutable, so a caller that tries to add or remove an entry
		// gets UnsupportedOperationException instead of changing what this module declares.
		// OperandExtendedPlugin appears here for IOperand and is also the class of IOperand's
		// TypeContribution in getTypeContributions. Renaming or moving that class therefore
		// touches both sets. A duplicated line here would make Set.of throw when this method is
		// called, as described for the value set.
		return Set.of(
				new ExtendedPluginContribution(IAggregateProviderBase.class, AggregateProviderBaseExtendedPlugin.class, "Default"),
				new ExtendedPluginContribution(
						IMultiVersionAggregateProvider.class,
						MultiVersionAggregateProviderExtendedPlugin.class,
						"Default"),
				new ExtendedPluginContribution(
						IMultiVersionGlobalAggregateProvider.class,
						MultiVersionGlobalAggregateProviderExtendedPlugin.class,
						"Default"),
				new ExtendedPluginContribution(
						IPartialProviderSelector.class,
						PartialProviderSelectorExtendedPlugin.class,
						"Default"),
				new ExtendedPluginContribution(
						IMultiVersionActivePivot.class,
						MultiVersionActivePivotExtendedPlugin.class,
						"Default"),
				new ExtendedPluginContribution(
						IMultiVersionHierarchy.class,
						MultiVersionHierarchyExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						IActivePivotQueryExecutor.class,
						ActivePivotQueryExecutorExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						IActivePivotSchema.class,
						ActivePivotSchemaExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						IAggregatesContinuousQueryEngine.class,
						AggregatesContinuousQueryEngineExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						IDrillthroughExecutor.class,
						DrillthroughExecutorExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						IContinuousQuery.class,
						ContinuousQueryExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						IQuery.class,
						QueryExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						IAttachedQuery.class,
						AttachedQueryExtendedPlugin.class,
						"Default"
						),
				baseExtendedPluginContribution(IMeasureDependentAggregatesContinuousHandler.class),
				new ExtendedPluginContribution(IStream.class, StreamExtendedPlugin.class, "Default"),
				baseExtendedPluginContribution(IEvaluator.class),
				new ExtendedPluginContribution(
						IAggregatesContinuousHandler.class,
						AggregatesContinuousHandlerExtendedPlugin.class,
						"Default"
						),
				baseExtendedPluginContribution(BitmapAggregateProviderBase.class),
				new ExtendedPluginContribution(
						ICalculatedDrillthroughColumn.class,
						CalculatedDrillthroughColumnExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						ICalculatedDrillthroughColumnSet.class,
						CalculatedDrillthroughColumnSetExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						IOperand.class,
						OperandExtendedPlugin.class,
						"Default"
						),
				new ExtendedPluginContribution(
						ICustomProperty.class,
						CustomPropertyExtendedPlugin.class,
						""
						),
				new ExtendedPluginContribution(IFormatter.class, FormatterExtendedPlugin.class, ""),
				new ExtendedPluginContribution(ILogicalCondition.class, LogicalConditionExtendedPlugin.class, ""),
				new ExtendedPluginContribution(IMatchingCondition.class, MatchingConditionExtendedPlugin.class, "")
				);
	}

	/**
	 * Returns the plugin values. Unlike the extended values, each PluginValueContribution holds
	 * only an interface and an implementation, with no key or third string. That makes nine
	 * entries. IAnalysisAggregationProcedure.IFactory receives four factories: the inner-join and
	 * left-join ones, BucketingAnalysisAggregationProcedure.Factory and
	 * TimeBucketHierarchy.TimeBucketFactory. ICubeFormatterFactory receives two,
	 * MdxCubeFormatterFactory and IdentityCubeFormatterFactory. IQueryInfoExtractorPlugin,
	 * IMeasureNameProvider.IFactory and IPivotStructureUpdaterFromMeasure receive one each.
	 * Several values are nested classes, such as the Factory classes and
	 * StoreLookupMeasure.SameDictionaryEnforcer, so moving or renaming their outer class changes
	 * these references too.
	 */
	@Override
	public Set<IPluginValueContribution> getPluginValueContributions() {
		// IAnalysisAggregationProcedure.IFactory, ICubeFormatterFactory and
		// IPivotStructureUpdaterFromMeasure are also passed to basePluginContribution in
		// getPluginContributions. IQueryInfoExtractorPlugin and IMeasureNameProvider.IFactory have
		// no entry in that method. TimeBucketHierarchy takes part twice across this class. Its
		// nested TimeBucketFactory is an aggregation procedure factory here, and the hierarchy
		// itself is the IAnalysisHierarchy value "TIME_BUCKET" with third string "Default".
		// Removing the class touches both sets. Adding a null value here would make Set.of throw
		// NullPointerException when the method is called.
		return Set.of(
				new PluginValueContribution(
						IAnalysisAggregationProcedure.IFactory.class,
						InnerJoinAnalysisAggregationProcedure.Factory.class),
				new PluginValueContribution(
						IAnalysisAggregationProcedure.IFactory.class,
						LeftJoinAnalysisAggregationProcedure.Factory.class),
				new PluginValueContribution(
						ICubeFormatterFactory.class,
						MdxCubeFormatterFactory.class),
				new PluginValueContribution(
						ICubeFormatterFactory.class,
						IdentityCubeFormatterFactory.class),
				new PluginValueContribution(IQueryInfoExtractorPlugin.class,
						ActivePivotSyncActionQueryInfoExtractorPlugin.class),
				new PluginValueContribution(IMeasureNameProvider.IFactory.class, CountingMeasureNameProvider.Factory.class),
				new PluginValueContribution(IAnalysisAggregationProcedure.IFactory.class, BucketingAnalysisAggregationProcedure.Factory.class),
				new PluginValueContribution(IPivotStructureUpdaterFromMeasure.class, StoreLookupMeasure.SameDictionaryEnforcer.class),
				new PluginValueContribution(IAnalysisAggregationProcedure.IFactory.class, TimeBucketHierarchy.TimeBucketFactory.class)
				);
	}

	/**
	 * Returns the plugins. Each PluginContribution takes a type, a plugin class and a string. That
	 * string is a descriptive sentence for the on-heap memory quantifier and the context value
	 * translator, and "Default" for the other entries built with the constructor. Three entries,
	 * for IAnalysisAggregationProcedure.IFactory, IPivotStructureUpdaterFromMeasure and
	 * ICubeFormatterFactory, are built by basePluginContribution, which takes only the type. These
	 * are the same three types that receive values in getPluginValueContributions. Removing one of
	 * these base entries leaves its values listed there with no entry for their type in this set.
	 */
	@Override
	public Set<IPluginContribution> getPluginContributions() {
		// The nine entries name nine different types. Set.of gives no guaranteed iteration order,
		// so a caller cannot rely on the memory quantifier being seen before the context value
		// translator or any other entry. Each call returns a new set holding new contribution
		// objects, so callers comparing results from two calls should compare contents, not
		// references. ICopperContextFactory, IOperator and ILiteralType each get a single plugin
		// class with "Default" as their string. None of the three appears in
		// getPluginValueContributions.
		return Set.of(
				new PluginContribution(
						IOnHeapMemoryQuantifier.class,
						OnHeapPivotMemoryQuantifierPlugin.class,
						"Plugin for ActivePivot implementation of On-Heap Memory Quantifier"
				),
				new PluginContribution(
						IContextValueTranslator.class,
						ContextValueTranslatorPlugin.class,
						"Core translator for context values"
				),
				new PluginContribution(
						IAnalysisHierarchyDescriptionProvider.class,
						AnalysisHierarchyDescriptionProviderPlugin.class,
						"Default"
				),
				basePluginContribution(IAnalysisAggregationProcedure.IFactory.class),
				basePluginContribution(IPivotStructureUpdaterFromMeasure.class),

				basePluginContribution(ICubeFormatterFactory.class),
				new PluginContribution(
						IOperator.class,
						OperatorPlugin.class,
						"Default"
						),
				new PluginContribution(ILiteralType.class, LiteralTypePlugin.class, "Default"),
			new PluginContribution(
					ICopperContextFactory.class,
					CopperContextFactoryPlugin.class,
					"Default"
					)
				);
	}

	/**
	 * Returns the type contributions: twelve TypeContribution entries, each an interface, a class
	 * and the string "Default". Each interface appears once. For every entry except IOperand, the
	 * class name is the interface name without its leading I. IOperand is paired with
	 * OperandExtendedPlugin, the same class used as IOperand's extended plugin in
	 * getExtendedPluginContributions. IAggregatedMeasure, IAdvancedAggregatedMeasure and
	 * IPostProcessedMeasure are separate entries with separate classes, so a change to one measure
	 * class does not reach the others through this set.
	 */
	@Override
	public Set<ITypeContribution> getTypeContributions() {
		// The result is built with Set.of like the other getters, so a duplicated line throws at
		// call time rather than being merged. IMeasureHierarchy and IMultiVersionMeasureHierarchy
		// are listed with different classes, as are the other multi-version types here. Replacing
		// MultiVersionCube or MultiVersionMeasureHierarchy therefore means editing only their own
		// line, not a shared one. Adding a type means adding one TypeContribution with its
		// interface, class and string. Nothing else in this method needs to change, because the
		// entries do not refer to each other.
		return Set.of(
				new TypeContribution(
						IQueryCache.class,
						QueryCache.class,
						"Default"
						),
				new TypeContribution(
						IQueryMonitoring.class,
						QueryMonitoring.class,
						"Default"
						),
				new TypeContribution(
						IAggregatedMeasure.class,
						AggregatedMeasure.class,
						"Default"
						),
				new TypeContribution(
						IMeasureHierarchy.class,
						MeasureHierarchy.class,
						"Default"
						),
				new TypeContribution(
						IMultiVersionMeasureHierarchy.class,
						MultiVersionMeasureHierarchy.class,
						"Default"
						),
				new TypeContribution(
						IMultiVersionCube.class,
						MultiVersionCube.class,
						"Default"
						),
				new TypeContribution(
						IPostProcessedMeasure.class,
						PostProcessedMeasure.class,
						"Default"
						),
				new TypeContribution(
						IAdvancedAggregatedMeasure.class,
						AdvancedAggregatedMeasure.class,
						"Default"
						),
				new TypeContribution(
						IExpandLocationsQuery.class,
						ExpandLocationsQuery.class,
						"Default"
						),
				new TypeContribution(
						ILocationDiscriminator.class,
						LocationDiscriminator.class,
						"Default"
						),
				new TypeContribution(
						IOperand.class,
						OperandExtendedPlugin.class,
						"Default"
						),
				new TypeContribution(
						IFormula.class,
						Formula.class,
						"Default"
						)
				);
	}
}
