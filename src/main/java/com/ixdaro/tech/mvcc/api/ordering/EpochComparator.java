/*
 * Orders epochs by ascending numeric id, through a shared singleton comparator whose type name is
 * EPOCH.
 */
package com.ixdaro.tech.mvcc.api.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.mvcc.api.IEpoch;

import lombok.AllArgsConstructor;

/**
 * A natural ordering for {@link IEpoch}.
 */
@AllArgsConstructor
public final class EpochComparator implements IComparator<IEpoch> {

  private static final long serialVersionUID = 2678751077799623340L;

  /** Shared instance of this comparator. */
  public static final IComparator<IEpoch> INSTANCE = new EpochComparator();

  @Override
  public int compare(final IEpoch o1, final IEpoch o2) {
    // Long.compare avoids overflow from subtracting ids; ids 3 and 7 give a negative result.
    return Long.compare(o1.getId(), o2.getId());
  }

  @Override
  public String getType() {
    return "EPOCH";
  }

}
