package com.ixdaro.activepivot.core.intf.api.realtime;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Properties;

/**
 * Aggregates continuous handler that is dependent of a measure.
 *
 * <ul>
 *   <li>MDX continuous query intensively uses this plugin to update analysis hierarchies using the
 *       behavior measure and to detect that it has changed.
 *   <li>Marker plugin that can be used to check whether a class is used to create a dependent
 *       handler.
 * </ul>
 *
 */
public interface IMeasureDependentAggregatesContinuousHandler<EventT>
		extends IAggregatesContinuousHandler<EventT> {

	/**
	 * Property set on behavior measures used to return the {@link IStream key} to be used in the
	 * stream plugin used by the Aggregates continuous handler.
	 */
	String DEPENDS_ON_MEASURE_PROPERTY = "continuousQueryHandlerMeasure";

	/**
	 * Creates the handler using a measure from the pivot that will be used by the {@link
	 * IStream stream} to compute the impact and its plugin key.
	 *
	 * @param pluginKey the plugin key used by this handler
	 * @param pivot the pivot version used by this handler
	 * @param measuresProvider the provider of the measures
	 * @param properties the additional properties of the handler
	 * @return the handler dependent of a measure
	 */
	public static <EventT> IMeasureDependentAggregatesContinuousHandler<EventT> create(
			String pluginKey, IActivePivotVersion pivot, IMeasuresProvider measuresProvider, Properties properties) {
		// This looks in the registry of measure-dependent handlers, not the general handler
		// registry. A key registered only as a plain IAggregatesContinuousHandler is therefore not
		// found here.
		final IExtendedPlugin<IMeasureDependentAggregatesContinuousHandler<EventT>> plugin =
				Registry.getExtendedPlugin(IMeasureDependentAggregatesContinuousHandler.class);
		// The factory is called with three arguments: the pivot version, the measures provider and
		// the properties.
		final IFactoryValue<IMeasureDependentAggregatesContinuousHandler<EventT>> handlerFactory =
						plugin.valueOf(pluginKey);
		// As in the base create, a key with no registered factory gives null instead of a handler,
		// and the caller has to handle that case.
		return (handlerFactory != null)
				? handlerFactory.create(pivot, measuresProvider, properties)
				: null;
	}
}
