package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactory;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ContributionProviderChain;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.registry.IRegistry;
import com.ixdaro.tech.core.private_.contributions.ServiceProviderContributionProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A standard registry implements facilities for getting types and plugins. Type implementations
 * and {@link IPlugin}s implementations are to be contributed using the API of an
 * {@link IContributionProvider}.
 *
 */
public class StandardRegistry implements IRegistry {

	/** Class logger */
	private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;
	/** Old Class logger */
	private static final java.util.logging.Logger OLD_LOGGER = java.util.logging.Logger.getLogger(StandardRegistry.class.getName());

	/** Thread safety */
	private final Lock lock = new ReentrantLock();
	
    /** The name of this registry, for information purpose only */
	private String name = "Default Registry";
	
	/** The contribution provider */
	protected IContributionProvider provider;
	
	/**
	 * The factories, indexed by implemented interface.
	 */
	
	private ConcurrentMap<Class, IFactory> typeFactories = new ConcurrentHashMap<Class, IFactory>();
	
	/**
	 * The implemented interfaces, indexed by type implementation class.
	 */
	private ConcurrentMap<Class, Class> typeInterfaces = new ConcurrentHashMap<Class, Class>();
	
	/**
	 * The plugins, indexed by defining interface.
	 */
	private ConcurrentMap<Class, IPlugin> plugins = new ConcurrentHashMap<Class, IPlugin>();



	/**
	 * The extended plugins, indexed by defining interface.
	 */
	private ConcurrentMap<Class, IExtendedPlugin> extendedPlugins = new ConcurrentHashMap<Class, IExtendedPlugin>();

	/**
	 * Constructor for a Registry with its own contribution provider
	 */
	public StandardRegistry () {
		this (null);
	}

	/**
	 * Constructor for a Registry with a contribution provider provided by another registry
	 * @param provider the contribution provider, is <code>null</code> if none
	 */
	public StandardRegistry (IContributionProvider provider) {
		// Without a parent provider, only the service-provider contributions are consulted; with
		// one, the parent is chained ahead of the service-provider source.
		if (provider == null) {
			this.provider = new ServiceProviderContributionProvider();
		} else
			this.provider = new ContributionProviderChain (provider, new ServiceProviderContributionProvider());
	}
	

	/** {@inheritDoc}
	 * <p>Content registries are keyed by "real" Java types, e.g. IPoint.class (supposing IPoint is an interface).
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T,U extends T> IFactory<U> getTypeFactory(final Class<T> intf) {
		// The lock is reentrant, so create() can call this method while already holding it.
		lock.lock();
		try {
			IFactory<U> factory = typeFactories.get(intf);
			if (factory == null) {
				ITypeContribution c = provider.getTypeContribution(intf);
				if (c != null) {
					factory = new Factory<>((Class<U>) c.getImplementationClass());
					// Under the lock no other caller can insert first, but putIfAbsent keeps the
					// first registered factory if one ever exists, so callers share a single
					// factory instance per interface.
					IFactory<U> previousFactory = typeFactories.putIfAbsent(intf, factory);
					factory = previousFactory != null ? previousFactory : factory;
					// Records the reverse mapping, implementation class to interface, so
					// getTypeInterface can answer for lazily resolved types too.
					typeInterfaces.put(c.getImplementationClass(), intf);
				}
			}
			// Returns null when no contribution exists; nothing is cached in that case, so the
			// provider is asked again on the next call.
			return factory;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T,U extends T> U create(final Class<T> intf, final Object... initParams) {
		lock.lock();
		try {
			// Reentrant call: the lock is taken a second time by the same thread and released by
			// the inner finally.
			IFactory<U> factory = getTypeFactory(intf);
			if (factory == null) {
				throw new IxdaRoRuntimeException("Missing Type contribution for " + intf);
			}
			// Instantiation runs while the registry lock is held, so a constructor that calls back
			// into this registry works, but other threads wait for it.
			return factory.create(initParams);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends IPluginValue, U extends T> IPlugin<U> getPlugin (Class<T> intf) {
		lock.lock();
		try {
			IPlugin plugin;
			try {
				plugin = plugins.get(intf);
				if (plugin == null) {
					IPluginContribution c = provider.getPluginContribution(intf);
					if (c != null) {
						plugin = instantiatePluginFromContribution (intf, c);
						loadPluginWithValues (intf, plugin);
					} else {
						// Without a plugin contribution, a default Plugin is built, so getPlugin
						// never returns null and an interface with only value contributions still
						// gets a plugin.
						plugin = new Plugin<>();
						plugin.setDefiningInterface(intf);
						loadPluginWithValues (intf, plugin);
					}
					// An empty plugin is still registered and returned; it is only reported at
					// fine level.
					if (plugin.keys().isEmpty()) {
						final IPlugin finalPlugin = plugin;
						LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage("After initialization {0} does not contain any plugin value.", finalPlugin));
					}
					// The plugin is cached under its defining interface, which was set to intf
					// just above, so later lookups by intf hit this entry.
					plugin = registerPlugin(plugin);
				}
			} catch (IllegalAccessException|InstantiationException|ClassCastException|NoSuchMethodException|InvocationTargetException e) {
				// Reflection failures while building the plugin or its values are rethrown
				// unchecked; nothing is cached, so a later call retries.
				throw new IxdaRoRuntimeException (e);
			}
			return plugin;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sets the given plugin as the new reference. Returns the given plugin if successful (did not have an existing registered entry),
	 * otherwise returns the pre-existing registered entry.
	 * 
	 * @param plugin the plugin to register
	 * @return the registered plugin, either the given plugin or a pre-existing one
	 */
	private <T extends IPluginValue> IPlugin registerPlugin(IPlugin plugin) {
		IPlugin<T> previousPlugin = plugins.putIfAbsent(plugin.getDefiningInterface(), plugin);
		return previousPlugin != null ? previousPlugin : plugin;
	}

