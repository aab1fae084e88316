package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.LevelInfo;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.LevelDomainDictionaryKey;
import com.ixdaro.activepivot.core.impl.private_.contribution.AContributionTaskWithLock;
import com.ixdaro.activepivot.core.impl.private_.contribution.IContributionTask;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.MultiVersionCube;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyTransaction;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Contribution pipeline for hierarchies. Each task contributes a dimension hierarchy at facts level.
 */
public class HierarchyContributionPipeline implements IContributionPipeline {
  private final IDomainDictionaryProvider dictionaryProvider;

  /**
   * One transaction per hierarchy; the list index is the hierarchy index shared with
   * transactionLocks, taskCreators and preAggTaskCreators.
   */
  protected final List<IHierarchyTransaction> transactions;
  /**
   * One lock per transaction, at the same index, so every task touching a hierarchy's collectors,
   * whether it adds, pre-aggregates or truncates, takes the same lock.
   */
  protected final List<StampedLock> transactionLocks;

  private final List<
          BiFunction<
              IRecordBlock<? extends IRecordReader>,
              IRecordBlock<? extends IRecordReader>,
              IContributionTask>>
      taskCreators;
  private final List<Function<IPointAggregateStore, IContributionTask>> preAggTaskCreators;

  /**
   * Creates a {@link HierarchyContributionPipeline} able to perform the given transactions.
   *
   * @param transactions 1 {@link IHierarchyTransaction} per hierarchy.
   * @param dictionaryProvider The {@link IDomainDictionaryProvider}
   */
  public HierarchyContributionPipeline(
      final List<IHierarchyTransaction> transactions,
      final IDomainDictionaryProvider dictionaryProvider) {
    // Fails fast on a transaction with a null added or removed delta, before any lock or task
    // creator is built from it.
    ensureValidTransactions(transactions);
    this.transactions = transactions;
    this.dictionaryProvider = dictionaryProvider;

    final int hierarchiesCount = transactions.size();
    // The locks are created before the task creators, because the creator lambdas read
    // transactionLocks by index.
    this.transactionLocks = ListUtil.of(hierarchiesCount, i -> new StampedLock());

    this.taskCreators =
        ListUtil.of(
            hierarchiesCount,
            i -> {
              final IHierarchyTransaction transaction = this.transactions.get(i);
              final IHierarchyCollector addCollector = transaction.getAddedDelta();
              // Computed once per hierarchy at construction and shared by every task this creator
              // makes, so the dictionary lookups are not repeated per batch.
              final LevelData[] contributedLevels =
                  collectContributedLevelsData(addCollector, this.dictionaryProvider);
              final StampedLock transactionLock = this.transactionLocks.get(i);
              return (adds, removals) ->
                  new DictionarizedHierarchyFactContributionTask(
                      adds, removals, contributedLevels, transaction, transactionLock);
            });

    this.preAggTaskCreators =
        ListUtil.of(
            hierarchiesCount,
            i -> {
              final IHierarchyTransaction transaction = this.transactions.get(i);
              final StampedLock collectorLock = this.transactionLocks.get(i);
              return (adds) ->
                  new PreAggregatedHierarchyContributionTask(
                      collectorLock,
                      transaction,
                      adds,
                      adds.getAggregates().getCountColumnIndex(),
                      this.dictionaryProvider);
            });
  }

  private static void ensureValidTransactions(final List<IHierarchyTransaction> transactions) {
    transactions.forEach(
        t -> {
          Objects.requireNonNull(
              t.getAddedDelta(), () -> "No added delta in transaction : " + t);
          Objects.requireNonNull(
              t.getRemovedDelta(), () -> "No removed delta in transaction : " + t);
        });
  }

