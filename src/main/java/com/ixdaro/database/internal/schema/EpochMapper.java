/*
 * Translates epochs from before a rewrite to the epochs that replaced them, using a sorted map
 * from old to new epochs. The constructor derives two id tables from that map: one for live ids,
 * and one for deleted ids, which are stored negated as -1 - id. Lookups take the exact match, or
 * else the next mapped entry at or after the requested point, so an old epoch between two mapped
 * ones lands on the later one.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Maps old epoch ids and branches to their rewritten epochs.
 *
 */
public final class EpochMapper implements IEpochMapper {

  private final NavigableMap<IEpoch, IEpoch> epochMap;
  private final NavigableMap<Long, Long> liveMapping;
  private final NavigableMap<Long, Long> deletedMapping;

  public EpochMapper(NavigableMap<IEpoch, IEpoch> epochMap) {
    this.epochMap = epochMap;
    this.liveMapping =
        epochMap.entrySet().stream()
            .collect(
                Collectors.toMap(
                    e -> e.getKey().getId(),
                    e -> e.getValue().getId(),
                    StreamUtil.uniqKeysMergeFunction(),
                    TreeMap::new));
    // Keys and values are negated the same way as deleted ids, so a floor lookup here mirrors a
    // ceiling lookup on live ids.
    this.deletedMapping =
        epochMap.entrySet().stream()
            .collect(
                Collectors.toMap(
                    e -> -1 - e.getKey().getId(),
                    e -> -1 - e.getValue().getId(),
                    StreamUtil.uniqKeysMergeFunction(),
                    TreeMap::new));
  }

  @Override
  public IEpoch getRewrittenEpoch(IEpoch currentEpoch) {
    // it might be equal to a remapped epoch
    IEpoch newEpoch = epochMap.get(currentEpoch);
    if (null != newEpoch) {
      return newEpoch;
    }
    // otherwise return the next epoch and check the branch is the same
    Map.Entry<IEpoch, IEpoch> ceiling = epochMap.ceilingEntry(currentEpoch);
    if (null == ceiling) {
      // should not happen
      throw new IllegalArgumentException(
          "No remapped epoch for " + currentEpoch.toHumanString() + " : " + this.epochMap);
    }
    newEpoch = ceiling.getValue();

    // An unmapped epoch takes the next mapped epoch in the map's order, and that epoch must be on
    // the same branch; otherwise the epoch would be moved to another branch, so the lookup fails
    // instead.
    if (!newEpoch.getBranch().equals(currentEpoch.getBranch())) {
      throw new IllegalStateException(
          "Issue with epoch: " + currentEpoch.toHumanString() + " " + ceiling);
    }

    return newEpoch;
  }

  /**
   * findAny returns some mapped epoch on the branch, not a particular one such as the latest.
   */
  @Override
  public IEpoch getRewrittenEpoch(String branch) {
    // we can go over all epochs until we find one with the right branch
    return epochMap.values().stream()
        .filter(epoch -> epoch.getBranch().equals(branch))
        .findAny()
        .orElseThrow(() -> new UnknownBranchException(branch + ": " + epochMap.values()));
  }

  @Override
  public IEpoch getLatestEpoch() {
    return this.epochMap.lastKey();
  }

  @Override
  public IEpoch getOldestEpoch() {
    return this.epochMap.firstKey();
  }

  @Override
  public Set<String> getBranches() {
    return this.epochMap.keySet().stream()
        .map(IEpoch::getBranch)
        .collect(Collectors.toUnmodifiableSet());
  }

  @Override
  public long rewriteEpoch(long epochId) {
    if ((epochId == -1L)
        || (epochId == 0L)
        || (epochId == Long.MAX_VALUE)) {
      return epochId;
    } else if (epochId > 0) {
      // Example: with live mapping {3→1, 7→2}, id 5 takes the ceiling entry 7 and becomes 2; an id
      // above 7 has no ceiling and fails.
      final var entry = this.liveMapping.ceilingEntry(epochId);
      checkEntryIsNotNull(epochId, entry);
      return entry.getValue();
    } else {
      // negative ids encode deleted epochs as -1 - id
      final long minOldEpochId = -1 - this.getOldestEpoch().getId();
      // With oldest id 3, minOldEpochId is -4; id -2, a deletion at 1, lies before every mapped
      // epoch and becomes -1.
      if (epochId > minOldEpochId) {
        return -1L;
      }
      // Id -6, a deletion at 5, takes the floor key -8 (from 7) and becomes -3, the deleted form
      // of 2, matching the live case.
      final var entry = this.deletedMapping.floorEntry(epochId);
      checkEntryIsNotNull(epochId, entry);
      return entry.getValue();
    }
  }

  private void checkEntryIsNotNull(long epochId, Map.Entry<Long, Long> entry) {
    if (entry == null) {
      throw new IxdaRoRuntimeException(
          "Entry should not be null for epoch: " + epochId + " with epochMap: " + this.epochMap + ".");
    }
  }

  @Override
  public String toString() {
    return "EpochMapper{epochMap=" + this.epochMap + '}';
  }
}
