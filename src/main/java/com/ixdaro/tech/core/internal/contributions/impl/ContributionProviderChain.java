/*
 * Combines several contribution providers into one. Single-contribution lookups ask each provider
 * in chain order and return the first non-null answer, so earlier providers take precedence. List
 * lookups concatenate every provider's list in chain order. An empty chain yields null for single
 * lookups and an empty list for list lookups.
 */
package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Provides a chained list of contribution providers. */
public class ContributionProviderChain implements IContributionProvider {

	protected List<IContributionProvider> chain;

	public ContributionProviderChain(final IContributionProvider... chain) {
		// Arrays.asList gives a fixed-size list backed by the varargs array, so entries can be
		// replaced but not added or removed.
		this.chain = Arrays.asList(chain);
	}

	@Override
	public ITypeContribution getTypeContribution(final Class<?> intf) {
		// Stops at the first provider that knows the interface; later providers are never
		// consulted for it.
		for (final IContributionProvider provider : chain) {
			final ITypeContribution c = provider.getTypeContribution(intf);
			if (c != null) {
				return c;
			}
		}
		// Null also results when no provider knows the interface.
		return null;
	}

	@Override
	public <T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(
			final Class<T> intf) {
		for (final IContributionProvider provider : chain) {
			final IExtendedPluginContribution c = provider.getExtendedPluginContribution(intf);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	@Override
	public <T extends IPluginValue> IPluginContribution getPluginContribution(final Class<T> intf) {
		for (final IContributionProvider provider : chain) {
			final IPluginContribution c = provider.getPluginContribution(intf);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	@Override
	public <T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(final Class<T> intf) {
		// A fresh list is built on each call, so callers never receive a provider's internal list
		// and never receive null.
		final List<IPluginValueContribution> list = new ArrayList<>();
		for (final IContributionProvider provider : chain) {
			final List<IPluginValueContribution> sub = provider.getPluginValueContributions(intf);
			// Providers may return null for an unknown interface, as ContributionProvider does.
			// For example, A returning [x], B null and C [y, z] gives [x, y, z].
			if (sub != null) {
				list.addAll(sub);
			}
		}
		return list;
	}

	@Override
	public <T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(
			final Class<T> intf) {
		final List<IExtendedPluginValueContribution> list = new ArrayList<>();
		for (final IContributionProvider provider : chain) {
			final List<IExtendedPluginValueContribution> sub = provider.getExtendedPluginValueContributions(
					intf);
			if (sub != null) {
				list.addAll(sub);
			}
		}
		return list;
	}

}
