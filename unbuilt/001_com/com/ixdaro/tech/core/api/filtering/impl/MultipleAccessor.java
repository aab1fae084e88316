package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.filtering.IMultipleAccessor;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/** Basic multi field domain accessor. */
@EqualsAndHashCode
public final class MultipleAccessor implements IMultipleAccessor {

  private static final long serialVersionUID = 60200L;

  private final IProperty[] properties;

  /**
   * Create an accessor to multiple domains using names instead of {@link IProperty} instances.
   *
   * @param names The names of the properties to access
   */
  public MultipleAccessor(final String[] names) {
    this(createProperties(names));
  }

  /**
   * Create an accessor to multiple domains using the given IProperty set.
   *
   * @param properties The properties to access
   */
  public MultipleAccessor(final IProperty[] properties) {
    // The array is stored without copying and getProperties returns it directly, so both sides
    // share it.
    this.properties = properties;
  }

  /** {@inheritDoc} */
  @Override
  public Object getValue(final Object input) throws IxdaRoException {
    // A new array is built per call, with values in the same order as the properties array.
    final Object[] values = new Object[properties.length];
    for (int i = 0; i < properties.length; i++) {
      values[i] = properties[i].getValue(input);
    }
    return values;
  }

  /** {@inheritDoc} */
  @Override
  public IProperty[] getProperties() {
    return properties;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "Multiple Accessor - Properties " + Arrays.toString(properties);
  }

  private static IProperty[] createProperties(final String[] names) {
    // One Property is created per name in order; an empty names array yields an accessor returning
    // an empty array.
    final IProperty[] props = new IProperty[names.length];
    for (int i = 0; i < names.length; i++) {
      props[i] = new Property(names[i]);
    }
    return props;
  }

}
