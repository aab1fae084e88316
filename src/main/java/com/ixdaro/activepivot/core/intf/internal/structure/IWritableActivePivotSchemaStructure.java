package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;

import java.util.function.Consumer;

/**
 * Writable structure of a pivot schema, made of its selection, its pivots and its database.
 */
public interface IWritableActivePivotSchemaStructure extends IActivePivotSchemaStructure {

    /**
     * Adds a new field to the selection and to the provided dimension name at the end of the hierarchies with the same
     * type. If inside the dimension there is an hierarchy composed only with "ALL" field, it is updated. Otherwise,
     * a new hierarchy is created below everything.
     * @param field The field to add.
     */
    void addFieldToSelection(final AliasedField field);

    /**
     * Adds a new field to the selection and to the provided dimension name at the end of the hierarchies with the same
     * type. If inside the dimension there is an hierarchy composed only with "ALL" field, it is updated. Otherwise,
     * a new hierarchy is created below everything.
     * @param fieldName Name of the field to be added. Must be an exact match with the existing field to be added.
     * @return The newly added field.
     */
    AliasedField addFieldToSelection(final FieldPath fieldName);

    /**
     *
     * Adds a new selection description.
     * @param selectionDescription The new selection description.
     */
    void addSelection(ISelectionDescription selectionDescription);

    /**
     *
     * Adds a new pivot description.
     * @param pivotDescription The new pivot description.
     */
    void addPivot(IActivePivotInstanceDescription pivotDescription);
    
    /**
     *
     * Adds a new pivot description.
     * @param pivotDescription The new pivot description.
     */
    void addPivot(IDistributedActivePivotInstanceDescription pivotDescription);

    /**
     * Convenience method to update an {@link IWritablePivotStructure} in place.
     *
     * @param pivotId              Id of the pivot to update.
     * @param pivotStructureUpdate Consumer performing the update on the pivot structure copy.
     */
    void updatePivot(final String pivotId, final Consumer<IWritablePivotStructure> pivotStructureUpdate);

    /**
     * @param pivotId Id of the pivot.
     * @return a copy of the pivot structure linked to the pivot id.
     */
    IWritablePivotStructure getPivotStructure(final String pivotId);

    /**
     *
     * Convenience method to update the underlying {@link com.ixdaro.database.api.schema.IDatabaseSchemaDescription}
     * in place.
     *
     * @param databaseSchemaUpdate Consumer performing the update on the {@link com.ixdaro.database.api.schema.IDatabaseSchemaDescription}.
     */
    void updateDatabase(final Consumer<IDatabaseSchemaUpdater> databaseSchemaUpdate);

    /**
     *
     * Builds a plan to update the pivot structure stored in this class with the provided new pivot structure.
     *
     * @return The plan.
     */
    IPivotSchemaStructureUpdatePlan buildPlan();

    /**
     * @param id The Id of a pivot.
     * @return Whether the pivot already exists.
     */
    boolean containsPivot(final String id);

}
