package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;

import java.util.Set;

/**
 * Utility class to obtain a {@link IActivePivotManagerDescription}.
 *
 */
public interface IWritableActivePivotManagerStructure extends IActivePivotManagerStructure {

	/**
	 * Getter.
	 *
	 * @return the schema identifiers.
	 */
	@Override
	Set<String> getSchemaIds();

	/**
	 * Getter.
	 *
	 * @param schemaId to retrieve.
	 * @return the schema structure associated to the id.
	 */
	@Override
	IWritableActivePivotSchemaStructure getSchema(final String schemaId);

	/**
	 * Add a schema to this cube structure.
	 *
	 * @param schema schemaDescription
	 */
	void addSchema(final IActivePivotSchemaInstanceDescription schema);

	/**
	 * Add a catalog to this cube structure.
	 *
	 * @param catalog catalog
	 */
	void addCatalog(final ICatalogDescription catalog);

	/**
	 * Add a cube to a catalog of this cube structure.
	 *
	 * @param catalogName The name of the catalog.
	 * @param cubeName    The cube name to add to the catalog.
	 */
	void addCubeToCatalog(final String catalogName, final String cubeName);

	/**
	 * @return the description of this pivot structure.
	 */
	@Override
	IActivePivotManagerDescription toDescription();

}
