package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.dimension.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IAxisDimension Axis Dimension} implementation of a SubCube dimension.
 */
public class SubCubeAxisDimension extends ASubCubeDimension<IAxisHierarchy> {

  private static final long serialVersionUID = 2336001258626946681L;

  /** All the hierarchies, preserving ordinal ordering from the initial {@link IDimension} */
  protected final List<IAxisHierarchy> subcubeHierarchies;

  /** The default hierarchy of the SubCube dimension */
  protected final IAxisHierarchy subcubeDefaultHierarchy;

  public SubCubeAxisDimension(final IContext context, final IDimension<? extends IAxisHierarchy> dim) {
    super(context, dim);

    // We must recreate all the default hierarchy in the right ordinal order.
    // Otherwise IDimension.getHierarchies().get(i).ordinal might be different from i (in case the declared default hierarchy isn't the first one)
    // With "subcubeHierarchies" there is no such problem, but the default hierarchy must be an instance of this list
    this.subcubeHierarchies = this.createSubCubeHierarchies(dim);

    // The default is found by ordinal instead of by reference, so that it is one of the wrapped
    // instances in subcubeHierarchies rather than the underlying hierarchy.
    final int defaultHierarchyOrdinal = this.element.getDefaultHierarchy().getOrdinal();
    IAxisHierarchy tmp = null;
    for (final IAxisHierarchy h : this.subcubeHierarchies) {
      if (h.getOrdinal() == defaultHierarchyOrdinal) {
        tmp = h;
        break;
      }
    }
    // This fails if no wrapped hierarchy carries the ordinal of the underlying default.
    if (null == tmp) {
      throw new IllegalArgumentException("Cannot find default hierarchy of " + dim.getName());
    }
    this.subcubeDefaultHierarchy = tmp;
  }

  /**
   * Creates a list containing all the hierarchies.
   * We must recreate all the hierarchies in the right ordinal order.
   * Otherwise IDimension.getHierarchies().get(i).ordinal might be different from i (in case the declared default hierarchy isn't the first one)
   *
   * @see IDimension#getHierarchies()
   *
   * @param dim Underlying dimension
   * @return List of hierarchies in their {@link IHierarchy#getOrdinal() ordinal} ordering
   */
  protected List<IAxisHierarchy> createSubCubeHierarchies(final IDimension<? extends IAxisHierarchy> dim) {
    final List<IAxisHierarchy> subCubes = new ArrayList<>(dim.getHierarchies().size());
    for (final IAxisHierarchy hierarchy : dim.getHierarchies()) {
      // The wrappers keep the iteration order of dim.getHierarchies(), so list position and
      // ordinal stay aligned as they are in the underlying dimension.
      subCubes.add(new SubCubeAxisHierarchy(this.context, hierarchy));
    }
    return subCubes;
  }

  @Override
  public List<IAxisHierarchy> getHierarchies() {
    return this.subcubeHierarchies;
  }

  @Override
  public IAxisHierarchy getDefaultHierarchy() {
    return this.subcubeDefaultHierarchy;
  }

}
