package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.filtering.ISingleAccessor;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;

import lombok.Value;

/**
 * Accessor which wraps the name of the property to get from input objects.
 *
 */
@Value
public class SingleAccessor implements ISingleAccessor {

  /** Serial version UID. */
  private static final long serialVersionUID = 60200L;

  /** Name of the property to access. */
  IProperty property;

  /**
   * Constructor for given field name.
   *
   * @param fieldName Name of the field to access
   */
  public SingleAccessor(final String fieldName) {
    // The field name is wrapped in a Property, so both constructors end up holding an IProperty.
    this(new Property(fieldName));
  }

  /**
   * Constructor.
   *
   * @param property The name of the property
   */
  public SingleAccessor(final IProperty property) {
    this.property = property;
  }

  @Override
  public Object getValue(final Object target) throws IxdaRoException {
    // Exceptions from the property are passed straight to the caller. SubCondition catches them
    // and turns them into false.
    return this.property.getValue(target);
  }

  @Override
  public String toString() {
    // Only the property's own string form is shown, with a fixed prefix to tell accessors apart in
    // logs.
    return "Single Accessor - " + this.property;
  }
}
