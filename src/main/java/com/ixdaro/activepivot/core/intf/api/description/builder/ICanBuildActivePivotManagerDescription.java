package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;

/**
 * Interface that allows to build an {@link IActivePivotManagerDescription}.
 *
 * @see IActivePivotManagerDescriptionBuilder
 */
public interface ICanBuildActivePivotManagerDescription {

  /**
   * Builds the {@link IActivePivotManagerDescription} being built by the builder.
   *
   * @return the {@link IActivePivotManagerDescription} being configured.
   */
  IActivePivotManagerDescription build();

}
