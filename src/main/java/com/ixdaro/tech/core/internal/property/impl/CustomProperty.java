package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.ICustomProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;

import java.util.List;

/**
 * Default {@link IProperty} and {@link ICustomProperty} implementation.
 *
 */
public class CustomProperty implements ICustomProperty {

  /** SUID */
  private static final long serialVersionUID = 8600146789082951001L;

  /** The plugin key for the core project */
  public static final String PLUGIN_KEY = "DEFAULT";

  /** The base instance */
  protected final IProperty property;

  /**
   * Creates a custom property wrapping a {@link Property} with the given name.
   *
   * @param propertyName The property name
   */
  public CustomProperty(String propertyName) {
    super();
    this.property = new Property(propertyName);
  }

  /**
   * Creates a custom property wrapping a {@link Property} with the given name and expression.
   *
   * @param propertyName The name of the property
   * @param expression   The expression used to value the property
   */
  public CustomProperty(String propertyName, String expression) {
    super();
    this.property = new Property(propertyName, expression);
  }

  /**
   * Creates a custom property wrapping the given property.
   *
   * @param property property to wrap
   */
  public CustomProperty(IProperty property) {
    super();
    this.property = property;
  }

  @Override
  public Object getValue(final Object target) {
    return this.property.getValue(target);
  }

  @Override
  public void setValue(final Object target, final Object value) {
    this.property.setValue(target, value);
  }

  // ICustomProperty

  @Override
  public String getType() {
    // Always the core key, whatever property is wrapped.
    return PLUGIN_KEY;
  }

  // IProperty related functions

  @Override
  public String getName() {
    return this.property.getName();
  }

  @Override
  public String getExpression() {
    return this.property.getExpression();
  }

  @Override
  public List<IProperty> getPropertyChain() {
    // Name, expression and chain all come from the wrapped property, so this wrapper adds only the
    // type key.
    return this.property.getPropertyChain();
  }

  @Override
  public CustomProperty copy() {
    // wraps a copy of the underlying property
    return new CustomProperty(this.property.copy());
  }

}