  /**
   * Collects the levels that are contributed to, along with their dictionary and their ordinal.
   *
   * @return An array of 1 {@link LevelData} for each contributed level; the value at a given index
   *     in a contribution belongs to the level dictionary at that same index.
   */
  @SuppressWarnings("unchecked")
  private static LevelData[] collectContributedLevelsData(
      final IHierarchyCollector hierarchyCollector,
      final IDomainDictionaryProvider dictionaryProvider) {
    // Only levels whose classification says they are contributed to are kept, in getLevels order;
    // MemberReader.from applies the same filter, so position k in a dictionarized path and
    // LevelData k refer to the same level.
    return hierarchyCollector.getLevels().stream()
        .filter(info -> info.getClassificationType().shouldBeContributedTo())
        .map(
            info ->
                new LevelData(
                    (IDictionary<Object>)
                        dictionaryProvider
                            .getDictionary(LevelDomainDictionaryKey.of(info.getIdentifier()))
                            .orElseThrow(
                                () ->
                                    new IllegalStateException(
                                        "Dictionary should have been created at pivot creation.")),
                    info.getOrdinal()))
        .toArray(LevelData[]::new);
  }

  /** Reference to the level dictionary into which put individual values and its ordinal. */
  @EqualsAndHashCode
  @ToString
  @Getter
  @AllArgsConstructor
  private static class LevelData {

    /** Dictionary of the contributed level. */
    private final IDictionary<Object> levelDictionary;

    /** Ordinal of the contributed level. */
    private final int levelOrdinal;
  }

  // OVERRIDES

  @Override
  public void performContributions(
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> adds,
      final IRecordBlock<? extends IRecordReader> removals,
      final List<int[]> dropConditionsFields,
      final ITimestamp timestamp,
      final CountedCompleter<?> parent)
      throws ContributionException {
    final int numTransactions = this.transactions.size();
    final IContributionTask[] tasks = new IContributionTask[numTransactions];
    // Contribute the adds & removals
    for (int i = 0; i < numTransactions; i++) {
      // Each hierarchy's task dictionarizes its members here, in its constructor, on the calling
      // thread; only the collector updates run later in the pool.
      tasks[i] = this.taskCreators.get(i).apply(adds, removals);
    }

    submitContributionTasks(parent, tasks);
  }

  @Override
  public void performPreAggregatedContributions(
      final int partitionId,
      final IAggregateQueryResult adds,
      final ITimestamp timestamp,
      final CountedCompleter<?> parent) {
    final int numTransactions = this.transactions.size();
    final IContributionTask[] tasks = new IContributionTask[numTransactions];
    // Contribute the adds
    for (int i = 0; i < numTransactions; i++) {
      // The same point aggregate store is handed to every hierarchy's task.
      tasks[i] = this.preAggTaskCreators.get(i).apply(adds.getPointAggregateStore());
    }

    submitContributionTasks(parent, tasks);
  }

  @Override
  public void performRemoveWhere(
      final int partitionId, final ICondition condition, final CountedCompleter<?> parent) {
    // Only a condition that is always true is accepted, and it is treated as a full truncate of
    // every hierarchy.
    if (!BaseConditions.isTrueCondition(condition)) {
      throw new UnsupportedOperationException(
          "Hierarchy contribution pipeline " + "only supports remove all condition : condition= " + condition);
    }
    performTruncate(parent);
  }

  @Override
  public void performTruncate(final CountedCompleter<?> parent) {
    final RemoveAllHierarchyTask[] tasks =
        IntStream.range(0, this.transactions.size())
            .mapToObj(
                index ->
                    new RemoveAllHierarchyTask(
                        this.transactionLocks.get(index), this.transactions.get(index)))
            .toArray(RemoveAllHierarchyTask[]::new);
    submitContributionTasks(parent, tasks);
  }

  @Override
  public void dataChange(final CountedCompleter<?> parent) {
    throw new UnsupportedOperationException(
        "Hierarchy does not supports data change without delta streaming.");
  }

  /**
   * Submits the given {@link IContributionTask contribution tasks} to the pool, to be performed by
   * a single {@link HierarchyPipelineTask}.
   *
   * <p>See {@link IContributionTask#tryPerform()} and {@link IContributionTask#perform()}.
   *
   * @param parent the completer that is completed once all subtasks are completed
   * @param tasks the contribution tasks to perform for this pipeline input
   */
  private static void submitContributionTasks(
      final CountedCompleter<?> parent, final IContributionTask[] tasks) {
    final HierarchyPipelineTask task = new HierarchyPipelineTask(parent, tasks);
    // The pending count is raised before submission, so the parent cannot complete before this
    // child has finished. A null parent means nobody waits.
    if (null != parent) {
      // The parent need to be aware that it must wait for the child to end.
      parent.addToPendingCount(1);
    }
    AtotiThreadPool.trySubmit(task);
  }

