package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.IStringProperty;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/** A property whose name and value are strings. */
public class StringProperty implements IStringProperty, Serializable {

  private static final long serialVersionUID = 60_000L;

  /** The name of the property. */
  private final String key;

  /** The value of the property. */
  private String value;

  /**
   * Constructor.
   *
   * @param key the name of the property
   * @param value the value of the property
   */
  public StringProperty(final String key, final String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public String getKey() {
    return this.key;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  @Override
  public String setValue(final String value) {
    final String previous = this.value;
    // Returns the value held before the change, null if none was set.
    this.value = value;
    return previous;
  }

  @Override
  public int hashCode() {
    // The hash code defined by Map.Entry.
    return Objects.hashCode(this.key) ^ Objects.hashCode(this.value);
  }

  @Override
  public boolean equals(final Object obj) {
    // Equal to any Map.Entry with an equal key and value, which matches the hash code above, so it
    // can compare equal to entries of other map implementations.
    return obj instanceof Map.Entry<?, ?> other
        && Objects.equals(this.key, other.getKey())
        && Objects.equals(this.value, other.getValue());
  }

  @Override
  public String toString() {
    // A null key or value prints as "null".
    return this.key + "=" + this.value;
  }
}
