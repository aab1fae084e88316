package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMeasures;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

/**
 * Implementation of {@link ICanStartBuildingMeasures.IPostProcessorBuilder}.
 */
public final class SimplePostProcessorBuilder implements ICanStartBuildingMeasures.IPostProcessorBuilder {

	/** The parent builder. */
	protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent;

	/** The measure name. */
	protected final String name;

	/** Constructor. */
	public SimplePostProcessorBuilder(SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * Builds a post processor description with the provided key.
	 *
	 * @param pluginKey
	 *            The postProcessor key
	 *
	 * @return A {@link ICanStartBuildingMeasures.BuildablePostProcessorBuilder}.
	 */
	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withPluginKey(String pluginKey) {
		// Starts from a base that holds only the name and from an empty property map. Nothing
		// reaches the parent until the returned builder is ended by a chained call.
		return new SimpleBuildablePostProcessorBuilder(this.parent, new BaseMeasureBuilder(this.name), pluginKey, Empty.map());
	}

}
