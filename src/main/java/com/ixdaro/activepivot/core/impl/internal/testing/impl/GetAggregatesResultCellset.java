/*
 * Wraps a GetAggregates query cell set together with the hierarchy and level information of its
 * cube and a text label for messages. Testers are made from the wrapper, and level lookups are
 * delegated to HierarchyAndLevelInfo using the stored hierarchy information. Printing gives
 * "EMPTY" for an empty cell set, and Markdown output is not supported.
 */
package com.ixdaro.activepivot.core.impl.internal.testing.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.ICellSetResult;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.HierarchyAndLevelInfo;
import com.ixdaro.activepivot.core.impl.internal.testing.ICellSetTester;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;

import java.util.Collection;

public class GetAggregatesResultCellset implements ICellSetResult {

  public final ICellSet underlying;
  protected final String origin;
  public final Collection<? extends HierarchyAndLevelInfo> hierarchyDescriptions;

  public GetAggregatesResultCellset(
      Collection<? extends HierarchyAndLevelInfo> hierarchyDescriptions, ICellSet underlying) {
    // Without an origin, the label "<unknown>" is used in tester messages.
    this(hierarchyDescriptions, underlying, "<unknown>");
  }

  public GetAggregatesResultCellset(
      Collection<? extends HierarchyAndLevelInfo> hierarchyDescriptions,
      ICellSet underlying,
      String origin) {
    super();
    this.underlying = underlying;
    this.origin = origin;
    this.hierarchyDescriptions = hierarchyDescriptions;
  }

  public static ICellSetTester check(
      IActivePivot pivot, ICellSet cellSet) {
    // The hierarchy information is built from the given pivot at the time of the call, and the
    // wrapper is then turned straight into a tester.
    return new GetAggregatesResultCellset(
            HierarchyAndLevelInfo.buildHierarchyDescriptions(pivot), cellSet, "<unknown>")
        .getTester();
  }

  @Override
  public String getOrigin() {
    return origin;
  }

  @Override
  public ICellSetTester getTester() {
    return new GetAggregatesResultCellsetTester(this);
  }

  protected ILevelInfo getLevelInfo(LevelIdentifier levelIdentifier) {
    // The search runs over the hierarchy information stored in this wrapper, not over a live cube.
    return HierarchyAndLevelInfo.getLevelInfo(hierarchyDescriptions, levelIdentifier);
  }

  protected ILevelInfo getSingleLevelInfo(String levelName) {
    return HierarchyAndLevelInfo.getSingleLevelInfo(hierarchyDescriptions, levelName);
  }

  @Override
  public ICellSetResult show() {
    System.out.println(this.toString());
    return this;
  }

  @Override
  public String toMarkdown() {
    // This always throws, because Markdown output is not supported for this kind of cell set.
    throw new UnsupportedOperationException(
        ".toMarkdown() is only needed for MDX cellSets hence not implemented for this implementation. If needed it could be implemented here.");
  }

  @Override
  public String toString() {
    // An empty cell set prints as "EMPTY". Otherwise the underlying cell set's own toString is
    // used, which show() also prints.
    return this.underlying.isEmpty() ? "EMPTY" : String.valueOf(this.underlying);
  }
}
