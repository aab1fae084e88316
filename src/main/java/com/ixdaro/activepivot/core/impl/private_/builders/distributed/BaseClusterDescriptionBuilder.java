/*
 * Holds the cluster id, messenger definition and properties that the cluster description builders
 * share, as an immutable value. Each with method returns a new instance that copies the other two
 * fields, so one instance can branch into several variants.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.distributed;

import com.ixdaro.activepivot.core.intf.api.description.IMessengerDefinition;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

final class BaseClusterDescriptionBuilder {

	protected final String clusterId;
	protected final IMessengerDefinition messengerDefinition;
	protected final ImmutableMap<Object, Object> properties;

	public BaseClusterDescriptionBuilder() {
		// Starts with a null id and a null messenger definition, but with a non-null empty
		// property map.
		this(null, null, Empty.map());
	}

	public BaseClusterDescriptionBuilder(
			final String clusterId,
			final IMessengerDefinition messengerDefinition,
			final ImmutableMap<Object, Object> properties
	) {
		this.clusterId = clusterId;
		this.messengerDefinition = messengerDefinition;
		this.properties = properties;
	}

	public BaseClusterDescriptionBuilder withClusterId(final String newClusterId) {
		return new BaseClusterDescriptionBuilder(newClusterId, this.messengerDefinition, this.properties);
	}

	public BaseClusterDescriptionBuilder withMessengerDefinition(final IMessengerDefinition newMessengerDefinition) {
		return new BaseClusterDescriptionBuilder(this.clusterId, newMessengerDefinition, this.properties);
	}

	public BaseClusterDescriptionBuilder withProperty(final Object key, final Object value) {
		// The new map comes from ImmutableMap.put; this instance keeps its own map.
		return new BaseClusterDescriptionBuilder(this.clusterId, this.messengerDefinition, properties.put(key, value));
	}

}
