package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

/**
 * Allows to describe the 2 accessible levels (the "branch" and the "epoch") of the update timestamp
 * dimension exposed in the cube.
 *
 * <p>This includes the parameters of the update timestamp dimension (availability, visibility,
 * sorting).
 *
 */
public interface IEpochDimensionDescription extends IDescription, IClone<IEpochDimensionDescription> {

  /**
   * Is this dimension enabled.
   *
   * @return <code>Boolean</code> <code>true</code> if is enabled
   */
  boolean isEnabled();

  /**
   * Enables or disables this dimension.
   *
   * @param enabled enabled or not
   */
  void setEnabled(boolean enabled);

  /**
   * Returns whether the epoch level is enabled or not (requires that the dimension is not disabled
   * to be relevant).
   *
   * @return <code>true</code> if the epoch level is enabled, <code>false</code> otherwise
   */
  boolean isEpochLevelEnabled();

  /**
   * Enables or disables the epoch level (requires that the dimension is not disabled to have an
   * effect).
   *
   * @param isEpochLevelEnabled <code>true</code> to enable the epoch level, <code>false</code> to
   *     disable
   */
  void setEpochLevelEnabled(boolean isEpochLevelEnabled);

  /**
   * Returns the {@link IComparatorDescription} key of the comparator of the branch level in the
   * Epoch dimension.
   *
   * @return A {@link IComparatorDescription}.
   */
  IComparatorDescription getBranchLevelComparator();

  /**
   * Sets a branch level comparator.
   *
   * @param comparatorDescription The {@link IComparatorDescription} of the comparator of the branch
   *     level.
   */
  void setBranchLevelComparator(IComparatorDescription comparatorDescription);

  /**
   * Returns the {@link IComparatorDescription} key of the comparator of the epoch level in the
   * Epoch dimension.
   *
   * @return A {@link IComparatorDescription}.
   */
  IComparatorDescription getEpochLevelComparator();

  /**
   * Sets an epoch level comparator.
   *
   * @param comparatorDescription The {@link IComparatorDescription} of the comparator of the Epoch
   *     level.
   */
  void setEpochLevelComparator(IComparatorDescription comparatorDescription);

  /**
   * Get the formatter key associated with the branch level.
   *
   * @return formatter key associated with the epoch branch level
   */
  String getBranchLevelFormatter();

  /**
   * Set the format to use for the epoch branch level.
   *
   * @param formatter formatter key
   */
  void setBranchLevelFormatter(String formatter);

  /**
   * Get the formatter key associated with the epoch level.
   *
   * @return formatter key associated with the epoch level
   */
  String getEpochLevelFormatter();

  /**
   * Set the format to use for the epoch level.
   *
   * @param formatter formatter key
   */
  void setEpochLevelFormatter(String formatter);

  /**
   * Whether this dimension is visible in MDX queries.
   *
   * @return boolean
   */
  boolean isVisible();

  /**
   * Sets whether this dimension is visible in MDX queries.
   *
   * @param visible boolean
   */
  void setVisible(boolean visible);

  /**
   * Gets this Epoch dimension folder.
   *
   * @return the folder
   */
  String getFolder();

  /**
   * Set this Epoch dimension folder.
   *
   * @param folder the folder
   */
  void setFolder(String folder);

  /**
   * @param measureGroups The list of measure groups to which the corresponding dimension must be
   *     associated
   */
  void setMeasureGroups(String measureGroups);

  /**
   * @return the list of measure groups to which the corresponding dimension must be associated.
   */
  String getMeasureGroups();
}
