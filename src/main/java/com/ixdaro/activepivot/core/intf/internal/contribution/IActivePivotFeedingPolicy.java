package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.schema.IDatabaseSchema;

/**
 * Abstracts the feeding mechanisms of the {@link com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema}.
 *
 */
public interface IActivePivotFeedingPolicy {

	/**
	 * Creates a {@link ISelectionMappingBuilder}.
	 *
	 * @param selectionDescription The selection description.
	 * @param databaseSchema       The database schema.
	 * @return The {@link ISelectionMappingBuilder} instance.
	 */
	ISelectionMappingBuilder createMappingBuilder(
			final ISelectionDescription selectionDescription,
			final IDatabaseSchema databaseSchema);

	/**
	 * Creates a {@link ISchemaSelectionSession}.
	 *
	 * @param database          The database.
	 * @param schemaDescription The description of the {@link IActivePivotSchema}.
	 * @param selectionMapping  The selection mapping.
	 * @return The {@link ISchemaSelectionSession} instance.
	 */
	ISchemaSelectionSession createSession(
			final IDatabase database,
			final IActivePivotSchemaDescription schemaDescription,
			final ISelectionMapping selectionMapping);

	/**
	 * Creates an {@link IDataContributor}.
	 *
	 * @param sessionHolder         The {@link ISchemaSelectionSession} holder.
	 * @param isIntermediateSession Flag indicating whether it's an intermediate session.
	 * @return The {@link IDataContributor} instance.
	 */
	IDataContributor createDataContributor(
			final ISchemaSelectionSessionHolder sessionHolder,
			final boolean isIntermediateSession);

}
