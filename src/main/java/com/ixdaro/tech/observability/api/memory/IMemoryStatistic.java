package com.ixdaro.tech.observability.api.memory;

import java.util.Collection;
import java.util.Map;

/** Memory statistics representation. */
public interface IMemoryStatistic {

  /**
   * The name of the current statistics.
   *
   * @return the name
   */
  public String getName();

  /**
   * The shallow (not retained by other nodes in the data structure) amount of off-heap memory used.
   *
   * @return the memory value
   */
  public long getShallowOffHeap();

  /**
   * The shallow (not retained by other nodes in the data structure) amount of on-heap memory used.
   *
   * @return the memory value
   */
  public long getShallowOnHeap();

  /**
   * The amount of off-heap memory retained by this data structure.
   *
   * @return the memory value
   */
  public long getRetainedOffHeap();

  /**
   * The amount of on-heap memory retained by this data structure.
   *
   * @return the memory value
   */
  public long getRetainedOnHeap();

  /**
   * Dynamically modifies the name of this statistics node.
   *
   * @param name the new name
   * @return this updated node
   */
  public IMemoryStatistic setName(final String name);

  /**
   * Gets the parent of this statistic.
   *
   * @return the parent if it exists else null (for the root statistic)
   */
  public IMemoryStatistic getParent();

  /**
   * Returns a {@link Collection} with all subordinated statistics.
   *
   * @return all sub statistics.
   */
  public Collection<? extends IMemoryStatistic> getChildren();

  /**
   * Gets a child by the {@link #getName() name} of the child.
   *
   * @param name the name of the requested child
   * @return the found child or null
   */
  public IMemoryStatistic getChildByName(String name);

  /**
   * All attributes of this statistics.
   *
   * @return the attributes
   */
  public Map<String, IStatisticAttribute> getAttributes();

  /**
   * Gets the attribute under the given name.
   *
   * @param name the name of the requested attribute
   * @return the attribute or null if it could not be found
   */
  public default IStatisticAttribute getAttribute(final String name) {
    // Delegates to the attribute map, so the result is null whenever getAttributes() has no entry
    // for the name.
    return this.getAttributes().get(name);
  }
}
