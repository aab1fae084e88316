package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;

import java.util.Collections;
import java.util.List;

/**
 * {@link IOperandData} implementation with predefined data.
 *
 * @param <T> type of the data
 */
public class StaticOperandData<T> implements IOperandData {
  /** The collection of data. */
  protected final List<T> data;

  /** Constructor for empty data. */
  public StaticOperandData() {
    // getValues then returns an empty list for every location.
    this(Collections.emptyList());
  }

  /**
   * Constructor for a single data.
   *
   * @param _data the value for the operand data
   */
  public StaticOperandData(final T _data) {
    // The result is a one-element list, even when _data is null.
    this(Collections.singletonList(_data));
  }

  /**
   * Constructor for a list of data.
   *
   * @param _data value(s) for the operand data
   */
  public StaticOperandData(final List<T> _data) {
    // The list is stored by reference, not copied. getValues exposes this same instance.
    this.data = _data;
  }

  @Override
  public List<Object> getValues(final ILocation _location) {
    // The raw cast exposes List<T> as List<Object>. The location is ignored, so every location
    // sees the same values.
    return (List) data;
  }
}
