package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

import java.util.List;
import java.util.Map;

/** Creates {@link IActivePivotSchema} objects from various types. */
public class ActivePivotSchemaExtendedPlugin extends ExtendedPlugin<IActivePivotSchema> {

	/**
	 * {@link ExtendedPlugin} constructor.
	 */
	public ActivePivotSchemaExtendedPlugin() {
		// Registers the ActivePivotSchema class under the key that createSchema looks up, so the
		// factory used there always builds this class.
		this.add(
				"ActivePivotSchema",
				"ActivePivotSchema",
				ActivePivotSchema.class);
	}

	/**
	 * @param schemaId The schema ID
	 * @param activePivots All the {@link ActivePivotContainer} to include to the schema, keyed by ID
	 * @param selectionHolder The {@link ISchemaSelectionSessionHolder} for the datastore session
	 * @param feedingPolicy The schema feeding policy
	 * @param context The schema creation context
	 * @return The created {@link IActivePivotSchema}
	 * @see ActivePivotSchema
	 */
	public static IActivePivotSchema createSchema(
			final String schemaId,
			final Map<String, ActivePivotContainer> activePivots,
			final ISchemaSelectionSessionHolder selectionHolder,
			final IActivePivotFeedingPolicy feedingPolicy,
			final CreationContext context) {
		// The key must match a name registered with the Registry for IActivePivotSchema; the
		// constructor above only registers "ActivePivotSchema".
		final IFactoryValue<IActivePivotSchema> factory =
				getFactory("ActivePivotSchema");
		// Arguments are passed positionally, so their order must match a constructor of the
		// registered class.
		return factory.create(schemaId, activePivots, selectionHolder, feedingPolicy, context);
	}

	/**
	 * @param key The factory key
	 * @return The {@link IFactoryValue} associated to the given key
	 */
	private static IFactoryValue<IActivePivotSchema> getFactory(final String key) {
		// Looks up the extended plugin by schema interface and key, so the same key can name
		// different implementations for different interfaces.
		return Registry.getExtendedPluginValue(IActivePivotSchema.class, key);
	}

	/**
	 * @param schemaId The schema ID
	 * @param activePivots All the {@link ActivePivotContainer} to include to the schema, keyed by ID
	 * @param distributionDescriptions The distributed cube descriptions
	 * @param sessionHolder the session holder
	 * @param feedingPolicy The schema feeding policy
	 * @param context The schema creation context
	 * @return The created {@link IActivePivotSchema}
	 */
	public static IActivePivotSchema createDistributedSchema(
			final String schemaId,
			final Map<String, ActivePivotContainer> activePivots,
			final List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions,
			final ISchemaSelectionSessionHolder sessionHolder,
			final IActivePivotFeedingPolicy feedingPolicy,
			final CreationContext context) {
		// This key is not registered by this plugin's constructor, so the distributed factory has
		// to be registered under it by other code.
		final IFactoryValue<IActivePivotSchema> factory =
				getFactory("ActivePivotSchemaDist");
		// Same as createSchema, plus the distribution descriptions as the third argument; the
		// order must match the registered constructor.
		return factory.create(
				schemaId, activePivots, distributionDescriptions, sessionHolder, feedingPolicy, context);
	}
}
