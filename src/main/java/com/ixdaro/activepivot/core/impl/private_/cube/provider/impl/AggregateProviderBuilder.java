package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import java.util.Collection;
import java.util.List;

/**
 * Builder to create aggregate providers.
 */
public class AggregateProviderBuilder {

    /** Id of the provider being built */
    private final ProviderCoordinate providerCoordinate;

    /** Coordinates to internal location mapping and iterator */
    protected final IInternalHierarchicalMapping mapping;

    /** Provider definition */
    protected final IAggregateProviderDefinition definition;

    /** Measures */
    protected final Collection<String> measures;


    /** Internal hierarchies Mv wrappers */
    protected final List<? extends IMultiVersionHierarchy> mvHierarchies;

    /** Partition id within its owning cube */
    protected final int partitionId;

    /**
     * Constructor.
     *
     * @param providerCoordinate Coordinate of the provider that is built
     * @param mapping Hierarchical mapping for the provider being built (and its epochs)
     * @param mvHierarchies List of hierarchies to use for the coordinates
     * @param definition Description of the provider
     * @param measures set of measure names for this provider, or {@code null} for all measures
     * @param partitionId Partition id
     */
    public AggregateProviderBuilder(
            final ProviderCoordinate providerCoordinate,
            final IInternalHierarchicalMapping mapping,
            final List<? extends IMultiVersionHierarchy> mvHierarchies,
            final IAggregateProviderDefinition definition,
            final Collection<String> measures,
            final int partitionId) {
        this.providerCoordinate = providerCoordinate;
        this.mapping = mapping;
        this.mvHierarchies = mvHierarchies;
        this.definition = definition;
        this.measures = measures;
        this.partitionId = partitionId;
    }

    /**
     * Creates a multi-version aggregate provider starting at the initial epoch.
     *
     * @return the built aggregate provider
     */
    public IMultiVersionAggregateProvider build() {
        // Convenience overload that starts the provider at the initial epoch.
        return this.build(Epoch.INITIAL_EPOCH);
    }

    /**
     * Creates a multi-version aggregate wrapping the provider returned by {@link IAggregateProviderBase#create(String, AggregateProviderCreationParts, int)}.
     *
     * @param initialEpoch The epoch of the base version
     * @return the built aggregate provider
     */
    public IMultiVersionAggregateProvider build(final IEpoch initialEpoch) {
        // One key selects both the base implementation and the multi-version wrapper, so both
        // registrations must exist under that key.
        final String pluginKey = definition.getPluginKey();
        final IAggregateProviderBase base = IAggregateProviderBase.create(
                pluginKey,
                new AggregateProviderCreationParts(
                        providerCoordinate,
                        definition,
                        mapping,
                        mvHierarchies),
                partitionId);
        return IMultiVersionAggregateProvider.create(pluginKey, base, initialEpoch);
    }
}
