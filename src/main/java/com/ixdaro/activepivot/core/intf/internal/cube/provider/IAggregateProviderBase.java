package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;
import com.ixdaro.tech.mvcc.internal.ITransactionalBase;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;

import java.util.List;

/**
 * Non-versioned aggregate provider interface. The aggregates in such an aggregate
 * provider cannot be read because the provider is not reified.
 * 
 * The unique way to interact with {@link IAggregateProviderBase} is via
 * provider holders.
 *
 */
public interface IAggregateProviderBase extends ITransactionalBase, IExtendedPluginValue {
	/**
	 * @deprecated As of release 6.1.0.
	 *         <p>
	 *             Property name used to set the initial epoch of the underlying pivot.
	 */
	@Deprecated(since = "6.1.0", forRemoval = true)
	String INITIAL_EPOCH_PROPERTY = "initialEpoch";

	/**
	 * Instantiate an {@link IAggregateProviderBase} based on {@link IAggregateProviderBase} registry.
	 *
	 * @param provider             the key to the {@link IAggregateProviderBase} in the registry.
	 * @param parts                the parts used to create the provider.
	 * @param partitionId          the id of the partition to create
	 * @return the instantiated {@link IAggregateProviderBase}.
	 */
	static IAggregateProviderBase create(final String provider,
	                                     final AggregateProviderCreationParts parts,
	                                     final int partitionId) {
		// Fails inside the registry if no factory is registered under the given key.
		IFactoryValue<IAggregateProviderBase> factory =
				getFactory(provider);
		// Each partition gets its own base built from the same shared parts.
		return factory.create(parts, partitionId);
	}

	/**
	 * <b>IMPORTANT:</b> prefer using {@link #create(String, AggregateProviderCreationParts, int)}
	 *
	 * @param provider the key to the {@link IAggregateProviderBase} in the registry.
	 * @return the factory
	 */
	static IFactoryValue<IAggregateProviderBase> getFactory(final String provider) {
		// The key must match the name a plugin was registered under in the registry.
		return Registry.getExtendedPluginValue(IAggregateProviderBase.class, provider);
	}

	/**
	 * Rebuild <code>this</code> based on the given input while keeping the same element ids and not
	 * mutating the input parameters.
	 *
	 * @param provider         key to the current {@link IAggregateProviderBase}.
	 * @param base             the base transaction.
	 * @param pointIndex       the dictionary that compressed the
	 *                         field of the underlying records into integers.
	 * @param pointToAggIdMapping the mapping from a point id to an element id
	 * @param partitionId      the id of the partition to create
	 * @return the rebuilt provider base
	 */
	static <B extends IAggregateProviderBase> B rebuildFromRegistry(final String provider,
			final B base,
			final ColumnarIntegerArrayDictionary pointIndex,
			final MultiVersionIntegerArray pointToAggIdMapping,
			final int partitionId) {
		// The same registry key is used as at creation, so the rebuilt base has the same
		// implementation type as the one it replaces.
		final IFactoryValue<IAggregateProviderBase> factory = getFactory(provider);
		// The original base is passed so element ids stay the same; the dictionary and mapping are
		// given separately and are not modified.
		final IAggregateProviderBase rebuiltBase = factory.create(base, pointIndex, pointToAggIdMapping, partitionId);
		// Unchecked cast; if the factory returns another type, the ClassCastException shows up at
		// the caller's assignment, not here.
		final B typedBase = (B) rebuiltBase;
		return typedBase;
	}

	/**
	 * @return the coordinate of the {@link IAggregateProviderBase}.
	 */
	ProviderCoordinate getProviderCoordinate();

	/**
	 * Retrieve the {@link IInternalHierarchicalMapping hierarchical mapping}
	 * associated with the active pivot this provider is a part of. This
	 * hierarchical mapping can then be used to convert
	 * {@link IBaseLocation base locations} to
	 * {@link ILocation cube locations}.
	 *
	 * @return the hierarchical mapping for this query
	 */
	IInternalHierarchicalMapping getHierarchicalMapping();

	/**
	 * Get the {@link List} of {@link IHierarchyVersion} used in this provider.
	 *
	 * @return the list of latest {@link IHierarchyVersion} of this provider
	 */
	List<? extends IHierarchyVersion> getLatestHierarchies();
}
