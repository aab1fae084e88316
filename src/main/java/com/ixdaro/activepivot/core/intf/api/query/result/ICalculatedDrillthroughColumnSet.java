package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.Collection;

/**
 * Interface for classes that can generate a drillthrough query metadata's section according to its
 * context. It can be useful when the information column does not depend only on the drillthrough
 * context.
 *
 */
public interface ICalculatedDrillthroughColumnSet extends IExtendedPluginValue {

	/**
	 * Generates the calculate column to inject in the metadata of the query
	 *
	 * @param queryContext the context of the query
	 * @return list of calculated column to inject
	 */
	Collection<ICalculatedDrillthroughColumnDescription> generate(IDrillthroughQueryContext queryContext);

}
