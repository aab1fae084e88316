package com.ixdaro.activepivot.core.intf.api.description;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for the implementations describing the different ordering situations. Think about it as
 * the description of an order to give when sorting a level (or a hierarchy in case of comparison)
 *
 */
public interface IComparatorOrderDescription extends Serializable, IDescription {
  /**
   * Returns the order name
   *
   * @return the order name
   */
  String getName();

  /**
   * Returns the order value
   *
   * @return the order value
   */
  List<?> getValue();

  /**
   * Sets the order name
   *
   * @param orderName the order name
   */
  void setName(String orderName);

  /**
   * Sets the order value
   *
   * @param orderValue the order value
   */
  void setValue(List<?> orderValue);

  /**
   * Perform a deep copy of the current instance.
   *
   * @return a deep copy of the current instance.
   */
  IComparatorOrderDescription deepCopy();
}
