package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.util.IClone;

import java.util.Collection;
import java.util.Properties;

/**
 * Interface defining the description of an {@link IAnalysisAggregationProcedure} for a given cube
 * configuration.
 * <p>
 * More details can be found in the reference documentation.
 */
public interface IAnalysisAggregationProcedureDescription extends
                                                         IDescription,
                                                         IClone<IAnalysisAggregationProcedureDescription> {

    /**
     * The key of the procedure this description refers to.
     *
     * @return The procedure key.
     */
    String getPluginKey();

    /**
     * Get the names of underlying hierarchies.
     *
     * @return Hierarchies handled by the procedure.
     */
    Collection<HierarchyIdentifier> getHandledHierarchies();

    /**
     * Get the identifiers of underlying levels.
     *
     * @return levels accessible by the procedure.
     */
    Collection<LevelIdentifier> getUnderlyingLevels();

    /**
     * Get the description of underlying measures.
     *
     * @return The measures to be propagated by the procedure.
     */
    Collection<IJoinMeasureDescription> getJoinMeasures();

    /**
     * The properties defining the procedure configuration.
     *
     * @return properties.
     */
    Properties getProperties();

}
