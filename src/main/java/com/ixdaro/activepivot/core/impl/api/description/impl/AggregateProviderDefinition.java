package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Definition of the global aggregate provider of a cube: the plugin key of its implementation
 * (JUST_IN_TIME, BITMAP, LEAF), its properties, its partitioning, and the partial providers it
 * delegates to.
 */
public class AggregateProviderDefinition implements IAggregateProviderDefinition {

	private static final long serialVersionUID = 60100L;

	/** Plugin key of the provider implementation. */
	protected String pluginKey;

	/** Properties of the provider, may be null. */
	protected Properties properties;

	/** The partial providers, never null. */
	protected List<IPartialProviderDefinition> partialProviders;

	/** The partitioning of the provider, null for the default one. */
	protected IPartitioningDescription partitioning;

	/** The filters on the levels of the provider. */
	protected IPartialProviderDefinition.IPartialProviderFilters filters = PartialProviderFilters.noFilter();

	public AggregateProviderDefinition() {
		// Every argument null: no key, no properties, an empty partial provider list and the
		// no-filter filters.
		this(null, null, null);
	}

	public AggregateProviderDefinition(final String pluginKey) {
		this(pluginKey, null, null);
	}

	/**
	 * @param pluginKey plugin key of the provider implementation
	 * @param properties properties of the provider, may be null
	 * @param partialProviders the partial providers, null for none
	 */
	public AggregateProviderDefinition(
			final String pluginKey,
			final Properties properties,
			final List<IPartialProviderDefinition> partialProviders) {
		this.pluginKey = pluginKey;
		this.properties = properties;
		// Copied so later changes to the caller's list never reach the definition; null becomes an
		// empty list.
		this.partialProviders = partialProviders == null ? new ArrayList<>() : new ArrayList<>(partialProviders);
	}

	@Override
	public String getPluginKey() {
		return this.pluginKey;
	}

	@Override
	public void setPluginKey(final String pluginKey) {
		this.pluginKey = pluginKey;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public AggregateProviderDefinition setProperties(final Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public List<IPartialProviderDefinition> getPartialProviders() {
		// Returns the internal list itself; adding to or removing from it changes this definition.
		return this.partialProviders;
	}

	/**
	 * Replaces the partial providers.
	 *
	 * @param partialProviders the partial providers, null for none
	 * @return this definition
	 */
	public AggregateProviderDefinition setPartialProviders(final List<? extends IPartialProviderDefinition> partialProviders) {
		// Accepts any subtype list and copies it into a new one, with the same null rule as the
		// constructor.
		this.partialProviders = partialProviders == null ? new ArrayList<>() : new ArrayList<>(partialProviders);
		return this;
	}

	@Override
	public IPartitioningDescription getPartitioningDescription() {
		return this.partitioning;
	}

	/**
	 * Sets the partitioning of the provider.
	 *
	 * @param partitioning the partitioning, null for the default one
	 * @return this definition
	 */
	public AggregateProviderDefinition setPartitioningDescription(final IPartitioningDescription partitioning) {
		this.partitioning = partitioning;
		return this;
	}

	@Override
	public IPartialProviderDefinition.IPartialProviderFilters getFilters() {
		return this.filters;
	}

	/**
	 * Sets the filters on the levels of the provider.
	 *
	 * @param filters the filters
	 * @return this definition
	 */
	public AggregateProviderDefinition setFilters(final IPartialProviderDefinition.IPartialProviderFilters filters) {
		this.filters = filters;
		return this;
	}

	/**
	 * @return the value of the {@value #RANGE_SHARING} property, or null when it is not set
	 */
	@Override
	@SuppressWarnings("removal")
	public Integer getRangeSharingLimit() {
		// Example: a value of " 12 " gives 12 after trimming, while "abc" throws
		// DescriptionException.
		final Object value = PropertiesUtil.getProperty(this.properties, RANGE_SHARING);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.toString().trim());
		} catch (final NumberFormatException e) {
			throw new DescriptionException("The " + RANGE_SHARING + " property must be an integer: " + value, e);
		}
	}

	/**
	 * Checks that the plugin key names a registered provider, then validates the partial
	 * providers, whose names must be distinct.
	 *
	 * @param parameters passed on to the partial providers
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Null is rejected before the registry lookup.
		if (this.pluginKey == null) {
			throw new DescriptionException("The plugin key of an aggregate provider must not be null.");
		}
		if (!Registry.getExtendedPlugin(IMultiVersionGlobalAggregateProvider.class).isValid(this.pluginKey)) {
			throw new DescriptionException("The value " + this.pluginKey
					+ " is not a valid aggregate provider key. Valid keys: "
					+ Registry.getExtendedPlugin(IMultiVersionGlobalAggregateProvider.class).keys());
		}
		// Called only for its check; a malformed range sharing value fails validation here.
		getRangeSharingLimit();
		// Can be null only when a subclass assigns the protected field directly.
		if (this.partialProviders != null) {
			final Set<String> names = new HashSet<>();
			for (final IPartialProviderDefinition partial : this.partialProviders) {
				// Each partial validates before its name is recorded, so a duplicate is reported
				// at its second occurrence. Two null names also count as a duplicate.
				partial.validate(parameters);
				if (!names.add(partial.getName())) {
					throw new DescriptionException("Two partial providers are named " + partial.getName());
				}
			}
		}
	}

	@Override
	public AggregateProviderDefinition clone() {
		try {
			// The shallow copy shares partitioning and filters by reference; properties and
			// partial providers are copied below.
			final AggregateProviderDefinition clone = (AggregateProviderDefinition) super.clone();
			clone.properties = PropertiesUtil.clone(this.properties);
			if (this.partialProviders != null) {
				final List<IPartialProviderDefinition> copy = new ArrayList<>(this.partialProviders.size());
				for (final IPartialProviderDefinition partial : this.partialProviders) {
					copy.add((IPartialProviderDefinition) partial.clone());
				}
				clone.partialProviders = copy;
			}
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Compares exact classes because the class is not final, so a subclass instance never
		// equals a base instance.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final AggregateProviderDefinition that = (AggregateProviderDefinition) o;
		return Objects.equals(this.pluginKey, that.pluginKey)
				&& Objects.equals(this.properties, that.properties)
				&& Objects.equals(this.partialProviders, that.partialProviders)
				&& Objects.equals(this.partitioning, that.partitioning)
				&& Objects.equals(this.filters, that.filters);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.pluginKey, this.properties, this.partialProviders, this.partitioning, this.filters);
	}

	@Override
	public String toString() {
		// Properties, partitioning and filters are left out of the text.
		return ToStringBuilder.describe(this)
				.append("pluginKey", this.pluginKey)
				.append("partialProviders", this.partialProviders)
				.toString();
	}
}
