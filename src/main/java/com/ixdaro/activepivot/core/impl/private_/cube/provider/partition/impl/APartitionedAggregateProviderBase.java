package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AGlobalAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AggregateProviderBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.activepivot.core.intf.internal.store.IActivePivotSchemaSelectionSessionAware;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Base implementation of a partitioned aggregate provider. It is partitioned based on a partitioning
 * description, and partitions are created on demand.
 *
 * <p>The pool in which a partition is created is chosen through the {@link INumaNodeSelector numa
 * node selector}.
 */
public abstract class APartitionedAggregateProviderBase extends AGlobalAggregateProviderBase {

  /** The logger. */
  protected static final Logger logger = Logger.getLogger(APartitionedAggregateProviderBase.class.getName());

  /**
   * the selectionSession that was created for this provider in the cube selection session, or if
   * this provider was recovered, a compatible one.
   */
  @Getter
  protected IPivotSelectionSession selectionSession;

  /**
   * contains the different partitions of the provider (there can be "holes", some partitions may
   * be null)
   */
  @Getter
  protected volatile AtomicReferenceArray<IMultiVersionAggregateProvider> partitions = new AtomicReferenceArray<>(0);

  @Getter
  protected final IPartitioning partitioning;
  @Getter
  protected final INumaNodeSelector numaSelector;
  @Getter
  protected final FeedingContext feedingContext;


  /** Current maximum partition ID */
  protected volatile int maxPartitionId = 0;

  protected APartitionedAggregateProviderBase(final AggregateProviderCreationParts parts,
      final AggregateProviderCreationContext context) {
    super(parts);

    selectionSession = context.getSelectionSession();

    // Create the partitioning
    //  - first try and get a partitioning from the provider description
    //  - if it is not specified, try and generate one from the session
    //  - if there is no session, the provider is not partitioned (it will
    //     only create its first partition)
    // given the result it is then possible set the numa node selector associated to
    // the provider
    if (providerDefinition.getPartitioningDescription() != null) {
      this.partitioning =  context.getPartitioningManager()
          .createPartitioning(providerDefinition.getPartitioningDescription(), getProviderCoordinate(), context);
    } else if (selectionSession != null) {
      // A session-derived partitioning must not be null; construction fails rather than falling
      // back to constant partitioning.
      this.partitioning = Objects.requireNonNull(
          createPartitioningFromSession(mapping, selectionSession, context.getPartitioningManager()),
          "No partitioning generated from the session"
      );
      if (logger.isLoggable(Level.CONFIG)) {
        logger.config("Generated partitioning for provider " + this + ": " + this.getPartitioningDescription());
      }
    } else {
      // Constant partitioning means every record goes to a single partition.
      this.partitioning =  ConstantPartitioning.INSTANCE;
    }

    // If the partitioning is the same as the one of the cube feed, each provider partition
    // reuses the numa node that was assigned to the corresponding cube partition (i.e. its feeding).
    // Otherwise the identity selector is used. Without a session there is no selector.
    this.numaSelector = selectionSession != null ? createNumaSelector(selectionSession, partitioning) : null;

    // Building the feeding context dereferences the session, so without a session there is no
    // feeding context.
    this.feedingContext = selectionSession != null ? buildFeedingContext(
        selectionSession,
        mapping,
        partitioning, getProviderCoordinate()
    ) : null;
  }

  /**
   * Restore constructor
   */
  protected APartitionedAggregateProviderBase(long id, ProviderCoordinate coordinate, IAggregateProviderDefinition providerDefinition, Properties properties, IInternalHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies, IPivotSelectionSession selectionSession, int maxPartitionId, IPartitioning partitioning, INumaNodeSelector numaSelector) {
    super(id, coordinate, providerDefinition, properties, mapping, mvHierarchies);

    this.selectionSession = selectionSession;
    // Restored as given; partitions themselves start empty and are created on demand or set by
    // rewriting.
    this.maxPartitionId = maxPartitionId;
    this.partitioning = partitioning;
    this.numaSelector = numaSelector;
    // The feeding context is not stored, so it is rebuilt from the restored session and
    // partitioning.
    this.feedingContext = buildFeedingContext(this.selectionSession, this.mapping, this.partitioning, coordinate);
  }


