package com.ixdaro.tech.core.api.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.ITransfer;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to inject external objects into extended plugins.
 *
 */
public final class ExtendedPluginInjector {

	/** Class logger */
	private static final Logger LOGGER = LoggerSwitcher.select(
			TechLoggerConstants.REGISTRY_LOGGER,
			LoggerFactory.getLogger(ExtendedPluginInjector.class));

	// Private Constructor to prevent instantiation.
	private ExtendedPluginInjector() {}

	/**
	 * Retrieves the state transfer of the factory registered for the given plugin type.
	 *
	 * @param interfaceClass
	 *            the interface implemented by all the contributed classes
	 * @param pluginType
	 *            the key of the contributed class we want to instantiate
	 * @return the state transfer of the factory
	 *
	 * @param <T>
	 *            Parameterized interface type.
	 */
	private static <T extends IExtendedPluginValue> ITransfer createInstance(final Class<T> interfaceClass,
			final String pluginType) {
		// The plugin is looked up in the registry on every call, so each injection sees the
		// registry as it is at that moment.
		final IExtendedPlugin<T> plugin = Registry.getExtendedPlugin(interfaceClass);

		// If there is no extended plugin or the extended plugin has no keys
		if ((null == plugin) || (null == plugin.keys()) || plugin.keys().isEmpty()) {
			throw new IxdaRoRuntimeException(
					"The extended plugin associated with {0} does not exist or is empty.",
					interfaceClass);
		}

		// The keys are kept so the unknown-type message below can list every valid plugin type for
		// the interface.
		final Set<Object> keys = plugin.keys();
		if ((null == keys) || keys.isEmpty()) {
			throw new IxdaRoRuntimeException(
					"The extended plugin associated with {0} does not exist or is empty.",
					interfaceClass);
		}

		// The value is used as an IFactoryValue; a registered value of another kind fails here
		// with a ClassCastException.
		final IFactoryValue<T> factoryValue = (IFactoryValue<T>) plugin.valueOf(pluginType);
		if (null == factoryValue) {
			throw new IxdaRoRuntimeException(
					"Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.",
					pluginType,
					interfaceClass,
					keys);
		}
		// This only logs a warning. Injection still goes ahead on a factory that has already
		// produced instances.
		if (factoryValue.getInstantiationCount() > 0) {
			LOGGER.atWarn().log(() -> MessageUtil.formMessage("Extended plugin {0} for {1} is being injected with properties, but the underlying factory has already been used {2} times.",
					pluginType,
					interfaceClass,
					factoryValue.getInstantiationCount()));
		}
		// The injection targets the factory's state transfer, not a newly created instance.
		return factoryValue.getStateTransfer();
	}

	/**
	 * Injects a property to a given object.
	 *
	 * @param interfaceClass
	 *            the interface implemented by all the contributed classes
	 * @param pluginType
	 *            the key of the contributed class we want to instantiate
	 * @param property
	 *            the property to inject
	 * @param object
	 *            the object on which to inject the property
	 *
	 * @param <I>
	 *            the type of the target object
	 * @param <T>
	 *            the interface implemented by all the contributed classes
	 */
	public static <T extends IExtendedPluginValue, I> void inject(
			final Class<T> interfaceClass,
			final String pluginType,
			final String property,
			final I object) {
		// A missing or empty plugin, or an unknown plugin type, throws IxdaRoRuntimeException
		// before any property is injected.
		createInstance(interfaceClass, pluginType).inject(property, object);
	}

	/**
	 * Injects the properties to a given object.
	 *
	 * @param interfaceClass
	 *            the interface implemented by all the contributed classes
	 * @param pluginType
	 *            the key of the contributed class we want to instantiate
	 * @param object
	 *            the object on which to inject the properties
	 *
	 * @param <I>
	 *            the type of the target object
	 * @param <T>
	 *            the interface implemented by all the contributed classes
	 */
	public static <T extends IExtendedPluginValue, I> void inject(
			final Class<T> interfaceClass,
			final String pluginType,
			final I object) {
		// Same lookup and failures as the single-property overload, but every property the
		// transfer holds is injected.
		createInstance(interfaceClass, pluginType).inject(object);
	}

}