  // INNER CLASSES

  /**
   * Contribute the rows of a hierarchy using the fact table.
   *
   * <p>Rows are records (more fields than single points) and contribution is done using a provided
   * contributed hierarchy {@link IRecordReader} format.
   *
   * <p>To perform the contribution, two steps are needed: 1. Collect using dictionaries on
   * contribution members. 2. Fill the hierarchies internal data structures using the collected
   * members.
   *
   * @see IntegerArrayDictionary
   */
  protected static class DictionarizedHierarchyFactContributionTask
      extends AHierarchyContributionTask {

    private final IWritableDictionary<int[]> contributionsDictionary;

    /** Buffer for storing the members being contributed, indexed by their level ordinal. */
    private final Object[] objectMemberPathCache;

    /**
     * The contribution count of each member path, indexed by its position in {@link
     * #contributionsDictionary}.
     */
    private long[] contributionCounts;

    /** The contributed levels, indexed by their position in the dictionarized member paths. */
    private final LevelData[] contributedLevels;

    /**
     * @param contribution add records to contribute
     * @param removals remove records to contribute
     * @param contributedLevels the contributed levels
     * @param collectorTransaction the transaction to perform
     * @param collectorLock A {@link StampedLock} that can be acquired to ensure that one and only
     *     one "transaction" related to a specific collector changes will be performed at the time.
     */
    public DictionarizedHierarchyFactContributionTask(
        final IRecordBlock<? extends IRecordReader> contribution,
        final IRecordBlock<? extends IRecordReader> removals,
        final LevelData[] contributedLevels,
        final IHierarchyTransaction collectorTransaction,
        final StampedLock collectorLock) {
      super(collectorLock, collectorTransaction);

      final int totalNumberContributions =
          (contribution == null ? 0 : contribution.size())
              + (removals == null ? 0 : removals.size());
      // The initial capacity assumes about four records per distinct member path, with a floor of
      // 8. For example, 100 adds and 20 removals give 120 / 4 = 30.
      this.contributionsDictionary = createPathDictionary(Math.max(8, totalNumberContributions / 4));
      this.contributionCounts = new long[16];
      this.contributedLevels = contributedLevels;
      final MembersExtractionEvent event =
          new MembersExtractionEvent(collectorTransaction.getAddedDelta().getHierarchyInfo().getIdentifier());
      event.begin();
      final IHierarchyCollector addCollector = collectorTransaction.getAddedDelta();
      final IHierarchyCollector removeCollector = collectorTransaction.getRemovedDelta();

      try {
        // Adds are counted +1 and removals -1 in one shared dictionary, so an add and a removal of
        // the same path cancel before reaching any collector.
        mergeContributions(contribution, removeCollector, +1);

        // Removal of the contributions
        mergeContributions(removals, addCollector, -1);
      } catch (final ContributionException ce) {
        throw new IxdaRoRuntimeException(
            "Could not introspect records into members for hierarchy " + removeCollector, ce);
      } finally {
        event.commit();
      }

      // This buffer has one slot per hierarchy level and is indexed by level ordinal. Slots of
      // levels that are not contributed are never written.
      this.objectMemberPathCache = new Object[addCollector.getLevels().size()];
    }

    /**
     * Creates the {@link IWritableDictionary} which stores the member positions recorded during the
     * {@link #mergeContributions(IRecordBlock, IHierarchyCollector, int) merging contributions
     * step}.
     *
     * @param initialCapacity the expected number of unique member paths the contribution points to
     * @return the dictionary of unique member paths the contribution points to
     */
    protected IWritableDictionary<int[]> createPathDictionary(final int initialCapacity) {
      return new IntegerArrayDictionary(initialCapacity);
    }

    /**
     * Contributes to a {@link IHierarchyCollector} a dictionarized member (one of those recorded
     * during the {@link #mergeContributions(IRecordBlock, IHierarchyCollector, int) merging
     * contributions step}).
     *
     * <p>This method is used in the {@link #doPerform() final contribution step}.
     *
     * @param collector the target hierarchy collector in which to perform the contribution
     * @param dictionaryMember the member to contribute, as positions in the level dictionaries
     * @param memberContribution the contribution count of the member
     * @see IHierarchyCollector#contributeMember(Object[], long)
     */
    protected void contributeMember(
        final IHierarchyCollector collector,
        final int[] dictionaryMember,
        long memberContribution)
        throws ContributionException {
      // The same buffer is reused for every member, so the collector is called with a reused
      // array.
      undictionarizeMember(dictionaryMember, objectMemberPathCache);
      collector.contributeMember(objectMemberPathCache, memberContribution);
    }

    /**
     * Un-dictionarize a member expressed as a dictionary member, that's to say as positions in
     * several dictionaries (see {@link #contributedLevels}).
     *
     * <p>This method is used by {@link #contributeMember(IHierarchyCollector, int[], long)}.
     *
     * @param recordedPoint the member to un-dictionarize, i.e. a 1d array of positions in the
     *     dictionaries of the {@link #contributedLevels contributed levels}
     * @param memberBuffer the buffer into which to write the un-dictionarized member, in a way that
     *     the n-th value of the un-dictionarized member is at index {@link
     *     LevelData#levelOrdinal}. The length of the array {@code memberBuffer} shall be "the
     *     number of levels of the contributed hierarchy".
     */
    protected void undictionarizeMember(final int[] recordedPoint, final Object[] memberBuffer) {
      for (int pointPosition = 0; pointPosition < recordedPoint.length; pointPosition++) {
        final LevelData contributedLevel = this.contributedLevels[pointPosition];
        memberBuffer[contributedLevel.getLevelOrdinal()] =
            contributedLevel.getLevelDictionary().read(recordedPoint[pointPosition]);
      }
    }

    /**
     * Records a batch of hierarchy's member contribution: this step gathers members so that they can
     * be contributed in a more efficient manner, see {@link
     * #contributeMember(IHierarchyCollector, int[], long)}.
     *
     * <p>In this step, the returned IDs are used to increase a counter: if the same member will
     * appear several times in the batch, and if it doesn't have any prior contribution in {@link
     * #contributionsDictionary our contribution dictionary}, then the said counter will be > 1 at
     * the end of the "merge contribution step".
     *
     * @param contributions the contribution record block, can be <code>null</code> or empty (then it
     *     does nothing and return immediately)
     * @param collector the hierarchy collector used to read the members
     * @param countMultiplier the value added to the count of each read member
     */
    protected void mergeContributions(
        final IRecordBlock<? extends IRecordReader> contributions,
        final IHierarchyCollector collector,
        final int countMultiplier)
        throws ContributionException {
      if (contributions == null || contributions.size() <= 0) {
        return;
      }
      // Positions below this count were already in the dictionary before this batch. Only a
      // position at or above it is a new path.
      int count = contributionsDictionary.size();
      final MemberReader memberReader = MemberReader.from(collector, contributions.getRecordFormat());
      for (final IRecordReader contribution : contributions) {
        if (memberReader.read(collector, contribution)) {
          final int position = this.contributionsDictionary.map(memberReader.getBuffer());
          // new member path
          if (position >= count) {
            // the buffer is now held by the dictionary
            memberReader.renewBuffer();
            count = position + 1;
            // Positions grow by one at a time, so doubling the counter array once is enough. For
            // example, 16 becomes 32 when position 16 first appears.
            if (position >= this.contributionCounts.length) {
              // resize counters
              this.contributionCounts =
                  Arrays.copyOf(this.contributionCounts, this.contributionCounts.length << 1);
            }
          }
          // For -1, a path first seen only in removals gets a negative count.
          this.contributionCounts[position] += countMultiplier;
        }
      }
    }

    // EXECUTION

    @Override
    protected void doPerform() throws ContributionException {
      final IHierarchyCollector addCollector = this.transaction.getAddedDelta();
      final String timer = MultiVersionCube.getTimer(addCollector.getHierarchyInfo());
      try {
        StopWatch.get().start(timer);

        final IDictionary<int[]> contributions = this.contributionsDictionary;
        final long[] currentContributionCounts = this.contributionCounts;
        final int memberCount = contributions.size();
        for (int m = 0; m < memberCount; m++) {
          // A net count of zero is skipped entirely; the add and removal cancelled out and neither
          // collector is touched.
          final long cc = currentContributionCounts[m];
          if (cc > 0) {
            contributeMember(addCollector, contributions.read(m), cc);
          } else if (cc < 0) {
            // A net negative count goes to the removed delta as a positive count. For example, -3
            // contributes a count of 3 there.
            contributeMember(this.transaction.getRemovedDelta(), contributions.read(m), -1L * cc);
          }
        }
      } finally {
        StopWatch.get().stop(timer);
      }
    }
  }

