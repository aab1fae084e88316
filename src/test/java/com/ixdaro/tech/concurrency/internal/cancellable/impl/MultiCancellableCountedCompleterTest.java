package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The completion of completers with several parents. */
class MultiCancellableCountedCompleterTest {

  private static CancellableCountedCompleter<Void> root() {
    return new CancellableCountedCompleter<>((CountedCompleter<?>) null) {
      @Override
      protected void computeSafely() {}
    };
  }

  private static final class Multi extends MultiCancellableCountedCompleter<Void> {
    Multi(final CancellableCountedCompleter<?> parent, final IThreadPoolSelector selector) {
      super(parent, selector);
    }

    @Override
    protected void computeSafely() {}
  }

  @Test
  void aMultiCompletedAsTheParentOfAnotherReleasesAllItsParents() throws Exception {
    final ForkJoinPool pool = new ForkJoinPool(2);
    try {
      final IThreadPoolSelector selector = id -> pool;
      final CancellableCountedCompleter<Void> first = root();
      final CancellableCountedCompleter<Void> second = root();
      final CancellableCountedCompleter<Void> outer = root();
      final Multi inner = new Multi(first, selector);
      inner.addParent(second);
      final Multi child = new Multi(outer, selector);
      child.addParent(inner);
      pool.execute(child);
      // Times out when a parent of the inner multi completer is never released.
      second.get(10, TimeUnit.SECONDS);
      first.get(10, TimeUnit.SECONDS);
      outer.get(10, TimeUnit.SECONDS);
    } finally {
      pool.shutdownNow();
    }
  }
}
