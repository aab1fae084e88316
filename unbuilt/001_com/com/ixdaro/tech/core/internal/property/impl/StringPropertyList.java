package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.IStringProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class is intended as a utility class for all plugin values requiring to define generic String
 * properties. It should never be exposed in the API.
 *
 */
public class StringPropertyList implements Serializable {

  /**
   * Class UID for serialization.
   */
  private static final long serialVersionUID = 60200L;

  // Properties
  // ==========

  /** The string properties. */
  private List<StringProperty> properties;

  // Constructors
  // ============

  /**
   * Default constructor.
   */
  public StringPropertyList() {
    super();
    this.properties = new ArrayList<>();
  }

  /**
   * Constructor.
   *
   * @param properties the list of properties, or null to initialize an empty list
   */
  public StringPropertyList(final List<StringProperty> properties) {
    super();
    // A null argument becomes an empty list. A non-null list is kept as given, so changes made
    // through it show here.
    this.properties = properties == null ? new ArrayList<>() : properties;
  }

  // Methods
  // =======

  public List<StringProperty> getProperties() {
    return this.properties;
  }

  public void setProperties(final List<StringProperty> properties) {
    // Unlike the constructor, null is stored as is.
    this.properties = properties;
  }

  /**
   * Adds all the entries of the given Java properties.
   *
   * @param properties the properties to add
   */
  public void addAll(final Properties properties) {
    for (final java.util.Map.Entry<?, ?> entry : properties.entrySet()) {
      // Entries are appended without checking for existing keys, so a key can appear twice. A
      // non-String key or value throws ClassCastException.
      this.properties.add(new StringProperty((String) entry.getKey(), (String) entry.getValue()));
    }
  }

  /**
   * Adds all the entries of the given map.
   *
   * @param entries the entries to add
   */
  public void addAll(final Map<?, ?> entries) {
    for (final java.util.Map.Entry<?, ?> entry : entries.entrySet()) {
      this.properties.add(new StringProperty((String) entry.getKey(), (String) entry.getValue()));
    }
  }

  /**
   * @return a Java {@link Properties} object
   */
  public Properties asJavaProperties() {
    return asJavaProperties(getProperties());
  }

  /**
   * Converts a list of {@link IStringProperty} to a {@link Properties} object
   *
   * @param list <p> the list to be converted</p>
   * @return a {@link Properties} object
   */
  public static Properties asJavaProperties(final List<? extends IStringProperty> list) {

    final Properties props = new Properties();

    for (final IStringProperty property : list) {
      // A later property with the same key overwrites an earlier one. Properties rejects null keys
      // and values with NullPointerException.
      props.setProperty(property.getKey(), property.getValue());
    }

    return props;
  }

}
