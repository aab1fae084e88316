package com.ixdaro.activepivot.core.intf.internal.contextvalues.mdx;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ITransientContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.Set;

/**
 * Context holding information about the cell currently being updated.
 *
 * -- FUNCTIONS --
 *
 * {@link #getFromContext(IContext)}: Retrieve the {@link IUpdateableCellContext} from the {@link IContext}.
 */
public interface IUpdateableCellContext extends ITransientContextValue, IIntersectable<IUpdateableCellContext> {

	/**
	 * Indicates whether the current user is allowed to write in the cube.
	 *
	 * @return <code>true</code> if the user is allowed to write in the cube, <code>false</code> else.
	 */
	boolean isUserAllowed();

	/**
	 * Returns the levels on which each hierarchy should be contributed in order to update the cell.
	 *
	 * @return A set of {@link LevelIdentifier} to contribute for writeback.
	 */
	Set<LevelIdentifier> getRequiredLevels();

	/**
	 * Returns the hierarchy fields on which the cell should be written.
	 *
	 * @return A set of {@link HierarchyIdentifier} concatenation of the cell coordinate.
	 */
	Set<HierarchyIdentifier> getLeavesOnHierarchies();

	/**
	 * Get the {@link IUpdateableCellContext} from the {@link IContext} if exists.
	 *
	 * @param context The reference context.
	 * @return The {@link IUpdateableCellContext} found or {@code null}.
	 */
	static IUpdateableCellContext getFromContext(final IContext context) {
		// A null context yields null instead of throwing, so callers must null-check the result
		// whether or not a context was given.
		return context != null ? context.get(IUpdateableCellContext.class) : null;
	}

}
