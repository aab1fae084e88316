/*
 * Describes one level of an axis hierarchy: its level name, the field it selects on, and an
 * optional comparator, formatter, level type, member properties and free-form properties.
 * AxisHierarchyDescription.validate first checks that each level has a selection field and a name
 * unique in the hierarchy, then calls validate here. This method checks the level name, the
 * comparator and the plugin keys of the member properties. Only comparator, level name and
 * selection field take part in equals and hashCode. clone gives the copy its own member-property
 * list and replaces comparator and properties with the results of deepCopy and
 * PropertiesUtil.clone.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.ICustomProperty;
import com.ixdaro.tech.core.api.property.IPropertyInfo;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import lombok.ToString;

/**
 * Default implementation for {@link IAxisLevelDescription}.
 */
@ToString(of = {"levelName"})
public final class AxisLevelDescription implements IAxisLevelDescription {

  /** Serial UID. */
  private static final long serialVersionUID = 23123468413210L;

  /** @see #getSelectionField() */
  private String selectionField;

  /** @see #getLevelName() */
  private String levelName;

  /** @see #getProperties() */
  private Properties properties;

  /** @see #getLevelType() */
  private ILevelInfo.LevelType levelType;

  /** @see #getMemberProperties() */
  private List<IPropertyInfo> memberProperties;

  /** @see #getComparator() */
  private IComparatorDescription comparator;

  /** @see #getFormatter() */
  private String formatter;

  /**
   * Empty Constructor.
   */
  public AxisLevelDescription() {
    // Do nothing
  }

  /**
   * Constructor for a shared level name / selection field.
   *
   * @param levelName The name / key of the level
   * @see #getLevelName()
   */
  public AxisLevelDescription(final String levelName) {
    // The level name doubles as the selection field, so new AxisLevelDescription("Currency")
    // selects on the field Currency.
    this(levelName, levelName);
  }

  /**
   * Constructor.
   *
   * @param levelName      The name of the level to describe.
   * @param selectionField The field to select on for this level.
   */
  public AxisLevelDescription(final String levelName, final String selectionField) {
    this.selectionField = selectionField;
    this.levelName = levelName;
  }

  @Override
  public AxisLevelDescription clone() {
    try {
      // Object.clone copies every field by reference, so the mutable holders are replaced below;
      // the String fields stay shared, which is harmless since Strings are immutable.
      final AxisLevelDescription clone = (AxisLevelDescription) super.clone();
      if (null != this.memberProperties) {
        // This is a new list holding the same IPropertyInfo objects. Adding to or removing from
        // the clone's list leaves the original's list unchanged, but the elements themselves are
        // shared.
        clone.memberProperties = new ArrayList<>(this.memberProperties);
      }
      if (null != this.comparator) {
        clone.comparator = this.comparator.deepCopy();
      }
      if (null != this.properties) {
        clone.properties = PropertiesUtil.clone(this.properties);
      }
      return clone;
    } catch (final CloneNotSupportedException e) {
      // The message is built from the Lombok toString, which shows only levelName.
      throw new IxdaRoRuntimeException("Cannot clone " + this, e);
    }
  }

  @Override
  public String getFormatter() {
    return this.formatter;
  }

  @Override
  public void setFormatter(final String formatter) {
    this.formatter = formatter;
  }

  @Override
  public IComparatorDescription getComparator() {
    return this.comparator;
  }

  @Override
  public void setComparator(final IComparatorDescription comparator) {
    this.comparator = comparator;
  }

  @Override
  public String getLevelName() {
    return this.levelName;
  }

  @Override
  public void setLevelName(final String levelName) {
    this.levelName = levelName;
  }

  @Override
  public String getSelectionField() {
    return this.selectionField;
  }

  @Override
  public void setSelectionField(final String selectionField) {
    this.selectionField = selectionField;
  }

  @Override
  public List<IPropertyInfo> getMemberProperties() {
    return this.memberProperties;
  }

  @Override
  public void setMemberProperties(final List<IPropertyInfo> memberProperties) {
    this.memberProperties = memberProperties;
  }

  @Override
  public ILevelInfo.LevelType getLevelType() {
    return this.levelType;
  }

  @Override
  public void setLevelType(final ILevelInfo.LevelType levelType) {
    this.levelType = levelType;
  }

