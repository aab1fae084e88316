/*
 * Describes a calculated drillthrough column set by the key of its
 * ICalculatedDrillthroughColumnSet plugin, plus optional properties. The key comes from a
 * constructor, setPluginKey or the builder. validate then checks that the key is non-null and
 * registered in the Registry. clone, equals and hashCode all cover exactly the two fields,
 * pluginKey and properties.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumnSet;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.Properties;
import java.util.function.Function;

/**
 * Implementation for {@link ICalculatedDrillthroughColumnSetDescription}.
 */
public final class CalculatedDrillthroughColumnSetDescription implements ICalculatedDrillthroughColumnSetDescription {

  /** Serial UID. */
  private static final long serialVersionUID = 1160610479726052695L;

  /**
   * @see #getPluginKey()
   */
  private String pluginKey;

  /**
   * @see #getProperties()
   */
  private Properties properties;

  /**
   * Default constructor. The created description has no plugin key.
   */
  public CalculatedDrillthroughColumnSetDescription() {
    // The plugin key stays null, so validate fails until setPluginKey supplies one.
    super();
  }

  /**
   * Constructor.
   *
   * @param pluginKey The key of the {@link ICalculatedDrillthroughColumnSet} plugin describing the set.
   *
   * @see #getPluginKey()
   */
  public CalculatedDrillthroughColumnSetDescription(final String pluginKey) {
    // The properties stay null; a null value hashes as 0 and equals only another null.
    this(pluginKey, null);
  }

  /**
   * Constructor.
   * @param pluginKey The key of the {@link ICalculatedDrillthroughColumnSet} plugin describing the calculation.
   * @param properties property of the calculated column set description
   */
  public CalculatedDrillthroughColumnSetDescription(final String pluginKey, final Properties properties) {
    this.pluginKey = pluginKey;
    this.properties = properties;
  }

  /**
   * @return a builder for {@link ICalculatedDrillthroughColumnSetDescription}.
   */
  public static ICanStartBuildingCalculatedDrillthroughColumnSetDescription
      .ICalculatedDrillthroughColumnSetDescriptionBuilder<ICalculatedDrillthroughColumnSetDescription> builder() {
    // The builder is given Function.identity(), so the description it ends with is returned as is,
    // without being converted to another type.
    return new ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<>(Function.identity());
  }

  @Override
  public String getPluginKey() {
    return this.pluginKey;
  }

  @Override
  public void setPluginKey(final String pluginKey) {
    this.pluginKey = pluginKey;
  }

  @Override
  public void validate(final Object ... parameters) throws DescriptionException {
    // Do we have a valid plugin key?
    if(this.pluginKey == null) {
      throw new DescriptionException("The pluginKey must not be null.");
    } else if(!Registry.getExtendedPlugin(ICalculatedDrillthroughColumnSet.class).isValid(this.pluginKey)) {
      throw new DescriptionException("The pluginKey {0} does not define a valid calculated drillthrough column set. "
          + "Available calculated drillthrough column sets: {1}", this.pluginKey,
          Registry.getExtendedPlugin(ICalculatedDrillthroughColumnSet.class).keys());
    }
  }

  @Override
  public CalculatedDrillthroughColumnSetDescription clone() {
    try {
      // Object.clone copies both fields by reference. The pluginKey String can be shared, while
      // properties is replaced with the result of PropertiesUtil.clone.
      final CalculatedDrillthroughColumnSetDescription clone = (CalculatedDrillthroughColumnSetDescription) super.clone();

      // clone properties
      clone.properties = PropertiesUtil.clone(this.properties);

      return clone;
    } catch (final CloneNotSupportedException ex) {
      // clone declares no checked exception, so CloneNotSupportedException must be wrapped in the
      // unchecked IxdaRoRuntimeException.
      throw new IxdaRoRuntimeException(ex);
    }
  }

  @Override
  public CalculatedDrillthroughColumnSetDescription setProperties(Properties properties) {
    // Stores the given reference without copying and returns this for chaining, so later changes
    // to the caller's Properties show up here.
    this.properties = properties;
    return this;
  }

  @Override
  public Properties getProperties() {
    return this.properties;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With pluginKey and properties both null, the result is (1*31+0)*31+0 = 961.
    // Properties.hashCode covers its entries, so equal contents hash alike.
    result = prime * result + ((this.pluginKey == null) ? 0 : this.pluginKey.hashCode());
    result = prime * result + ((this.properties == null) ? 0 : this.properties.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final CalculatedDrillthroughColumnSetDescription other = (CalculatedDrillthroughColumnSetDescription) obj;
    if (this.pluginKey == null) {
      if (other.pluginKey != null)
        return false;
    } else if (!this.pluginKey.equals(other.pluginKey))
      return false;
    // The last comparison returns directly. Properties.equals compares entries, so two separately
    // built Properties objects with the same key-value pairs count as equal.
    if (this.properties == null) {
      return other.properties == null;
    } else {
      return this.properties.equals(other.properties);
    }
  }

  @Override
  public String toString() {
    // Prints the properties through Properties.toString, which shows every entry.
    return getClass().getSimpleName() + ": [pluginKey=" + this.pluginKey + ", properties=" + this.properties + "]";
  }
}
