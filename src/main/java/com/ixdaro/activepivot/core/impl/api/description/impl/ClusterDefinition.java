/*
 * Carries a cluster's id, its java.util.Properties and a messenger definition. The messenger
 * definition starts as a fresh MessengerDefinition unless the all-arguments constructor supplies
 * another. Only DataClusterDefinition and QueryClusterDefinition may extend the class. validate
 * needs the pivot id as its first argument and delegates to the messenger definition. clone,
 * equals and hashCode all cover the same three fields, and equals also requires the exact same
 * runtime class.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IMessengerDefinition;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.Objects;
import java.util.Properties;

import lombok.AllArgsConstructor;

/**
 * Base class for cluster definitions.
 *
 * @see DataClusterDefinition
 * @see QueryClusterDefinition
 */
@AllArgsConstructor
public sealed class ClusterDefinition implements IClusterDefinition permits DataClusterDefinition, QueryClusterDefinition {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The cluster's id. */
	protected String clusterId;

	/** The cluster properties. */
	protected Properties properties;

	/** The messenger definition. */
	protected IMessengerDefinition messengerDefinition = new MessengerDefinition();

	/**
	 * Default constructor.
	 */
	public ClusterDefinition() {
	}

	/**
	 * Constructor.
	 *
	 * @param clusterId  The cluster's id
	 * @param properties The cluster properties
	 */
	public ClusterDefinition(final String clusterId, final Properties properties) {
		// The messenger definition keeps its default here. The Lombok all-arguments constructor
		// takes it as a third argument, which may then be null.
		this.clusterId = clusterId;
		this.properties = properties;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return clusterId;
	}

	/** {@inheritDoc} */
	@Override
	public void setId(final String clusterId) {
		this.clusterId = clusterId;
	}

	/** {@inheritDoc} */
	@Override
	public IClusterDefinition setProperties(final Properties properties) {
		this.properties = properties;
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Properties getProperties() {
		return properties;
	}

	/** {@inheritDoc} */
	@Override
	public IMessengerDefinition getMessengerDefinition() {
		return messengerDefinition;
	}

	/** {@inheritDoc} */
	@Override
	public void setMessengerDefinition(final IMessengerDefinition messengerDefinition) {
		this.messengerDefinition = messengerDefinition;
	}

	/** {@inheritDoc} */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// The first parameter must be the pivot id as a String. An empty array throws
		// ArrayIndexOutOfBoundsException, and another type throws ClassCastException. The id only
		// feeds error messages and the messenger's own validation.
		final String pivotId = (String) parameters[0];
		if (clusterId == null) {
			throw new DescriptionException(
				"Invalid description for pivot " + pivotId + ": 'clusterId' must not be null.");
		}
		// A null messenger definition is accepted and simply not validated.
		if (messengerDefinition != null) {
			messengerDefinition.validate(pivotId);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ClusterDefinition clone() {
		try {
			// super.clone copies the fields shallowly. The messenger definition and properties are
			// then replaced by copies, so the clone does not share them. The messenger clone call
			// needs that field to be non-null.
			final ClusterDefinition clone = (ClusterDefinition) super.clone();
			clone.clusterId = clusterId;
			clone.messengerDefinition = messengerDefinition.clone();
			clone.properties = PropertiesUtil.clone(properties);
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Clone not supported on class " + getClass().getName(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same three fields as equals, so equal definitions get equal hash codes; null
		// fields count as 0.
		result = prime * result + ((clusterId == null) ? 0 : clusterId.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		result = prime * result + ((messengerDefinition == null) ? 0 : messengerDefinition.hashCode());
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
		// Comparing exact classes means a ClusterDefinition never equals a DataClusterDefinition
		// or QueryClusterDefinition, even with the same fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ClusterDefinition other = (ClusterDefinition) obj;
		if (clusterId == null) {
			if (other.clusterId != null) {
				return false;
			}
		} else if (!clusterId.equals(other.clusterId)) {
			return false;
		}
		if (!Objects.equals(messengerDefinition, other.messengerDefinition)) {
			return false;
		}
		if (properties == null) {
			return (other.properties == null);
		} else {
			return properties.equals(other.properties);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + clusterId
				+ ", properties=" + properties
				+ ", messengerDefinition=" + messengerDefinition + "]";
	}

}
