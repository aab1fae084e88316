package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPropertiesDefinition;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/** Abstract implementation of a hierarchy description. */
public abstract class AHierarchyDescription implements IHierarchyDescription {

  private static final long serialVersionUID = 60100L;

  /** Name of the hierarchy. */
  @Getter @Setter protected String name;
  /** Folder associated to the hierarchy. */
  @Getter @Setter protected String folder;
  /** Flag controlling the exposure of All members of the hierarchy. */
  @Getter protected boolean isAllMembersEnabled;
  /** Flag to indicate whether the hierarchy is visible. */
  @Getter @Setter protected boolean visible = true;
  /** Flag to indicate whether the hierarchy is the default one for the dimension. */
  protected boolean isDefaultHierarchy = false;

  /** List of the {@link IAxisLevelDescription level description} defining this hierarchy. */
  @Getter protected List<IAxisLevelDescription> levels = new ArrayList<>();

  /** Default members of the hierarchy. */
  @Getter @Setter protected String[] defaultMembers = new String[0];

  /** Additional properties for the hierarchy. Null if there are none. */
  @Getter protected Properties properties;

  /**
   * Constructor.
   *
   * @param name name of the hierarchy
   * @param folder folder of the hierarchy
   * @param allMembersEnabled flag controlling the exposure of All members
   */
  protected AHierarchyDescription(String name, String folder, boolean allMembersEnabled) {
    super();
    this.name = name;
    this.folder = folder;
    this.isAllMembersEnabled = allMembersEnabled;
  }

  @Override
  public IPropertiesDefinition setProperties(final Properties properties) {
    this.properties = properties;
    return this;
  }

  @Override
  public void putProperty(final String propertyKey, final String propertyValue) {
    // properties stays null until the first put, so any reader must handle null.
    if (this.properties == null) {
      this.properties = new Properties();
    }
    this.properties.setProperty(propertyKey, propertyValue);
  }

  @Override
  public void addLevel(@NonNull IAxisLevelDescription level) {
    levels.add(level);
  }

  @Override
  public void setLevels(@NonNull List<? extends IAxisLevelDescription> levels) {
    // The given list is copied, so later changes to the caller's list do not reach this
    // description.
    this.levels = new ArrayList<>();
    this.levels.addAll(levels);
  }

  @Override
  public void setAllMembersEnabled(Boolean allMembersEnabled) {
    // Unboxing happens here, so a null argument throws NullPointerException.
    isAllMembersEnabled = allMembersEnabled;
  }

  @Override
  public boolean isDefaultHierarchy() {
    return isDefaultHierarchy;
  }

  @Override
  public void setDefaultHierarchy(boolean isDefaultHierarchy) {
    this.isDefaultHierarchy = isDefaultHierarchy;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Subclasses compare equal if these shared fields match, because subclass fields are not
    // checked here.
    if (!(o instanceof AHierarchyDescription)) {
      return false;
    }
    final AHierarchyDescription that = (AHierarchyDescription) o;
    return visible == that.visible
        && isDefaultHierarchy == that.isDefaultHierarchy
        && Objects.equals(name, that.name)
        && Objects.equals(folder, that.folder)
        && Objects.equals(isAllMembersEnabled, that.isAllMembersEnabled)
        && Objects.equals(levels, that.levels)
        && Arrays.equals(defaultMembers, that.defaultMembers)
        && Objects.equals(properties, that.properties);
  }

  @Override
  public int hashCode() {
    int result =
        Objects.hash(
            name,
            folder,
            isAllMembersEnabled,
            visible,
            isDefaultHierarchy,
            levels,
            properties);
    // Arrays.hashCode keeps the hash consistent with Arrays.equals, which is used for
    // defaultMembers in equals.
    result = 31 * result + Arrays.hashCode(defaultMembers);
    return result;
  }

  @Override
  public AHierarchyDescription clone() {
    try {
      // super.clone gives a shallow copy, so the mutable array, properties and level list below
      // are replaced with copies. Without that, edits to the clone would leak into the original.
      final AHierarchyDescription clone = (AHierarchyDescription) super.clone();

      clone.defaultMembers = Arrays.copyOf(defaultMembers, defaultMembers.length);
      if (null != properties) {
        clone.properties = PropertiesUtil.clone(properties);
      }
      if (null != levels) {
        final List<IAxisLevelDescription> levelsToClone = new ArrayList<>(levels.size());
        for (final IAxisLevelDescription level : levels) {
          // Each level is cloned too, so changing a level in the clone leaves the original's
          // levels untouched.
          levelsToClone.add(level.clone());
        }
        clone.levels  = levelsToClone;
      }

      return clone;
    } catch (final CloneNotSupportedException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public void validate(Object... parameters) throws DescriptionException {
    // Only the name is validated here. Levels and the other fields are not checked at this point.
    if (this.name == null) {
      throw new DescriptionException("The name must not be null.");
    }
  }
}
