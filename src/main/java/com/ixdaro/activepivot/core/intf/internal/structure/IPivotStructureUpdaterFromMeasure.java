package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * Plugin value to update the {@link IWritablePivotStructure} underlying a pivot according to a {@link IPostProcessorDescription}.
 *
 *
 */
public interface IPivotStructureUpdaterFromMeasure extends IPluginValue {

	/**
	 * Update the pivot structure according to the post processor.
	 *
	 * @param desc               Description of the post processor to add in the pivot.
	 * @param pivotStructureCopy Copy of the underlying pivot structure, that can be updated in place.
	 */
	void updateStructure(IPostProcessorDescription desc, IWritablePivotStructure pivotStructureCopy);

	/**
	 * Returns the {@link IPivotStructureUpdaterFromMeasure} plugin for the given type.
	 *
	 * @param type The type of the required plugin.
	 * @return The corresponding {@link IPivotStructureUpdaterFromMeasure}, or {@code null} if no such plugin exists.
	 */
	static IPivotStructureUpdaterFromMeasure getUpdater(final String type) {
		final IPlugin<IPivotStructureUpdaterFromMeasure> updatersPlugin =
				Registry.getPlugin(IPivotStructureUpdaterFromMeasure.class);
		// Returns null when no updater is registered for the type, so callers must check before
		// calling updateStructure.
		return updatersPlugin.valueOf(type);
	}
}
