package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.filtering.ISingleAccessor;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Accessor that only accesses a single property of an object.
 *
 */
@EqualsAndHashCode
public final class SingleAccessor implements ISingleAccessor {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 560453755312833035L;

  /**
   * The property to access the target objects.
   */
  @Getter
  private final IProperty property;

  /**
   * Create the accessor with the given property name.
   *
   * @param property The name of the property to access the target objects.
   */
  public SingleAccessor(String property) {
    // Wraps the name in a Property. Equality then depends on Property's own equals.
    this(new Property(property));
  }

  /**
   * Create the accessor with the given property.
   *
   * @param property The property to access the target objects.
   */
  public SingleAccessor(IProperty property) {
    this.property = property;
  }

  @Override
  public Object getValue(Object input) throws IxdaRoException {
    // Any IxdaRoException from the property is passed to the caller unchanged.
    return this.property.getValue(input);
  }

  @Override
  public String toString() {
    return "Single Accessor - " + this.property;
  }
}