  // region Initialisation
  protected abstract IPartitioning createPartitioningFromSession(
      final IHierarchicalMapping mapping,
      final IPivotSelectionSession pivotSelectionSession,
      final IPartitioningManager partitioningManager
  );

  protected static INumaNodeSelector createNumaSelector(
      final IPivotSelectionSession selectionSession,
      final IPartitioning partitioning) {

    final IPartitioning factFeedPartitioning = selectionSession.getCubeStreamedView().getPartitioning();
    final INumaNodeSelector factFeedSelector = selectionSession.getCubeStreamedView().getNumaNodeSelector();

    // The numa selector of the feed is reused only when the partitionings are equal, so partition
    // i of the provider lands on the same node as partition i of the feed.
    final boolean same = partitioning.equals(factFeedPartitioning);

    return same ? factFeedSelector : INumaNodeSelector.identity();
  }

  private static FeedingContext buildFeedingContext(
      final IPivotSelectionSession selectionSession,
      final IInternalHierarchicalMapping mapping,
      final IPartitioning providerPartitioning,
      final ProviderCoordinate coordinate
  ) {
    final IStreamedView feedingStream = getFeedingStream(selectionSession, coordinate);
    final TIntIntMap sourceToProviderMapping = createMappingFromView(mapping, feedingStream);
    // Records whether routing feed records to provider partitions can rely on the stream
    // partitioning, seen through the field mapping.
    final boolean impliedFromView = providerPartitioning.isImpliedBy(
        feedingStream.getPartitioning(),
        sourceToProviderMapping
    );
    return new FeedingContext(
        feedingStream,
        sourceToProviderMapping,
        impliedFromView
    );
  }

  private static IStreamedView getFeedingStream(
      final IPivotSelectionSession selectionSession,
      final ProviderCoordinate coordinate
  ) {
    // Providers with a partial selection are fed from their own view, which must exist; all others
    // read the cube view.
    if (selectionSession.getSelectionMapping().getPartialProviderSelections().containsKey(coordinate)) {
      return Objects.requireNonNull(
          selectionSession.getAggregateProviderStreamedView(coordinate.getProviderName()),
          () -> "Missing feeding view for provider " + coordinate
      );
    } else {
      return selectionSession.getCubeStreamedView();
    }
  }

  /**
   * Creates the mapping from a view to a mapping (only fields that are present in both).
   *
   * @param mapping the mapping, corresponding to the fields contributed by the provider
   * @param feedingView the view
   * @return the mapping between the feeding view and the provider view
   */
  public static TIntIntMap createMappingFromView(final IInternalHierarchicalMapping mapping, final IStreamedView feedingView) {
    final IRecordFormat feedFormat = feedingView.getQueryResultFormat().getDictionarizedRecordFormat();
    // Keys are feed field indexes and values are provider field positions.
    final TIntIntMap fieldMapping = new QIntIntHashMap(feedFormat.getFieldCount());

    for (FieldFromSelection fieldFromSelection : mapping.getFactSelectionFields()) {
      final String alias = fieldFromSelection.alias();
      final int idx = feedFormat.getFieldIndex(alias);
      // Selection fields absent from the feed format are left out, so the map holds only fields
      // present on both sides.
      if (idx >= 0) {
        fieldMapping.put(idx, fieldFromSelection.position());
      }
    }

    return fieldMapping;
  }
  // endregion

  protected final IStreamedView getCubeView() {
    return selectionSession.getCubeStreamedView();
  }

  public Collection<String> getMeasureNames() {
    return aggregatedMeasureNames;
  }

  @Override
  public String getType() {
    return providerDefinition.getPluginKey();
  }

  public IQueryResultFormat getCubeSelectionResultFormat() {
    return selectionSession.getCubeStreamedView().getQueryResultFormat();
  }

  public IPartialProviderDefinition.IPartialProviderFilters getFilters() {
    return providerDefinition.getFilters();
  }

