package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

/**
 * Builder of a property of the members of a level, that can be finished.
 *
 * @param <ParentT> the type of the builder the property is added to
 */
public interface IBuildablePropertyInfoBuilder<ParentT> {

  /** @return the builder the property is added to */
  ParentT end();

  /**
   * Builder of a property with no name yet.
   *
   * @param <ParentT> the type of the builder the property is added to
   */
  interface IPropertyInfoBuilder<ParentT> {

    /**
     * @param name the name of the property
     * @return the builder of the property
     */
    INamedPropertyInfoBuilder<ParentT> withName(String name);
  }

  /**
   * Builder of a named property with no expression yet.
   *
   * @param <ParentT> the type of the builder the property is added to
   */
  interface INamedPropertyInfoBuilder<ParentT> {

    /**
     * @param expression the expression giving the value of the property from a member
     * @return the builder of the property
     */
    IHasExpressionPropertyInfoBuilder<ParentT> withExpression(String expression);

    /** @return the builder of the property, whose name is also its expression */
    IHasExpressionPropertyInfoBuilder<ParentT> withNameAsExpression();
  }

  /**
   * Builder of a property that has a name and an expression.
   *
   * @param <ParentT> the type of the builder the property is added to
   */
  interface IHasExpressionPropertyInfoBuilder<ParentT> extends IBuildablePropertyInfoBuilder<ParentT> {

    /**
     * @param pluginKey the plugin key of the property
     * @return the builder the property is added to
     */
    ParentT withPluginKey(String pluginKey);
  }

}
