package com.ixdaro.tech.core.internal.monitoring;

import com.ixdaro.tech.core.api.property.IProperty;

import java.util.List;
import java.util.Map;

/**
 * Classes implementing this interface will be spied and annotated JMX attributes/operations will be
 * automatically exposed.
 */
public interface IAnnotatedMonitoredComponent extends IMonitoredComponent {

	/**
	 * These defaults throw because annotated components are read by reflection on their JMX
	 * annotations instead of through these methods.
	 */
	@Override
	default List<IProperty> getAvailableAttributes() {
		throw new IllegalStateException();
	}

	@Override
	default List<IOperationInfo> getAvailableOperations() {
		throw new IllegalStateException();
	}

	@Override
	default IStatistics getStatistics() {
		throw new IllegalStateException();
	}

	@Override
	default Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		throw new IllegalStateException();
	}

}
