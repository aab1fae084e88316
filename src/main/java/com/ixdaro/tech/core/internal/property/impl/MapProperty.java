package com.ixdaro.tech.core.internal.property.impl;

import java.util.Map;

/**
 * {@link IProperty} implementation that operates on {@link Map} instances and return a property
 * stored in the map (whose key is the expression of this property).
 *
 * @param <M> type of map this property operates on
 */
public final class MapProperty<M extends Map> extends CompiledProperty<M> {

  private static final long serialVersionUID = 70764793810368L;

  /** Constructor. */
  public MapProperty(final String propertyName, final String expression, final Class<M> type) {
    super(propertyName, expression, type);
  }

  @Override
  public Object getValue(final Object object) {
    // The property expression itself is the map key, so a missing key and a key mapped to null
    // both read as null.
    return (((Map) object).get(this.expression));
  }

  @Override
  public void setValue(final Object trueObject, final Object value) {
    ((Map) trueObject).put(this.expression, value);
  }
}
