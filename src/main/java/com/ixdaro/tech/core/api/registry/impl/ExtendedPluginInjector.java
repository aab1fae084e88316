package com.ixdaro.tech.core.api.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.ITransfer;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.log.MessagesComposer;

import java.util.Set;
import java.util.logging.Logger;

/**
 * Helper class used to inject objects with the configuration of extension points.<br>
 * The principle of extension points is to allow for the configuration of objects when their class is
 * instantiated rather than during their creation.<br>
 * To configure a class implementing interface A, two things are required:
 * <ul>
 * <li>A plugin registered with the interface key {@code Class<A>}</li>
 * <li>A plugin value implementing {@link IFactoryValue} and implementing any <b>deducible</b>
 * interface of A (for example, if A implements B, a plugin registered with interface {@code Class<B>? extends Class<A>}
 * and implementing any of the getInstance methods)</li>
 * <ul/>
 *
 */
public final class ExtendedPluginInjector {

	/** IxdaRo technical classes logger. */
	private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;

	/**
	 * Second logger handed to LoggerSwitcher together with LOGGER when the reuse warning below is
	 * emitted.
	 */
	private static final Logger OLD_LOGGER = MessagesComposer.getLogger(ExtendedPluginInjector.class);

	/** Private constructor. */
	private ExtendedPluginInjector() {
		// private constructor.
	}

	/**
	 * Creates an instance {@link ITransfer} for a given plugin and plugin key.
	 *
	 * @param interfaceClass the interface key of the plugin
	 * @param pluginType the type of plugin implementation
	 * @return an instance of {@link ITransfer} enabling the injection of any given object
	 */
	private static <T extends IExtendedPluginValue> ITransfer createInstance(final Class<T> interfaceClass, final String pluginType) {
		// A missing plugin, null keys and an empty key set all fail with the same exception,
		// before any value lookup.
		IExtendedPlugin<T> plugin = Registry.getExtendedPlugin(interfaceClass);
		if(plugin == null || plugin.keys() == null || plugin.keys().isEmpty()) {
			throw new IxdaRoRuntimeException("The extended plugin associated with {0} does not exist or is empty.", interfaceClass);
		}
		final Set<Object> keys = plugin.keys();
		if (keys == null || keys.isEmpty()) {
			throw new IxdaRoRuntimeException("The extended plugin associated with {0} does not exist or is empty.", interfaceClass);
		}
		// An unknown type yields null and is reported with every registered key.
		final IFactoryValue<T> factoryValue = plugin.valueOf(pluginType);
		if (factoryValue == null) {
			throw new IxdaRoRuntimeException("Unknown plugin type: {0}. "
					+ "The plugin types associated to {1} are: {2}.", pluginType, interfaceClass, keys);
		}
		// Injecting after the factory has already produced instances only warns. Those earlier
		// instances were configured without these properties, but the transfer is still returned.
		if (factoryValue.getInstantiationCount() > 0) {
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER,
					() -> MessageUtil.formMessage("Extended plugin {0} for {1} is being injected with properties, but the underlying factory has already been used {2} times.", pluginType, interfaceClass, factoryValue.getInstantiationCount()));
		}
		// The ITransfer comes from the factory value itself, so injected state is whatever that
		// factory exposes.
		return factoryValue.getStateTransfer();
	}

	/**
	 * Injects any object with the configuration of a specific extension point.
	 *
	 * @param interfaceClass the interface key of the plugin
	 * @param pluginType the type of the plugin registered with the interface key
	 * @param property the name of the property to inject on the object, as defined by {@link IFactoryValue#keys()}
	 * @param object the object to inject with the value given for the property
	 * @param <I> the type of object to inject
	 */
	public static <T extends IExtendedPluginValue, I> void inject(final Class<T> interfaceClass, final String pluginType, final String property, final I object) {
		// Each call resolves the plugin again. Every lookup failure throws before the object is
		// touched.
		final ITransfer transfer = createInstance(interfaceClass, pluginType);
		transfer.inject(property, object);
	}

	/**
	 * Injects any object with the configuration of a specific extension point.
	 *
	 * @param interfaceClass the interface key of the plugin
	 * @param pluginType the type of the plugin registered with the interface key
	 * @param object the object to inject
	 * @param <I> the type of object to inject
	 */
	public static <T extends IExtendedPluginValue, I> void inject(final Class<T> interfaceClass, final String pluginType, final I object) {
		// Same resolution and checks as the property overload, but injects the whole state rather
		// than one property.
		final ITransfer transfer = createInstance(interfaceClass, pluginType);
		transfer.inject(object);
	}

}
