/*
 * Holds the manager-level description: a name defaulting to "ActivePivotManager", plus lists of
 * catalog descriptions and schema instance descriptions. Lombok supplies the constructors,
 * accessors, equals and hashCode. clone gives a copy whose lists hold clones of each element.
 * validate checks every catalog first and then every schema, and it stops at the first runtime
 * failure, which it wraps in a DescriptionException naming that element's zero-based index.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

/**
 * Lombok generates a no-argument constructor that keeps the field defaults, an all-argument
 * constructor, and accessors plus equals and hashCode over name, schemas and catalogs. Lombok
 * skips generating toString because one is written below.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public final class ActivePivotManagerDescription implements IActivePivotManagerDescription {

	/**
	 * Version Id.
	 */
	private static final long serialVersionUID = 8_341_405_487_417_731_399L;

	/**
	 * A name for the manager.
	 */
	private String name = "ActivePivotManager";

	/**
	 * The ActivePivot schemas.
	 */
	private List<? extends IActivePivotSchemaInstanceDescription> schemas = new ArrayList<>();

	/**
	 * The properties catalogs.
	 */
	private List<? extends ICatalogDescription> catalogs = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	@SneakyThrows
	public IActivePivotManagerDescription clone() {
		// Built fresh rather than via super.clone, so the copy never shares the source lists; each
		// element is cloned.
		final ActivePivotManagerDescription clone = new ActivePivotManagerDescription();
		clone.name = this.name;

		// Each copy is only as deep as the element's own clone makes it. @SneakyThrows lets any
		// checked exception from those calls pass without a throws clause.
		final List<ICatalogDescription> cloneCatalogs = new ArrayList<>();
		for (final ICatalogDescription catalog : this.catalogs) {
			cloneCatalogs.add(catalog.clone());
		}
		clone.catalogs = cloneCatalogs;

		final List<IActivePivotSchemaInstanceDescription> cloneSchemas = new ArrayList<>();
		for (final IActivePivotSchemaInstanceDescription schema : this.schemas) {
			cloneSchemas.add(schema.clone());
		}
		clone.schemas = cloneSchemas;

		return clone;
	}

	/** {@inheritDoc} */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// The first parameter is read as the database schema. Catalogs are validated without it,
		// and only the schemas receive it.
		final IDatabaseSchema databaseSchema = getValidationParameter(parameters, 0);

		// Catalogs
		if (this.catalogs != null) {
			// idx counts the catalogs that passed, so when one fails it equals that catalog's
			// zero-based position: a failure on the third catalog reports #2. Only
			// IxdaRoRuntimeException is wrapped; any other exception propagates unchanged.
			int idx = 0;
			for (final ICatalogDescription catalog : this.catalogs) {
				try {
					catalog.validate();
					idx++;
				} catch (final IxdaRoRuntimeException e) {
					throw new DescriptionException(
							"The catalog" + " with index #" + idx + " is not valid. Description: " + catalog + ".",
							e);
				}
			}
		}

		// Schemas
		if (this.schemas != null) {
			// Schemas are reached only after every catalog has passed, and they use the same
			// zero-based indexing. A null list is skipped rather than rejected.
			int idx = 0;
			for (final IActivePivotSchemaInstanceDescription schema : this.schemas) {
				try {
					schema.validate(databaseSchema);
					idx++;
				} catch (final IxdaRoRuntimeException e) {
					throw new DescriptionException(
							"The schema" + " with index #" + idx + " is not valid. Description: " + schema + ".",
							e);
				}
			}
		}
	}

	@Override
	public String toString() {
		// Schemas and catalogs appear by their ids only, which keeps nested descriptions out of
		// the output.
		return ToStringBuilder.describe(this)
				.append("name", this.name)
				.append("schemas", this.schemas, IActivePivotSchemaInstanceDescription::getId)
				.append("catalogs", this.catalogs, ICatalogDescription::getId)
				.toString();
	}

}
