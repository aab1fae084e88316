package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Interface implemented by builders choosing a formatter.
 *
 * @param <BuilderT> the type of returned builder for method chaining
 */
public interface ICanHaveFormatter<BuilderT> {

  /**
   * Sets the name of the {@link IMeasureFormatter} to be used by this measure to be formatted.
   *
   * @param formatterKey The key of the formatter
   *
   * @return the original builder with the formatter set
   */
  BuilderT withFormatter(String formatterKey);

}
