/*
 * Builds a window over a hierarchy's sibling members. The static sibling factory starts it with an
 * unbounded range, a partition provider keyed by the hierarchy identifier, and a validator that
 * checks that identifier exists in the context. excludeCurrent returns a new builder with the flag
 * set and leaves this one unchanged. Reversing, repartitioning and bounding the range are refused
 * with a user error.
 */
package com.ixdaro.activepivot.copper.private_.measure.window;

import com.ixdaro.activepivot.copper.api.Window;
import com.ixdaro.activepivot.copper.api.WindowSibling;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.measure.window.CopperRange;
import com.ixdaro.activepivot.copper.internal.measure.window.WindowBuilder;
import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;

import java.util.function.Consumer;

/**
 * Builds {@link WindowSibling} with {@link #excludeCurrent} flag.
 */
public class WindowSiblingBuilder extends WindowBuilder implements WindowSibling {

  /**
   * Not final, but within this class it is written only by the constructor and read only by
   * isCurrentExcluded.
   */
  protected boolean excludeCurrent;

  public WindowSiblingBuilder(
      IInternalCopperHierarchy hierarchy,
      CopperRange range,
      boolean excludeCurrent,
      ICopperFunction partitionByLevel,
      Consumer<IInternalCopperContext> validator) {
    super(false, hierarchy, false, range, partitionByLevel, validator);
    this.excludeCurrent = excludeCurrent;
  }

  @Override
  public WindowSiblingBuilder excludeCurrent() {
    // Passes the same hierarchy, range, partition and validator, so only the flag differs; calling
    // it again gives another builder that also has the flag set.
    return new WindowSiblingBuilder(hierarchy, range, true, partitionByLevel, validator);
  }

  @Override
  public boolean isCurrentExcluded() {
    return this.excludeCurrent;
  }

  @Override
  public Window reverse() {
    // This and the next two overrides refuse to reshape the window: its range and partition come
    // only from the constructor.
    throw new UserErrorException(String.format("Cannot call reverse() on an unordered Window"));
  }

  @Override
  public Window partitionBy(CopperLevel partition) {
    throw new UserErrorException(String.format("This window cannot be partitioned"));
  }

  @Override
  public Window rangeBetween(int lowerBound, int upperBound) {
    throw new UserErrorException(String.format("A bounded range cannot be defined on this window"));
  }

  /**
   * Makes a sibling Window on the given hierarchy, partitioned by the parent member.
   *
   * @param hierarchy Hierarchy to construct the Window.
   * @return The WindowSibling.
   */
  public static WindowSibling sibling(IInternalCopperHierarchy hierarchy) {
    // The validator lambda captures the hierarchy and runs ensureExist on its identifier for each
    // context it receives; the partition provider uses that same identifier.
    return new WindowSiblingBuilder(
        hierarchy,
        CopperRange.UNBOUNDED,
        false,
        new WindowBuilder.PartitionByParentProvider(hierarchy.getIdentifier()),
        c -> c.ensureExist(hierarchy.getIdentifier()));
  }
}
