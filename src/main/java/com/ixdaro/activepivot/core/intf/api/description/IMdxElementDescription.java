package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Common MDX elements must have a unique identifier that can be accessed through
 * an MDX query. This interface describes this unique identifier.
 *
 */
 public interface IMdxElementDescription {
  /**
   * Returns the string that uniquely identifies this element in its cube in the
   * context of an MDX query.
   *
   * @return unique name of the element
   */
  String getUniqueName();

}
