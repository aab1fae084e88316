package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.private_.contribution.impl.DistributedDataContributor;
import com.ixdaro.activepivot.core.impl.private_.source.impl.SchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.impl.private_.source.impl.SelectionMappingContributor;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IEpochDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Default implementation for creating {@link ActivePivotSchema}s.
 */
@SuppressWarnings({"deprecation"})
public class ActivePivotSchemaBuilder {

	/**
	 * Plugin keys of the providers holding cached data.
	 */
	public final static Collection<String> PROVIDERS_WITH_CACHED_DATA = Set.of("BITMAP", "LEAF");
	/**
	 * A database from which to read source data.
	 * <p>
	 * Defaults to {@code null} but enforced by {@link #build()} when the database is used.
	 */
	protected IDatabase database;
	/**
	 * The creation context of the database. It must be the same database to which
	 * {@link #database} belongs.
	 */
	protected final CreationContext creationContext;
	/**
	 * The identifier of the schema to build.
	 */
	protected final String schemaId;
	/**
	 * The description of the schema to build.
	 */
	protected final IActivePivotSchemaDescription description;
	/**
	 * The feeding policy to use to feed the schema.
	 */
	protected final IActivePivotFeedingPolicy feedingPolicy;

	/**
	 * Constructor.
	 *
	 * @param database The database to use.
	 * @param creationContext The creation context.
	 * @param schemaId The schema id.
	 * @param description The schema description.
	 * @param feedingPolicy The feeding policy to use.
	 */
	public ActivePivotSchemaBuilder(final IDatabase database,
									@NonNull final CreationContext creationContext,
									final String schemaId,
									final IActivePivotSchemaDescription description,
									final IActivePivotFeedingPolicy feedingPolicy) {
		this.database = database;
		this.creationContext = creationContext;
		this.schemaId = schemaId;
		this.description = description;
		this.feedingPolicy = feedingPolicy;
	}

	/**
	 * Creates a new {@link ActivePivotSchema} based on the current fields.
	 *
	 * @return The schema.
	 * @throws NullPointerException if a non-nullable field is {@code null}
	 */
	public ActivePivotSchema build() {
		Map<String, ActivePivotContainer> activePivots = Collections.emptyMap();
		ISchemaSelectionSessionHolder sessionHolder = null;

		// When only distributed pivots exist, no database, session or holder is created, and the
		// schema gets an empty pivot map and a null holder.
		if (willUseDatabase(this.description)) {
			// The database is checked only here, so a builder with only distributed pivots may
			// have a null database.
			Objects.requireNonNull(this.database, "No database has been set on the builder.");
			final ISelectionDescription selectionDescription = this.description.getDatabaseSelection();
			final ISelectionMapping selectionMapping = createSchemaSelectionMapping(selectionDescription);

			final var session = createSession(selectionMapping);

			// Create all the MultiVersionActivePivot/ActivePivotInstance
			activePivots = new LinkedHashMap<>();
			// One partitioning manager is built from the session and shared by every pivot
			// container.
			final var partitioningManager = PartitioningManager.fromSession(session);

			// All local pivots share this single session through one holder.
			sessionHolder = new SchemaSelectionSessionHolder(selectionDescription, session);
			for (final IActivePivotInstanceDescription instanceDescription : this.description.getActivePivotInstanceDescriptions()) {
				final ActivePivotContainerBuilder containerBuilder = new ActivePivotContainerBuilder(
						instanceDescription, session, this.creationContext, partitioningManager);
				activePivots.put(instanceDescription.getId(), containerBuilder.build());
			}
		}

		return (ActivePivotSchema) createActivePivotSchema(sessionHolder, activePivots);
	}

	private ISchemaSelectionSession createSession(final ISelectionMapping selectionMapping) {
		return this.feedingPolicy.createSession(this.database, this.description, selectionMapping);
	}

	/*
	Will use the database if there are normal pivots, or no distributed pivots.
	 */
	protected static boolean willUseDatabase(final IActivePivotSchemaDescription description) {
		// With no pivots of either kind this is true, so a schema with an empty description still
		// gets a database session.
		return !description.getActivePivotInstanceDescriptions().isEmpty() || description.getDistributedActivePivotInstanceDescriptions().isEmpty();
	}

