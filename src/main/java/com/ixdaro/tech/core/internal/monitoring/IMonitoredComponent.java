/*
 * Describes a monitored component by its attributes, operations and statistics, and by child
 * components keyed by name, which are themselves monitored components.
 */
package com.ixdaro.tech.core.internal.monitoring;

import com.ixdaro.tech.core.api.property.IProperty;

import java.util.List;
import java.util.Map;

public interface IMonitoredComponent {

	List<IProperty> getAvailableAttributes();

	List<IOperationInfo> getAvailableOperations();

	IStatistics getStatistics();

	Map<String, ? extends IMonitoredComponent> getMonitoredChildren();

}
