/*
 * Holds a catalog id and the list of pivot ids it groups. Lombok @Data supplies the accessors,
 * plus equals and hashCode over both fields, while toString is written by hand. clone gives the
 * copy its own list, and validate requires both fields to be set.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Base implementation of {@link ICatalogDescription}.
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public final class CatalogDescription implements ICatalogDescription {
	/** Serial version UID. */
	private static final long serialVersionUID = -1649597188294057503L;

	/** The id of the catalog. */
	private String id;

	/** The list of ids of the ActivePivot instances of the catalog. */
	private List<String> activePivotIds;

	/** {@inheritDoc} */
	@Override
	public CatalogDescription clone() {
		try {
			final CatalogDescription clone = (CatalogDescription) super.clone();
			// Copies the list so that changes to the clone's list leave this one untouched; the id
			// strings themselves are shared. The list must be non-null here, since new ArrayList
			// of null throws NullPointerException.
			clone.activePivotIds = new ArrayList<>(activePivotIds);
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		if (id == null) {
			throw new DescriptionException("The id must not be null.");
		}
		if (activePivotIds == null) {
			throw new DescriptionException(
				"Invalid catalog description for id=" + id + ": The list of activePivotIds must not be null.");
		}
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
			.append("id", id)
			.append("activePivotIds", activePivotIds)
			.toString();
	}
}
