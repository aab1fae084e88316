package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Interface that enables to add an expression.
 *
 * @param <BuilderT> the type of returned builder for method chaining
 */
public interface ICanHaveExpression<BuilderT> {

  /**
   * Sets the formula of this object, which must be a valid MDX expression.
   *
   * @param expression the MDX expression
   *
   * @return the original builder with the expression set
   */
  BuilderT withExpression(String expression);
}
