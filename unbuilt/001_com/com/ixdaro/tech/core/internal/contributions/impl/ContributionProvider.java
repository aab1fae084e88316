package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.avinternal.contributions.IContribution;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provider of contributions.  */
public class ContributionProvider implements IContributionProvider {

	/** Class Logger */
	private static final Logger LOGGER = LoggerSwitcher.select(TechLoggerConstants.REGISTRY_LOGGER, LoggerFactory.getLogger(ContributionProvider.class));

	/** Type contributions. */
	protected ConcurrentMap<Class<?>, ITypeContribution> types = new ConcurrentHashMap<>();

	/** Plugin contributions. */
	protected ConcurrentMap<Class<?>, IPluginContribution> plugins = new ConcurrentHashMap<>();

	/** Plugin value contributions, backed by a list with the most recent first. */
	protected ConcurrentMap<Class<?>, LinkedList<IPluginValueContribution>> pluginValues;

	/** Extended plugin contributions */
	protected ConcurrentMap<Class<?>, IExtendedPluginContribution> extendedPlugins = new ConcurrentHashMap<>();

	/** Extended Plugin value contributions, backed by a list with the most recent first. */
	protected ConcurrentMap<Class<?>, LinkedList<IExtendedPluginValueContribution>> extendedPluginValues;

	/** Default Constructor. */
	public ContributionProvider() {
		// The value maps start empty; the getters return null, not an empty list, for an interface
		// never contributed.
		super();

		this.pluginValues = new ConcurrentHashMap<>();
		this.extendedPluginValues = new ConcurrentHashMap<>();

	}

	/**
	 * Dispatches a contribution to the matching contribute method.
	 *
	 * <p>Null or unsupported contributions are only logged.
	 *
	 * @param contribution contribution to contribute
	 */
	public void contribute(final IContribution contribution) {
		// Extended cases come before their plain counterparts because an extended contribution may
		// also match the plain type; reordering would send it to the wrong map.
		switch (contribution) {
			case final ITypeContribution typeContribution -> contributeTypeContribution(typeContribution);
			case final IExtendedPluginContribution extendedPluginContribution ->
				contributeExtendedPluginContribution(extendedPluginContribution);
			case final IPluginContribution pluginContribution -> contributePluginContribution(pluginContribution);
			case final IExtendedPluginValueContribution extendedPluginValueContribution ->
				contributeExtendedPluginValueContribution(extendedPluginValueContribution);
			case final IPluginValueContribution pluginValueContribution ->
				contributePluginValueContribution(pluginValueContribution);
			case null, default -> LOGGER.atWarn().log(() -> MessageUtil.formMessage("Unsupported contribution: {0}", contribution));
		}
	}

	/**
	 * Contributes a {@link ITypeContribution}.
	 * <p>
	 * If a contribution already exists with the same interface then the new contribution supersedes the previous.
	 * 
	 * @param typeContribution contribution to contribute
	 */
	public void contributeTypeContribution(final ITypeContribution typeContribution) {
		// Throws if the interface is null, since ConcurrentHashMap rejects null keys.
		final ITypeContribution previous = types.put(typeContribution.getInterface(), typeContribution);
		if (previous != null) {
			LOGGER.atInfo().log(() -> MessageUtil.formMessage("Replacing {0} with {1}", previous, typeContribution));
		}
	}

	/**
	 * Contributes a {@link IPluginContribution}.
	 * <p>
	 * If a contribution already exists with the same interface then the new contribution supersedes the previous.
	 * 
	 * @param pluginContribution contribution to contribute
	 */
	public void contributePluginContribution(final IPluginContribution pluginContribution) {
		final IPluginContribution previous = plugins.put(pluginContribution.getInterface(), pluginContribution);
		if (previous != null) {
			LOGGER.atInfo().log(() -> MessageUtil.formMessage("Replacing {0} with {1}", previous, pluginContribution));
		}
	}

	/**
	 * Contributes a {@link IExtendedPluginContribution}.
	 * <p>
	 * If a contribution already exists with the same interface then the new contribution supersedes the previous.
	 * 
	 * @param extendedPluginContribution contribution to contribute
	 */
	public void contributeExtendedPluginContribution(final IExtendedPluginContribution extendedPluginContribution) {
		final IExtendedPluginContribution previous = extendedPlugins.put(extendedPluginContribution.getInterface(),
				extendedPluginContribution);
		if (previous != null) {
			LOGGER.atInfo().log(() -> MessageUtil.formMessage("Replacing {0} with {1}", previous, extendedPluginContribution));
		}
	}

	/**
	 * Contributes a {@link IPluginValueContribution}.
	 * 
	 * @param pluginValueContribution contribution to contribute
	 */
	public void contributePluginValueContribution(final IPluginValueContribution pluginValueContribution) {
		// Plugin values accumulate instead of replacing; the newest is placed first.
		LinkedList<IPluginValueContribution> list = pluginValues.get(pluginValueContribution.getInterface());

		// putIfAbsent returns the already mapped list if another one was registered
		// in the meantime, in which case that list is used.
		if (list == null) {
			list = new LinkedList<>();
			// putIfAbsent keeps the first list registered, so concurrent callers never lose each
			// other's list.
			final LinkedList<IPluginValueContribution> previous = pluginValues.putIfAbsent(pluginValueContribution.getInterface(), list);
			list = (previous != null ? previous : list);
		}

		// LinkedList is not thread safe, so concurrent adds to the same interface's list are not
		// protected.
		list.addFirst(pluginValueContribution);
	}

	/**
	 * Contributes a {@link IExtendedPluginValueContribution}.
	 * 
	 * @param extendedPluginValueContribution contribution to contribute
	 */
	public void contributeExtendedPluginValueContribution(final IExtendedPluginValueContribution extendedPluginValueContribution) {
		LinkedList<IExtendedPluginValueContribution> list = extendedPluginValues.get(extendedPluginValueContribution.getInterface());

		if (list == null) {
			list = new LinkedList<>();
			final LinkedList<IExtendedPluginValueContribution> previous = extendedPluginValues
					.putIfAbsent(extendedPluginValueContribution.getInterface(), list);
			list = previous != null ? previous : list;
		}

		list.addFirst(extendedPluginValueContribution);
	}

	@Override
	public <T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(
			final Class<T> intf) {
		return extendedPlugins.get(intf);
	}

	@Override
	public <T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(
			final Class<T> intf) {
		// The stored list is returned directly, so callers can see or make later changes to it.
		return extendedPluginValues.get(intf);
	}

	@Override
	public <T extends IPluginValue> IPluginContribution getPluginContribution(final Class<T> intf) {
		return plugins.get(intf);
	}

	@Override
	public <T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(final Class<T> intf) {
		return pluginValues.get(intf);
	}

	@Override
	public ITypeContribution getTypeContribution(final Class<?> intf) {
		return types.get(intf);
	}
}
