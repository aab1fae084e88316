/*
 * A named monitor that exposes keyed indicators, each with its class, and can be reset.
 */
package com.ixdaro.tech.core.internal.monitoring;

import java.util.Set;

public interface IMonitor {

	String getName();

	Set<String> getSupportedKeys();

	Class<?> getIndicatorClass(String key);

	Object getIndicator(String key);

	void reset();
}
