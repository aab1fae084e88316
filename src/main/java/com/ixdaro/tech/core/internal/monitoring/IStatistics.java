/*
 * Statistics grouped by monitor name: lists monitors and statistics, gives each statistic's type
 * and value, and enables or disables monitors singly or together.
 */
package com.ixdaro.tech.core.internal.monitoring;

import java.util.Set;

public interface IStatistics {

	Set<String> getAvailableMonitors();

	Set<String> getAvailableStatistics();

	Class<?> getStatisticType(String monitorName);

	Object retrieveStatistic(String monitorName);

	void enableAll();

	void disableAll();

	void enable(String monitorName);

	void disable(String monitorName);

	boolean isEnabled();

}
