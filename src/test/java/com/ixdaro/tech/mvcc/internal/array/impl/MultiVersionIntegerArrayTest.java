package com.ixdaro.tech.mvcc.internal.array.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayTransaction;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Versions of a multi-version array: each epoch keeps its values, whatever is committed later. */
class MultiVersionIntegerArrayTest {

  /**
   * What a position never set reads; writing it clears a position.
   */
  private static final int EMPTY = Integer.MAX_VALUE;

  @Test
  void aReaderOfAnOlderEpochKeepsSeeingItsValues() {
    final MultiVersionIntegerArray array = new MultiVersionIntegerArray(true);
    // The version before any commit: size 0, and every position reads EMPTY.
    final IntegerArrayVersion initial = array.getMostRecentVersion();

    IIntegerArrayTransaction tx = array.getOrCreateTransaction();
    tx.set(0, 10);
    tx.set(1, 11);
    // A commit publishes the transaction as a new version.
    final IntegerArrayVersion v1 = array.commit(new Epoch(1L));

    tx = array.getOrCreateTransaction();
    tx.set(1, 21);
    tx.set(2, 22);
    // A transaction reads its own writes.
    assertThat(tx.getValue(1)).isEqualTo(21);
    // Not committed yet: the latest version still reads the values of epoch 1.
    assertThat(array.getMostRecentVersion().getValue(1)).isEqualTo(11);
    final IntegerArrayVersion v2 = array.commit(new Epoch(2L));

    tx = array.getOrCreateTransaction();
    // Clears position 0 in epoch 3 only: v1 and v2 still read 10 there.
    tx.set(0, EMPTY);
    final IntegerArrayVersion v3 = array.commit(new Epoch(3L));

    assertThat(array.getMostRecentVersion()).isSameAs(v3);
    assertThat(initial.size()).isZero();
    assertThat(initial.getValue(0)).isEqualTo(EMPTY);
    assertThat(new int[] {v1.getValue(0), v1.getValue(1), v1.getValue(2)}).containsExactly(10, 11, EMPTY);
    assertThat(new int[] {v2.getValue(0), v2.getValue(1), v2.getValue(2)}).containsExactly(10, 21, 22);
    assertThat(new int[] {v3.getValue(0), v3.getValue(1), v3.getValue(2)}).containsExactly(EMPTY, 21, 22);
    // v1 holds positions 0 and 1; v2 also holds 2.
    assertThat(v1.size()).isEqualTo(2);
    assertThat(v2.size()).isEqualTo(3);

    final int[] values = new int[3];
    // Copies the values of the given positions, for a count of 3.
    v1.transferValues(new int[] {0, 1, 2}, values, 3);
    assertThat(values).containsExactly(10, 11, EMPTY);
  }

  @Test
  void aRollbackLeavesTheLatestVersionUnchanged() {
    final MultiVersionIntegerArray array = new MultiVersionIntegerArray(true);
    array.getOrCreateTransaction().set(0, 1);
    final IntegerArrayVersion v1 = array.commit(new Epoch(1L));

    final IIntegerArrayTransaction tx = array.getOrCreateTransaction();
    tx.set(0, 2);
    tx.set(5, 3);
    // Drops the transaction: none remains, and the latest version is still v1.
    array.rollback();

    assertThat(array.getTransaction()).isNull();
    assertThat(array.getMostRecentVersion()).isSameAs(v1);
    assertThat(v1.getValue(0)).isEqualTo(1);
    // The next transaction does not see the rolled back values.
    assertThat(array.getOrCreateTransaction().getValue(5)).isEqualTo(EMPTY);
  }

  @Test
  void squashingOlderVersionsDiscardsTheValuesOnlyTheyHeld() {
    final MultiVersionIntegerArray array = new MultiVersionIntegerArray(true);
    final TIntArrayList discarded = new TIntArrayList();
    // Receives the values that no remaining version holds.
    array.setDiscardProcedure(discarded::add);

    IIntegerArrayTransaction tx = array.getOrCreateTransaction();
    tx.set(0, 5);
    tx.set(1, 7);
    array.commit(new Epoch(1L));
    tx = array.getOrCreateTransaction();
    tx.set(0, 6);
    final IntegerArrayVersion v2 = array.commit(new Epoch(2L));

    // Squashing into v2 drops the version of epoch 1.
    v2.squash(null, Collections.emptySet());

    // 5 was only held by epoch 1; 7 is still held by epoch 2.
    assertThat(discarded.toArray()).containsExactly(5);
    assertThat(new int[] {v2.getValue(0), v2.getValue(1)}).containsExactly(6, 7);
  }
}
