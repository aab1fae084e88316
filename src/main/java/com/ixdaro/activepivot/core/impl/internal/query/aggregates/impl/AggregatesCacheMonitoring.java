package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.AggregatesCacheDescription;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ABufferedCellSetWriter;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatesCacheDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IBufferedCellSetWriterFactory;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.OperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link IMonitoredComponent} for {@link IAggregatesCache}.
 */
public class AggregatesCacheMonitoring implements IMonitoredComponent {

  /**
   * MultiVersionActivePivot on which we want statistics. Actually used to get to the current
   * ActivePivot version, {@link ActivePivotVersion}, to get the current {@link IAggregatesCache}.
   */
  protected final MultiVersionActivePivot mvPivot;

  /** IAggregatesCache statistics for this cache */
  protected final AggregatesCacheStatistics aggregatesCacheStatistics;

  public AggregatesCacheMonitoring(
      final MultiVersionActivePivot mvPivot, final AggregatesCacheStatistics statistics) {
    this.mvPivot = mvPivot;
    this.aggregatesCacheStatistics = statistics;
  }

  /**
   * @return IAggregatesCache on the MASTER branch, or null if there is none.
   */
  protected IAggregatesCache<ICachedAggregates> getCurrentCacheOnMaster() {
    // Reads only the MASTER branch, so every monitoring getter that goes through here ignores
    // caches on other branches.
    return getCurrentCache(IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * @param branch Name of the branch to get the cache from.
   * @return IAggregatesCache on the currently active version on this branch.
   * @throws UnknownBranchException If branch does not exist.
   */
  @SuppressWarnings("unchecked")
  protected IAggregatesCache<ICachedAggregates> getCurrentCache(String branch)
      throws UnknownBranchException {
    final IInternalActivePivotVersion latestVersion = mvPivot.getHead(branch);
    // A branch with no head yields null instead of throwing, and callers then report null or -1
    // for that branch.
    return latestVersion != null
        ? latestVersion.getAggregatesCache()
        : null;
  }

  /** Invalidate the cache. */
  @SuppressWarnings("unchecked")
  public void invalidate() {
    // Walks every head of every branch, not just MASTER, so one call clears the caches of all
    // current versions.
    for (final IHeadInfo<? extends IActivePivotVersion> head : mvPivot.getHeads().values()) {
      final IInternalActivePivotVersion v = (IInternalActivePivotVersion) head.getVersion();
      final IAggregatesCache<ICachedAggregates> cache =
          v.getAggregatesCache();
      if (null != cache) {
        cache.invalidate();
      }
    }
  }

  /** @return The IAggregatesCache capacity */
  public Integer getCapacity() {
    final IAggregatesCache<ICachedAggregates> cache = getCurrentCacheOnMaster();
    // -1 stands for "no cache on MASTER", which is a different case from a real capacity of zero.
    return cache != null ? cache.getCapacity() : -1;
  }

  /**
   * Overrides the cache size of every head {@link ActivePivotVersion}.
   *
   * @param capacity The new capacity
   */
  public void setCapacity(final Integer capacity) {
    for (final IHeadInfo<? extends ActivePivotVersion> head : this.mvPivot.getHeads().values()) {
      final ActivePivotVersion v = head.getVersion();
      final IAggregatesCache<ICachedAggregates> cache = v.getAggregatesCache();

      // So that this we can be sure that this cacheSize change is definitively "in place"
      final IAggregatesCacheDescription cacheDescription =
          v.getDescription().getAggregatesCacheDescription();
      // The description is rewritten before the live cache is touched, so a cache created later
      // for this version picks up the new capacity instead of the old one.
      v.getDescription()
          .setAggregatesCacheDescription(
              new AggregatesCacheDescription(
                  capacity,
                  cacheDescription.isIncludeMode(),
                  cacheDescription.getSelectedMeasures(),
                  cacheDescription.getBranches()));

      // With a negative capacity and no cache, only the description changes and the cache stays
      // disabled; a null capacity throws on unboxing at the comparison.
      if (null != cache) {
        cache.setCapacity(capacity);
      } else if (capacity >= 0) {
        // The cache was disabled, we (re)enable it.
        v.createAggregatesCacheIfNeeded(
            this.aggregatesCacheStatistics, this.mvPivot.getAggregatesContinuousQueryEngine());
      }
    }
  }

  /**
   * Overrides the cache selected measures of every head {@link ActivePivotVersion}.
   *
   * @param includeMode True if the measures must be included into cache, false to exclude them
   * @param selectedMeasures The measures to include/exclude
   */
  public void setSelectedMeasures(final boolean includeMode, final String... selectedMeasures) {
    for (final IHeadInfo<? extends ActivePivotVersion> head : this.mvPivot.getHeads().values()) {
      final ActivePivotVersion v = head.getVersion();
      final IAggregatesCache<ICachedAggregates> cache = v.getAggregatesCache();

      // So that this we can be sure that this setting is definitively "in place" for this version
      final IAggregatesCacheDescription cacheDescription =
          v.getDescription().getAggregatesCacheDescription();
      // The size is carried over unchanged, so only the include mode and the measure list differ
      // from the previous description.
      v.getDescription()
          .setAggregatesCacheDescription(
              new AggregatesCacheDescription(
                  cacheDescription.getSize(),
                  includeMode,
                  selectedMeasures,
                  cacheDescription.getBranches()));

      // The cache is re-enabled only when the size kept in the description is non-negative, so
      // changing measures never turns a disabled cache back on.
      if (null != cache) {
        cache.setSelectedMeasures(includeMode, selectedMeasures);
      } else if (cacheDescription.getSize() >= 0) {
        // The cache was disabled, we (re)enable it.
        v.createAggregatesCacheIfNeeded(
            this.aggregatesCacheStatistics, this.mvPivot.getAggregatesContinuousQueryEngine());
      }
    }
  }

  /**
   * @return String representation of the content of the cache when this method is called.
   */
  public String getAllEntries() {
    final IAggregatesCache<ICachedAggregates> cache = getCurrentCacheOnMaster();
    if (cache == null) {
      // Null, not an empty string, tells the caller there is no cache, while an empty cache gives
      // "".
      return null;
    }

    final StringBuilder sb = new StringBuilder();
    // Each writer appends to the same builder, so every entry lands in one text, one line per
    // {location, measure}, e.g. "{loc, m}= 3\n".
    final IBufferedCellSetWriterFactory writerFactory =
        (scope, measure) ->
            new ABufferedCellSetWriter() {
              @Override
              public void write(ILocation location, Object value) {
                sb.append("{").append(location).append(", ").append(measure).append("}= ");
                sb.append(value);
                sb.append("\n");
              }

              @Override
              public void flush() {}
            };

    AggregatesCache.writeEntireCache(cache, writerFactory);
    return sb.toString();
  }

  /**
   * @return Number of point entries in the cache of the MASTER branch.
   */
  public Integer getNbOfPointEntries() {
    return getNbOfPointEntriesInBranch(IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * @param branch Name of branch.
   * @return Number of point entries in the cache of the latest head of this branch.
   * @throws UnknownBranchException If branch does not exist.
   */
  public Integer getNbOfPointEntriesInBranch(String branch) throws UnknownBranchException {
    IAggregatesCache<ICachedAggregates> cache = getCurrentCache(branch);
    if (cache == null) {
      // Null means the branch has no cache, which is different from a count of zero for an empty
      // cache.
      return null;
    }

    // A one-element array lets the anonymous writer increment a count that the enclosing method
    // then reads.
    final int[] counter = {0};
    final IBufferedCellSetWriterFactory writerFactory =
        (scope, measure) ->
            new ABufferedCellSetWriter() {

              @Override
              public void write(ILocation location, Object value) {
                // Every written point counts once per measure, so two measures cached at one
                // location give 2.
                ++counter[0];
              }

              @Override
              public void flush() {}
            };

    AggregatesCache.writeEntireCache(cache, writerFactory);
    return counter[0];
  }

  /**
   * @return Number of {location,measure} entries in the cache of the MASTER branch.
   */
  public Integer getNbOfEntries() {
    return getNbOfEntries(IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * @param branch Name of branch.
   * @return Number of {location,measure} entries in the cache of the latest head of this branch.
   * @throws UnknownBranchException If branch does not exist.
   */
  public Integer getNbOfEntries(String branch) throws UnknownBranchException {
    IAggregatesCache<ICachedAggregates> cache = getCurrentCache(branch);
    if (cache == null) {
      return null;
    }
    return cache.getNbOfEntries();
  }

  @Nullable
  public Boolean getIncludeMode() {
    final IAggregatesCache<ICachedAggregates> cache = getCurrentCacheOnMaster();
    if (cache == null) {
      return null;
    }

    return cache.isIncludeMode();
  }

  public Collection<String> getSelectedMeasures() {
    final IAggregatesCache<ICachedAggregates> cache = getCurrentCacheOnMaster();
    if (cache == null) {
      return null;
    }

    return cache.getSelectedMeasures();
  }

  /** @return The current ActivePivot version epoch. */
  public long getActivePivotVersion() {
    // Takes the epoch of the default head, not the head looked up by the MASTER branch name.
    return this.mvPivot.getHead().getEpochId();
  }

  public String getBranchName() {
    return IEpoch.MASTER_BRANCH_NAME;
  }

  // Monitoring section
  protected static final List<IProperty> availableAttributes;

  static {
    final List<IProperty> _availableAttributes = new ArrayList<>();
    _availableAttributes.add(new Property("Mode inclusion", "IncludeMode"));
    _availableAttributes.add(
        new Property("Selected measures", "SelectedMeasures"));
    _availableAttributes.add(
        new Property(
            "Nb of {location,measure} entries in the '"
                + IEpoch.MASTER_BRANCH_NAME
                + "' branch",
            "NbOfEntries"));
    _availableAttributes.add(
        new Property("Capacity"));
    _availableAttributes.add(
        new Property("ActivePivot version", "ActivePivotVersion"));
    _availableAttributes.add(new Property("Branch name", "BranchName"));
    // The list returned has a fixed size but its elements can still be replaced; only
    // availableOperations is fully unmodifiable.
    availableAttributes = Arrays.asList(new IProperty[_availableAttributes.size()]);
    Collections.copy(availableAttributes, _availableAttributes);
  }

  protected static final List<IOperationInfo> availableOperations;

  static {
    final List<IOperationInfo> _availableOperations = new ArrayList<>();
    _availableOperations.add(
        new SimpleCallOperationInfo("invalidate", "Invalidate all the data in the cache"));
    _availableOperations.add(
        new OperationInfo(
            "setCapacity",
            "Set new capacity for the cache",
            new String[] {"capacity"},
            new Class<?>[] {Integer.class},
            null));
    _availableOperations.add(
        new SimpleCallOperationInfo(
            "getAllEntries",
            "Returns all the data in the cache of the '"
                + IEpoch.MASTER_BRANCH_NAME
                + "' branch",
            String.class));
    _availableOperations.add(
        new SimpleCallOperationInfo(
            "getNbOfPointEntries",
            "Returns the number of point aggregates stored in the cache of the '"
                + IEpoch.MASTER_BRANCH_NAME
                + "' branch",
            Integer.class));
    _availableOperations.add(
        new OperationInfo(
            "getNbOfPointEntriesInBranch",
            "Returns the number of point aggregates stored in the cache",
            new String[] {"branch"},
            new Class<?>[] {String.class},
            Integer.class));
    // Exposes the branch overload; the no-argument MASTER variant is not listed as an operation.
    _availableOperations.add(
        new OperationInfo(
            "getNbOfEntries",
            "Returns the number of {location,measure} entries",
            new String[] {"branch"},
            new Class<?>[] {String.class},
            Integer.class));
    availableOperations = Collections.unmodifiableList(_availableOperations);
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    return availableAttributes;
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return availableOperations;
  }

  @Override
  public IStatistics getStatistics() {
    final IAggregatesCache<ICachedAggregates> cache = getCurrentCacheOnMaster();
    // Statistics are published only while MASTER has a cache, even though the counters live on
    // after it.
    if (cache != null) {
      return aggregatesCacheStatistics;
    }
    return null;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    return null;
  }
}
