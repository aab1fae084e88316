package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Interface to add measures groups to {@link IMeasureDescription} builder.
 *
 * @param <BuilderT> the type of returned builder for method chaining
 */
public interface ICanHaveMeasureGroup<BuilderT> {

  /**
   * Sets the visibility of this measure in a measures tree view on described by the provided groups (often folders).
   *
   * @param measureGroups the different levels of the tree.
   * @return the original builder with measure groups set
   * @throws IllegalArgumentException if the provided measureGroups are not valid
   */
  BuilderT withMeasureGroups(String... measureGroups) throws IllegalArgumentException;
}
