package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.ContributorsCountMeasure;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionGraphPrinter;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeConditions;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.CompletionCallback;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubPointIntegerArrayIndex;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Generated;

/**
 * A retrieval task that queries the database for a {@link DatabasePrefetchRequest}.
 */
public class DatabaseRetrieval extends ADatabaseRetrieval
    implements IAsyncSubTask<IDatabaseRetrievalResult> {

  /** Request object to fetch database data. */
  final DatabasePrefetchRequest request;

  /** Database version. */
  final IInternalDatabaseVersion databaseVersion;

  /** Pre-compiled query against this retrieval's store. */
  private final IPreparedAggregateQuery compiledQuery;

  /** Lock used to synchronize access to the aggregator and its partition results. */
  final Object aggrLock = new Object();

  /** Result aggregator. */
  DatabaseAggregator aggregator;

  /** Maps store partitions with retrievals partitions. */
  protected final TIntIntMap partitionMapping;

  /**
   * Stores for each predicate a point dictionary. The point dictionary maps each point to a unique
   * id and holds the inverse mapping. It also contains all the aggregated measures values for the
   * point.
   */
  final Map<List<Integer>, ISubPointIntegerArrayIndex> pointDicCache;

  /** Supplier for a {@link IRetrievalResultTracker} to ensure the maximum {@link AggregateQueryResult} size is respected. */
  protected final Supplier<IRetrievalResultTracker> trackerSupplier;

  /** Start time in nanoseconds. */
  protected long startTime;
  /** Duration of this retrieval. */
  protected long elapsedTime;

  private final CompletionCallback<IDatabaseRetrievalResult> completionCallback = new CompletionCallback<>(this);

  /**
   * Creates a database retrieval.
   *
   * @param parent parent
   * @param partition partition ID
   * @param retriever ActivePivotAggregatesRetriever
   * @param request database pre-fetch request
   * @param databaseVersion database version
   * @param compiledQuery query to be submitted against this retrieval's store
   * @param partRetrievals all the retrievals that share the same computation as this one
   * @param executionFlag execution flag
   * @param stoppedFlag stop flag
   * @param partitionMapping mapping from store partitions to retrieval partitions
   * @param trackerSupplier supplier of an {@link IRetrievalResultTracker} for this retrieval
   */
  public DatabaseRetrieval(
      final ISubTask<?> parent,
      final int partition,
      final ActivePivotAggregatesRetriever retriever,
      final DatabasePrefetchRequest request,
      final IInternalDatabaseVersion databaseVersion,
      final IPreparedAggregateQuery compiledQuery,
      final ADatabaseRetrieval[] partRetrievals,
      final AtomicBoolean executionFlag,
      final AtomicBoolean stoppedFlag,
      final TIntIntMap partitionMapping,
      final Supplier<IRetrievalResultTracker> trackerSupplier) {
    super(parent, partition, retriever, partRetrievals, executionFlag, stoppedFlag);
    this.request = request;
    if (getFields().isEmpty()) {
      throw new IllegalArgumentException("Empty list of fields to retrieve from the store.");
    }
    addParentRetrieval(parent);
    this.databaseVersion = databaseVersion;
    this.compiledQuery = compiledQuery;
    this.pointDicCache = new ConcurrentHashMap<>();
    this.aggregator = null;
    this.partitionMapping = partitionMapping;
    this.trackerSupplier = trackerSupplier;
  }

  @Override
  public DatabasePrefetchRequest getRequest() {
    return this.request;
  }

  @Override
  public String toString() {
    return "DatabaseRetrieval{"
        + "request="
        + this.request
        + ", databaseVersion="
        + this.databaseVersion
        + ", aggregator="
        + this.aggregator
        + ", stopped="
        + this.stopped
        + ", partition="
        + this.partition
        + '}';
  }

  @Override
  public void submitAsyncWork() {
    // This call must be the very first unmanaged task call
    if (!this.executionFlag.compareAndSet(false, true)) {
      return;
    }

    // Get the actual retrieval instances
    final DatabaseRetrieval[] databaseRetrievals =
        new DatabaseRetrieval[this.retrievals.length];
    for (int i = 0; i < this.retrievals.length; i++) {
      if (this.retrievals[i] instanceof DatabaseRetrieval dbr) {
        databaseRetrievals[i] = dbr;
      } else {
        throw new IllegalStateException(
            "If we're computing a DatabaseRetrieval instance,"
                + "all partitioned sibling should also be DatabaseRetrieval instances.");
      }
    }

    final List<String> fields = this.getFields();
    final DatabaseAggregator retrievalAggregator = this.createAggregator(fields);
    // Links the retrieval aggregator with all the partitioned retrieval (for the pivot's partitions)
    for (final DatabaseRetrieval retrieval : databaseRetrievals) {
      // Start count the time spent by this task
      retrieval.startElapsedTimer();
      synchronized (retrieval.aggrLock) {
        retrieval.aggregator = retrievalAggregator;
      }
    }
    if (!JustInTimeConditions.isFalse(this.request.condition)) {
      partitionMapping.forEachValue(partition -> {
        databaseRetrievals[partition].completionCallback.addToPendingCount(1);
        return true;
      });
      this.databaseVersion
          .getQueryRunner()
          .aggregateQuery(compiledQuery)
          .withoutParameters()
          .withSizeTracker(trackerSupplier)
          .withQueryTags(Map.of("query.category", "database_retrieval"))
          .withAcceptor(retrievalAggregator)
          .runAsync(completionCallback);
    }
    for (DatabaseRetrieval retrieval : databaseRetrievals) {
      retrieval.completionCallback.tryComplete();
    }
  }

  @Override
  protected void completeResult() throws Throwable {
    if (this.completionFlag.compareAndSet(false, true)) {
      // Create the result, marks it and return it
      final IAggregateQueryResult storeResult = this.createMergeResult();
      final ADatabaseRetrievalResult result;
      if (storeResult != null) {
        result =
            new DatabaseRetrievalResult(
                this.aggregator, storeResult.getPointAggregateStore(), this.pointDicCache);
      } else {
        // Return an EmptyDatabaseRetrievalResult if no store result
        result = new EmptyDatabaseRetrievalResult(this.aggregator);
      }
      setRawResult(result);
      stopElapsedTimer();
      return;
    }
    throw new IllegalStateException("Completed twice");
  }

  protected void startElapsedTimer() {
    if (this.startTime != 0L)
      throw new IllegalStateException("The elapsed timer can only be started once");
    // Chances are (almost zero) that the value is 0 when we set it, but that's just a bonus
    final long currentTime = System.nanoTime();
    this.startTime = currentTime != 0L ? currentTime : 1L;
  }

  protected void stopElapsedTimer() {
    if (this.startTime == 0L)
      throw new IllegalStateException("The elapsed timer has not been started");
    this.elapsedTime = System.nanoTime() - this.startTime;
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

  @Override
  public long getElapsedTime() {
    return elapsedTime;
  }

  @Override
  public void printExecutionDetails(StringBuilder sb, int indentation, long executionStartTime) {
    ExecutionGraphPrinter.printTimingDetails(retrievals, sb, indentation, executionStartTime);
  }

  @Override
  public IDatabaseRetrievalInfo buildRetrieval(int id, int filterId, long executionStartTime) {
    return DatabaseRetrievalInfo.buildDatabaseRetrievalInfo(this, id, executionStartTime);
  }

  @Override
  public boolean shouldBePrinted() {
    return true;
  }

  /**
   * Creates the "merge" result which is the collection of the results of all the store partitions
   * mapped to this retrieval's partition.
   *
   * @return Result
   */
  protected IAggregateQueryResult createMergeResult() {
    final List<IAggregateQueryResult> results = new ArrayList<>();
    partitionMapping.forEachEntry((storePartition, retrievalPartition) -> {
      if (retrievalPartition == partition) {
        final IAggregateQueryResult result = this.aggregator.partitionResults[storePartition];
        if (result != null) {
          results.add(result);
        }
      }
      return true;
    });
    return IAggregateQueryResult.mergeResults(results);
  }

  /**
   * Creates an aggregator adapted to the request and this retrieval.
   *
   * @return A new aggregator
   */
  protected DatabaseAggregator createAggregator(final List<String> fields) {
    final List<String> pointFields = request.fields.stream()
            .map(DeprecatedDatabaseApi::getExpression)
            .collect(Collectors.toList());
    return new DatabaseAggregator(fields, pointFields, compiledQuery.getQueryResultFormat());
  }

  /**
   * Returns the list of fields to extract from the database.
   *
   * @return List of fields
   */
  protected List<String> getFields() {
    final List<String> fields = new ArrayList<>();
    for (final FieldPath field : this.request.fields) {
      fields.add(DeprecatedDatabaseApi.getExpression(field));
    }
    for (final IJoinMeasure measure : this.request.measures) {
      fields.add(measure.getFieldName());
    }
    return fields;
  }

  /**
   * Get the measures to expect from the database retrieval. Defaults to the measures contained in
   * the {@link #request} unless this list is empty, in which case a ContributorsCountMeasure will
   * be included.
   */
  @Override
  public IAggregatedMeasure[] getMeasures() {
    if (this.request.measures.isEmpty()) {
      return new IAggregatedMeasure[] {new ContributorsCountMeasure()};
    } else {
      return this.request.measures.toArray(new IAggregatedMeasure[0]);
    }
  }

  /**
   * Acceptor used to intercept the result of the query execution. It stores the result received
   * for each store partition and completes the matching partitioned retrieval.
   */
  public class DatabaseAggregator implements IPartitionedAggregateResultAcceptor {
    /** The fields to extract from the database. */
    protected final List<String> fields;
    /** The fields that are used as a point within the data cube. */
    protected final List<String> pointFields;
    /** The query result received for each store partition. */
    protected final IAggregateQueryResult[] partitionResults;
    /** Mark whether the collector has received the result for a particular partition. */
    protected final boolean[] resultMarkers;

    protected final IQueryResultFormat queryResultFormat;

    /**
     * Creates an instance of DatabaseAggregator with the given request fetch fields.
     *
     * @param fields list of fields to fetch
     * @param pointFields list of point fields
     * @param queryResultFormat format of the query result
     */
    public DatabaseAggregator(final List<String> fields, final List<String> pointFields, IQueryResultFormat queryResultFormat) {
      this.fields = fields;
      final int size = partitionMapping.size();
      this.partitionResults = new AggregateQueryResult[size];
      this.resultMarkers = new boolean[partitionResults.length];
      this.pointFields = pointFields;
      this.queryResultFormat = queryResultFormat;
    }

    public List<String> getPointFields() {
      return pointFields;
    }

    public List<String> getFields() {
      return fields;
    }

    @Override
    public void onResult(int partitionId, IAggregateQueryResult result) {

      if (partitionId >= partitionResults.length) {
        throw new IllegalStateException("Excessive partition " + partitionId);
      }
      synchronized (aggrLock) {
        this.partitionResults[partitionId] = result;
        this.resultMarkers[partitionId] = true;
      }
      final int retrievalId = partitionMapping.get(partitionId);
      final DatabaseRetrieval retrieval =
          (DatabaseRetrieval) DatabaseRetrieval.this.retrievals[retrievalId];
      retrieval.completionCallback.tryComplete();
    }

    @Override
    public void complete() {
      // Flag any missed partition retrieval
      synchronized (aggrLock) {
        for (int i = 0; i < partitionResults.length; i += 1) {
          if (!resultMarkers[i]) {
            final int retrievalId = partitionMapping.get(i);
            final DatabaseRetrieval retrieval =
                (DatabaseRetrieval) DatabaseRetrieval.this.retrievals[retrievalId];
            retrieval.completionCallback.tryComplete();
          }
        }
      }
    }

    @Override
    public void completeExceptionally(Throwable ex) {
      if (stopped.compareAndSet(false, true)) {
        completionCallback.cancel(ex);
        complete();
      }
    }

    /**
     * Clears a measure in the result of the first store partition mapped to the given retrieval
     * partition.
     *
     * @param measure measure to reset
     * @param partitionId retrieval partition whose result is cleared
     * @return the outcome of clearing the measure in the partition result, or, when that partition
     *     has no result, whether the measure is not a contributors count
     */
    public boolean clearMeasure(final IMeasureMember measure, int partitionId) {
      final boolean isContributorsCount =
          MeasuresUtil.isCountMeasure(
              measure
                  .getName());
      for (final int storePartitionId : partitionMapping.keys()) {
        final int id = partitionMapping.get(storePartitionId);
        if (id == partitionId) {
          final IAggregateQueryResult partResult = partitionResults[storePartitionId];
          return partResult != null
              ? partResult.getPointAggregateStore().getAggregates().clearMeasure(measure.getName())
              : !isContributorsCount;
        }
      }
      throw new IllegalStateException("Unknown retrieval partitioning id " + partitionId);
    }
  }

  @Generated
  @Override
  public CompletionCallback<IDatabaseRetrievalResult> getCompletionCallback() {
    return this.completionCallback;
  }
}
