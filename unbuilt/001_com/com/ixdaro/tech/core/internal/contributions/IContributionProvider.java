package com.ixdaro.tech.core.internal.contributions;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.ITypeContribution;

import java.util.List;

/**
 * Provider of type, plugin and plugin value contributions.
 */
public interface IContributionProvider {
	/**
	 * Retrieves the {@link ITypeContribution} associated to the given class.
	 *
	 * @param intf The class space (locator)
	 * @return the contribution
	 */
	ITypeContribution getTypeContribution(Class<?> intf);

	/**
	 * Retrieves the {@link IPluginContribution} associated to the given class.
	 *
	 * @param intf The class space (locator)
	 * @return the contribution
	 */
	<T extends IPluginValue> IPluginContribution getPluginContribution(Class<T> intf);

	/**
	 * Retrieves the {@link IPluginValueContribution} associated to the given class.
	 *
	 * @param intf The class space (locator)
	 * @return the list of contributions
	 */
	<T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(Class<T> intf);

	/**
	 * Retrieves the {@link IExtendedPluginContribution} associated to the given class.
	 *
	 * @param intf The class space (locator)
	 * @return the contribution
	 */
	<T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(Class<T> intf);

	/**
	 * Retrieves the {@link IExtendedPluginValueContribution IExtendedPluginValueContributions}
	 * associated to the given class.
	 *
	 * @param intf The class space (locator)
	 * @return the list of contributions
	 */
	<T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(Class<T> intf);

}
