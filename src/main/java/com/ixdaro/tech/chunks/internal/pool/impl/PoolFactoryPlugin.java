package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.chunks.internal.pool.IPoolFactory;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * The plugin of the pool factories, holding the {@link DefaultPoolFactory}.
 */
public class PoolFactoryPlugin extends Plugin<IPoolFactory> {

	public PoolFactoryPlugin() {
		super();
		// The default factory is added at construction, so getFactory can fall back to it under
		// the default key.
		add(new DefaultPoolFactory());
	}

	/**
	 * @param key the key of a pool factory
	 * @return the pool factory of that key in the registry; the default factory when the registry
	 *         holds none under that key (no monitored pool factory is contributed in this tree)
	 */
	public static IPoolFactory getFactory(final String key) {
		final IPlugin<IPoolFactory> plugin = Registry.getPlugin(IPoolFactory.class);
		final IPoolFactory factory = plugin.valueOf(key);
		// The result is null only when the registry holds no factory under either key.
		return factory != null ? factory : plugin.valueOf(IPoolFactory.DEFAULT_POOL_FACTORY_PLUGIN_KEY);
	}

}
