package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.util.IClone;

import java.io.Serializable;
import java.util.Collection;

/**
 * Defines a ActivePivot in cluster.
 *
 */
public interface IDataClusterDefinition extends IClone<IDataClusterDefinition>, IClusterDefinition {

  /** Property indicating the time, in seconds, at which ActivePivot waits for notifications */
  String AWAIT_NOTIFICATIONS_TIME = "AWAIT_NOTIFICATIONS_TIME";

  /**
   * Default waiting time, in seconds, between two notifications. This time is used by
   * ActivePivot only for the datanode clusters. It should be used in test so that changes
   * are pushed to the epoch manager of the datanode within the timeframe of the test.
   */
  String DEFAULT_WAITING_TIME = "0";

  /**
   * Property indicating whether transactions which don't have any branch to commit to have to be
   * discarded. If so, a new empty epoch (containing no modified branches) won't be created.
   */
  String DISCARD_EMPTY_TRANSACTION = "discardEmptyTransactions";

  /**
   * Property defining the priority of this node for records replication.
   *
   */
  String DATA_NODE_PRIORITY = "dataNodePriority";

  /**
   * The unique identifier of the app to which the cluster is connected.
   *
   * @return The unique identifier of the app.
   */
  String getApplicationId();

  /**
   * Returns the collection of hierarchies to hide from clients.
   *
   * @return a collection of {@link HierarchyIdentifier}
   */
  Collection<HierarchyIdentifier> getConcealedHierarchies();

  /**
   * Sets the collection of hierarchies concealed from clients. Use {@link
   * HierarchyIdentifier#DEFAULT_TABLE_NAME} as table name to select a hierarchy from the default
   * table.
   *
   * @param concealedHierarchies the hierarchies to hide from clients
   */
  void setConcealedHierarchies(Collection<HierarchyIdentifier> concealedHierarchies);

  /**
   * Returns the collection of measures to hide from clients.
   *
   * @return a collection of measure names
   */
  @Deprecated(since = "6.1.3", forRemoval = true)
  Collection<String> getConcealedMeasures();

  /**
   * Sets the collection of measures concealed from clients.
   *
   * @param concealedMeasures a collection of measure names to hide from clients
   */
  @Deprecated(since = "6.1.3", forRemoval = true)
  void setConcealedMeasures(Collection<String> concealedMeasures);

  /**
   * Sets the application identifier to streaming (if any).
   *
   * @param applicationId the name of the app defined in the streaming schema
   */
  void setApplicationId(String applicationId);

  /**
   * Returns the information about which ActivePivot instances of this schema will be visible as a
   * cube or dimension in a remote client. Please refer to {@link
   * IActivePivotSchemaInstanceDescription} for a more detailed description of the naming and
   * filtering mechanisms applied to cubes and dimensions for remote clients.
   *
   * @return an {@link EndpointInformation} indicating which ActivePivot instances
   *     will be visible in a remote client.
   *
   */
  EndpointInformation getEndpointInformation();

  /**
   * Return true if this data cluster has to hide the branch and branch segment dimensions from
   * clients
   */
  boolean getConcealBranches();

  /**
   * @param isExposed indicates whether this ActivePivot instance is visible as a cube or dimension
   *     in a remote client. Please refer to {@link IActivePivotSchemaInstanceDescription} for a
   *     more detailed description of the naming and filtering mechanisms applied to cubes and
   *     dimensions for remote clients.
   * @param cubeIdentifierInCluster the unique identifier of this cube in the cluster. This will be
   *     the name of the ActivePivot instance in a remote client. It must be <b>unique per
   *     app</b>, or you may run into duplicate names in the endpoint.
   * @param endpointSuffix the suffix that will be used in the endpoint URL, appended after the
   *     host and the optional port.
   * @param protocol the protocol to use for the endpoint URL. The fully qualified domain
   *     name of the endpoint is defined by this property, {@link #endpointSuffix} and {@link
   *     #portNumber}. Valid values are "HTTP" or "HTTPS".
   * @param address the fully qualified domain name that exposes this ActivePivot.
   * @param portNumber optional parameter. If no port is specified, use 0.
   */
  record EndpointInformation(
      boolean isExposed,
      String cubeIdentifierInCluster,
      String endpointSuffix,
      String protocol,
      String address,
      int portNumber)
      implements Serializable {
    /**
     * A cube that is exposed must have an identifier; unexposed cubes may leave it null or empty.
     */
    public EndpointInformation {
      // Checked when the record is built, so an invalid exposed endpoint can never exist.
      if (isExposed && (cubeIdentifierInCluster == null || cubeIdentifierInCluster.isEmpty())) {
        // Unchecked exception, so callers building the record need not declare it.
        throw new DescriptionException(
            "The unique identifier of this cube in the cluster cannot be null nor empty.");
      }
    }

    /**
     * @return the endpoint address of this ActivePivot instance.
     */
    public String endpointAddress() {
      final int port = portNumber();
      // Protocol, address and suffix are joined as given, so a null part is written into the
      // string as "null".
      return protocol()
          + "://"
          + address()
          + (port > 0 ? (":" + port) : "")
          + "/"
          + endpointSuffix();
    }
  }
}
