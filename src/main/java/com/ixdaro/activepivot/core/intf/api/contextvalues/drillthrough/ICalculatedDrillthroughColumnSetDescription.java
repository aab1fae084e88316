package com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough;

import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.tech.core.api.util.IClone;

/**
 * Description of a set of calculated columns for a drillthrough.
 * <p>
 * Called through reflection by the query re-marshaller and therefore should have getters for fields
 * that need to be exposed for re-marshalling.
 */
public interface ICalculatedDrillthroughColumnSetDescription extends IPluginDefinition,
    IClone<ICalculatedDrillthroughColumnSetDescription> {

  // To be completed by concrete implementations.
}
