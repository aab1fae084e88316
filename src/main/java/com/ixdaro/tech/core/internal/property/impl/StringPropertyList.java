package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.IStringProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** List of {@link StringProperty} and methods for addition and conversion of string properties. */
public class StringPropertyList implements Serializable {

  private static final long serialVersionUID = -8112176411926526622L;

  /** List of properties. */
  private List<StringProperty> properties;

  /** Constructor. */
  public StringPropertyList() {

    super();

    this.properties = new ArrayList<>();
  }

  /**
   * Constructor.
   *
   * @param properties The properties list to use as default.
   */
  public StringPropertyList(final List<StringProperty> properties) {

    super();

    // A null list becomes an empty list, while the given list is stored as is, so the caller and
    // this object share it.
    this.properties = properties == null ? new ArrayList<>() : properties;
  }

  /**
   * Getter.
   *
   * @return The list of properties.
   */
  public List<StringProperty> getProperties() {
    return this.properties;
  }

  /**
   * Setter.
   *
   * @param properties The new set of properties for this list.
   */
  public void setProperties(final List<StringProperty> properties) {
    this.properties = properties;
  }

  /**
   * Add all the properties from the given java {@link Properties} map.
   *
   * @param properties The properties to add.
   */
  public void addAll(final Properties properties) {

    for (final Map.Entry<?, ?> entry : properties.entrySet()) {
      // Keys and values are cast to String, so a non-string entry throws ClassCastException;
      // already present properties are kept, so names may repeat.
      this.properties.add(new StringProperty((String) entry.getKey(), (String) entry.getValue()));
    }
  }

  /**
   * Add all the properties from the given standard map.
   *
   * @param entries The entries to add.
   */
  public void addAll(final Map<?, ?> entries) {

    for (final Map.Entry<?, ?> entry : entries.entrySet()) {
      // Keys and values are cast to String, so a non-string entry throws ClassCastException.
      this.properties.add(new StringProperty((String) entry.getKey(), (String) entry.getValue()));
    }
  }

  /**
   * @return This property list in a {@link Properties} format.
   */
  public Properties asJavaProperties() {
    return asJavaProperties(getProperties());
  }

  /**
   * @param list A list of {@link IStringProperty}.
   * @return The given list in a {@link Properties} format.
   */
  public static Properties asJavaProperties(final List<? extends IStringProperty> list) {

    final Properties props = new Properties();
    for (final IStringProperty property : list) {
      // Later properties with the same key overwrite earlier ones; Properties.setProperty throws
      // NullPointerException on a null key or value.
      props.setProperty(property.getKey(), property.getValue());
    }

    return props;
  }
}