	/**
	 * Creates the schemas using the given underlying elements.
	 *
	 * @param selectionSessionHolder The holder of the schema selection session, may be {@code null}.
	 * @param activePivots The cubes.
	 * @return the created schema
	 */
	protected IActivePivotSchema createActivePivotSchema(final ISchemaSelectionSessionHolder selectionSessionHolder, final Map<String, ActivePivotContainer> activePivots) {
		final List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions = this.description.getDistributedActivePivotInstanceDescriptions();

		// A null distributed list is treated as no distribution.
		final boolean useDistribution = distributionDescriptions != null && !distributionDescriptions.isEmpty();
		if (!useDistribution) {
			final IDataContributor dataContributor = createDataContributor(selectionSessionHolder);

			final IActivePivotSchema pivotSchema = ActivePivotSchemaExtendedPlugin.createSchema(this.schemaId, activePivots,
				selectionSessionHolder, this.feedingPolicy, this.creationContext);
			// The contributor is created before the schema so the schema can be built with it; it
			// is then linked both ways.
			dataContributor.setSchema(pivotSchema);
			IDataContributor.IDataContributorAware.bindIfNeeded(pivotSchema, dataContributor);
			return pivotSchema;
		} else {

			final IActivePivotSchema pivotSchema = ActivePivotSchemaExtendedPlugin.createDistributedSchema(
				this.schemaId, activePivots, distributionDescriptions, selectionSessionHolder, this.feedingPolicy, this.creationContext);

			// A purely distributed schema gets a DistributedDataContributor with no selection, and
			// setSchema is not called on it.
			if (this.description.getActivePivotInstanceDescriptions() != null && !this.description.getActivePivotInstanceDescriptions().isEmpty()) {
				// Build and bind the local data contributor only if there are local pivots
				final IDataContributor dataContributor = createDataContributor(selectionSessionHolder);
				dataContributor.setSchema(pivotSchema);
				IDataContributor.IDataContributorAware.bindIfNeeded(pivotSchema, dataContributor);
			} else {
				final DistributedDataContributor dataContributor = createDistributedDataContributor();
				IDataContributor.IDataContributorAware.bindIfNeeded(pivotSchema, dataContributor);
			}
			return pivotSchema;
		}
	}

	protected IDataContributor createDataContributor(final ISchemaSelectionSessionHolder selectionSessionHolder) {
		return this.feedingPolicy.createDataContributor(selectionSessionHolder, shallConsiderBranches(description));
	}

	/**
	 * Tells whether the contribution of the schema must take into account the branches.
	 *
	 * @param description The schema description.
	 * @return {@code true} if the contribution of the schema shall take into account the fact
	 * that branches info must be embedded into the data. {@code false} otherwise.
	 */
	public static boolean shallConsiderBranches(final IActivePivotSchemaDescription description) {
		// Only local pivots are checked; one pivot with an enabled epoch dimension makes branches
		// count for the whole schema.
		return description.getActivePivotInstanceDescriptions().stream()
				.map(IActivePivotInstanceDescription::getActivePivotDescription)
				.map(IActivePivotDescription::getEpochDimensionDescription)
				.anyMatch(IEpochDimensionDescription::isEnabled);
	}

	private DistributedDataContributor createDistributedDataContributor() {
		return new DistributedDataContributor();
	}

	/**
	 * Creates the {@link ISelectionMapping} from the given {@code selectionDescription} based on the {@link #feedingPolicy}.
	 *
	 * @param selectionDescription The selection description used to create the resulting {@link ISelectionMapping}.
	 * @return The new selection mapping.
	 */
	protected ISelectionMapping createSchemaSelectionMapping(final ISelectionDescription selectionDescription) {
		// Create the mapping
		final ISelectionMappingBuilder builder =  createSelectionMappingBuilder(selectionDescription);
		// This reads the schema through the public getter, while the mapping builder reads it
		// through BackdoorGetter; both give the database's current schema.
		return new SelectionMappingContributor(selectionDescription, builder , this.database.getCurrentSchema())
				.createSelectionMapping(this.description);
	}

