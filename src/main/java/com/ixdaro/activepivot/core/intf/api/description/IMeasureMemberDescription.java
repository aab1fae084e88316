package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

/**
 * Common interface for all elements describing a measure.
 */
public interface IMeasureMemberDescription
        extends IDescription, IPropertiesDefinition, IClone<IMeasureMemberDescription> {

  /**
   * Gets the measure's unique name.
   *
   * @return the name
   */
  String getName();

  /**
   * Sets the measure's unique name.
   *
   * @param name The new name.
   */
  IMeasureMemberDescription setName(String name);

  /**
   * Returns true if it's visible, false otherwise. Invisible measure cannot be exposed by the
   * cube.
   *
   * @return <code>True</code> if it's visible, {@code false} otherwise.
   */
  boolean isVisible();

  /**
   * @param isVisible Defines if this measure should appear in the UI.
   * @return {@code this} for chaining calls.
   */
  IMeasureMemberDescription setVisible(boolean isVisible);

  /**
   * Sets the folder of this measure.
   *
   * @param folder the folder of the measure.
   * @return {@code this} for chaining calls.
   */
  IMeasureMemberDescription setFolder(String folder);

  /**
   * Returns the folder for this measure (or measure group).
   *
   * @return the folder.
   */
  String getFolder();

  /**
   * Get this measure's group name.
   *
   * @return the group name (null if the measure isn't in any group)
   */
  String getGroup();

  /**
   * Sets the measure's group name.
   *
   * @param group The group name of this measure.
   */
  IMeasureMemberDescription setGroup(String group);

  /**
   * @return the formatter.
   */
  String getFormatter();

  /**
   * @param formatter The format to use.
   */
  IMeasureMemberDescription setFormatter(String formatter);
}
