package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.filtering.IMultipleAccessor;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Accessor that accesses several properties of a single target object.
 *
 * @see SingleAccessor
 *
 */
@EqualsAndHashCode
public final class MultipleAccessor implements IMultipleAccessor {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = -3252177595260377852L;

  /**
   * The properties to access the target object.
   */
  @Getter private final IProperty[] properties;

  /**
   * Create the accessor with the given property names.
   *
   * @param properties The names of the properties to access the target object.
   */
  public MultipleAccessor(String[] properties) {
    this(createProperties(properties));
  }

  /**
   * Create the accessor with the given properties.
   *
   * @param properties The properties to access the target object.
   */
  public MultipleAccessor(IProperty[] properties) {
    // The array is stored as given, not copied, so later changes by the caller show through this
    // accessor and its equality.
    this.properties = properties;
  }

  @Override
  public Object getValue(final Object input) throws IxdaRoException {
    // The result has one slot per property, in property order. With no properties the result is an
    // empty array, not null.
    Object[] values = new Object[this.properties.length];
    for (int i = 0; i < this.properties.length; i++) {
      // The first property that throws aborts the whole read. No partial array is returned.
      values[i] = this.properties[i].getValue(input);
    }

    return values;
  }

  @Override
  public String toString() {
    return "Multiple Accessor - Properties " + Arrays.toString(this.properties);
  }

  /**
   * Create properties from their names.
   *
   * @param accessors The names of the properties.
   * @return The properties matching the given names.
   */
  private static IProperty[] createProperties(final String[] accessors) {
    // Each name becomes its own Property, keeping the given order. A null names array fails here
    // with a NullPointerException.
    IProperty[] props = new IProperty[accessors.length];
    for (int i = 0; i < accessors.length; i++) {
      props[i] = new Property(accessors[i]);
    }
    return props;
  }
}
