/*
 * Pairs a selection description with the schema selection session opened for it and hands both out
 * unchanged. Closing the holder closes that session.
 */
package com.ixdaro.activepivot.core.impl.private_.source.impl;

import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;

import lombok.RequiredArgsConstructor;

/** Simple implementation of {@link ISchemaSelectionSessionHolder}. */
@RequiredArgsConstructor
public class SchemaSelectionSessionHolder implements ISchemaSelectionSessionHolder {

    private final ISelectionDescription selectionDescription;
    private final ISchemaSelectionSession schemaSelectionSession;

    @Override
    public ISelectionDescription getDescription() {
        return selectionDescription;
    }

    @Override
    public ISchemaSelectionSession getSchemaSelectionSession() {
        return schemaSelectionSession;
    }

    @Override
    public void close() {
        // The description needs no release; only the session is closed.
        schemaSelectionSession.close();
    }
}
