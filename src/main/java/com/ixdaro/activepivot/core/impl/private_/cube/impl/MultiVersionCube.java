package com.ixdaro.activepivot.core.impl.private_.cube.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.ICubeVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.IMultiVersionCube;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.concurrency.internal.timing.ITimer;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.IMemoryStatisticBuilder;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import lombok.Generated;

/**
 * Cube version history.
 *
 */
public class MultiVersionCube
    extends ATransactionalMultiVersion<CubeBase, CubeTransaction, CubeVersion>
    implements IMultiVersionCube, IPivotMultiVersionTreeRewriting {

  /** Logger. */
  protected static final Logger LOGGER = CubeLoggerConstants.TRANSACTION_LOGGER;

  /**
   * The timer used to measure the sum of all the times in the hierarchies updated in a transaction.
   *
   * @see StopWatch
   */
  public static final String TIMER_MULTIVERSIONHIERARCHIES = "hierarchies";

  /**
   * The number of hierarchies timings to log when the log level is set to {@link Level#FINE}. Set
   * by {@link #logTimings(int)}.
   */
  protected volatile int topK = 0;

  /**
   * Constructor.
   *
   * @param cube {@link CubeBase} to apply to first epoch.
   * @param startingEpoch First epoch for this chain.
   */
  public MultiVersionCube(final CubeBase cube, final IEpoch startingEpoch) {
    super(cube, startingEpoch);

    // Each hierarchy corresponds to a child timer
    final CubeInfo cubeInfo = cube.getMetadata();
    cubeInfo
        .getHierarchies()
        .forEach(
            hierarchyId ->
                StopWatch.get()
                    .setChild(getTimer(cubeInfo.getHierarchy(hierarchyId)), TIMER_MULTIVERSIONHIERARCHIES));
    StopWatch.get().setPureSum(TIMER_MULTIVERSIONHIERARCHIES);
  }

  @Override
  public CubeInfo getMetadata() {
    return base.getMetadata();
  }

  @Override
  protected CubeTransaction createNewTransaction() {
    return new CubeTransaction(this.base);
  }

  @Override
  protected CubeVersion createVersion(
      final IEpoch epoch, final @Nullable CubeTransaction transaction) {
    final ISquashableAggregateProviderHolderVersion provider =
        base.getAggregateProviderHolder().getMostRecentVersion();
    if (epoch.getId() != provider.getEpochId()) {
      throw new IllegalStateException(
          "Cube epoch=" + epoch + ", provider epoch=" + provider.getEpochId() + ".");
    }
    final List<IDimensionVersion<? extends IHierarchyVersion>> dims =
        new ArrayList<>(base.getDimensions().size());
    for (final IMultiVersionDimension<? extends IMultiVersionHierarchy> dim :
        base.getDimensions()) {
      dims.add(dim.getMostRecentVersion());
    }
    return new CubeVersion(epoch, base, dims, provider);
  }

  /**
   * Commit given {@link IEpoch}.
   *
   * @param commitEpoch epoch to commit
   * @return Created {@link CubeVersion}.
   */
  @Override
  public CubeVersion commit(final IEpoch commitEpoch) {
    final CubeCommitEvent event = new CubeCommitEvent(this.getBase().getId(), commitEpoch.getId());
    event.begin();
    final CubeVersion v;
    try {
      v = super.commit(commitEpoch);
    } finally {
      event.commit();
    }
    if (LOGGER.isLoggable(Level.FINEST)) {
      // Log the timings of every hierarchies
      LOGGER.finest(logAllTimings(commitEpoch));
    } else if (LOGGER.isLoggable(Level.FINE)) {
      final int loggedTimingNumber = this.topK > 0 ? this.topK : 10;
      LOGGER.fine(logTimings(commitEpoch, loggedTimingNumber));
    } else if (LOGGER.isLoggable(Level.INFO) && this.topK > 0) {
      LOGGER.info(logTimings(commitEpoch, this.topK));
    }
    return v;
  }

  @Override
  public List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> getDimensions() {
    return Collections.unmodifiableList(base.getDimensions());
  }

  @Override
  public List<? extends IMultiVersionHierarchy> getHierarchies() {
    return base.getDimensions().stream()
        .map(IMultiVersionDimension::getHierarchies)
        .flatMap(Collection::stream)
        .toList();
  }

  @Override
  public IMultiVersionAggregateProviderHolder getAggregateProvider() {
    return base.getAggregateProviderHolder();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    final IMemoryStatisticBuilder builder =
        new DefaultMemoryStatistic.Builder()
            .withName("Pivot")
            .withCreatorClasses(this.getClass())
            .withCurrentDate()
            .withAttribute("id", this.base.getId())
            .withChild(this.getAggregateProvider().getMemoryStatistic(blockIdsCollector));

    for (final IMultiVersionHierarchy data : getHierarchies()) {
      builder.withChild(data.getMemoryStatistic(blockIdsCollector));
    }

    return builder.build();
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    return base.getAggregateProviderHolder().compress(destroyOnly);
  }

  /**
   * Log the timings of all the hierarchies for a give commit in a human readable format.
   *
   * @param epoch The epoch of the commit.
   * @return The string of the formatted result.
   */
  protected String logAllTimings(final IEpoch epoch) {
    return logTimings(epoch, -1);
  }

  /**
   * Log the timings of {@code topK} hierarchies for a give commit in a human readable format.
   *
   * @param epoch The epoch of the commit.
   * @param topK Number of timings to log.
   * @return The string of the formatted result.
   */
  protected String logTimings(final IEpoch epoch, final int topK) {
    final Comparator<HierarchyTimer> timerComparator =
        Comparator.comparingLong(HierarchyTimer::duration)
            .reversed()
            .thenComparing(t -> t.identifier().toString());
    final TreeSet<HierarchyTimer> timers = new TreeSet<>(timerComparator);
    // Build the list of timers of the hierarchies
    final var cubeInfo = this.base.getMetadata();
    long sum = 0L;
    for (final HierarchyIdentifier hierarchyId : cubeInfo.getHierarchies()) {
      final IHierarchyInfo hierarchyInfo = cubeInfo.getHierarchy(hierarchyId);
      final ITimer timer = StopWatch.get().getTimer(getTimer(hierarchyInfo));
      if (timer != null) {
        final long duration = timer.getCumulatedDuration();
        final HierarchyTimer hierarchyTimer = new HierarchyTimer(hierarchyId, duration);
        timers.add(hierarchyTimer);
        sum += duration;
        timer.clearAccumulated();
      }
    }

    // Append the total time used by the update of the hierarchies
    final StringBuilder sb = new StringBuilder();
    addStatistics(
        sb, "Hierarchy transaction times in " + this.base.getId() + ": Total (Epoch=" + epoch.getId() + ")", sum);

    // Log timings
    final Predicate<HierarchyTimer> notMeasureHierarchy =
        Predicate.not(t -> IMeasureHierarchy.IDENTIFIER.equals(t.identifier()));
    if (topK < 0) {
      // Log the timings of all `notMeasureHierarchies`.
      timers.stream()
          .filter(notMeasureHierarchy)
          .forEach(t -> addStatistics(sb, t.identifier().toString(), t.duration()));
    } else {
      timers.stream()
          .filter(notMeasureHierarchy)
          .limit(topK)
          .forEach(t -> addStatistics(sb, t.identifier().toString(), t.duration()));
    }
    return sb.toString();
  }

  /**
   * Set the log level to {@link Level#FINE} to {@code topK} timings will be logged.
   *
   * @param topK Number of timings to log.
   */
  public String logTimings(final int topK) {
    this.topK = topK;
    return "Timings will be printed if the log Level is set to " + Level.FINE + ".";
  }

  /**
   * Returns the name of the timer for {@code hierarchy}.
   *
   * @param hierarchy The hierarchy to compute timer from.
   * @return Name of the timer for {@code hierarchy}.
   */
  public static String getTimer(final IHierarchyInfo hierarchy) {
	  return hierarchy.getName();
  }

  /**
   * Appends the statistics to the given builder.
   *
   * @param sb The StringBuilder to which the statistics will be appended.
   * @param name The name of the statistics.
   * @param timeNs The timing in nanoseconds to appends.
   */
  protected void addStatistics(final StringBuilder sb, final String name, final long timeNs) {
    sb.append(name)
        .append(": ")
        .append("%.3f".formatted(timeNs / 1_000_000d)) // time in ms
        .append(" ms")
        .append("; ");
  }

  /**
   * Rewrites the previous {@code base}'s metadata and spawns a new base that will replace the
   * current one with.
   *
   * @param rewriteContext The context in which the base is rewritten
   * @param metadata The new metadata with which to spawn a new base
   */
  public final void rewriteBaseWithNewMetadata(
      BaseRewriteContext rewriteContext, StructuralTransactionMetadataConfig metadata) {
    final var previousBase = base;
    rewriteContext.updateBase(
        previousBase,
        currentBase -> {
          // Rewrite the metadata of the dimensions and hierarchies
          for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension :
              currentBase.getDimensions()) {
            dimension.rewriteMetadata(rewriteContext, metadata);
          }

          // Replace the old metadata by the manually prepared one
          return currentBase.spawnWithNewMetadata(metadata.cubeInfo());
        });
  }

  @Override
  public void rewriteMultiVersion(IPivotMultiVersionRewriteContext rewriteContext) {
    final var rewriteBaseContext = rewriteContext.getBaseRewriteContext();

    // Rewrite the latest version of the dimensions and hierarchies
    getDimensions().forEach(dimension -> dimension.rewriteMultiVersion(rewriteContext));
    getAggregateProvider().rewriteMultiVersion(rewriteContext);

    // Update the base that was rewritten during the rewrite process and update the locations' cube
    // infos as the cube info should have changed
    final var updatedBase = rewriteBaseContext.getNextBase(base);
    InternalLocationUtil.updateCubeStructure(updatedBase.getMetadata());

    // Rewrite the latest when all sub properties and the base have been rewritten
    latest = rewriteContext.getRewrittenVersion(latest);
    base = updatedBase;
  }

  public void commitNewLatest(ICubeVersion version) {
    final var cVersion = (CubeVersion) version;
    base = cVersion.getBase();
    setLatest(cVersion);
  }

  @StackTrace(false)
  @Name("atoti.server.cube.CubeCommitEvent")
  @Category({"Atoti", "Server", "Cube"})
  @Label("CubeCommit")
  private static final class CubeCommitEvent extends Event {
    @Label("Cube name")
    private final String cubeName;

    @Label("Epoch")
    private final long epoch;

    @Generated
    public CubeCommitEvent(String cubeName, long epoch) {
      this.cubeName = cubeName;
      this.epoch = epoch;
    }
  }
}
