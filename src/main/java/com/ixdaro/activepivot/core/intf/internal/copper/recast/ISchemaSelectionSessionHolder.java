package com.ixdaro.activepivot.core.intf.internal.copper.recast;

import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;

/**
 * Holds a schema selection session together with the selection description it applies to.
 */
public interface ISchemaSelectionSessionHolder extends AutoCloseable {
	/**
	 * The description the held session was opened for.
	 */
	ISelectionDescription getDescription();

	ISchemaSelectionSession getSchemaSelectionSession();

	/**
	 * Narrowed to throw no checked exception, so try-with-resources on this holder needs no catch.
	 */
	@Override
	void close();
}
