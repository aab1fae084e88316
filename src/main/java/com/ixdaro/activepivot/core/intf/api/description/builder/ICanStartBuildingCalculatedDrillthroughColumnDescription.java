package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;

/**
 * Builders that can build a new Calculated Drillthrough column.
 *
 * @param <ParentBuilderT> The type to return when ending this builder.
 */
public interface ICanStartBuildingCalculatedDrillthroughColumnDescription<ParentBuilderT> {

  /**
   * Starts building a new {@link ICalculatedDrillthroughColumnDescription}.
   *
   * @return The {@link ICalculatedDrillthroughColumnDescriptionBuilder} builder.
   */
  ICalculatedDrillthroughColumnDescriptionBuilder<ParentBuilderT> withCalculatedColumn();

  /**
   * Start state of the {@link ICalculatedDrillthroughColumnDescription} builder. Enables to set the
   * name of the calculated column.
   *
   * @param <ParentBuilderT> The type to return when ending this builder.
   */
  interface ICalculatedDrillthroughColumnDescriptionBuilder<ParentBuilderT> {

    /**
     * Sets the name of the {@link ICalculatedDrillthroughColumnDescription} being built.
     *
     * @param columnName the name of the calculated column
     *
     * @return the {@link IBuilderWithName builder}.
     */
    IBuilderWithName<ParentBuilderT> withName(String columnName);
  }

  /**
   * After-name state of the {@link ICalculatedDrillthroughColumnDescription} builder.
   * <p>
   * Enables to set the plugin key of a suitable
   * {@link ICalculatedDrillthroughColumnPlugin} implementation.
   *
   * @param <ParentBuilderT> The type to return when ending this builder.
   */
  interface IBuilderWithName<ParentBuilderT> {

    /**
     * Sets the plugin key of the {@link ICalculatedDrillthroughColumnPlugin} implementation used
     * for creating the calculated column.
     *
     * @param pluginKey the Spring plugin key
     *
     * @return the {@link ICanStartBuildingCalculatedDrillthroughColumnDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withPluginKey(String pluginKey);
  }

  /**
   * Final state of the {@link ICalculatedDrillthroughColumnDescription} builder.
   * <p>
   * Enables to set all the properties non-mandated by the {@link ICalculatedDrillthroughColumnPlugin}
   * implementation.
   *
   * @param <ParentBuilderT> The type to return when ending this builder via
   * {@link #end()}.
   */
  interface ICanBuild<ParentBuilderT> {

    /**
     * Builds the {@link ICalculatedDrillthroughColumnDescription} instance.
     *
     * @return a new {@link ICalculatedDrillthroughColumnDescription} instance.
     */
    ICalculatedDrillthroughColumnDescription build();

    /**
     * Ends the building of this {@link ICalculatedDrillthroughColumnDescription} and returns the
     * parent builder.
     *
     * @return The parent builder
     */
    ParentBuilderT end();

    /**
     * Sets the underlying fields required to evaluate the {@link ICalculatedDrillthroughColumnPlugin}.
     * Their fully qualified name is expected (e.g. [AdditionalMeasures].[ONE])
     *
     * @param underlyingFields the fields required by the plugin.
     *
     * @return the {@link ICanStartBuildingCalculatedDrillthroughColumnDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withUnderlyingFields(String... underlyingFields)
            throws IllegalArgumentException;

    /**
     * Sets any property required for the selected {@link ICalculatedDrillthroughColumnPlugin}.
     *
     * @param key   the parameter identifier
     * @param value the parameter value
     *
     * @return the {@link ICanStartBuildingCalculatedDrillthroughColumnDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withProperty(String key, String value);
  }
}
