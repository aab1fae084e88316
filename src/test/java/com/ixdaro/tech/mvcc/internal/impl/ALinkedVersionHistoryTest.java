package com.ixdaro.tech.mvcc.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;

import org.junit.jupiter.api.Test;

/** The epochs a version history reports. */
class ALinkedVersionHistoryTest {

  @Test
  void aHistoryWithNothingRecordedHasItsCurrentEpochAtItsOldest() {
    final VersionHistory<ISquashableIntegerArrayVersion> history = new VersionHistory<>(new Entry());
    assertThat(history.getCurrentEpoch()).isEqualTo(history.getOldestEpoch()).isZero();
  }

  private static class Entry implements IAdvancedEpochManager.CompressibleHistoryEntry {

    @Override
    public String getId() {
      return "entry";
    }

    @Override
    public ATasksPerNumaNode compress(final boolean compress) {
      return null;
    }
  }
}
