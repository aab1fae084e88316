package com.ixdaro.tech.core.internal.property.impl;

import java.util.List;

import lombok.EqualsAndHashCode;

/** Special {@link CompiledProperty} that reads and writes the element at an index of a list. */
@EqualsAndHashCode(callSuper = true)
public final class ListProperty<L extends List> extends CompiledProperty<L> {

  private static final long serialVersionUID = 60_000L;

  /** The index of the element. */
  private final int index;

  public ListProperty(final String propertyName, final int index, final Class<L> type) {
    // The index is passed to the parent constructor as decimal text, so index 3 becomes "3".
    super(propertyName, Integer.toString(index), type);
    this.index = index;
  }

  @Override
  public Object getValue(final Object object) {
    // An index outside the list makes List.get throw IndexOutOfBoundsException, and set does the
    // same; no bounds check is done here.
    return ((List) object).get(this.index);
  }

  @Override
  public void setValue(final Object trueObject, final Object value) {
    ((List) trueObject).set(this.index, value);
  }
}
