package com.ixdaro.tech.core.avinternal.contributions;

import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

import java.util.Collections;
import java.util.Set;

/**
 * This interface allows to contribute to the registry using a Java way.
 * Every method is provided with a default value to be easily implemented
 *
 */
public interface IRegistryContributor {

	/**
	 * Default description that can be used
	 */
	String DEFAULT_DESCRIPTION = "Default";

	/**
	 * Get the type Contributions of this contributor
	 *
	 * @return the type contributions
	 */
	default Set<ITypeContribution> getTypeContributions() {
		// The defaults return immutable empty sets, so a contributor overrides only the kinds it
		// contributes and never returns null.
		return Collections.emptySet();
	}

	/**
	 * Get the plugin contributions of this contributor
	 *
	 * @return the plugin contributions
	 */
	default Set<IPluginContribution> getPluginContributions() {
		return Collections.emptySet();
	}

	/**
	 * Get the plugin value contributions of this contributor
	 *
	 * @return the plugin value contributions
	 */
	default Set<IPluginValueContribution> getPluginValueContributions() {
		return Collections.emptySet();
	}

	/**
	 * Get the extended plugin contributions of this contributor
	 *
	 * @return the extended plugin contributions
	 */
	default Set<IExtendedPluginContribution> getExtendedPluginContributions() {
		return Collections.emptySet();
	}

	/**
	 * Get the extended plugin value contributions of this contributor
	 *
	 * @return the extended plugin value contributions
	 */
	default Set<IExtendedPluginValueContribution> getExtendedPluginValueContributions() {
		return Collections.emptySet();
	}

	/**
	 * Get the priority of this contributor.
	 *
	 * @return the contributor priority. 0 by default
	 */
	default float getPriority() {
		// The default priority is 0; override it to change this contributor's priority relative to
		// others.
		return 0f;
	}

	/**
	 * Create a {@link IExtendedPluginContribution} from its interface and the
	 * default implementation
	 *
	 * @param intf the interface associated to the contribution
	 *
	 * @return the base extended plugin contribution
	 */
	default IExtendedPluginContribution baseExtendedPluginContribution(final Class<?> intf) {
		// Each call builds a new contribution with ExtendedPlugin as the implementation and the
		// "Default" description; only the interface varies.
		return new ExtendedPluginContribution(intf, ExtendedPlugin.class, DEFAULT_DESCRIPTION);
	}

	/**
	 * Create a {@link IPluginContribution} from its interface and the default
	 * implementation
	 *
	 * @param intf the interface associated to the contribution
	 *
	 * @return the base plugin contribution
	 */
	default IPluginContribution basePluginContribution(final Class<?> intf) {
		// Same as the extended variant, but with Plugin as the implementation class.
		return new PluginContribution(intf, Plugin.class, DEFAULT_DESCRIPTION);
	}

}