  /**
   * Class used to read the member of a fact to be contributed to the hierarchy. It takes into
   * account the only relevant fields identified by ordinals.
   */
  private static class MemberReader {
    /**
     * The field indexes, in the contributed record block {@link IRecordFormat}, of the members to
     * introspect.
     */
    private final int[] positions;
    /** The level ordinal of each member value. */
    private final int[] levelOrdinals;
    /** Buffer used to store each member being introspected from a fact. */
    @Getter private int[] buffer;

    private MemberReader(final int[] positions, final int[] levelOrdinals) {
      if (positions.length != levelOrdinals.length) {
        throw new IllegalArgumentException(
            "Inconsistency between levels and positions: "
                + Arrays.toString(levelOrdinals)
                + " <> "
                + Arrays.toString(positions));
      }
      this.positions = positions;
      this.levelOrdinals = levelOrdinals;
      this.buffer = new int[this.positions.length];
    }

    /**
     * Creates a {@link MemberReader} for a specific hierarchy and its facts record format.
     *
     * @param hierarchyCollector The collector of the hierarchy being written
     * @param recordFormat the contributed contribution record format
     * @return the resulting {@link MemberReader}
     * @throws IllegalStateException if the field is not found
     */
    public static MemberReader from(
        final IHierarchyCollector hierarchyCollector, final IRecordFormat recordFormat) {
      final List<ILevelInfo> levels = hierarchyCollector.getLevels();

      final int[] levelOrdinals =
          levels.stream()
              .filter(levelInfo -> levelInfo.getClassificationType().shouldBeContributedTo())
              .mapToInt(ILevelInfo::getOrdinal)
              .toArray();

      // Each contributed level's selection field is resolved to its index in this record format.
      // Because levels are looked up by ordinal, a level's ordinal must equal its index in
      // getLevels.
      final int[] positions =
          IntStream.of(levelOrdinals)
              .mapToObj(levels::get)
              .mapToInt(
                  levelInfo -> {
                    final int field = recordFormat.getFieldIndex(levelInfo.getSelectionField());
                    if (field < 0) {
                      throw new IllegalStateException(
                          "Cannot contribute a member from a non-existing field: "
                              + levelInfo.getSelectionField());
                    }
                    return field;
                  })
              .toArray();

      return new MemberReader(positions, levelOrdinals);
    }

