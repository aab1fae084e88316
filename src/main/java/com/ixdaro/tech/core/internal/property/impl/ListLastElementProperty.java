package com.ixdaro.tech.core.internal.property.impl;

import java.util.List;

/**
 * {@link IProperty} implementation that operates on {@link List} instances (treating them as
 * "properties") and returns the last element of the list.
 *
 * <p>On an empty list, both <i>get</i> and <i>set</i> operations fail.
 *
 * @param <L> type of list this property operates on
 */
public final class ListLastElementProperty<L extends List> extends CompiledProperty<L> {

  private static final long serialVersionUID = 7076479384613010368L;

  /** Constructor. */
  public ListLastElementProperty(final String propertyName, final Class<L> type) {
    super(propertyName, "last()", type);
  }

  @Override
  public Object getValue(final Object object) {
    final List list = (List) object;
    // An empty list makes the index -1, so List.get throws IndexOutOfBoundsException.
    return list.get(list.size() - 1);
  }

  @Override
  public void setValue(final Object trueObject, final Object value) {
    final List list = (List) trueObject;
    // Replaces the last element in place, so the list size never changes.
    list.set(list.size() - 1, value);
  }
}
