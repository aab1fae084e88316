package com.ixdaro.activepivot.core.intf.internal.cube;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;

/** Lookups in the description of a manager. */
public final class InternalDescriptionUtils {

	/**
	 * Private so the class, which only holds static lookups, is never instantiated.
	 */
	private InternalDescriptionUtils() {}

	/**
	 * @param manager the description of a manager
	 * @param pivotId the id of a cube
	 * @return the instance description of the cube of that id, in any schema of the manager
	 * @throws IllegalArgumentException if the manager has no cube of that id
	 */
	public static IActivePivotInstanceDescription retrievePivotInstanceFromManager(
			final IActivePivotManagerDescription manager, final String pivotId) {
		for (final IActivePivotSchemaInstanceDescription schema : manager.getSchemas()) {
			for (final IActivePivotInstanceDescription pivot :
					schema.getActivePivotSchemaDescription().getActivePivotInstanceDescriptions()) {
				// Calling equals on pivotId means a null pivotId throws NullPointerException at
				// the first cube checked.
				if (pivotId.equals(pivot.getId())) {
					// The first match wins. If several schemas declare the same cube id, the cube
					// from the earliest schema in iteration order is returned.
					return pivot;
				}
			}
		}
		// Also reached when the manager has no schemas, or when its schemas declare no cubes.
		throw new IllegalArgumentException("The manager description has no cube " + pivotId);
	}

	/**
	 * @param manager the description of a manager
	 * @param pivotId the id of a cube
	 * @return the description of the cube of that id, in any schema of the manager
	 * @throws IllegalArgumentException if the manager has no cube of that id
	 */
	public static IActivePivotDescription retrievePivotFromManager(
			final IActivePivotManagerDescription manager, final String pivotId) {
		// Fails with the same IllegalArgumentException as the instance lookup when the id is
		// unknown.
		return retrievePivotInstanceFromManager(manager, pivotId).getActivePivotDescription();
	}

}
