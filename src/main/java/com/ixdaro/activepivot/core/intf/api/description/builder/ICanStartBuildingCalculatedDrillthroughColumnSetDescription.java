package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;

/**
 * Builders that can build a new set of Calculated Drillthrough column.
 *
 * @param <ParentBuilderT> The type to return when ending this builder.
 */
public interface ICanStartBuildingCalculatedDrillthroughColumnSetDescription<ParentBuilderT> {

  /**
   * Starts building a new {@link ICalculatedDrillthroughColumnSetDescription}.
   *
   * @return The {@link ICalculatedDrillthroughColumnSetDescriptionBuilder} builder.
   */
  ICalculatedDrillthroughColumnSetDescriptionBuilder<ParentBuilderT> withCalculatedColumnSet();

  /**
   * Start state of the {@link ICalculatedDrillthroughColumnSetDescription} builder.
   * <p>
   * Enables to set the plugin key of a suitable
   * {@link ICalculatedDrillthroughColumnSetPlugin} implementation.
   *
   * @param <ParentBuilderT> The type to return when ending this builder.
   */
  interface ICalculatedDrillthroughColumnSetDescriptionBuilder<ParentBuilderT> {

    /**
     * Sets the plugin key of the {@link ICalculatedDrillthroughColumnSetPlugin} implementation used
     * for creating the calculated column set.
     *
     * @param pluginKey the Spring plugin key
     *
     * @return the {@link ICanStartBuildingCalculatedDrillthroughColumnSetDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withPluginKey(String pluginKey);
  }

  /**
   * Final state of the {@link ICalculatedDrillthroughColumnSetDescription} builder.
   * <p>
   * Enables to set all the properties non-mandated by the {@link ICalculatedDrillthroughColumnSetPlugin}
   * implementation.
   *
   * @param <ParentBuilderT> The type to return when ending this builder via
   * {@link #end()}.
   */
  interface ICanBuild<ParentBuilderT> {

    /**
     * Builds the {@link ICalculatedDrillthroughColumnSetDescription} instance.
     *
     * @return a new {@link ICalculatedDrillthroughColumnSetDescription} instance.
     */
    ICalculatedDrillthroughColumnSetDescription build();

    /**
     * Ends the building of this {@link ICalculatedDrillthroughColumnSetDescription} and returns the
     * parent builder.
     *
     * @return The parent builder
     */
    ParentBuilderT end();

    /**
     * Sets any property required for the selected {@link ICalculatedDrillthroughColumnSetPlugin}.
     *
     * @param key   the parameter identifier
     * @param value the parameter value
     *
     * @return the {@link ICanStartBuildingCalculatedDrillthroughColumnSetDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withProperty(String key, String value);
  }
}
