package com.ixdaro.database.internal.refresh.condition;

/** Special {@link IColumnConditionInternal} indicating that this condition's value is unknown. */
public class UnknownColumnConditionInternal implements IColumnConditionInternal {

  /**
   * Lacks value-class equality and toString, so it compares by identity; use this instance rather
   * than new copies.
   */
  public static final UnknownColumnConditionInternal INSTANCE = new UnknownColumnConditionInternal();

  /** Hidden constructor. */
  private UnknownColumnConditionInternal() {}
}
