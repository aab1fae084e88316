/*
 * Presents a measure dimension inside a SubCube query by wrapping each of the underlying
 * dimension's hierarchies in a SubCubeMeasureHierarchy. Every wrapper is bound to this dimension's
 * context. The wrapped list is built once in the constructor and keeps the order in which the
 * underlying dimension returns its hierarchies. The default hierarchy is simply the first wrapped
 * one.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.dimension.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.SubCubeMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IMeasureDimension Measure Dimension} implementation of a SubCube dimension.
 */
public class SubCubeMeasureDimension extends ASubCubeDimension<IMeasureHierarchy> {

  private static final long serialVersionUID = 2868398313524067241L;

  /** All the hierarchies */
  protected List<IMeasureHierarchy> subcubeHierarchies;

  /**
   * Creates a measure subcube dimension.
   *
   * @param context Context values of the SubCube query
   * @param element Underlying dimension
   */
  public SubCubeMeasureDimension(
      final IContext context,
      final IDimension<? extends IMeasureHierarchy> element) {
    super(context, element);
    // This must run after super(...), because createSubCubeHierarchies reads this.context, which
    // the base constructor assigns.
    this.subcubeHierarchies = this.createSubCubeHierarchies(element);
  }

  @Override
  public List<IMeasureHierarchy> getHierarchies() {
    // Returns the list built in the constructor; callers receive the same mutable ArrayList
    // instance.
    return this.subcubeHierarchies;
  }

  @Override
  public IMeasureHierarchy getDefaultHierarchy() {
    // This takes the first wrapped hierarchy and does not ask the underlying dimension for its
    // default. An underlying dimension with no hierarchies makes this throw
    // IndexOutOfBoundsException.
    return this.subcubeHierarchies.get(0);
  }

  protected List<IMeasureHierarchy> createSubCubeHierarchies(
      final IDimension<? extends IMeasureHierarchy> element) {
    final List<IMeasureHierarchy> subCubes = new ArrayList<>();
    for (final IMeasureHierarchy hierarchy : element.getHierarchies()) {
      // Each hierarchy gets its own wrapper, but all of them share this dimension's single
      // context.
      subCubes.add(new SubCubeMeasureHierarchy(this.context, hierarchy));
    }
    return subCubes;
  }
}
