package com.ixdaro.activepivot.core.intf.api.description;

import java.util.Collection;
import java.util.List;

/**
 * A {@link IDescription} type which can import objects listed in import statements. Implementation
 * can decide the import statement format.
 *
 */
public interface IDescriptionWithImports<T> extends IDescription {

  /**
   * Get values of type {@code T}. This method will parse the expressions which can be either value
   * or value import statement. It will execute the import statement if needed.
   *
   * @return list of values
   */
  List<T> getValues();

  /**
   * Add values of type {@code T} to this description. Please note that contrary to {@link
   * #getValues()} this adds values into their final format. That is it will not deal with import
   * statements.
   *
   * @param values values to add.
   */
  void addValues(final Collection<? extends T> values);
}
