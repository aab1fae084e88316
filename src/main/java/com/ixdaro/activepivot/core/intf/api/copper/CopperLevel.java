/*
 * Declares the operations on a level: map and mapToBoolean apply a serializable function or
 * predicate, and the comparison methods each return a CopperLevelCondition that and/or can
 * combine.
 */
package com.ixdaro.activepivot.core.intf.api.copper;

import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.api.function.SerializablePredicate;

import java.util.Collection;

/**
 * Public API for a {@link CopperLevel}.
 */
public interface CopperLevel extends CopperElement {

  <I> CopperLevelValues map(SerializableFunction<I, Object> processor);

  <I> CopperLevelCondition mapToBoolean(SerializablePredicate<I> predicate);

  CopperLevelCondition eq(Object value);

  CopperLevelCondition neq(Object value);

  CopperLevelCondition gt(Object value);

  CopperLevelCondition geq(Object value);

  CopperLevelCondition lt(Object value);

  CopperLevelCondition leq(Object value);

  CopperLevelCondition isin(Object... values);

  /**
   * A single Collection argument selects this overload rather than becoming a one-element varargs
   * array.
   */
  CopperLevelCondition isin(Collection<?> values);

}
