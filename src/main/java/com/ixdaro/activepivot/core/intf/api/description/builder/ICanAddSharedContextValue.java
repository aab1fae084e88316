package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

/**
 * Interface for builders that can add {@link IContextValue} sharable between queries.
 *
 * @param <DescriptionT> The type of the description this set up will ultimately be inside.
 */
public interface ICanAddSharedContextValue<DescriptionT> {

  /**
   * Adds a new shared {@link IContextValue} to use in the targeted MDX queries.
   *
   * @param contextValue The context value to add
   * @return This object
   */
  ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue contextValue);

  /**
   * Adds a new shared {@link IContextValue} to use in the targeted MDX queries.
   *
   * @param contextValueBuilder A builder that can build the context value to add
   * @return This object
   */
  default ICanBuildCubeDescription<DescriptionT> withSharedContextValue(
      IContextValueBuilder.ICanBuild contextValueBuilder
  ) {
    // The nested builder is built right away, at the time of adding, and only its result is handed
    // to the single-value overload. Implementations need to override only that overload. A null
    // contextValueBuilder throws NullPointerException before anything is added.
    return withSharedContextValue(contextValueBuilder.build());
  }

  /**
   * Adds new shared {@link IContextValue} that can be used in the targeted MDX queries.
   *
   * @param contextValues The context values to add
   * @return This object
   */
  ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... contextValues);

  /**
   * Add a new shared {@link ICanStartBuildingMdxContext.IMdxContextBuilder MDX context}.
   *
   * @return The MDX context builder
   */
  ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext();

  /**
   * Adds new shared {@link ICanStartBuildingDrillthroughProperties drillthrough properties}.
   *
   * @return The drillthrough properties builder
   */
  ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties();

  /**
   * Adds new shared {@link ICanStartBuildingSubCubeProperties sub-cube properties}.
   *
   * @return The sub-cube properties builder
   */
  ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties();
}
