/*
 * Resolves interfaces to implementation factories, plugins and extended plugins from a
 * contribution provider, creating each one on its first request and caching it in a concurrent
 * map. Type factories live in one map keyed by interface, while a second map points each
 * implementation back to its interface; getTypeFactory and setType keep both in step. Plugins and
 * extended plugins are built, filled from their value contributions and only then put in their
 * map, so a cached plugin is always a loaded one. Every lookup and update except the name
 * accessors runs under a single reentrant lock, which lets create call getTypeFactory while
 * already holding it.
 */
package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactory;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.contributions.impl.ContributionProviderChain;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.registry.IRegistry;
import com.ixdaro.tech.core.private_.contributions.ServiceProviderContributionProvider;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Implementation for {@link IRegistry}. Provide standard registry
 * implementation connecting to Java ServiceProvider mechanism.
 */
public class StandardRegistry implements IRegistry {

	/**
	 * Every log call in this class passes both loggers to LoggerSwitcher.select.
	 */
	private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;

	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(StandardRegistry.class);

	/**
	 * Serialises the check-then-create sequences so two threads cannot build and load the same
	 * plugin or factory at once; it must be reentrant because create calls getTypeFactory while
	 * holding it.
	 */
	private final Lock lock = new ReentrantLock();

	/** The registry name */
	private String name = "Default Registry";

	/** The contribution provider */
	protected IContributionProvider provider;

	/**
	 * Interface to factory, filled lazily from type contributions or replaced by setType.
	 */
	private final ConcurrentMap<Class,IFactory> typeFactories = new ConcurrentHashMap<>();

	/**
	 * Reverse map from implementation class to interface, read by getTypeInterface and scanned by
	 * findImplementation.
	 */
	@SuppressWarnings("rawtypes")
	private final ConcurrentMap<Class, Class>     typeInterfaces   = new ConcurrentHashMap<>();

	/**
	 * Keyed by the plugin's defining interface, which is set to the requested interface before
	 * registration.
	 */
	@SuppressWarnings("rawtypes")
	private final ConcurrentMap<Class, IPlugin>   plugins          = new ConcurrentHashMap<>();

	/**
	 * Keyed by the interface passed to getExtendedPlugin.
	 */
	@SuppressWarnings("rawtypes")
	private final ConcurrentMap<Class, IExtendedPlugin> extendedPlugins = new ConcurrentHashMap<>();

	/**
	 * Creates a new StandardRegistry.
	 */
	public StandardRegistry() {
		this(null);
	}

	/**
	 * Creates a new StandardRegistry.
	 *
	 * @param provider {@link IContributionProvider} that contain contribution for plugins and types.
	 */
	public StandardRegistry(IContributionProvider provider) {
		// A given provider is placed first in the chain, so the service-provider lookup is only
		// the fall-back.
		if ( provider == null )
			this.provider = new ServiceProviderContributionProvider();
		else // Enables checking a fall-back on service provider if needed
			this.provider = new ContributionProviderChain(provider,
															new ServiceProviderContributionProvider());
	}

