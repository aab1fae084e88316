/*
 * Checks whether a location's member path on one hierarchy is allowed by the subcube held in the
 * query context. The constructor resolves the subcube tree once and sizes a reusable path buffer
 * to the scope's depth on that hierarchy. Each test call refills that buffer and checks it against
 * the tree, so concurrent calls on one instance overwrite each other's path.
 */
package com.ixdaro.activepivot.copper.private_.impl.internal.postprocessing;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * {@link Predicate} used to filter locations according to a {@link ISubCubeProperties SubCube}.
 *
 */
public class PointLocationSubCubePredicate implements Predicate<ILocation> {

  protected final ISubCubeTree tree;
  protected final int hierarchyIdx;
  protected final int depth;
  protected final List<Object> bufferWrapper;
  protected final Object[] pathBuffer;

  /** Constructor. */
  public PointLocationSubCubePredicate(
      final IContext context, final ILocation scope, final IHierarchyInfo hierarchyInfo) {
    this.tree = this.getSubCubeTree(context, hierarchyInfo);
    // The location index is the ordinal minus one. For example, ordinal 3 reads coordinates at
    // hierarchy index 2.
    this.hierarchyIdx = hierarchyInfo.getOrdinal() - 1;
    this.depth = scope.getLevelDepth(this.hierarchyIdx);
    this.pathBuffer = new Object[this.depth];
    // The list view is backed by the array, so writes made in test show through without building a
    // new list on each call.
    this.bufferWrapper = Arrays.asList(this.pathBuffer);
  }

  protected ISubCubeTree getSubCubeTree(
      final IContext context, final IHierarchyInfo hierarchyInfo) {
    AllFilters.ensureNoOrOn(context, hierarchyInfo.getIdentifier());
    final ISubCubeProperties subCubeProperties = CubeFilterUtil.getSubCubeFromContext(context);
    if (subCubeProperties != null) {
      return CubeFilterUtil.getSubCubeTree(
          subCubeProperties, hierarchyInfo.getDimensionInfo().getName(), hierarchyInfo.getName());
    }

    // Null means the context holds no subcube, and test then accepts every location.
    return null;
  }

  @Override
  public boolean test(final ILocation locationToTest) {
    if (this.tree == null) {
      return true;
    }

    // Prepare the member path of the location for comparison
    for (int i = 0; i < this.depth; ++i) {
      // Only the first depth levels are copied, so a location deeper than the scope is judged by
      // that prefix alone.
      this.pathBuffer[i] = locationToTest.getCoordinate(this.hierarchyIdx, i);
    }

    return this.tree.canAccessMemberPath(this.bufferWrapper);
  }
}
