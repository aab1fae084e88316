/*
 * Holds the state of one dimension at a single epoch: the hierarchy versions of that epoch, the
 * dimension info and the position of the default hierarchy, all fixed at construction. Name,
 * ordinal and properties are not stored here but read through from the dimension info on each
 * call. Hierarchies are found either by position, for the default one, or by scanning for a
 * matching identifier. Registering underlying bases is passed on to every hierarchy version.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.dimension.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.AVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Version for multi version dimension structure.
 */
public class DistributedDimensionVersion<V extends IHierarchyVersion> extends AVersion
    implements IDimensionVersion<V> {

  /** Serial version UID. */
  private static final long serialVersionUID = 1L;

  /** Version of the hierarchies of the dimension. */
  private final List<V> versionsHierarchies;
  /** Dimension info. */
  private final IDimensionInfo dimensionInfo;
  /** The index in hierarchies of the default hierarchy of this dimension. */
  private final int defaultHierarchyIndex;

  /**
   * Constructor.
   *
   * @param epoch the epoch.
   * @param versionsHierarchies version of the hierarchies.
   * @param info Info of the dimension.
   * @param defaultHierarchyIndex index of default hierarchy in hierarchies.
   */
  public DistributedDimensionVersion(
      final IEpoch epoch,
      final List<V> versionsHierarchies,
      final IDimensionInfo info,
      final int defaultHierarchyIndex) {
    // The epoch passed to the parent is kept as the epoch field that toString reads.
    super(epoch);
    this.dimensionInfo = info;
    this.defaultHierarchyIndex = defaultHierarchyIndex;
    // The list reference is stored as given, so getHierarchies hands back that same list and its
    // order sets which element the default index points at.
    this.versionsHierarchies = versionsHierarchies;
  }

  @Override
  public int getOrdinal() {
    return this.dimensionInfo.getOrdinal();
  }

  @Override
  public String getName() {
    return this.dimensionInfo.getName();
  }

  @Override
  public Properties getProperties() {
    return this.dimensionInfo.getProperties();
  }

  @Override
  public IDimensionInfo getDimensionInfo() {
    return this.dimensionInfo;
  }

  @Override
  public List<V> getHierarchies() {
    return this.versionsHierarchies;
  }

  @Override
  public V getDefaultHierarchy() {
    // The index is not checked in the constructor, so an index outside the list only fails here,
    // when List.get throws IndexOutOfBoundsException.
    return this.versionsHierarchies.get(this.defaultHierarchyIndex);
  }

  @Override
  public V getHierarchy(final HierarchyIdentifier hierarchy) {
    // Linear scan in list order on the hierarchy info identifiers: with three hierarchies, up to
    // three comparisons are made. If two share an identifier the earlier one wins, and no match
    // ends in IllegalArgumentException with the requested hierarchy's name.
    return getHierarchies().stream()
        .filter(h -> h.getHierarchyInfo().getIdentifier().equals(hierarchy))
        .findFirst()
        .orElseThrow(
            () ->
                new IllegalArgumentException(
                    "No hierarchy found named " + hierarchy.getHierarchyName()));
  }

  // *****************************************************************************************
  // IMULTIVERSION / IREVISION_FROM_VERSION / OTHERS
  // *****************************************************************************************

  @Override
  public String toString() {
    // The epoch is printed in its human-readable form, next to the dimension name and ordinal.
    return ToStringBuilder.describe(this)
        .append("id", this.dimensionInfo.getName())
        .append("ordinal", this.dimensionInfo.getOrdinal())
        .append("epoch", this.epoch.toHumanString())
        .toString();
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    // Every hierarchy version gets the same consumer, in list order, so the bases of all
    // hierarchies go to one place.
    this.versionsHierarchies.stream()
        .map(IHierarchyVersion.class::cast)
        .forEach(hierarchy -> hierarchy.registerUnderlyingBases(baseConsumer));
  }

  /**
   * Any version-tree rewriting that reaches a dimension version ends with this exception.
   */
  @Override
  public DistributedDimensionVersion<V> rewrite(
      final IEpoch newEpoch, final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    // Rewriting a dimension version is not supported
    throw new UnsupportedOperationException();
  }
}