	/**
	 * Gets factory that automatically instantiate Type from its interface.
	 * The type factory must be associated with contribution before being returned.
	 */
	@Override
	public <T, U extends T> IFactory<U> getTypeFactory(Class<T> intf) {
		lock.lock();
		try {
			// putIfAbsent keeps any factory already stored, so the first factory cached for an
			// interface is the one every caller gets.
			IFactory<U> factory = typeFactories.get(intf);
			if ( factory == null ) {
				ITypeContribution c = provider.getTypeContribution(intf);
				if ( c != null ) {
					factory = new Factory<>(c.getImplementationClass());
					IFactory previousFactory = typeFactories.putIfAbsent(intf,factory);
					if (previousFactory != null) {
						factory = previousFactory;
					}
					// Records the reverse mapping so getTypeInterface also answers for contributed
					// implementations, not only for ones set through setType.
					typeInterfaces.put(c.getImplementationClass(),intf);
				}
			}
			// Null when nothing is cached and no type contribution exists; create turns that into
			// an exception.
			return factory;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates an instance of type specified by interface.
	 *
	 */
	@Override
	public <T, U extends T> U create(Class<T> intf, Object... initParams) {
		lock.lock();
		try {
			IFactory<U> factory = getTypeFactory(intf);
			if ( factory == null ) // Type not registered
				throw new IxdaRoRuntimeException("Missing Type contribution for " + intf);

			// The instance is built while the lock is held, so creations through this registry run
			// one at a time.
			return factory.create(initParams);
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IPluginValue, U extends T> IPlugin<U> getPlugin(Class<T> intf) {
		lock.lock();
		try {

			try {
				IPlugin plugin = plugins.get(intf);
				// If contribution lookup or loading throws, nothing is cached and the next call
				// tries again from scratch.
				if ( plugin == null ) {
					IPluginContribution c = provider.getPluginContribution(intf);
					if ( c != null ) {
						plugin = instantiatePluginFromContribution(intf, c);
						loadPluginWithValues(intf, plugin);
					}
					else { // Default plugin implementation
						// Without a plugin contribution a plain Plugin is used, but it is still
						// filled from the value contributions.
						plugin = new Plugin<T>();
						plugin.setDefiningInterface(intf);
						loadPluginWithValues(intf, plugin);
					}

					// An empty plugin is only reported at debug level; it is still cached and
					// returned.
					if (plugin.keys().isEmpty()) {
						IPlugin finalPlugin = plugin;
						LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atDebug().log(() -> MessageUtil.formMessage("After initialization {0} does not contain any plugin value.", finalPlugin));
					}

					plugin = registerPlugin(plugin);
				}
				return plugin;

			}
			catch (IllegalAccessException | InstantiationException | ClassCastException | NoSuchMethodException
				| InvocationTargetException e) {
				// ClassCastException here comes from a contributed class that is not an IPlugin or
				// a value that is not an IPluginValue.
				throw new IxdaRoRuntimeException(e);
			}
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	private<T extends IPluginValue> IPlugin registerPlugin(IPlugin plugin) {
		// Uses the defining interface as key, unlike registerExtendedPlugin, which uses the
		// requested interface.
		IPlugin<T> previousPlugin = plugins.putIfAbsent(plugin.getDefiningInterface(),plugin);
		return ( previousPlugin != null ) ? previousPlugin : plugin;
	}

	private static<T extends IPluginValue> IPlugin instantiatePluginFromContribution(Class<T> intf, IPluginContribution c)
			throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// The contributed class needs a no-argument constructor, otherwise NoSuchMethodException
		// reaches getPlugin and is wrapped.
		IPlugin plugin = (IPlugin)c.getImplementationClass().getDeclaredConstructor().newInstance();
		plugin.setDefiningInterface(intf);
		return plugin;
	}

	@SuppressWarnings("unchecked")
	private<T extends IPluginValue> void loadPluginWithValues(Class<T> intf, IPlugin plugin)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Initialize the content
		List<IPluginValueContribution> values = provider.getPluginValueContributions(intf);
		// A null list means the plugin stays empty.
		if ( values != null ) {
			// Add starting from last items of the list.
			for ( int i=values.size()-1; i>=0; i-- ) {
				// Walking from the end means that for contributions [A, B, C] the adds run C, then
				// B, then A.
				IPluginValueContribution value = values.get(i);
				try {
					// Each value class needs a no-argument constructor.
					IPluginValue pv = (IPluginValue)value.getImplementationClass()
														 .getDeclaredConstructor()
														 .newInstance();
					IPluginValue previous = plugin.add(pv);
					if (previous != null) {
						// A non-null previous value is logged at TRACE when it equals the new one,
						// otherwise at INFO as a real replacement.
						final Level level = previous.equals(pv) ? Level.TRACE : Level.INFO;
						LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atLevel(level).log(() -> MessageUtil.formMessage("In {0}, replaced {1} by {2}",plugin , previous , pv));
					}
				}
				catch ( InstantiationException ie ) {
					// Only InstantiationException is wrapped here with the contribution named;
					// other reflective failures reach getPlugin and are wrapped there without it.
					throw new IxdaRoRuntimeException("Could not instantiate plugin value for " + value,	ie);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IExtendedPluginValue, U extends T> IExtendedPlugin<U> getExtendedPlugin(Class<T> intf) {
		lock.lock();
		try {

			try {
				IExtendedPlugin plugin = extendedPlugins.get(intf);
				if ( plugin == null ) {
					IExtendedPluginContribution c = provider.getExtendedPluginContribution(intf);
					if ( c != null ) {
						plugin = instantiateExtendedPluginFromContribution(intf, c);
						loadExtendedPluginWithValues(intf, plugin);
					}
					else { // Default plugin implementation
						plugin = new ExtendedPlugin<T>();
						plugin.setDefiningInterface(intf);
						loadExtendedPluginWithValues(intf, plugin);
					}

					// As for plain plugins, an empty result is only logged and still cached.
					if (plugin.keys().isEmpty()) {
						IExtendedPlugin finalPlugin = plugin;
						LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atDebug().log(() -> MessageUtil.formMessage("After initialization {0} does not contain any plugin value.", finalPlugin));
					}

					plugin = registerExtendedPlugin(intf,plugin);
				}
				return plugin;

			}
			catch (IllegalAccessException | InstantiationException | ClassCastException | NoSuchMethodException
				| InvocationTargetException e) {
				throw new IxdaRoRuntimeException(e);
			}
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	private<T extends IExtendedPluginValue> IExtendedPlugin registerExtendedPlugin(Class<T> intf,
																					  IExtendedPlugin plugin) {
		IExtendedPlugin<T> previousPlugin = extendedPlugins.putIfAbsent(intf,plugin);
		return ( previousPlugin != null ) ? previousPlugin : plugin;
	}

	@SuppressWarnings("unchecked")
	private<T extends IExtendedPluginValue> void loadExtendedPluginWithValues(Class<T> intf, IExtendedPlugin plugin)
				throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Initialize the content
		List<IExtendedPluginValueContribution> values = provider.getExtendedPluginValueContributions(intf);
		if ( values != null ) {
			// Add starting from last items of the list.
			for ( int i=values.size()-1; i>=0; i-- ) {
				IExtendedPluginValueContribution value = values.get(i);
				IFactoryValue<?> pv;
				// A class that is already an IFactoryValue is instantiated directly; any other
				// class is wrapped in a FactoryValue built from the contribution's key and
				// description, so the plugin holds factories rather than finished instances.
				if ( IFactoryValue.class.isAssignableFrom(value.getImplementationClass())) {
					pv = (IFactoryValue<?>)value.getImplementationClass().getDeclaredConstructor().newInstance();
				}
				else {
					pv = new FactoryValue<>(value.getKey(), value.getDescription(), value.getImplementationClass() );
				}
				// A non-null previous value is logged at TRACE when equal to the new one,
				// otherwise at INFO.
				IFactoryValue previous = (IFactoryValue)plugin.add(pv);
				if (previous != null) {
					final Level level = previous.equals(pv) ? Level.TRACE : Level.INFO;
					LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atLevel(level).log(() -> MessageUtil.formMessage("In {0}, replaced {1} by {2}",plugin , previous , pv));
				}
			}
		}
	}

	private static<T extends IExtendedPluginValue> IExtendedPlugin instantiateExtendedPluginFromContribution(Class<T> intf,
																												IExtendedPluginContribution c)
			throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		IExtendedPlugin plugin;
		// Needs a no-argument constructor, like the plain plugin case.
		plugin = (IExtendedPlugin)c.getImplementationClass().getDeclaredConstructor().newInstance();
		plugin.setDefiningInterface(intf);
		return plugin;
	}

	@Override
	public String getName() {
		// Name access takes no lock.
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<?> getTypeInterface(Class<?> impl) {
		lock.lock();
		try {
			// Null for any implementation never registered through a type contribution or setType.
			return typeInterfaces.get(impl);
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T, U extends T> void setType(Class<T> intf, Class<U> impl) {
		lock.lock();
		try {
			// Finds the implementation currently mapped to the interface, or null when there is
			// none.
			Class previousImpl = findImplementation(intf);
			// Stored before the comparison so the reverse mapping exists in the unchanged case
			// too.
			typeInterfaces.put(impl, intf);
			// Class objects are compared by identity; when the implementation is the same, the
			// existing factory is kept.
			if (previousImpl == impl) {
				LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atDebug().log(() -> MessageUtil.formMessage("The implementation for type {0} has not changed. It remains {1}", intf.getName(), impl.getName()));
			}
			else {
				Factory<U> factory = new Factory<>(impl);
				// Replaces any factory for the interface, including one that getTypeFactory
				// created from a contribution.
				typeFactories.put(intf,factory);
				if (previousImpl == null) {
					LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atDebug().log(() -> MessageUtil.formMessage("The implementation for type {0} has been set to {1}", intf.getName(), impl.getName()));
				} else {
					// Example: setType(I, A) then setType(I, B) finds A, maps B to I, installs a
					// factory for B and drops A, so findImplementation returns B afterwards.
					typeInterfaces.remove(previousImpl);
					LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atInfo().log(() -> MessageUtil.formMessage("The implementation for type {0} has been changed from {1} to {2}", intf.getName(), previousImpl.getName(), impl.getName()));
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("rawtypes")
	private Class findImplementation(Class<?> intf) {
		// Linear scan of the reverse map; if several implementations point to the same interface,
		// the first one met in iteration order is returned.
		for (Map.Entry<Class, Class> entry : typeInterfaces.entrySet()) {
			if (entry.getValue() == intf) {
				return entry.getKey();
			}
		}
		return null;
	}

}
