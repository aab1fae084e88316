package com.ixdaro.database.internal.condition;

/** An {@link ICondition} with an operand value that has to be given when executing the query. */
public interface IDynamicCondition extends IBaseCondition {

  /**
   * Returns the name of the parameter of this condition.
   *
   * @return the name of the parameter (not <code>null</code>).
   */
  String getParameterName();
}
