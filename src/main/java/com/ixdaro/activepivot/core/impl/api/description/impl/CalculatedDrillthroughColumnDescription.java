package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumn;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.function.Function;

/**
 * Implementation for {@link ICalculatedDrillthroughColumnDescription}.
 */
public final class CalculatedDrillthroughColumnDescription implements ICalculatedDrillthroughColumnDescription {

  /** Serial UID. */
  private static final long serialVersionUID = 177850354350307252L;

  /**
   * @see #getPluginKey()
   */
  private String pluginKey;

  /**
   * @see #getName()
   */
  private String name;

  /**
   * @see ICalculatedDrillthroughColumnDescription#getUnderlyingFields()
   */
  private String underlyingFields;

  /**
   * @see #getProperties()
   */
  private Properties properties;

  /**
   * Default constructor. The created description has no plugin key and no name.
   */
  public CalculatedDrillthroughColumnDescription() {
    super();
  }

  /**
   * Constructor.
   *
   * @param pluginKey The key of the {@link ICalculatedDrillthroughColumn} plugin describing the calculation,
   *        also used as name.
   *
   * @see #getPluginKey()
   */
  public CalculatedDrillthroughColumnDescription(final String pluginKey) {
    // The plugin key doubles as the column name, and there are no underlying fields, so dependency
    // checks treat the column as a leaf.
    this(pluginKey, pluginKey, null);
  }

  /**
   * Constructor.
   *
   * @param pluginKey The key of the {@link ICalculatedDrillthroughColumn} plugin describing the calculation.
   * @param name The name of the calculated column.
   * @param underlyingFields The comma-separated underlying fields of the calculated column.
   *
   * @see #getName()
   */
  public CalculatedDrillthroughColumnDescription(final String pluginKey, final String name, final String underlyingFields) {
    this(pluginKey, name, underlyingFields, null);
  }

  /**
   * Constructor.
   * @param pluginKey The key of the {@link ICalculatedDrillthroughColumn} plugin describing the calculation.
   * @param name The name of the calculated column.
   * @param underlyingFields The comma-separated underlying fields of the calculated column.
   * @param properties property of the calculated column
   *
   * @see #getName()
   */
  public CalculatedDrillthroughColumnDescription(final String pluginKey, final String name, final String underlyingFields, final Properties properties) {
      this.pluginKey = pluginKey;
      this.name = name;
      this.underlyingFields = underlyingFields;
      this.properties = properties;

  }

  /**
   * @return a builder for {@link ICalculatedDrillthroughColumnDescription}.
   */
  public static ICanStartBuildingCalculatedDrillthroughColumnDescription
      .ICalculatedDrillthroughColumnDescriptionBuilder<ICalculatedDrillthroughColumnDescription> builder() {
    // Function.identity() makes the builder return the built description itself.
    return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(Function.identity());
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
  public String getName() {
    return this.name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getUnderlyingFields() {
    return this.underlyingFields;
  }

  public void setUnderlyingFields(final String underlyingFields) {
    this.underlyingFields = underlyingFields;
  }

  /**
   * Only the plugin key and name are checked; underlying fields are checked separately by
   * checkDependencies.
   */
  @Override
  public void validate(final Object ... parameters) throws DescriptionException {
    // Do we have a valid plugin key?
    if(this.pluginKey == null) {
      throw new DescriptionException("The pluginKey must not be null.");
    } else if(!Registry.getExtendedPlugin(ICalculatedDrillthroughColumn.class).isValid(this.pluginKey)) {
      throw new DescriptionException("The pluginKey {0} does not define a valid calculated drillthrough column. "
          + "Available calculated drillthrough columns: {1}",
          this.pluginKey,
          Registry.getExtendedPlugin(ICalculatedDrillthroughColumn.class).keys());
    }
    // Do we have a name?
    if(this.name == null) {
      throw new DescriptionException("The calculated column name must not be null.");
    }
  }

  /**
   * Checks that all the underlying dependencies of the given calculated column are well defined,
   * i.e. no cyclic dependencies and no missing dependencies.
   *
   * @param description the calculated column to check
   * @param columnsAsMap the calculated columns, by name
   * @param columnNames the names of the non-calculated fields
   * @param curPath the names of the calculated columns currently being checked
   * @throws IxdaRoRuntimeException if a cyclic dependency or a missing dependency is detected.
   */
  public static void checkDependencies(ICalculatedDrillthroughColumnDescription description, Map<String, ICalculatedDrillthroughColumnDescription> columnsAsMap, List<String> columnNames, Stack<String> curPath)
      throws IxdaRoRuntimeException {
    curPath.push(description.getName());

    // Null or empty underlying fields mean no dependencies; the column is pushed and popped with
    // nothing checked.
    if (description.getUnderlyingFields() != null && !description.getUnderlyingFields().isEmpty()) {

      // Split on plain commas with no trimming, so "a, b" looks up " b" with its leading space.
      for (String underlyingField : description.getUnderlyingFields().split(",")) {

        // Underlying fields which are calculated columns are checked recursively
        if (columnsAsMap.containsKey(underlyingField)) {
          // Example: A depends on B and B depends on A; while checking B, the path is [A, B], the
          // field A is found on it, and an error is thrown.
          if (curPath.contains(underlyingField)) {
            throw new IxdaRoRuntimeException("The calculated column "
                + description.getName() + " with type "
                + description.getClass().getName() + " has a cyclic dependency");
          } else {
            checkDependencies(columnsAsMap.get(underlyingField), columnsAsMap, columnNames, curPath);
          }
        } else if (!columnNames.contains(underlyingField)) {
          throw new IxdaRoRuntimeException("The calculated column "
              + underlyingField + " with type " + description.getClass().getName()
              + " has not been defined");
        }
      }
    }
    // The pop happens only on normal return; after an exception curPath still holds the path to
    // the failing column.
    curPath.pop();
  }

  @Override
  public CalculatedDrillthroughColumnDescription clone() {
    try {
      final CalculatedDrillthroughColumnDescription clone = (CalculatedDrillthroughColumnDescription) super.clone();

      // clone properties
      clone.properties = PropertiesUtil.clone(this.properties);

      return clone;
    } catch (final CloneNotSupportedException ex) {
      throw new IxdaRoRuntimeException(ex);
    }
  }

  @Override
  public CalculatedDrillthroughColumnDescription setProperties(Properties properties) {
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
    // Hashes all four fields that equals compares, including properties.
    result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
    result = prime * result + ((this.pluginKey == null) ? 0 : this.pluginKey.hashCode());
    result = prime * result + ((this.properties == null) ? 0 : this.properties.hashCode());
    result = prime * result + ((this.underlyingFields == null) ? 0 : this.underlyingFields.hashCode());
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
    final CalculatedDrillthroughColumnDescription other = (CalculatedDrillthroughColumnDescription) obj;
    if (this.name == null) {
      if (other.name != null)
        return false;
    } else if (!this.name.equals(other.name))
      return false;
    if (this.pluginKey == null) {
      if (other.pluginKey != null)
        return false;
    } else if (!this.pluginKey.equals(other.pluginKey))
      return false;
    if (this.properties == null) {
      if (other.properties != null)
        return false;
    } else if (!this.properties.equals(other.properties))
      return false;
    if (this.underlyingFields == null) {
      if (other.underlyingFields != null)
        return false;
    } else if (!this.underlyingFields.equals(other.underlyingFields))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + ": [pluginKey="
        + this.pluginKey
        + ", name="
        + this.name
        + ", underlyingFields="
        + this.underlyingFields
        + ", properties="
        + this.properties
        + "]";
  }
}
