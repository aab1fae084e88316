package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.Objects;
import java.util.Properties;

/**
 * A query cube of a schema: its id, its description, the cluster whose data cubes it queries and
 * its distribution properties.
 */
public final class DistributedActivePivotInstanceDescription implements IDistributedActivePivotInstanceDescription {

	private static final long serialVersionUID = 60100L;

	private String id;

	private IQueryClusterDefinition clusterDefinition;

	private Properties properties;

	private IDistributedActivePivotDescription distributedActivePivotDescription;

	public DistributedActivePivotInstanceDescription() {
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(final String id) {
		this.id = id;
	}

	@Override
	public IQueryClusterDefinition getClusterDefinition() {
		return this.clusterDefinition;
	}

	@Override
	public void setClusterDefinition(final IQueryClusterDefinition clusterDefinition) {
		this.clusterDefinition = clusterDefinition;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public void setProperties(final Properties properties) {
		this.properties = properties;
	}

	@Override
	public IDistributedActivePivotDescription getDistributedActivePivotDescription() {
		return this.distributedActivePivotDescription;
	}

	@Override
	public void setDistributedActivePivotDescription(final IDistributedActivePivotDescription distributedActivePivotDescription) {
		this.distributedActivePivotDescription = distributedActivePivotDescription;
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// The id and the description are required. The cluster definition is optional and only
		// checked when set. The properties are never checked.
		if (this.id == null) {
			throw new DescriptionException("The id of a query cube must not be null.");
		}
		if (this.distributedActivePivotDescription == null) {
			throw new DescriptionException("The query cube " + this.id + " has no description.");
		}
		// An IxdaRoRuntimeException raised while checking nested parts is rewrapped so the message
		// names the failing query cube.
		try {
			this.distributedActivePivotDescription.validate(parameters);
			if (this.clusterDefinition != null) {
				this.clusterDefinition.validate(parameters);
			}
		} catch (final IxdaRoRuntimeException e) {
			throw new DescriptionException("Invalid description of the query cube " + this.id, e);
		}
	}

	@Override
	public DistributedActivePivotInstanceDescription clone() {
		try {
			// The properties, cluster definition and description are all copied, so changing any
			// of them on the clone leaves this one untouched. Null parts stay null.
			final DistributedActivePivotInstanceDescription clone = (DistributedActivePivotInstanceDescription) super.clone();
			clone.properties = PropertiesUtil.clone(this.properties);
			if (this.clusterDefinition != null) {
				clone.clusterDefinition = this.clusterDefinition.clone();
			}
			if (this.distributedActivePivotDescription != null) {
				clone.distributedActivePivotDescription = this.distributedActivePivotDescription.clone();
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
		if (!(o instanceof DistributedActivePivotInstanceDescription that)) {
			return false;
		}
		// All four fields count, and hashCode hashes the same four. Keep the two in step.
		return Objects.equals(this.id, that.id)
				&& Objects.equals(this.clusterDefinition, that.clusterDefinition)
				&& Objects.equals(this.properties, that.properties)
				&& Objects.equals(this.distributedActivePivotDescription, that.distributedActivePivotDescription);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.id, this.clusterDefinition, this.properties, this.distributedActivePivotDescription);
	}

	@Override
	public String toString() {
		// Only the id is shown.
		return "DistributedActivePivotInstanceDescription [id=" + this.id + "]";
	}
}
