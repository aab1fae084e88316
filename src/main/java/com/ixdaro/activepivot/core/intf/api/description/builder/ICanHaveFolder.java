package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Interface that enables to add a folder.
 *
 * @param <BuilderT> the type of returned builder for method chaining
 */
public interface ICanHaveFolder<BuilderT> {

  /**
   * Sets the folder where to put the component being built.
   *
   * @param folder the folder in the MDX tree view
   *
   * @return the original builder with the folder set
   */
  BuilderT withinFolder(String folder);

}
