package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Map;
import java.util.Properties;

/**
 * A calculated drillthrough row post processor defines a function that can be computed using row
 * values.
 *
 */
public interface ICalculatedDrillthroughColumn extends IDrillthroughColumn, IExtendedPluginValue {

	/**
	 * Define useful information for computing drillthrough column.
	 *
	 * @param computeHelper mapping between drillthrough columns name and drillthrough columns
	 */
	void setComputeHelper(Map<String, IDrillthroughColumn> computeHelper);

	/** @return map with helpful drillthrough columns to compute the drillthrough column */
	Map<String, IDrillthroughColumn> getComputeHelper();


	/**
	 * Factory to create a calculated drillthrough column.
	 *
	 * @param pluginKey the plugin key recorded in the registry
	 * @param columnName the name of the calculated drillthrough column
	 * @param fieldName the name of the fields used to compute the drillthrough column. A regex (as
	 *     provided to {@link java.util.regex.Pattern}) can be used to select a set of fields.
	 * @param properties the additional information the calculated drillthrough column might needs to
	 *     be computed. For instance, the date column needs a date format.
	 * @return the calculated drillthrough column
	 */
	static ICalculatedDrillthroughColumn create(
		String pluginKey,
		String columnName,
		String fieldName,
		Properties properties) {
		// The factory is looked up in the registry by the interface class and the given plugin
		// key, so each calculated column type must be registered under its own key.
		final IFactoryValue<ICalculatedDrillthroughColumn> factory =
			Registry.getExtendedPluginValue(ICalculatedDrillthroughColumn.class, pluginKey);
		// The result is used directly, with no null check. The column name, field name or pattern,
		// and properties are passed through unchanged to the factory.
		return factory.create(columnName, fieldName, properties);
	}

}