	/**
	 * Build a selection mapping builder using a selection description
	 *
	 * <p>Uses the current schema of the database.
	 */
	public ISelectionMappingBuilder createSelectionMappingBuilder(ISelectionDescription selectionDescription) {
		return this.feedingPolicy
				.createMappingBuilder(selectionDescription, BackdoorGetter.access(this.database).getCurrentSchema());
	}

	/**
	 * @return {@code true} iff the {@link IHierarchyDescription} is not an {@link IAnalysisHierarchyDescription}
	 * backed by a store.
	 */
	public static boolean isLinkedToBaseStore(final IHierarchyDescription hierarchy) {
		if (!hierarchy.isAnalysisHierarchyDescription()) {
			// Not an analysis hierarchy
			return true;
		}
		final boolean isFromStoreHierarchy = isFromStore((IAnalysisHierarchyDescription) hierarchy);
		return !isFromStoreHierarchy;
	}

	/**
	 * @param hierarchy An analysis hierarchy description
	 * @return true if the analysis hierarchy description is backed by an Axis hierarchy with a store name property.
	 */
	public static boolean isFromStore(final IAnalysisHierarchyDescription hierarchy) {
		// Both conditions must hold: the plugin key is "Axis" and a storeName property is present.
		return "Axis".equals(hierarchy.getPluginKey())
				&& null != PropertiesUtil.getProperty(hierarchy.getProperties(), "storeName");
	}

	/**
	 * Collects the database fields contributing to the hierarchies of the given provider definition.
	 * <p>
	 * A <i>hierarchy field</i> is either a database field owned by one of the underlying levels, or a
	 * database field specified by the parent-level link.
	 * </p>
	 *
	 * @param partialProviderDef
	 *            definition of the active field provider
	 * @param pivotDescription
	 *            pivot description, providing the storage field per level
	 * @param selectionDescription
	 *            description of the selection
	 *
	 * @return an ordered list of fields, from the root to the leaf.
	 */
	@Deprecated
	public static List<AliasedField> collectHierarchyFields(
		final IPartialProviderDefinition partialProviderDef,
		final IActivePivotDescription pivotDescription,
		final ISelectionDescription selectionDescription) {
		return SelectionMappingContributor.collectHierarchyFields(partialProviderDef, pivotDescription, selectionDescription);
	}

	/**
	 * Collects the database fields contributing to feeding request filtering in the given {@code description}.
	 *
	 * @param partialProviderDef
	 *            definition of the active field provider
	 * @param pivotDescription
	 *            pivot description, providing the storage field per level
	 * @param selectionDescription
	 *            description of the selection
	 *
	 * @return the filter fields, associated with their filtering value.
	 */
	@Deprecated
	public static Map<AliasedField, Object> collectFilterFields(
		final IPartialProviderDefinition partialProviderDef,
		final IActivePivotDescription pivotDescription,
		final ISelectionDescription selectionDescription) {
		return SelectionMappingContributor.collectFilterFields(partialProviderDef, pivotDescription, selectionDescription);
	}

	/**
	 * Creates the domain name for the provided pivot.
	 *
	 * @param pivotId the <b>case-sensitive</b> pivot identifier.
	 * @return the created domain name.
	 */
	public static String buildPivotDomainName(final String pivotId) {
		// The identifier is passed as is, so IDs that differ only in case produce different
		// domains.
		return IApplicationDictionaryProvider.createSpecificDomainName("PIVOT", pivotId);
	}

	/**
	 * Default implementation for providing {@link ActivePivotContainer}s.
	 */
	@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
	public static class ActivePivotContainerBuilder {

		/** The instance description */
		protected final IActivePivotInstanceDescription instanceDescription;

		/** The schema selection session of the instance */
		protected final ISchemaSelectionSession schemaSelectionSession;


		protected final CreationContext creationContext;

		protected final IPartitioningManager partitionManager;

		/**
		 * Build.
		 *
		 * @return container
		 */
		public ActivePivotContainer build() {
			return ActivePivotContainer.createContainer(this.instanceDescription, this.schemaSelectionSession, this.creationContext, this.partitionManager);
		}
	}
}
