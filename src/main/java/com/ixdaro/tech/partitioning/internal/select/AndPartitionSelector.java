package com.ixdaro.tech.partitioning.internal.select;

import gnu.trove.set.TIntSet;

import java.util.List;
import java.util.Map;

public class AndPartitionSelector implements IPartitionSelector {
  protected final List<IPartitionSelector> underlying;

  /**
   * Creates a selector that applies all {@link IPartitionSelector} of the list in sequence.
   *
   * @param underlying selectors used in an "And" operation
   */
  public AndPartitionSelector(List<IPartitionSelector> underlying) {
    this.underlying = underlying;
  }

  @Override
  public TIntSet getPartitionsToRunOn(
      TIntSet availablePartitions, Map<String, Object> parameters) {
    // Each selector receives the previous selector's result, so the order of the list matters.
    // With an empty list the input set itself is returned.
    TIntSet current = availablePartitions;
    for (IPartitionSelector ps : this.underlying) {
      current = ps.getPartitionsToRunOn(current, parameters);
    }
    return current;
  }
}