  public IMultiVersionAggregateProvider getOrCreatePartition(int targetPartitionId, IEpoch initialEpoch) {
    IMultiVersionAggregateProvider partition = null;

    // Fast path
    if (targetPartitionId < partitions.length()) {
      // An id beyond the current array length or a null slot (a hole) both fall through to
      // creation.
      partition = partitions.get(targetPartitionId);
    }

    if (partition != null) {
      return partition;
    }

    // Reaching this point means we have to create the partition.
    final ICreationPartitionTask constructor = getCreatePartitionTask(targetPartitionId, initialEpoch);
    // Creation runs before taking the lock so that slow builds of different partitions do not
    // serialize on this provider.
    partition = constructor.create();

    // Sync to be sure to set the partition in a non-destructive way
    synchronized (this) {
      // Grow the array if it is too small to hold the partition
      if (targetPartitionId >= partitions.length()) {
        // Round the capacity up to a power of two so repeated creations past the end regrow
        // rarely; e.g. id 5 needs 6 slots and gets an array of 8, assuming getOrder returns the
        // exponent of the next power of two.
        final int newSize = 1 << UnsafeUtil.getOrder(targetPartitionId + 1);
        final AtomicReferenceArray<IMultiVersionAggregateProvider> newPartitions = new AtomicReferenceArray<>(newSize);
        for (int i = 0; i < partitions.length(); i++) {
          newPartitions.set(i, partitions.get(i));
        }
        newPartitions.set(targetPartitionId, partition);
        // The grown copy is built completely before being published through the volatile field, so
        // lock-free readers on the fast path see either the old array or a full new one.
        partitions = newPartitions;
      } else {
        // The task ran outside the lock, so two threads may have built the same partition; the
        // first one stored wins and the other instance is discarded, so every caller gets the same
        // object.
        final IMultiVersionAggregateProvider currentPartition = partitions.get(targetPartitionId);
        // Race condition here: if another thread already set the partition, keep it,
        // otherwise set ours.
        if (currentPartition != null) {
          partition = currentPartition;
        } else {
          partitions.set(targetPartitionId, partition);
        }
      }

      // Only the lock holder writes maxPartitionId, so it never decreases here; dropping a
      // partition does not lower it.
      if (targetPartitionId > maxPartitionId) {
        maxPartitionId = targetPartitionId;
      }
    }

    return partition;
  }

  /**
   * Synchronized against getOrCreatePartition so a drop cannot be lost in an array copy made
   * concurrently; an id past the array end yields null.
   */
  public synchronized IMultiVersionAggregateProvider dropPartition(int targetPartitionId) {
    if (targetPartitionId < partitions.length()) {
      return partitions.getAndSet(targetPartitionId, null);
    } else {
      return null;
    }
  }

  public int getPoolId(int partitionId) {
    return INumaNodeSelector.getPoolId(numaSelector, partitionId);
  }

  /**
   * Returns a task creating a partition for this provider.
   *
   * @param targetPartitionId ID of the partition to create.
   * @param initialEpoch Initial epoch.
   */
  protected ICreationPartitionTask getCreatePartitionTask(int targetPartitionId, IEpoch initialEpoch) {
    return new CreatePartition(targetPartitionId, initialEpoch);
  }

  public boolean isPartitionedByValue(int targetPartitionId, int[] fields) {
    TIntCollection partitionedByValueFields = getPartitioning().getPartitionedByValueFields(targetPartitionId);
    // More requested fields than fields partitioned by value for this partition means at least one
    // cannot match, so answer early.
    if(fields.length > partitionedByValueFields.size()) {
      return false;
    }

    TIntIntMap streamToProviderMapping = feedingContext.getStreamToProviderMapping();
    return IntStream.of(fields).allMatch(field -> {
      // Fields are given as stream indexes and translated to provider indexes; a stream field
      // missing from the mapping returns the no-entry value and makes the whole check false.
      int fieldIndexOnProvider = streamToProviderMapping.get(field);
      return fieldIndexOnProvider != streamToProviderMapping.getNoEntryValue()
          && partitionedByValueFields.contains(fieldIndexOnProvider);
    });

  }

  /**
   * Rewrites the given provider's partitions.
   *
   * @param mvRewriting The given provider
   */
  protected void rewritePartitions(APartitionedAggregateProviderBase mvRewriting, IPivotMultiVersionRewriteContext ctx) {
    // The copy keeps the same length and the same hole positions; each non-null partition is
    // rewritten in place and shared with the rewritten provider, not duplicated.
    mvRewriting.partitions = new AtomicReferenceArray<>(partitions.length());
    for (int i = 0; i < partitions.length(); ++i) {
      final IMultiVersionAggregateProvider partition = partitions.get(i);

      if (partition != null) {
        ((IPivotMultiVersionTreeRewriting) partition).rewriteMultiVersion(ctx);
        mvRewriting.partitions.set(i, partition);
      }
    }
  }

