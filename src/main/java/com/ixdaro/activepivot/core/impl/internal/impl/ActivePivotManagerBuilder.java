package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.contribution.impl.ActivePivotFeedingPolicies;
import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.api.agent.AgentException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

/**
 * Builds the {@link ActivePivotManager}.
 */
public class ActivePivotManagerBuilder {

    /** Class logger */
    private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotManagerBuilder.class);

    /** Database on which do queries */
    @Getter
    protected IDatabase database;

    /** Description of the future instance */
    protected IActivePivotManagerDescription description;

    /** Context of the creation of this manager. */
    protected CreationContext creationContext;

    /** Refresh and contribution policy to use to create contextValues and evaluate measures */
    @Getter
    protected IActivePivotFeedingPolicy feedingPolicy;

    /** Structure of the manager to build. */
    private IActivePivotManagerStructure structure;

    public ActivePivotManagerBuilder() {
        // Every builder starts with the default feeding policy, so setFeedingPolicy is optional.
        this.feedingPolicy = ActivePivotFeedingPolicies.defaultPolicy();
    }

    public ActivePivotManagerBuilder(final IActivePivotManagerDescription description) {
        this();
        this.description = description;
    }

    /**
     * Setter for the description of the manager to build
     *
     * @param description The description of the manager to build
     * @return This builder for chained configuration
     * @see #build()
     */
    public ActivePivotManagerBuilder setDescription(final IActivePivotManagerDescription description) {
        this.description = description;
        return this;
    }

    /**
     * Set the structure in creation.
     *
     * @param structure Structure
     *
     * @return Return the builder
     */
    public ActivePivotManagerBuilder setStructure(final IActivePivotManagerStructure structure) {
        this.structure = structure;
        // Also replaces any description set earlier with the one derived from the structure.
        return setDescription(structure.toDescription());
    }

    /** Setter for the creationContext */
    public ActivePivotManagerBuilder setCreationContext(final CreationContext creationContext) {
        this.creationContext = creationContext;
        return this;
    }

    /**
     * Setter for the database to build the manager on.
     *
     * @param database
     *            The database to build the manager on
     * @return This builder for chained configuration
     * @see #build()
     */
    public ActivePivotManagerBuilder setDatabase(final IDatabase database) {
        // A database can be set only once per builder; a second call throws even with the same
        // instance.
        this.checkDatabase();

        this.database = database;
        return this;
    }

    /**
     * Checks that no database has been set yet.
     */
    protected void checkDatabase() {
        if (this.database != null) {
            throw new IllegalStateException("Database already set: " + this.database.getClass().getSimpleName());
        }
    }

    /**
     * Set the contribution and refresh policy. {@link IActivePivotFeedingPolicy} should
     * be compatible with every pivot created by this manager. Depending on the implementation
     * of {@link IActivePivotFeedingPolicy}, some pivots might need specific starting parameters to be used.
     * <p>
     * Default is: {@link ActivePivotFeedingPolicies#defaultPolicy()}.
     * </p>
     *
     * @param policy See {@link IActivePivotFeedingPolicy}.
     *
     * @return This builder for chained configuration
     */
    public ActivePivotManagerBuilder setFeedingPolicy(@NonNull final IActivePivotFeedingPolicy policy) {
        this.feedingPolicy = policy;
        return this;
    }

    /**
     * Build the {@link ActivePivotManager} and returns it.
     * <p>
     * Note that the returned {@link IActivePivotManager} is only built instantiated here.
     * To be usable, you also have to call {@link IActivePivotManager#init(Properties)} and {@link IActivePivotManager#start()} (in this order).
     * You can do so by simply using {@link #buildAndStart()}.
     * </p>
     */
    public ActivePivotManager build() {
        Objects.requireNonNull(this.description, "No description has been set on the builder.");
        Objects.requireNonNull(this.creationContext, "No creation context has been set on the builder.");

        // With no database, validation gets null in place of a database schema.
        this.description.validate(this.database == null ? null : this.database.getCurrentSchema());

        final Map<String, IInternalActivePivotSchema> schemas = createSchemas();
        // Catalogs are built after schemas because they look up pivots in the schemas just
        // created.
        final Map<String, ICatalog> catalogs = createCatalogs(this.description.getCatalogs(), schemas);
        return new ActivePivotManager(
                this.description.getName(),
                this.structure,
                schemas,
                catalogs,
                this.creationContext,
                this.feedingPolicy);
    }

    private Map<String, IInternalActivePivotSchema> createSchemas() {
        final Map<String, IInternalActivePivotSchema> schemas = new LinkedHashMap<>();

        for (final IActivePivotSchemaInstanceDescription sid : this.description.getSchemas()) {
            final IInternalActivePivotSchema schema = createSchema(sid);
            // A later schema with the same id replaces the earlier one in this map.
            schemas.put(schema.getId(), schema);
        }

        validateSchemas(schemas.values());

        return schemas;
    }

    /**
     * Check that all schemas targeting a database are using the same instance.
     *
     * @param values All schemas to manage
     */
    private void validateSchemas(final Collection<IInternalActivePivotSchema> values) {
        // Schemas without a selection session do not count; all others must share one database.
        final int distinctDatabase = values.stream()
                .map(IInternalActivePivotSchema::getSchemaSelectionSession)
                .filter(Objects::nonNull)
                .map(ISchemaSelectionSession::getInternalDatabase)
                .collect(Collectors.toSet())
                .size();

        if (distinctDatabase > 1) {
            throw new IllegalStateException("Schemas managed by the same manager must have the same database");
        }
    }

    private IInternalActivePivotSchema createSchema(final IActivePivotSchemaInstanceDescription schemaDescription) {
        final ActivePivotSchemaBuilder schemaBuilder = createSchemaBuilder(schemaDescription.getId(), schemaDescription.getActivePivotSchemaDescription());

        return schemaBuilder.build();
    }

    private static Map<String, ICatalog> createCatalogs(
            final Collection<? extends ICatalogDescription> catalogDescriptions,
            final Map<String, ? extends IActivePivotSchema> schemas) {

        final var catalogs = new LinkedHashMap<String, ICatalog>();
        for (final ICatalogDescription cd : catalogDescriptions) {
            // The later catalog with a repeated id replaces the earlier one when it is put below.
            if (catalogs.containsKey(cd.getId())) {
                LOGGER.log(Level.WARNING, "There are at least 2 catalogs with same id {0}. Only one is managed.", cd.getId());
            }
            final var pivots = new LinkedHashMap<String, IMultiVersionActivePivot>();
            for (final String pivotId : cd.getActivePivotIds()) {
                // Searches schemas in order, so when several schemas hold the same pivot id the
                // first one wins.
                final var pivot = findPivot(cd, schemas, pivotId);
                // Unknown pivot ids are logged and left out of the catalog rather than failing the
                // build.
                if (pivot != null) {
                    pivots.put(pivotId, pivot);
                }
            }
            catalogs.put(cd.getId(), new Catalog(cd.getId(), pivots));
        }
        return catalogs;
    }

    private static IMultiVersionActivePivot findPivot(
            final ICatalogDescription catalogDescription,
            final Map<String, ? extends IActivePivotSchema> schemas,
            final String pivotId) {
        for (final IActivePivotSchema schema : schemas.values()) {
            final IMultiVersionActivePivot pivot = schema.retrieveActivePivot(pivotId);
            if (pivot != null) {
                return pivot;
            }
        }
        LOGGER.log(
                Level.WARNING,
                "Catalog {0}: The activepivot instance {1} is not contained is the manager.",
                new Object[] { catalogDescription.getId(), pivotId });
        return null;
    }

    /**
     * Build the {@link ActivePivotManager} and returns it.
     * <p>
     * Note that the returned {@link IActivePivotManager} is {@link IActivePivotManager#init(Properties) initialized} (with no properties, therefore with their default value) and {@link IActivePivotManager#start() started}.
     * To be usable, you do not need to do this yourself.
     * </p>
     */
    public IActivePivotManager buildAndStart() throws AgentException {
        final IActivePivotManager manager = this.build();
        // Init must come before start; a null argument makes the manager use empty properties.
        manager.init(null);
        manager.start();
        return manager;
    }

    /**
     * Creates the builder of one schema of the manager.
     *
     * @param schemaId id of the schema
     * @param schemaDesc description of the schema
     * @return the schema builder
     */
    protected ActivePivotSchemaBuilder createSchemaBuilder(
            final String schemaId,
            final IActivePivotSchemaDescription schemaDesc) {
        // Every schema shares the builder's database, creation context and feeding policy.
        return new ActivePivotSchemaBuilder(this.database, this.creationContext, schemaId, schemaDesc, this.feedingPolicy);
    }

}
