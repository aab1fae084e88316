package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Interface that enables to add a caption.
 *
 * @param <BuilderT> the type of returned builder for method chaining
 */
public interface ICanHaveCaption<BuilderT> {

  /**
   * Sets the caption of the component being built.
   *
   * @param caption The caption
   *
   * @return the original builder with the caption set
   */
  BuilderT withCaption(String caption);

}