    /**
     * Renews the internal buffer. This needs to be called when several different members are
     * stored.
     */
    protected void renewBuffer() {
      this.buffer = new int[this.buffer.length];
    }

    /**
     * Reads the member of the given record and stores it in the {@link #buffer} array.
     *
     * @param hierarchyCollector the hierarchy collector where the member is to be contributed
     * @param recordReader the contributed record
     * @return {@code true} once the member has been read
     * @throws ContributionException if a value of the member cannot be read
     */
    public boolean read(
        final IHierarchyCollector hierarchyCollector, final IRecordReader recordReader)
        throws ContributionException {
      int bufferIndex = 0;
      try {
        for (; bufferIndex < this.positions.length; bufferIndex++) {
          final int fieldPosition = this.positions[bufferIndex];
          // Each member value is read as an int from the record, not as an object; these ints are
          // what the level dictionaries decode later.
          copyMemberValue(recordReader, fieldPosition, this.buffer, bufferIndex);
        }
        return true;
      } catch (final RuntimeException e) {
        // bufferIndex is still the slot that failed, so the error names the level whose field
        // could not be read.
        final ILevelInfo levelInfo = hierarchyCollector.getLevels().get(this.levelOrdinals[bufferIndex]);
        throw new ContributionException(
            e,
            "Classification failure for level \"{0}\": "
                + "the property \"{1}\" failed introspecting the contribution value.\\n"
                + "Contribution value: \"{2}\".",
            levelInfo.getIdentifier(),
            levelInfo.getSelectionField(),
            LevelInfo.getValueAsString(recordReader));
      }
    }

