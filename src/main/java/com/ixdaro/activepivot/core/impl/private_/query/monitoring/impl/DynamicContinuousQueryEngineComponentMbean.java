package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IDynamicMonitoring;
import com.ixdaro.tech.core.internal.monitoring.impl.ADynamicMonitoring;
import com.ixdaro.tech.core.internal.monitoring.impl.BasicMBean;

import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanOperationInfo;

/**
 * Mbean for continuous query engine components.
 *
 */
public class DynamicContinuousQueryEngineComponentMbean<T> extends BasicMBean<T> {

    /**
     * Constructor.
     *
     * @param name Name of the component
     * @param parent Parent of the component
     * @param underlying Underlying object
     */
    public DynamicContinuousQueryEngineComponentMbean(String name, ADynamicMonitoring<?> parent, T underlying) {
        // The parent constructor fills the operations map, so the removals below must run after
        // it.
        super(name, parent, underlying);

        // Removes generic statistics operations from ContinuousAggregatesQueryEngine Mbean,
        // removes 'Enable all / disable all' operations from its statistics either
        Iterator<Map.Entry<String, MBeanOperationInfo>> it = operations.entrySet().iterator();
        // The iterator is used so entries can be removed while walking the map without a
        // ConcurrentModificationException.
        while (it.hasNext()) {
            Map.Entry<String, MBeanOperationInfo> entry = it.next();
            if (entry.getKey().startsWith("Statistics - ")) {
                it.remove();
            }
        }

        // These names also start with "Statistics - ", so the loop above has already removed them
        // and these calls find nothing.
        this.operations.remove("Statistics - ENABLE ALL");
        this.operations.remove("Statistics - DISABLE ALL");
        this.operations.remove("Statistics - ENABLE ALL RECURSIVELY");
        this.operations.remove("Statistics - DISABLE ALL RECURSIVELY");
    }

    /** {@inheritDoc} */
    @Override
    protected IDynamicMonitoring<?> buildChild(String name, ADynamicMonitoring<?> parent, Object underlying) {
        // Children are built with this same class so the filtered operation set applies at every
        // level of the tree.
        return new DynamicContinuousQueryEngineComponentMbean<>(name, parent, underlying);
    }
}
