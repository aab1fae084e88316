/*
 * Routes the changes of a database view into contribution pipelines that feed the dimensional
 * hierarchies and aggregate providers of a multi-version pivot. start registers this object as a
 * listener on the selection session, and stop unregisters it; performContribution runs a one-off
 * feed that replays the initial view and then stops. Each transaction builds the pipeline map in
 * transactionStarted, where hierarchy and partial provider pipelines are merged by view id. The
 * record, aggregate, removal and truncation callbacks then dispatch to the pipelines of their view
 * id. Commit or rollback forwards to the recorder and clears the map, so transactionStarted must
 * run before a transaction's data callbacks.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.impl.FeedHolderFactory;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.contribution.IHierarchiesAndProvidersContributor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.view.IAsyncCompositeListViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ITransactionalViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.concurrency.internal.impl.CompletableExecutionStage;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.Records;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listener to feed dimensional hierarchies or aggregate providers.
 */
public class HierarchyAndProviderDataContributor
    implements IHierarchiesAndProvidersContributor,
    IAsyncCompositeListViewListener, IAsyncCompositeViewListener.IAsyncAggregateViewListener {

  /**
   * A contributor that does nothing.
   */
  public static final IHierarchiesAndProvidersContributor NOOP_CONTRIBUTOR =
      new IHierarchiesAndProvidersContributor() {

        @Override
        public void performContribution() {
          // NOOP
        }

        // Returns an already completed stage, so a caller waiting on start goes on at once and
        // nothing is registered.
        @Override
        public CompletionStage<Void> start(final boolean sendInitialView) {
          return CompletableFuture.completedFuture(null);
        }

        @Override
        public void stop() {
          // NOOP
        }

        @Override
        public void setSchema(final IActivePivotSchema schema) {
          // NOOP
        }
      };

  /**
   * Factory creating the dimension and provider pipelines.
   */
  private final FeedHolderFactory feedHolderFactory;

  /**
   * The pivot where to perform the contributions.
   */
  private final MultiVersionActivePivot mvPivot;

  /**
   * The hierarchies to be fed with dimensional information.
   */
  private final Collection<IMultiVersionHierarchy> hierarchiesToFeed;
  /**
   * The providers to feed.
   */
  private final Collection<ProviderCoordinate> providersToFeed;
  /**
   * The provider holder.
   */
  private final IMultiVersionAggregateProviderHolder aggregateProviderHolder;
  /**
   * Supplies the selection mapping used to build hierarchy pipelines, and is the session this
   * listener registers on in start.
   */
  private final ISchemaSelectionSession schemaSelectionSession;

  /**
   * Flag indicating whether this listener is shadow-aware.
   */
  private final boolean listenBranches;

  /**
   * Receives the commit and rollback notifications, which are forwarded before the pipeline map is
   * cleared.
   */
  private final ITransactionalViewListener recorder;

  /**
   * The pipelines to use in a transaction.
   */
  private Map<StreamingViewId, Collection<IContributionPipeline>> pipelineMapping;

  /**
   * The listener registration.
   */
  private final AtomicReference<IStreamListenerRegistration> registration = new AtomicReference<>(
      null
  );

  /**
   * @param feedHolderFactory      Factory to create dimensional hierarchy or provider contribution pipelines.
   * @param mvPivot                The pivot where to perform the contributions.
   * @param hierarchiesToFeed      The hierarchies to perform contribution for.
   * @param providersToFeed        The providers to perform contribution for.
   * @param aggregateProviderHolder The aggregate providers holder of the contribution
   * @param schemaSelectionSession The selection in which contribution has to be made
   * @param listenBranches         Flag indicating whether this listener is shadow-aware.
   * @param recorder               The recorder notified of the transaction commits and rollbacks.
   */
  public HierarchyAndProviderDataContributor(
      final FeedHolderFactory feedHolderFactory,
      final MultiVersionActivePivot mvPivot,
      final Collection<IMultiVersionHierarchy> hierarchiesToFeed,
      final Collection<ProviderCoordinate> providersToFeed,
      final IMultiVersionAggregateProviderHolder aggregateProviderHolder,
      final ISchemaSelectionSession schemaSelectionSession,
      final boolean listenBranches,
      final ITransactionalViewListener recorder
  ) {
    // The constructor only stores its arguments; nothing is registered until start is called.
    this.feedHolderFactory = feedHolderFactory;
    this.mvPivot = mvPivot;
    this.hierarchiesToFeed = hierarchiesToFeed;
    this.providersToFeed = providersToFeed;
    this.aggregateProviderHolder = aggregateProviderHolder;
    this.schemaSelectionSession = schemaSelectionSession;
    this.listenBranches = listenBranches;
    this.recorder = recorder;
  }

  @Override
  public void performContribution() {
    // The stage is not complete yet: startDataContribution completes it once the initial feed is
    // done, and get() below waits for that.
    final CompletableExecutionStage<Void> feedingDone = CompletableExecutionStage.justComplete();
    // Send initial view so that new dimensions are fed with existing data, or new providers are initialized
    ActivePivotSchema.startDataContribution(
        this,
        feedingDone,
        true
    );
    // Blocks until feedingDone completes, then unregisters the listener. stop is reached only when
    // get returns normally; on an exception the registration is left in place.
    try {
      feedingDone.get();
      this.stop();
    } catch (final InterruptedException e) {
      // Restores the interrupt flag before wrapping, so code further up the stack can still see
      // that the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException("Exception during new hierarchies and providers feeding", e);
    } catch (final ExecutionException e) {
      throw new IxdaRoRuntimeException("Exception during new hierarchies and providers feeding", e);
    }
  }

  @Override
  public CompletionStage<Void> start(final boolean sendInitialView) {
    // The supplier registers this object on the selection session; sendInitialView decides whether
    // existing data is sent first, and listenBranches is passed as the branch flag. The resulting
    // registration is kept in the atomic field that stop reads.
    final IStreamListenerRegistration createdRegistration =
        DatabaseRegistrationUtil.createRegistration(
        this.registration,
            () -> DatabaseRegistrationUtil.registerDatabaseSession(
                this.schemaSelectionSession,
                this,
                sendInitialView,
                this.listenBranches
            )
        );
    // Callers can wait on this stage until the listener is attached.
    return createdRegistration.getAttachmentProcess();
  }

  @Override
  public void stop() {
    // getAndSet(null) lets only one caller obtain the current registration and unregister it. A
    // second call to stop finds null and does nothing.
    final IStreamListenerRegistration existingRegistration = this.registration.getAndSet(null);
    if (existingRegistration != null) {
      existingRegistration.unregister();
    }
  }

  @Override
  public void setSchema(final IActivePivotSchema schema) {
    // NOOP
  }

  @Override
  public boolean isShadowAware() {
    return listenBranches;
  }

  @Override
  public IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(final StreamingViewId streamId) {
    // The same object handles aggregate callbacks for every stream; pipelines are chosen later by
    // view id inside each callback.
    return this;
  }

  @Override
  public void transactionStarted(final IEpoch epoch, final ITransactionInformation info) {
    // Replaces the map on every transaction. It starts from the hierarchy pipelines, built from
    // the pivot id, the session's selection mapping and the pivot's dictionary provider.
    this.pipelineMapping =
        FeedHolderFactory.createHierarchyPipelines(
            this.mvPivot.getId(),
            this.schemaSelectionSession.getSelectionMapping(),
            this.mvPivot.getBase().getDictionaryProvider(),
            hierarchiesToFeed
        );
    // Provider pipelines, and the getOrCreateTransaction call on the provider holder, are skipped
    // when there are no providers to feed.
    if (!providersToFeed.isEmpty()) {
      final Map<StreamingViewId, Collection<IContributionPipeline>> partialProviderPipelines =
          feedHolderFactory.createPartialProviderPipelines(
              this.providersToFeed,
              this.aggregateProviderHolder.getOrCreateTransaction()
          );
      // Merges provider pipelines by view id. Suppose view A has hierarchy pipeline h1 and
      // provider pipeline p1, and view B has only p2. Then A's existing collection gets p1 added,
      // giving {h1, p1}, and B gets a new HashSet {p2}. This requires the collections in the
      // hierarchy map to accept additions.
      partialProviderPipelines.forEach(
          (key, value) -> this.pipelineMapping.computeIfAbsent(key, k -> new HashSet<>()).addAll(value));
    }
  }

  @Override
  public void transactionCommitted(final IEpoch epoch) {
    // The recorder is notified first. The map is then emptied so this transaction's pipelines are
    // not reused; the next transactionStarted builds a new map.
    this.recorder.transactionCommitted(epoch);
    // No need to keep the list of pipelines once contribution has been done
    this.pipelineMapping.clear();
  }

  @Override
  public void transactionRolledBack() {
    this.recorder.transactionRolledBack();
    // No need to keep the list of pipelines once contribution has been done
    this.pipelineMapping.clear();
  }

  @Override
  public Exception onSelfFailure(final Throwable error) {
    // The returned exception carries the pivot id and wraps the original error.
    return new IxdaRoRuntimeException(
        "Cannot deal with exception from ActivePivot "
            + this.mvPivot.getId()
            + ". Rollback is mandatory.",
        error
    );
  }

  @Override
  public void recordsAddedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    // A view id with no pipelines maps to an empty list, so the callback does nothing for that
    // view.
    final Collection<IContributionPipeline> pipelines =
        Objects.requireNonNullElse(this.pipelineMapping.get(viewId), Collections.emptyList());
    // An addition is passed as the first record block, with an empty block in the second position
    // and no drop-condition fields.
    pipelines.forEach(
        p -> p.performContributions(
            partitionId,
            records,
            Records.EMPTY_RECORD_BLOCK,
            List.of(),
            null,
            parent
        )
    );
  }

  @Override
  public void recordsUpdatedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues,
      final CountedCompleter<?> parent
  ) {
    final Collection<IContributionPipeline> pipelines =
        Objects.requireNonNullElse(this.pipelineMapping.get(viewId), Collections.emptyList());
    // An update uses the same call as an addition, with new values in the first position and old
    // values in the second.
    pipelines.forEach(p -> p.performContributions(partitionId, newValues, oldValues, List.of(), null, parent));
  }

  @Override
  public void removeWhereAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final ICondition condition,
      final CountedCompleter<?> parent
  ) {
    // Only a condition that removes everything is accepted. Any other condition throws before any
    // pipeline is touched.
    if (!BaseConditions.isTrueCondition(condition)) {
      throw new UnsupportedOperationException(
          "Hierarchy data contributor only supports remove all condition: condition=" + condition + "."
      );
    }
    final Collection<IContributionPipeline> pipelines =
        Objects.requireNonNullElse(this.pipelineMapping.get(viewId), Collections.emptyList());
    pipelines.forEach(p -> p.performRemoveWhere(partitionId, condition, parent));
  }

  @Override
  public void recordsDeletedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    final Collection<IContributionPipeline> pipelines =
        Objects.requireNonNullElse(this.pipelineMapping.get(viewId), Collections.emptyList());
    // A deletion mirrors an addition: an empty block goes in the first position and the deleted
    // records go in the second.
    pipelines.forEach(
        p -> p.performContributions(
            partitionId,
            Records.EMPTY_RECORD_BLOCK,
            records,
            List.of(),
            null,
            parent
        )
    );
  }

  @Override
  public void partitionDroppedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final List<int[]> dropConditionsFields,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    final Collection<IContributionPipeline> pipelines =
        Objects.requireNonNullElse(this.pipelineMapping.get(viewId), Collections.emptyList());
    // A partition drop is handled like a deletion, but the drop-condition fields from the callback
    // are passed through instead of an empty list.
    pipelines.forEach(
        p -> p.performContributions(
            partitionId,
            Records.EMPTY_RECORD_BLOCK,
            records,
            dropConditionsFields,
            null,
            parent
        )
    );
  }

  @Override
  public void aggregatesAddedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IAggregateQueryResult result,
      final CountedCompleter<?> parent
  ) {
    final Collection<IContributionPipeline> pipelines =
        Objects.requireNonNullElse(this.pipelineMapping.get(viewId), Collections.emptyList());
    // Pre-aggregated query results go to performPreAggregatedContributions rather than the
    // record-level path.
    pipelines.forEach(p -> p.performPreAggregatedContributions(partitionId, result, null, parent));
  }

  @Override
  public void truncateAsync(final StreamingViewId viewId, final CountedCompleter<?> parent) {
    // Uses the same lookup with an empty-list fallback, so truncating a view that has no pipelines
    // does nothing.
    Objects.requireNonNullElse(this.pipelineMapping.get(viewId), Collections.<IContributionPipeline>emptyList())
        .forEach(pipeline -> pipeline.performTruncate(parent));
  }
}
