/*
 * Pairs a schema id with an ActivePivot schema description. clone takes a shallow super.clone and
 * then replaces the description with the description's own clone. validate requires a non-null id
 * and a non-null description, then validates the description against the database schema taken
 * from the first parameter, adding the id to any wrapped failure.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok equals and hashCode compare both id and apSchemaDescription.
 */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public final class ActivePivotSchemaInstanceDescription implements IActivePivotSchemaInstanceDescription {

	private static final long serialVersionUID = -4717536184268250257L;

	/**
	 * Unique ActivePivot schema's identifier.
	 */
	@Getter
	@Setter
	private String id;

	/**
	 * ActivePivot schema's description.
	 */
	private IActivePivotSchemaDescription apSchemaDescription;

	@Override
	public IActivePivotSchemaDescription getActivePivotSchemaDescription() {
		return this.apSchemaDescription;
	}

	@Override
	public void setActivePivotSchemaDescription(final IActivePivotSchemaDescription schemaDescription) {
		this.apSchemaDescription = schemaDescription;
	}

	@Override
	public ActivePivotSchemaInstanceDescription clone() {
		try {
			final ActivePivotSchemaInstanceDescription clone = (ActivePivotSchemaInstanceDescription) super.clone();
			// Strings are immutable, so sharing the id is enough; only the description needs its
			// own copy.
			clone.apSchemaDescription = this.apSchemaDescription.clone();
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		final IDatabaseSchema databaseSchema = getValidationParameter(parameters, 0);

		// Id.
		if (this.id == null) {
			throw new DescriptionException("The id must not be null.");
		}

		// ActivePivot schema.
		if (this.apSchemaDescription == null) {
			throw new DescriptionException("Invalid description with id="
					+ this.id + ": The schemaDescription must not be null.");
		} else {
			// Only IxdaRoRuntimeException is wrapped with the id; a DescriptionException from the
			// nested validate propagates as it is.
			try {
				this.apSchemaDescription.validate(databaseSchema);
			} catch (final IxdaRoRuntimeException e) {
				throw new DescriptionException("Invalid description with " +
						" id=" + this.id +
						" -->The schema description is not valid.",
						e);
			}
		}
	}

	@Override
	public String toString() {
		// Unlike the other descriptions, this embeds the full toString of the schema description
		// rather than an id.
		return "ActivePivotSchemaInstanceDescription [id=" + this.id + ", apSchemaDescription="
				+ this.apSchemaDescription + "]";
	}

}
