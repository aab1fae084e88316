package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.Properties;

/**
 * Describes a distributed instance; its behaviour is tuned through the properties whose keys are
 * listed below.
 */
public interface IDistributedActivePivotInstanceDescription
        extends IClone<IDistributedActivePivotInstanceDescription>, IDescription {

    /**
     * Property keys read from getProperties; their values are strings.
     */
    String DATA_REPLICATION = "dataReplication";
    String APPLICATION_MEASURE_GROUPS = "applicationMeasureGroups";
    String APPLICATION_MEASURE_NAMES = "useApplicationMeasureNames";
    String APPLICATION_MEASURE_GROUPS_SUFFIX = "useApplicationMeasureGroupsSuffix";
    String REMOVAL_DELAY = "removalDelay";
    String PAUSE_ON_MERGE_FAILURE = "pauseOnMergeFailure";
    String WAIT_FOR_ALL_APPLICATIONS = "waitForAllApplications";
    String NO_REPLICATION_MEASURES = "measuresWithoutReplication";

    /**
     * Empty value meaning every measure is replicated.
     */
    String REPLICATE_ALL_MEASURES = "";
    /**
     * Key of the {@link IActivePivot} plugin to be used for this instance. If this property
     * is not defined, the default {@link IActivePivot}, {@code MultiVersionActivePivot}, will be
     * used.
     *
     */
    String ACTIVEPIVOT_PLUGIN_KEY = "multiversionActivePivotPluginKey";

    /**
     * @return the {@link IQueryClusterDefinition} of this {@link IDistributedActivePivotInstanceDescription}.
     *         This is the definition of the data cluster on which this instance will be deployed.
     */
    IQueryClusterDefinition getClusterDefinition();

    /**
     * Sets the {@link IQueryClusterDefinition} of this {@link IDistributedActivePivotInstanceDescription}.
     *
     * @param clusterDefinition the cluster definition
     */
    void setClusterDefinition(IQueryClusterDefinition clusterDefinition);

    /**
     * Gets the {@link Properties} that will be used to configure the underlying {@link
     * IDistributedActivePivotInstance}.
     *
     * @return the properties
     */
    Properties getProperties();

    /**
     * Sets the {@link Properties} that will be used to configure the underlying {@link
     * IDistributedActivePivotInstance}.
     *
     * @param properties the {@link Properties} to set
     */
    void setProperties(Properties properties);

    /**
     * @return the {@link IDistributedActivePivotDescription} that will describe the underlying {@link
     *         IActivePivotInstance} of this {@link IDistributedActivePivotInstance}.
     */
    IDistributedActivePivotDescription getDistributedActivePivotDescription();

    /**
     * Sets the {@link IDistributedActivePivotDescription} contained in this {@link
     * IDistributedActivePivotInstanceDescription}.
     *
     * @param distributedActivePivotDescription the {@link IActivePivotDescription}
     */
    void setDistributedActivePivotDescription(
            IDistributedActivePivotDescription distributedActivePivotDescription);

    /**
     * Returns the unique identifier of this {@link IDistributedActivePivotInstance}.
     *
     * @return the unique identifier of this {@link IDistributedActivePivotInstance}
     */
    String getId();

    /**
     * Sets the identifier of this {@link IDistributedActivePivotInstanceDescription}.
     *
     * @param id the unique identifier of this {@link IDistributedActivePivotInstance}
     */
    void setId(String id);

}
