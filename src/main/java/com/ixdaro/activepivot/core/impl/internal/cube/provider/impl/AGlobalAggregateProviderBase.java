package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;

import java.util.List;
import java.util.Properties;

/**
 * Base for global aggregate providers.
 */
public abstract class AGlobalAggregateProviderBase extends AAggregateProviderBase implements IGlobalAggregateProviderBase {

	/**
	 * Constructor accepting one argument object.
	 */
	protected AGlobalAggregateProviderBase(final AggregateProviderCreationParts parts){
		// The parts object is only unpacked here; the parent constructor receives no id or options
		// from this path.
		super(parts.getProviderCoordinate(), parts.getDefinition(), parts.getHierarchicalMapping(), parts.getHierarchies());
	}

	/**
	 * Constructor accepting all necessary parts to construct.
	 * @param id compact and unique identifier of the provider
	 * @param coordinate the provider coordinate
	 * @param providerDefinition configuration of the provider
	 * @param options the optional properties
	 * @param mapping mapping giving access to the provider hierarchies and the index of their levels
	 * @param mvHierarchies hierarchies this provider needs to do its aggregation
	 */
	protected AGlobalAggregateProviderBase(final long id,
			final ProviderCoordinate coordinate,
			final IAggregateProviderDefinition providerDefinition,
			final Properties options,
			final IInternalHierarchicalMapping mapping,
			final List<? extends IMultiVersionHierarchy> mvHierarchies){
		// All arguments are passed through unchanged, so any validation or defaulting happens in
		// the parent constructor.
		super(id, coordinate, providerDefinition, options, mapping, mvHierarchies);
	}

}
