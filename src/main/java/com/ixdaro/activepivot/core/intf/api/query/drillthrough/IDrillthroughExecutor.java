package com.ixdaro.activepivot.core.intf.api.query.drillthrough;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Collection;
import java.util.List;

/**
 * To execute drillthrough operations and retrieve descriptions of drillthrough
 * rows. It should only be used internally.
 * 
 */
public interface IDrillthroughExecutor extends IExtendedPluginValue {

	/** Plugin key of the default drill-through plugin instance. */
	String DEFAULT_PLUGIN_KEY = "BASE";

	/**
	 * Executes a drillthrough query and returns a List of elements. Each element
	 * is an array of values. The first values of each row are the underlying
	 * elements for each of the requested measures. The last row contains the
	 * headers.
	 * 
	 * @param query the query describing a drillthrough.
	 * @return List of elements; each element is an array of values; the first
	 *         values of each row are the underlying elements for each of the
	 *         requested measures.
	 */
	List<Object[]> execute(final IDrillthroughQuery query);

	/**
	 * Executes a linea query and returns a List of elements. Each element is
	 * an array of values. The first values of each row are the underlying
	 * elements for each of the requested measures. The last row contains the
	 * headers.
	 *
	 * @param headers the header of the columns.
	 * @param query   the query describing a linea.
	 * @return List of elements; each element is an array of values; the first
	 * values of each row are the underlying elements for each of the
	 * requested measures.
	 * @see #executeHeaders(Collection, Collection, boolean) executeHeaders to get the headers for a frame and/or a new pivot
	 */
	List<Object[]> execute(List<IDrillthroughHeader> headers, IDrillthroughQuery query);


	/**
	 * Requests the headers associated to the frame or an ActivePivot table associated to a pivot.
	 * <p>
	 * To list the headers of a frame (linea), the {@code locations} parameters should be empty.
	 *
	 * @param locations the pivot coordinates to get the headers for a pivot drillthrough
	 * @param measures  a collection of measures restricting the possible headers
	 * @param formatted whether the header should be formatted
	 * @return an {@link List unmodifiable list} of the requested headers
	 */
	List<IDrillthroughHeader> executeHeaders(final Collection<ILocation> locations, final Collection<String> measures, final boolean formatted);

	/**
	 * Creates a drillthrough executor using its key from those registered in
	 * the {@link Registry}.
	 *
	 * @param pluginKey key of plugin to find
	 * @param session   drillthrough session given to the created executor
	 * @return the created {@link IDrillthroughExecutor} plugin.
	 */
	static IDrillthroughExecutor create(String pluginKey, IDrillthroughSession session) {
		// The registry returns an instance of the IDrillthroughExecutor class registered for the
		// key; an unknown key or a mismatched plugin fails
		// here or inside the registry, not later. The session is handed to the plugin at
		// construction.
		return Registry.createExtendedPluginValue(IDrillthroughExecutor.class, pluginKey, session);
	}
}
