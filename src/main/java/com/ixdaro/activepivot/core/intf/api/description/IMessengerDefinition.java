package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.util.IClone;

/**
 * Definition of the Messenger and its configuration.
 *
 */
public interface IMessengerDefinition extends IPluginDefinition, IClone<IMessengerDefinition> {

  /**
   * Separator string.
   */
  String SEPARATOR = ",";

  /**
   * Property keys read from the messenger's plugin properties; the strings are the wire names, so
   * renaming a value breaks existing configurations even if the constant name stays.
   */
  String AUTO_START = "autoStart";

  String MESSENGER_TIMEOUT = "messengerTimeout";

  String HELLO_MESSAGE_TIMEOUT = "helloMessageTimeout";

  String HELLO_MESSAGE_NUMBER_TRIALS = "helloMessageNumberTrials";

  String GOODBYE_MESSAGE_TIMEOUT = "goodbyeMessageTimeout";

  String GOODBYE_MESSAGE_NUMBER_TRIALS = "goodbyeMessageNumberTrials";

  String MISSING_MESSAGE_TIMEOUT = "missingMessageTimeout";

  /**
   * The key text keeps its own spelling; configurations must use "retryUnvailableInstancesPeriod"
   * exactly as written here.
   */
  String RETRY_UNAVAILABLE_INSTANCES_PERIOD = "retryUnvailableInstancesPeriod";

  /** Same key as {@link IxdaRoProperty#MESSENGER_LOGICAL_ADDRESS_PROPERTY}. */
  String LOGICAL_ADDRESS =
      IxdaRoProperty.MESSENGER_LOGICAL_ADDRESS_PROPERTY.getKey();

  /**
   * Timeouts and intervals below are only keys; their units and defaults are set by whatever reads
   * these properties.
   */
  String DISCOVERY_TIMEOUT = "discoveryTimeout";

  String TRANSACTION_TIMEOUT = "transactionTimeout";

  String SERIALIZATION_DISCOVERY_TIMEOUT = "serializationDiscoveryTimeout";

  String SERIALIZATION_QUERY_TIMEOUT = "serializationQueryTimeout";

  String INTERRUPTION_CHECK_INTERVAL = "interruptionCheckInterval";

  String UNLOAD_MEMBERS_MESSAGE_TIMEOUT = "unloadMembersMessageTimeout";

  /**
   * The key string differs from the constant name ("maskMembers" rather than "masking operation");
   * configurations use the string.
   */
  String MASKING_OPERATION_MESSAGE_TIMEOUT = "maskMembersMessageTimeout";

  /** Same key as {@link IxdaRoProperty#NETTY_PORT_RANGE_PROPERTY}. */
  String PORT_RANGE =
      IxdaRoProperty.NETTY_PORT_RANGE_PROPERTY.getKey();

  /**
   * @deprecated Scheduled for removal.
   */
  @Deprecated(forRemoval = true, since = "6.1.8")
  String AGENTS = "agents";

  /**
   * The {@link #setPluginKey(String) plugin key} for local query mode.
   *
   * @see IMessengerDefinition
   */
  String LOCAL_PLUGIN_KEY = "LOCAL";

  /**
   * The {@link #setPluginKey(String) plugin key} for netty query mode.
   *
   * @see IMessengerDefinition
   */
  String NETTY_PLUGIN_KEY = "NETTY";

  /**
   * The {@link #setPluginKey(String) plugin key} for the default query mode.
   *
   * @see IMessengerDefinition
   */
  String DEFAULT_PLUGIN_KEY = NETTY_PLUGIN_KEY;

  /**
   * Returns the protocol path.
   *
   * @return the protocol path
   */
  String getProtocolPath();

  /**
   * Sets the protocol path.
   *
   * @param protocolPath the protocol path
   */
  void setProtocolPath(String protocolPath);
}