	private static <T extends IPluginValue> IPlugin instantiatePluginFromContribution (final Class<T> intf, final IPluginContribution c) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		IPlugin plugin;
		plugin = (IPlugin) c.getImplementationClass().getDeclaredConstructor().newInstance();
		plugin.setDefiningInterface(intf);
		return plugin;
	}

	/**
	 * Loads the given plugin with values from the contribution provider
	 * @param intf the intf defining the plugin
	 * @param plugin the plugin to be loaded
	 * @throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
	 */
	@SuppressWarnings("unchecked")
	private <T extends IPluginValue> void loadPluginWithValues(Class<T> intf, IPlugin plugin) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		List<IPluginValueContribution> values = provider.getPluginValueContributions(intf);
		if (values != null) {
			// Reverse list so that the first added contributions override the last ones.
			for (int i = values.size() - 1;i >= 0; i--) {
				final IPluginValueContribution value = values.get(i);
				IPluginValue pv;
				try {
					pv = (IPluginValue) value.getImplementationClass().getDeclaredConstructor().newInstance();
					final IPluginValue previous = plugin.add(pv);
					if (previous != null) {
						// A replacement by an equal value is logged at finer level, a replacement
						// by a different value at info level.
						LoggerSwitcher.log(OLD_LOGGER, LOGGER, previous.equals(pv) ? Level.FINER : Level.INFO, () -> MessageUtil.formMessage("In {0}, replaced {1} by {2}", plugin, previous, pv));
					}
				} catch (InstantiationException ie) {
					// Only InstantiationException is wrapped here; the other reflection exceptions
					// propagate and getPlugin wraps them.
					throw new IxdaRoRuntimeException("Could not instantiate plugin value for "+value, ie);
				}
			}
		}
	}


	/** 
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends IExtendedPluginValue, U extends T> IExtendedPlugin<U> getExtendedPlugin (final Class<T> intf) {
		lock.lock();
		try {
			IExtendedPlugin plugin;
			try {
				plugin = extendedPlugins.get(intf);
				if (plugin == null) {
					IExtendedPluginContribution c = provider.getExtendedPluginContribution(intf);
					if (c != null) {
						plugin = instantiateExtendedPluginFromContribution(intf, c);
						loadExtendedPluginWithValues (intf, plugin);
					} else {
						// Same fallback as getPlugin: a default ExtendedPlugin is built when no
						// extended plugin contribution exists.
						plugin = new ExtendedPlugin<>();
						plugin.setDefiningInterface(intf);
						loadExtendedPluginWithValues (intf, plugin);
					}
					if (plugin.keys().isEmpty()) {
						final IExtendedPlugin finalPlugin = plugin;
						LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage("After initialization {0} does not contain any plugin value.", finalPlugin));
					}
					// Extended plugins are registered under intf explicitly, unlike
					// registerPlugin, which reads the plugin's defining interface.
					plugin = registerExtendedPlugin(intf, plugin);
				}
			} catch (IllegalAccessException|InstantiationException|ClassCastException|NoSuchMethodException|InvocationTargetException e) {
				throw new IxdaRoRuntimeException (e);
			}
			return plugin;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Sets the given plugin as the new reference. Returns the given plugin if successful (did not have an existing registered entry),
	 * otherwise returns the pre-existing registered entry.
	 * 
	 * @param intf the interface defining the plugin
	 * @param plugin the extended plugin to register
	 * @return the registered plugin, either the given plugin or a pre-existing one
	 */
	@SuppressWarnings("unchecked")
	private <T extends IExtendedPluginValue> IExtendedPlugin registerExtendedPlugin(Class<T> intf, IExtendedPlugin plugin) {
		IExtendedPlugin<T> previousPlugin = extendedPlugins.putIfAbsent(intf, plugin);
		return previousPlugin != null ? previousPlugin : plugin;
	}
	
	/**
	 * Loads the given plugin with values from the contribution provider. If a plugin value to load is already in the
	 * plugin, replaces it.
	 * @param intf the intf defining the plugin
	 * @param plugin the extended plugin to be loaded
	 * @throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException
	 */
	@SuppressWarnings("unchecked")
	private <T extends IExtendedPluginValue> void loadExtendedPluginWithValues (Class<T> intf, IExtendedPlugin plugin) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		List<IExtendedPluginValueContribution> values = provider.getExtendedPluginValueContributions(intf);
		if (values != null) {
			// Reverse list so that the first added contributions override the last ones.
			for (int i = values.size() - 1; i >= 0; i--) {
				final IExtendedPluginValueContribution value = values.get(i);
				IFactoryValue<?> pv;
				// A contributed class that is itself a factory value is instantiated directly; any
				// other class is wrapped in a FactoryValue using the contribution's key and
				// description.
				if (IFactoryValue.class.isAssignableFrom(value.getImplementationClass())) {
					pv = (IFactoryValue<?>) value.getImplementationClass().getDeclaredConstructor().newInstance();
				} else {
					pv = new FactoryValue<>(value.getKey(), value.getDescription(), value.getImplementationClass());
				}
				final IFactoryValue previous = (IFactoryValue)plugin.add(pv);
				if (previous != null) {
					LoggerSwitcher.log(OLD_LOGGER, LOGGER, previous.equals(pv) ? Level.FINER : Level.INFO, () -> MessageUtil.formMessage("In {0}, replaced {1} by {2}", plugin, previous, pv));
				}
			}
		}
	}
	
	/**
	 * The implementation class needs an accessible no-argument constructor; otherwise
	 * NoSuchMethodException or IllegalAccessException is raised.
	 */
	private static <T extends IExtendedPluginValue> IExtendedPlugin instantiateExtendedPluginFromContribution (Class<T> intf, IExtendedPluginContribution c) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		IExtendedPlugin plugin;
		plugin = (IExtendedPlugin) c.getImplementationClass().getDeclaredConstructor().newInstance();
		plugin.setDefiningInterface(intf);
		return plugin;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName () {
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setName (String name) {
		this.name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getTypeInterface (Class<?> impl) {
		lock.lock();
		try {
			return typeInterfaces.get(impl);
		} finally {
			lock.unlock();
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public <T, U extends T> void setType(Class<T> intf, Class<U> impl) {
        lock.lock();
        try {
            // typeInterfaces is keyed by implementation class, as in getTypeFactory; the
            // previous implementation is the key currently mapped to intf.
            final Class previousImpl = typeInterfaces.entrySet().stream()
                .filter(entry -> entry.getValue() == intf)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
            if (previousImpl != null) {
                typeInterfaces.remove(previousImpl, intf);
            }
            typeInterfaces.put(impl, intf);
            // Identity comparison: setting the same class again keeps the existing factory and its
            // state.
            if (previousImpl == impl) {
                LoggerSwitcher.fine(
                    OLD_LOGGER,
                    LOGGER,
                    () -> MessageUtil.formMessage(
                        "The implementation for type {0} has not changed. It remains {1}",
                        intf.getName(),
                        impl.getName()));
            } else {
                final Factory<U> factory = new Factory<U>(impl);
                // Overwrites any factory cached by getTypeFactory, so later create calls use the
                // new implementation.
                typeFactories.put(intf, factory);
                if (previousImpl == null) {
                    LoggerSwitcher.fine(
                        OLD_LOGGER,
                        LOGGER,
                        () -> MessageUtil.formMessage(
                            "The implementation for type {0} has been set to {1}",
                            intf.getName(),
                            impl.getName()));
                } else {
                    LoggerSwitcher.info(
                        OLD_LOGGER,
                        LOGGER,
                        () -> MessageUtil.formMessage(
                            "The implementation for type {0} has been changed from {1} to {2}",
                            intf.getName(),
                            previousImpl.getName(),
                            impl.getName()));
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
