package com.ixdaro.activepivot.core.intf.api.description;

import java.util.Properties;

/**
 * Allows to define ActivePivot in cluster. {@link IDistributedActivePivotInstance}
 *
 */
public interface IClusterDefinition extends IPropertiesDefinition {
  /**
   * Returns the cluster identifier.
   *
   * @return the cluster id
   */
  String getId();

  /**
   * Sets the {@link IClusterDefinition} id.
   *
   * @param clusterId the cluster id
   */
  void setId(String clusterId);

  /**
   * Gets the messenger definition.
   *
   * @return the messengerDefinition
   */
  IMessengerDefinition getMessengerDefinition();

  /**
   * Sets the messenger definition.
   *
   * @param messengerDefinition the messengerDefinition
   */
  void setMessengerDefinition(IMessengerDefinition messengerDefinition);

  /**
   * Gets the properties.
   *
   * @return the properties
   */
  @Override
  Properties getProperties();

  /**
   * Sets the properties.
   *
   * @param properties the properties to set
   */
  @Override
  IClusterDefinition setProperties(Properties properties);
}