  @Override
  public Properties getProperties() {
    return this.properties;
  }

  @Override
  public AxisLevelDescription setProperties(final Properties properties) {
    this.properties = properties;
    // Returns this so that calls can be chained.
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only comparator, levelName and selectionField are hashed, matching equals. With all three
    // null the result is ((1*31+0)*31+0)*31+0 = 29791.
    result = prime * result + ((this.comparator == null) ? 0 : this.comparator.hashCode());
    result = prime * result + ((this.levelName == null) ? 0 : this.levelName.hashCode());
    result = prime * result + ((this.selectionField == null) ? 0 : this.selectionField.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // This is an exact class match; since the class is final, it behaves like an instanceof check
    // once null has been handled above.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AxisLevelDescription other = (AxisLevelDescription) obj;
    if (this.comparator == null) {
      if (other.comparator != null) {
        return false;
      }
    } else {
      if (!this.comparator.equals(other.comparator)) {
        return false;
      }
    }
    if (this.levelName == null) {
      if (other.levelName != null) {
        return false;
      }
    } else {
      if (!this.levelName.equals(other.levelName)) {
        return false;
      }
    }
    // Formatter, levelType, memberProperties and properties are not compared, so two levels that
    // differ only in those fields are equal.
    if (getSelectionField() == null) {
      return other.getSelectionField() == null;
    }

    return getSelectionField().equals(other.getSelectionField());
  }

  @Override
  public void validate(final Object ... parameters) throws DescriptionException {
    // Level name
    if (this.levelName == null) {
      // The selection field is not checked here; AxisHierarchyDescription.validate rejects a level
      // without one before it calls this method.
      throw new DescriptionException("The levelName must not be null.");
    }

    // Comparator
    if (this.comparator != null) {
      try {
        // Only an IxdaRoRuntimeException from the comparator is wrapped with the level name; any
        // other exception propagates unchanged.
        this.comparator.validate();
      } catch (final IxdaRoRuntimeException e) {
        throw new DescriptionException("Invalid comparator for level " + this.levelName, e);
      }
    }

    // Member properties
    if (this.memberProperties != null) {
      // The registered keys are read once, before the loop. Validation stops at the first member
      // property whose non-null key is not among them.
      final Set<Object> validPluginKeys = Registry.getExtendedPlugin(ICustomProperty.class).keys();
      for (final IPropertyInfo propInfo : this.memberProperties) {
        final String pluginKey = propInfo.getPluginKey();
        // A null plugin key is accepted: the property is then not a custom property.
        if (null != pluginKey && !validPluginKeys.contains(pluginKey)) {
          final StringBuilder sb = new StringBuilder(getClass().getName());
          sb.append(" -->Unknown member property ").append(propInfo.getName()).append(" with plugin key ")
              .append(propInfo.getPluginKey()).append(" in the description of the level ").append(this.levelName);

          // AxisHierarchyDescription.validate passes its first parameter and its hierarchy name,
          // which are read here as the dimension and hierarchy names for the message. With any
          // other parameter count, no location is added. Both values are cast to String.
          if (parameters.length == 2) {
            final String dimensionName = (String) parameters[0];
            final String hierarchyName = (String) parameters[1];
            sb.append("(hier=").append(hierarchyName).append(", dim=").append(dimensionName).append(")");
          }
          sb.append(". Valid plugin keys are ").append(validPluginKeys).append(".");
          throw new DescriptionException(sb.toString());
        }
      }
    }
  }

  @Override
  public void putProperty(String propertyKey, String propertyValue) {
    if (this.properties == null) {
      // The Properties object is created lazily, so a level with no properties keeps a null, which
      // getMemberNameParserPluginKey treats as having no key.
      this.properties = new Properties();
    }
    this.properties.setProperty(propertyKey, propertyValue);
  }

  @Override
  public void setMemberNameParserPluginKey(final String memberNameParserPluginKey) {
    // The key is stored as an ordinary entry, so it appears in getProperties and is lost if
    // setProperties later replaces the object.
    putProperty("memberNameParser", memberNameParserPluginKey);
  }

  @Nullable
  @Override
  public String getMemberNameParserPluginKey() {
    // Returns null both when no Properties object exists and when it has no memberNameParser
    // entry.
    return getProperties() == null ? null :
        getProperties().getProperty("memberNameParser");
  }
}
