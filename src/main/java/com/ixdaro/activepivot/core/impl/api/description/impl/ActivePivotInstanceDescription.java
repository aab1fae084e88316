package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IFilterDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Objects;

/**
 * A cube of a schema: its id, its description, the filter on the facts it receives and, for a
 * data cube, the cluster it joins.
 */
public final class ActivePivotInstanceDescription implements IActivePivotInstanceDescription {

	/**
	 * Keep stable while serialized descriptions must still be read back.
	 */
	private static final long serialVersionUID = 60100L;

	private String id;

	/** Filter of the facts fed to the cube; null for none. */
	private IFilterDescription filterDescription;

	private IActivePivotDescription activePivotDescription;

	/** Cluster of a data cube; null for a cube that is not distributed. */
	private IDataClusterDefinition clusterDefinition;

	public ActivePivotInstanceDescription() {
	}

	public ActivePivotInstanceDescription(final String id, final IActivePivotDescription activePivotDescription) {
		// No filter and no cluster, so the cube receives every fact and is not distributed.
		this(id, null, activePivotDescription, null);
	}

	public ActivePivotInstanceDescription(
			final String id,
			final IFilterDescription filterDescription,
			final IActivePivotDescription activePivotDescription,
			final IDataClusterDefinition clusterDefinition) {
		this.id = id;
		this.filterDescription = filterDescription;
		this.activePivotDescription = activePivotDescription;
		this.clusterDefinition = clusterDefinition;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public ActivePivotInstanceDescription setId(final String id) {
		this.id = id;
		return this;
	}

	@Override
	public IFilterDescription getFilterDescription() {
		return this.filterDescription;
	}

	@Override
	public ActivePivotInstanceDescription setFilterDescription(final IFilterDescription filterDescription) {
		this.filterDescription = filterDescription;
		return this;
	}

	@Override
	public IActivePivotDescription getActivePivotDescription() {
		return this.activePivotDescription;
	}

	@Override
	public ActivePivotInstanceDescription setActivePivotDescription(final IActivePivotDescription activePivotDescription) {
		this.activePivotDescription = activePivotDescription;
		return this;
	}

	@Override
	public IDataClusterDefinition getClusterDefinition() {
		return this.clusterDefinition;
	}

	@Override
	public ActivePivotInstanceDescription setClusterDefinition(final IDataClusterDefinition clusterDefinition) {
		this.clusterDefinition = clusterDefinition;
		return this;
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// The id is checked before the description, so both messages can name the cube.
		if (this.id == null) {
			throw new DescriptionException("The id of a cube must not be null.");
		}
		if (this.activePivotDescription == null) {
			throw new DescriptionException("Invalid description with id=" + this.id + ": The cube description must not be null.");
		}
		// Parts are checked in a fixed order: cube description, then filter, then cluster. An
		// IxdaRoRuntimeException from any of them is rewrapped with the cube id.
		try {
			this.activePivotDescription.validate(parameters);
			if (this.filterDescription != null) {
				this.filterDescription.validate(parameters);
			}
			if (this.clusterDefinition != null) {
				this.clusterDefinition.validate(parameters);
			}
		} catch (final IxdaRoRuntimeException e) {
			throw new DescriptionException("Invalid description of the cube " + this.id, e);
		}
	}

	@Override
	public ActivePivotInstanceDescription clone() {
		try {
			// The shallow copy shares the id string. Each non-null nested description is then
			// replaced by its own clone, so edits to the copy never reach the source.
			final ActivePivotInstanceDescription clone = (ActivePivotInstanceDescription) super.clone();
			if (this.filterDescription != null) {
				clone.filterDescription = this.filterDescription.clone();
			}
			if (this.activePivotDescription != null) {
				clone.activePivotDescription = this.activePivotDescription.clone();
			}
			if (this.clusterDefinition != null) {
				clone.clusterDefinition = this.clusterDefinition.clone();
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
		// The class is final, so this check keeps equals symmetric.
		if (!(o instanceof ActivePivotInstanceDescription that)) {
			return false;
		}
		return Objects.equals(this.id, that.id)
				&& Objects.equals(this.filterDescription, that.filterDescription)
				&& Objects.equals(this.activePivotDescription, that.activePivotDescription)
				&& Objects.equals(this.clusterDefinition, that.clusterDefinition);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals.
		return Objects.hash(this.id, this.filterDescription, this.activePivotDescription, this.clusterDefinition);
	}

	@Override
	public String toString() {
		// The filter and cluster are left out of the text.
		return "ActivePivotInstanceDescription [id=" + this.id + ", description=" + this.activePivotDescription + "]";
	}
}
