package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.List;

import lombok.NonNull;

/**
 * Allows to describe a hierarchy from the dimension of a cube. Typically, most of the time there is
 * one hierarchy per dimension.
 *
 */
public interface IHierarchyDescription
    extends IPropertiesDefinition, IClone<IHierarchyDescription> {

  /**
   * Returns the unique dimension name of the hierarchy.
   *
   * @return {@link String} of the hierarchy id.
   */
  String getName();

  /**
   * Sets the hierarchy name.
   *
   * @param name the new name
   */
  void setName(String name);

  /**
   * Returns true if the 'all' level of this hierarchy description must be created, that is its
   * members must be discoverable when querying.
   *
   * @return {@link Boolean}
   */
  boolean isAllMembersEnabled();

  /**
   * Sets whether the 'all' members of this hierarchy should be discoverable.
   *
   * @param isAllMembersEnabled if the 'all' level must be created
   */
  void setAllMembersEnabled(Boolean isAllMembersEnabled);

  /**
   * Returns {@code true} if it's the default hierarchy of the dimension.
   *
   * @return {@code true} if it is the default hierarchy
   */
  boolean isDefaultHierarchy();

  /**
   * Sets whether it is the default hierarchy of the dimension or not.
   *
   * @param isDefault whether it is the default hierarchy
   */
  void setDefaultHierarchy(boolean isDefault);

  /**
   * Returns the folder that must be containing the exposed levels. This is useful to organize the
   * Microsoft ® Excel ® dimensions tree.
   *
   * @return {@link String}
   */
  String getFolder();

  /**
   * Sets the folder containing the exposed levels. This is useful to organize the Microsoft ®
   * Excel ® dimensions tree.
   *
   * @param folder {@link String}
   */
  void setFolder(String folder);

  /**
   * Returns the exposed levels {@link IAxisLevelDescription} by this hierarchy.
   *
   * <p><b>!CAUTION!</b>: The returned list is internally used! Use the setter to update it. Do not
   * perform push and pop on it.
   *
   * @return {@link List} of {@link IAxisLevelDescription}.
   */
  List<IAxisLevelDescription> getLevels();

  /**
   * Sets the exposed levels by this hierarchy.
   *
   * @param levels {@link List} of {@link IAxisLevelDescription}.
   */
  void setLevels(@NonNull List<? extends IAxisLevelDescription> levels);

  /**
   * Adds a level to the hierarchy.
   *
   * @param level axis level to add
   */
  void addLevel(@NonNull IAxisLevelDescription level);

  /**
   * Whether this hierarchy is visible in MDX queries.
   *
   * @return boolean
   */
  boolean isVisible();

  /**
   * @param isVisible Visibility.
   */
  void setVisible(boolean isVisible);

  /**
   * Returns an array of members as a default selection for this hierarchy. Thus, when a query is
   * specifying this hierarchy on an axis, the unspecified members are by default the ones
   * containing by this array.
   *
   * <p><b>!CAUTION!</b>: The returned list is internally used! Use {@link
   * #setDefaultMembers(String[])} set it. Do not perform push and pop on it.
   *
   * @return {@link String[]}
   */
  String[] getDefaultMembers();

  /**
   * Sets the default members of this hierarchy.
   *
   * @param defaults {@link String[]}
   */
  void setDefaultMembers(String[] defaults);

  /**
   * @return whether this hierarchy is an analysis hierarchy
   */
  boolean isAnalysisHierarchyDescription();

  /**
   * @param key Property key
   * @param value Property value
   */
  void putProperty(String key, String value);
}
