package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.impl.internal.structure.ActivePivotManagerStructureUtil;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.setting.CreationContext;

import lombok.Setter;

/**
 * Rebuilder for {@link ActivePivotManager}.
 *
 */
public class ActivePivotManagerRebuilder {
    /** Use to build rebuilt manager. */
    private final ActivePivotManagerBuilder builder;
    /** Current description of the manager. */
    @Setter
    IActivePivotManagerDescription managerDescription;

    /**
     * Constructor
     *
     * @param creationContext Creation Context of the manager
     * @param feedingPolicy Feeding Policy of the manager
     */
    ActivePivotManagerRebuilder(
            final CreationContext creationContext,
            final IActivePivotFeedingPolicy feedingPolicy) {
        // A fresh builder with no database, so setDatabase can be called once here.
        this.builder = new ActivePivotManagerBuilder();
        this.builder.setCreationContext(creationContext);
        this.builder.setFeedingPolicy(feedingPolicy);
    }

    /**
     * Use to synchronize the current description of a manager with its database without destroying common underlying
     * data.
     *
     * @param databaseSchemaUpdater Use to get current description of the database.
     */
    public void synchronizeDescriptionAndDatabase(final IDatabaseSchemaUpdater databaseSchemaUpdater) {
        // Needs managerDescription and a creation context set first, otherwise this throws
        // NullPointerException.
        this.builder.setStructure(ActivePivotManagerStructureUtil.synchronizeDatabaseAndManager(
                databaseSchemaUpdater,
                this.managerDescription,
                this.builder.creationContext.getDictionaryProvider()));
    }

    /**
     * @param database New Database to use to rebuild manager
     */
    public void setDatabase(final IDatabase database) {
        this.builder.setDatabase(database);
    }

    /**
     * @param feedingPolicy feeding policy to use to rebuild manager.
     */
    public void setFeedingPolicy(final IActivePivotFeedingPolicy feedingPolicy) {
        this.builder.setFeedingPolicy(feedingPolicy);
    }

    /**
     * Completely rebuild a {@link ActivePivotManager}.
     * It can be used for structural modification.
     *
     * @return a new manager built from the configured structure
     */
    public IInternalActivePivotManager completeRebuild() {
        // Builds a new manager and leaves the current one as it is; it still has to be initialized
        // and started.
        return this.builder.build();
    }
}
