package com.ixdaro.activepivot.core.intf.api.description;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for implementations describing a comparator. Think about it as a comparator definition,
 * or a description of the comparison applied on a level or hierarchy.
 *
 */
public interface IComparatorDescription extends Serializable, IDescription {

  /**
   * Should return the name of the Plugin that has a role of comparator
   *
   * @return Name of the Plugin
   */
  String getPluginKey();

  /**
   * Sets the plugin name
   *
   * @param pluginKey Name of the Plugin
   * @return this
   */
  IComparatorDescription setPluginKey(String pluginKey);

  /**
   * Returns the orders to apply
   *
   * @return List of the order
   */
  List<IComparatorOrderDescription> getOrders();

  /**
   * Filled the orders to apply
   *
   * @param orders new order
   * @return this
   */
  IComparatorDescription setOrders(List<IComparatorOrderDescription> orders);

  /**
   * Perform a deep copy of the current instance.
   *
   * @return a deep copy of the current instance.
   */
  IComparatorDescription deepCopy();
}
