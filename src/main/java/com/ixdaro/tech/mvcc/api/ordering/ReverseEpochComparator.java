/*
 * Orders epochs by descending id by calling the ascending epoch comparator with its arguments
 * swapped; a shared singleton is tagged REVERSE_EPOCH.
 */
package com.ixdaro.tech.mvcc.api.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.mvcc.api.IEpoch;

import lombok.AllArgsConstructor;

/**
 * A reversed ordering for {@link IEpoch}.
 */
@AllArgsConstructor
public final class ReverseEpochComparator implements IComparator<IEpoch> {

  private static final long serialVersionUID = 2678751077799623340L;

  /** Shared instance of this comparator. */
  public static final IComparator<IEpoch> INSTANCE = new ReverseEpochComparator();

  @Override
  public int compare(final IEpoch o1, final IEpoch o2) {
    // For ids 3 and 7, this compares 7 against 3, so the result is positive.
    return EpochComparator.INSTANCE.compare(o2, o1);
  }

  @Override
  public String getType() {
    return "REVERSE_EPOCH";
  }

}