  /**
   * Interface for the partition creator.
   */
  protected interface ICreationPartitionTask {
    IMultiVersionAggregateProvider create();
  }

  /**
   * A RecursiveTask creating a partition.
   */
  protected class CreatePartition extends RecursiveTask<IMultiVersionAggregateProvider>
      implements ICreationPartitionTask {

    private static final long serialVersionUID = 60113L;

    /** Identifier of the partition created by this task. */
    protected final int partitionId;

    /** Initial epoch. */
    protected final IEpoch initialEpoch;

    /** ID of the pool that holds the NUMA node to which the partition belongs */
    protected final int poolId;

    /**
     * @param partitionId Partition identifier.
     * @param initialEpoch Initial epoch.
     */
    protected CreatePartition(final int partitionId, final IEpoch initialEpoch) {
      this.partitionId = partitionId;
      this.initialEpoch = initialEpoch;
      // The pool is fixed when the task is built, from the provider's selector; a null selector is
      // passed through to INumaNodeSelector.getPoolId unchanged.
      this.poolId = APartitionedAggregateProviderBase.this.getPoolId(partitionId);
    }

    @Override
    public IMultiVersionAggregateProvider create() {
      final ForkJoinPool transactionPool = AtotiPools.getMixedWorkloadPool(this.poolId).getTransactionPool();
      // Already on a thread of the target pool, so compute directly; invoking the same pool from
      // inside it and blocking could starve it.
      if (ConcurrencyUtils.inPool(transactionPool)) {
        return compute();
      } else {
        // A one-element array carries the result out of the anonymous blocker, whose methods
        // cannot assign a local variable.
        final IMultiVersionAggregateProvider[] partitionPointer = new IMultiVersionAggregateProvider[1];
        final ForkJoinPool.ManagedBlocker blocker = new ForkJoinPool.ManagedBlocker() {
          @Override
          public boolean block() {
            // The blocker runs the task inside the partition's transaction pool and waits for it,
            // so the provider is built on the threads of its NUMA pool.
            partitionPointer[0] = transactionPool.invoke(CreatePartition.this);
            return true;
          }

          @Override
          public boolean isReleasable() {
            // Always false so the blocking invoke is always performed instead of being skipped.
            return false;
          }
        };

        // Going through the managed blocker lets a calling fork-join pool compensate for the
        // blocked thread instead of losing parallelism.
        ConcurrencyUtils.managedBlock(blocker);
        return partitionPointer[0];
      }
    }

    @Override
    protected IMultiVersionAggregateProvider compute() {
      final IMultiVersionAggregateProvider provider = new AggregateProviderBuilder(
          coordinate,
          mapping,
          mvHierarchies,
          providerDefinition,
          definedMeasureNames,
          partitionId
      ).build(initialEpoch);

      // Providers that need the selection session receive the same one as this provider.
      if (provider instanceof IActivePivotSchemaSelectionSessionAware selectionSessionAwareProvider) {
        selectionSessionAwareProvider.setSelectionSession(selectionSession);
      }
      return provider;
    }
  }



  /**
   * The context used to feed a provider is defined here.
   */
  @Getter
  @AllArgsConstructor
  public static final class FeedingContext {

    /** The selected view to feed the provider. */
    private final IStreamedView stream;

    /** Mapping between the stream fields and the provider fields. */
    private final TIntIntMap streamToProviderMapping;

    /** If true, the partitioning of the provider is implied by the partitioning of the stream. */
    private final boolean isImplied;

    /**
     * Returns the inverse of the stream to provider mapping.
     *
     * @return the provider to stream mapping
     */
    public TIntIntMap getProviderToStreamMapping() {
      // Builds a new inverted map on every call; if two stream fields map to one provider field,
      // only one of them can survive the inversion.
      return QIntIntHashMap.invert(streamToProviderMapping);
    }
  }

}
