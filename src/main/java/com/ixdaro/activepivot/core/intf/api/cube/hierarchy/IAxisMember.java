package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

/**
 * A member of a dimension axis.
 */
public interface IAxisMember extends IMember {

  /**
   * Discriminator of the data members of a hierarchy.
   */
  String DATA_MEMBER_DISCRIMINATOR = "_DATAMEMBER_";

  /**
   * Retrieve the discriminator of this member (which must be unique within its parent context)
   *
   * @return the discriminator
   */
  Object getDiscriminator();

  /**
   * @return this {@link IAxisMember}'s parent, this is only useful for members that are in a
   * {@link IAxisHierarchyVersion} have a hierarchy.
   */
  IAxisMember getParent();

  /**
   * @return an {@link Object} array containing discriminators of each member in the path starting from the level below
   * the All member to this member ; the array is empty for direct members of the All member.
   */
  Object[] getObjectPath();

  /**
   * Returns this {@link IAxisMember}'s depth in parents hierarchy. First element of the hierarchy has depth 0.
   *
   * @return depth
   */
  int getDepth();

  /**
   * The clone is typed as an axis member so that callers need no cast.
   */
  @Override
  IAxisMember clone();
}
