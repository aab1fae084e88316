package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.impl.api.description.impl.PartialProviderDefinition;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AGlobalAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AggregateProviderHolderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.HierarchicalMapping;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.APartitionedAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.context.filter.QueryFilters;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.map.TIntIntMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The base part of a "Just-In-Time" aggregate provider. A JIT provider behaves like a database-only
 * aggregate provider: its content is not pre-calculated, instead it is derived directly from the
 * underlying source data, using the underlying database.
 *
 * <p>On a change of the cube structure, a new base is built by {@link
 * #rewriteBase(IPivotMultiVersionRewriteContext)}.
 */
public class JustInTimeAggregateProviderBase extends AGlobalAggregateProviderBase
    implements IPivotBaseTreeRewriting<JustInTimeAggregateProviderBase> {

  /** The plugin type of this aggregate provider. */
  public static final String PLUGIN_TYPE = "JUST_IN_TIME";

  /**
   * The JIT aggregate provider need a special compilation for the filters, this string identifies
   * the providers which needs this special compilation in a map passed to the visitors
   */
  public static final String FILTER_COMPILATION_KEY = "JUST_IN_TIME";

  /** The names of the measures to activate on this provider. */
  @Getter private final Collection<String> measureNames;

  /** The partitioning for this provider. */
  private final IPartitioning partitioning;

  /** Used when versioning to keep track of all the partitions in the version tree. */
  @Getter(AccessLevel.PACKAGE)
  private final AtomicInteger maxPartitionId = new AtomicInteger(-1);

  /** The underlying view to query. */
  private final ISelection underlyingView;
  /** The selection session the underlying view is built from. */
  private final IPivotSelectionSession selectionSession;
  /**
   * Maps each coordinate to the {@link AliasedField} of its level.
   *
   * @see #underlyingView
   */
  private final AliasedField[] selectionFieldPerCoordinate;
  /** Used to translate a retrieval into a database query. */
  private final JustInTimeDatabaseQueryBuilder queryBuilder;

  /**
   * Constructor.
   *
   * @param parts the parts of the aggregate provider (definition, mapping, coordinate...)
   * @param context Context for the JIT aggregate provider creation
   */
  public JustInTimeAggregateProviderBase(
      AggregateProviderCreationParts parts, AggregateProviderCreationContext context) {
    super(parts);

    this.selectionSession = context.getSelectionSession();

    // The view's fields are mapped onto this provider's coordinates so that the view's
    // partitioning can be translated into the provider's own partitioning.
    final TIntIntMap streamToProviderMapping =
        APartitionedAggregateProviderBase.createMappingFromView(
            mapping, this.selectionSession.getCubeStreamedView());

    // The translated partitioning must exist, because getPartitioning and every version snapshot
    // read it; a null here fails at construction rather than at query time.
    this.partitioning =
        Objects.requireNonNull(
            createPartitioningFromSession(
                this.selectionSession, context.getPartitioningManager(), streamToProviderMapping),
            "No partitioning generated from the session");

    // The selection is read before the query builder is created, because the builder and the
    // coordinate-to-field array are both derived from it.
    this.underlyingView = this.selectionSession.getCubeSelection();
    this.selectionFieldPerCoordinate =
        buildSelectionFieldPerCoordinate(this.underlyingView, this.mapping);
    // Only a partial definition lists measures; for any other definition measureNames stays null,
    // so callers have to treat null as "no explicit measure list".
    if (parts.getDefinition() instanceof PartialProviderDefinition) {
      this.measureNames = ((PartialProviderDefinition) parts.getDefinition()).getMeasures();
    } else {
      this.measureNames = null;
    }

    // The query builder resolves aliases to field paths, so only the path of each aliased field is
    // kept.
    final Map<String, FieldPath> nameToFieldPath =
        CollectionUtil.mapValues(this.underlyingView.getFieldsByAlias(), AliasedField::getFieldPath);

    final ICondition pivotCondition = this.selectionSession.getCondition();

    // The "chunkSize" property defaults to 1024 when it is absent. A value that is not an integer
    // makes parseInt throw, so the constructor fails.
    final int chunkSize =
        Integer.parseInt(properties.getProperty("chunkSize", Integer.toString(1024)));
    this.queryBuilder =
        new JustInTimeDatabaseQueryBuilder(
            parts.getProviderCoordinate(),
            this.selectionFieldPerCoordinate,
            nameToFieldPath,
            chunkSize,
            this.underlyingView,
            this.mapping,
            pivotCondition);
  }

  /**
   * Creates a filtering condition for this JIT.
   *
   * @param filters the filters to compile into a condition
   * @param context the context values
   * @param epoch the epoch of the transaction in which the query will be performed
   * @param hierarchies the hierarchies to compile with
   * @param mapping the mapping for the compilation
   * @param coordinateToSelectionFieldFrom the mapping of coordinate -> {@link AliasedField}
   * @return the filtering condition
   */
  public static ICondition createFilterCondition(
      final QueryFilters filters,
      IContext context,
      long epoch,
      final List<? extends IHierarchy> hierarchies,
      final IInternalHierarchicalMapping mapping,
      final AliasedField[] coordinateToSelectionFieldFrom) {

    // Returns the condition compiled with aliased fields
    return FilterVisitHelper.memoizedFilterVisit(
        filters,
        context,
        epoch,
        hierarchies,
        mapping,
        new DatabaseConditionCompiler(coordinateToSelectionFieldFrom, true),
        FILTER_COMPILATION_KEY);
  }

  /**
   * Creates a filtering condition for this JIT.
   *
   * @param transactionId the transaction id
   * @param hierarchies the hierarchies to compile with
   * @param filters the filters to compile into a condition
   * @param pivotContext the pivot context values
   * @return the filtering condition
   */
  protected ICondition createFilterCondition(
      long transactionId,
      List<? extends IHierarchyVersion> hierarchies,
      QueryFilters filters,
      IActivePivotContext pivotContext) {
    // Each call compiles the filters against this provider's own mapping and coordinate-to-field
    // array. The transaction id is used as the epoch for the memoized visit.
    return createFilterCondition(
        filters,
        pivotContext,
        transactionId,
        hierarchies,
        this.mapping,
        this.selectionFieldPerCoordinate);
  }

  /**
   * Builds the "selection field per coordinate".
   *
   * @param factSelection underlying selection
   * @param mapping description of dimensions
   * @return array associating a coordinate with its underlying {@link AliasedField}
   */
  public static AliasedField[] buildSelectionFieldPerCoordinate(
      final ISelection factSelection, final IInternalHierarchicalMapping mapping) {
    final Map<String, AliasedField> fieldsByAlias = factSelection.getFieldsByAlias();
    final AliasedField[] selectionFieldPerCoordinate =
        new AliasedField[mapping.getCoordinateCount()];
    // The loop starts at hierarchy 1, so hierarchy 0 never gets a field. Only levels that can be
    // stored in a provider get a slot; every other coordinate stays null.
    for (int h = 1; h < mapping.getHierarchyCount(); ++h) {
      for (final ILevelInfo level : mapping.getLevels(h)) {
        if (level.getClassificationType().canBeInProvider()) {
          final int coord = mapping.getCoordinate(h, level.getOrdinal());
          final FieldFromSelection selectionField = mapping.getFactSelectionField(coord);
          final String alias = selectionField.alias();
          // If no selection field has this alias, the slot is left null and is not reported here.
          selectionFieldPerCoordinate[coord] = fieldsByAlias.get(alias);
        }
      }
    }
    return selectionFieldPerCoordinate;
  }

  @Override
  public String getType() {
    return PLUGIN_TYPE;
  }

  @Override
  public IPartitioning getPartitioning() {
    return this.partitioning;
  }

  protected IPartitioning createPartitioningFromSession(
      IPivotSelectionSession sessionSelection,
      IPartitioningManager partitioningManager,
      TIntIntMap factToProviderMapping) {
    final IStreamedView factStreamView = sessionSelection.getCubeStreamedView();
    // The view's partitioning is translated through the field-to-coordinate mapping. For example,
    // a partitioning on view field 3 becomes one on provider coordinate 3 when the mapping sends 3
    // to 3.
    return partitioningManager.createTranslatedPartitioning(
        factStreamView.getPartitioning(), factToProviderMapping, true);
  }

  /**
   * Creates a query to evaluate aggregations for this retrieval.
   *
   * @param retrieval the description of the retrieval
   * @param executionContext the execution context of the query
   * @param trackerSupplier a supplied tracker of retrieval results
   * @param partitioning the partitioning on which the query is executed (for which we need to
   *     calculate the results).
   * @return a query to evaluate aggregations for this retrieval.
   */
  public AJustInTimeQuery createQuery(
      final IScopedAggregatesRetrievalDescription retrieval,
      final IAggregateProviderExecutionContext executionContext,
      final Supplier<IRetrievalResultTracker> trackerSupplier,
      IPartitioning partitioning) {
    // The database check runs on every query, not at construction, so a provider built without a
    // view fails only once it is actually queried.
    checkDatabase();
    return this.queryBuilder.createQuery(retrieval, executionContext, trackerSupplier, partitioning);
  }

  /**
   * Checks if not null database.
   *
   * @throws IxdaRoRuntimeException if underlyingView is null
   */
  private void checkDatabase() {
    if (this.underlyingView == null) {
      throw new IxdaRoRuntimeException("No database set for Just-In-Time aggregate provider.");
    }
  }

  @Override
  public JustInTimeAggregateProviderBase rewriteBase(final IPivotMultiVersionRewriteContext context) {
    // This cast assumes only the pivot implementation of the rewrite context is ever passed in;
    // any other implementation throws ClassCastException.
    final PivotMultiVersionRewriteContext pivotContext = (PivotMultiVersionRewriteContext) context;
    // The mapping is rebuilt from the new hierarchies and the new selection session, so the new
    // base reflects the changed cube structure.
    IInternalHierarchicalMapping mapping =
        HierarchicalMapping.fromSession(
            pivotContext.getNewHierarchies(),
            pivotContext.getNewSelectionSession(),
            pivotContext.getDictionaryProvider());
    // A partial provider is narrowed to the levels in its definition, the same restriction that
    // was applied when the provider was first built.
    if (providerDefinition instanceof IPartialProviderDefinition) {
      mapping =
          AggregateProviderHolderBase.computeRestrictedMapping(
              mapping, (IPartialProviderDefinition) providerDefinition);
    }
    final JustInTimeAggregateProviderBase base =
        new JustInTimeAggregateProviderBase(
            new AggregateProviderCreationParts(
                this.coordinate,
                this.providerDefinition,
                mapping,
                pivotContext.getNewHierarchies()),
            pivotContext.getAggregateProviderContext());
    // The partition-id high-water mark is carried into the new base, so versions snapshotted from
    // it still cover every partition seen in the version tree.
    base.updateMaxPartitionId(this.maxPartitionId.get());
    return base;
  }

  protected IAggregateProviderExecutionContext createExecutionContext(
      final long transactionVersion,
      IDatabaseVersion databaseVersion,
      List<? extends IHierarchyVersion> hierarchies,
      QueryFilters filters,
      IActivePivotContext pivotContext) {
    return new ExecutionContext(
        databaseVersion,
        createFilterCondition(transactionVersion, hierarchies, filters, pivotContext),
        pivotContext);
  }

  /**
   * @return the selection session used to build the provider
   */
  public IPivotSelectionSession getSelectionSession() {
    return selectionSession;
  }

  void updateMaxPartitionId(int maxPartitionId) {
    // Taking the max atomically means the id only grows and concurrent updates never lower it. For
    // example, a current value of 5 updated with 3 stays 5.
    this.maxPartitionId.accumulateAndGet(maxPartitionId, Math::max);
  }

  /** Execution context for the queries of the provider. */
  @AllArgsConstructor
  public static class ExecutionContext implements IAggregateProviderExecutionContext {
    @Getter private final IDatabaseVersion databaseVersion;
    @Getter private final ICondition subCubeConditions;
    @Getter private final IActivePivotContext pivotContext;
  }
}
