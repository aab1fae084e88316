/*
 * Names a comparator by its registry plug-in key, optionally with order descriptions for
 * successive levels of ordering. deepCopy rebuilds the list using each order's own deepCopy.
 * equals and hashCode compare both the key and the list, while toString prints only the key.
 * validate checks the key against the IComparator entries of the Registry. The setters return
 * this, so calls can be chained.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorOrderDescription;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal implementation of {@link IComparatorDescription}
 */
public final class ComparatorDescription implements IComparatorDescription {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 851320102135L;

	/**
	 * Unique key of the comparator in the class registry
	 */
	private String pluginKey;

	/**
	 * List of {@link IComparatorOrderDescription descriptions} of the different levels of ordering
	 */
	private List<IComparatorOrderDescription> orders;

	/**
	 * Default constructor.
	 */
	public ComparatorDescription() {
	}

	/**
	 * Constructor.
	 *
	 * @param pluginKey Plug-in key of the comparator
	 */
	public ComparatorDescription(final String pluginKey) {
		this.pluginKey = pluginKey;
	}

	/** {@inheritDoc} */
	@Override
	public ComparatorDescription deepCopy() {
		// A null orders list stays null in the copy. A non-null list, even an empty one, becomes a
		// new ArrayList of copies, so changing the copy's list or its orders leaves this
		// description unchanged.
		final ComparatorDescription description = new ComparatorDescription(pluginKey);

		if (orders != null) {
			final List<IComparatorOrderDescription> comparatorOrders = new ArrayList<>();
			for (final IComparatorOrderDescription order : orders) {
				comparatorOrders.add(order.deepCopy());
			}
			description.setOrders(comparatorOrders);
		}
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	/** {@inheritDoc} */
	@Override
	public ComparatorDescription setPluginKey(final String pluginKey) {
		this.pluginKey = pluginKey;
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public List<IComparatorOrderDescription> getOrders() {
		// Returns the stored list itself, so changes made by the caller are seen by this
		// description and by equals.
		return orders;
	}

	/** {@inheritDoc} */
	@Override
	public ComparatorDescription setOrders(final List<IComparatorOrderDescription> orders) {
		this.orders = orders;
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Only the key is printed, so two descriptions that differ only in their orders look
		// identical in logs.
		return pluginKey;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((orders == null) ? 0 : orders.hashCode());
		result = (prime * result) + ((pluginKey == null) ? 0 : pluginKey.hashCode());
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ComparatorDescription other = (ComparatorDescription) obj;
		if (orders == null) {
			if (other.orders != null) {
				return false;
			}
		} else if (!orders.equals(other.orders)) {
			return false;
		}
		// Reached only once the orders lists match. Two null keys are equal; otherwise String
		// equality decides.
		if (pluginKey == null) {
			return other.pluginKey == null;
		}
		return pluginKey.equals(other.pluginKey);
	}

	/** {@inheritDoc} */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// The null check comes first, so the registry is never asked about a null key. An unknown
		// key fails with a message listing the registry's available keys.
		if (pluginKey == null) {
			throw new DescriptionException("The pluginKey must not be null.");
		}

		if (!Registry.getExtendedPlugin(IComparator.class).isValid(pluginKey)) {
			throw new DescriptionException(
					"The pluginKey {0} does not define a valid comparator. Available comparators: {1}",
					pluginKey,
					Registry.getExtendedPlugin(IComparator.class).keys());
		}
	}
}