    /**
     * Copies directly an int from a record to an int buffer.
     *
     * @param record The record to read from
     * @param readPosition the position to read from in the record
     * @param pathBuffer the buffer into which to write the value
     * @param writePosition the position in the buffer where the write will be performed
     */
    protected static void copyMemberValue(
        final IRecordReader record,
        final int readPosition,
        final int[] pathBuffer,
        final int writePosition) {
      pathBuffer[writePosition] = record.readInt(readPosition);
    }
  }

  /** An {@link AContributionTaskWithLock} for removing all the contributions of the transaction. */
  private static class RemoveAllHierarchyTask extends AContributionTaskWithLock {

    private final IHierarchyTransaction transaction;

    protected RemoveAllHierarchyTask(
        final StampedLock collectorLock, final IHierarchyTransaction transaction) {
      super(collectorLock);
      this.transaction = transaction;
    }

    @Override
    protected void doPerform() throws ContributionException {
      this.transaction.removeAll();
    }
  }

  /** Task performing several contribution tasks. */
  static class HierarchyPipelineTask extends CancellableCountedCompleter<Void> {

    /** Contribution tasks to perform. */
    protected final IContributionTask[] tasks;

    /**
     * Constructor.
     *
     * @param completer Parent completer to inform of task completion.
     * @param tasks Set of contribution tasks to perform.
     */
    public HierarchyPipelineTask(
        final CountedCompleter<?> completer, final IContributionTask[] tasks) {
      super(completer);
      this.tasks = tasks;
    }

    @Override
    protected void computeSafely() throws Throwable {
      int tasksRemaining = this.tasks.length;
      Event event = new HierarchyPipelineTaskEvent();
      event.begin();

      try {
        while (tasksRemaining > 0) {
          boolean successfulTryPerform = false;

          // Non-blocking pass. A finished slot is nulled and swapped to the tail, and the inner
          // while then re-tries whichever task was swapped into slot i.
          for (int i = 0; i < tasksRemaining; i++) {
            while (i < tasksRemaining && this.tasks[i].tryPerform()) {
              successfulTryPerform = true;
              this.tasks[i] = null;
              tasksRemaining--;
              ArrayUtil.swap(this.tasks, i, tasksRemaining);
            }
          }

          // In case no task could be performed without blocking,
          // we just pick one at random and wait for it.
          if (!successfulTryPerform) {
            final int taskId = ThreadLocalRandom.current().nextInt(tasksRemaining);
            this.tasks[taskId].perform();
            tasksRemaining--;
            this.tasks[taskId] = null;
            ArrayUtil.swap(this.tasks, taskId, tasksRemaining);
          }
        }
      } finally {
        event.commit();
      }
    }
  }

  @StackTrace(false)
  @Category({"Atoti", "Server", "Cube"})
  @Label("MembersExtraction")
  @Name("atoti.server.cube.MembersExtractionEvent")
  private static final class MembersExtractionEvent extends Event {

    @Label("Dimension name")
    private final String dimensionName;

    @Label("Hierarchy name")
    private final String hierarchyName;

    public MembersExtractionEvent(HierarchyIdentifier hierarchy) {
      super();
      this.dimensionName = hierarchy.getDimensionName();
      this.hierarchyName = hierarchy.getHierarchyName();
    }
  }

  @StackTrace(false)
  @Category({"Atoti", "Server", "Cube"})
  @Label("HierarchyPipelineTask")
  @Name("atoti.server.cube.HierarchyPipelineTaskEvent")
  private static final class HierarchyPipelineTaskEvent extends Event {}
}
