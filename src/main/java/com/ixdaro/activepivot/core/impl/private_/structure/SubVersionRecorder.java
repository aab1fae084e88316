package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeBase;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeVersion;
import com.ixdaro.activepivot.core.impl.private_.structure.action.NewCubeElements;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.ITransactionalViewListener;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Listener used when committing a new cube version as a parallel commit to record the appropriate
 * elements.
 */
public class SubVersionRecorder implements ITransactionalViewListener {
	
	/**
	 * Recorder to use.
	 */
	private final VersionRewriteContext recorder;
	
	/**
	 * Cube version per published epoch
	 */
	private final Map<IEpoch, CubeVersion> cubeVersionMapping;
	
	/**
	 * Cube elements that are new.
	 */
	private final NewCubeElements newCubeElements;
	
	/**
	 * Constructor.
	 * 
	 * @param versionRecorder The recorder to use
	 * @param cubeVersionMapping The cube version per published epoch
	 * @param newCubeElements Metadata elements of the cube that are newly created.
	 */
	public SubVersionRecorder(final VersionRewriteContext versionRecorder, 
			Map<IEpoch, CubeVersion> cubeVersionMapping,
			final NewCubeElements newCubeElements) {
		this.recorder = versionRecorder;
		this.newCubeElements = newCubeElements;
		this.cubeVersionMapping = cubeVersionMapping;
	}

	@Override
	public void transactionStarted(IEpoch epoch, ITransactionInformation transaction) {
		//Nothing to do
	}

	@Override
	public void transactionCommitted(IEpoch epoch) {
		
		// The mapping must hold the epoch being committed; a missing entry leads to a
		// NullPointerException below.
		CubeVersion previousCubeVersion = this.cubeVersionMapping.get(epoch);
		
		//We keep track of the metadata to forward them to the multi providers
		final List<IHierarchyVersion> newHierarchiesForProviders = new ArrayList<>();

		// A hierarchy added to an existing dimension is recorded as a sub version of the old
		// dimension version.
		for (final IMultiVersionHierarchy newHierarchy : this.newCubeElements.newHierarchiesInExistingDimensions()) {
			final HierarchyIdentifier identifier = newHierarchy.getHierarchyInfo().getIdentifier();
			final IHierarchyVersion latest = newHierarchy.commit(epoch);
			// The dimension is looked up in the previous cube version, because it already existed
			// there.
			IDimensionVersion<?> oldDimensionVersion = previousCubeVersion.getDimension(identifier.getDimension());
			
			newHierarchiesForProviders.add(latest);

			recorder.recordSubVersion(
					latest,
					oldDimensionVersion,
					new PivotVersionKeys.HierarchyVersionKey(identifier));
		}

		for (final IMultiVersionDimension<? extends IMultiVersionHierarchy> newDimension : this.newCubeElements.newDimensions()) {
			// New dimensions are not in the previous version, so they are read from the rewritten
			// base and committed at the same epoch.
			CubeBase nextCubeBase = recorder.getRewrittenBase(previousCubeVersion.getBase());
			final DimensionIdentifier dimensionIdentifier = newDimension.getDimensionInfo().getIdentifier();
			final IDimensionVersion<? extends IHierarchyVersion> latest = nextCubeBase
					.getDimension(dimensionIdentifier)
					.commit(epoch);
			//Keep track of the new metadata to forward them to the multi best providers
			newHierarchiesForProviders.addAll(latest.getHierarchies());

			// A whole new dimension hangs off the previous cube version rather than off a
			// dimension version.
			this.recorder.recordSubVersion(
					latest,
					previousCubeVersion,
					new PivotVersionKeys.DimensionVersionKey(dimensionIdentifier));
		}
		
		// Runs after both loops so the providers receive every new hierarchy, from new dimensions
		// as well. It runs even when the list is empty.
		registerHierarchiesForProviders(previousCubeVersion.getAggregateProviderHolder(), 
				new TopologySubVersion<>(epoch, newHierarchiesForProviders));
		
		//Register new best providers
		for(final IPartialAggregateProvider newProvider : this.newCubeElements.newProviders()) {
			// The cube id comes from the rewritten base so the provider coordinate names the cube
			// being created.
			CubeBase nextCubeBase = recorder.getRewrittenBase(previousCubeVersion.getBase());
			final IGlobalAggregateProviderVersion aggregateProviderVersion = newProvider.getDelegate().commit(epoch);
			recorder.recordSubVersion(
					aggregateProviderVersion,
					previousCubeVersion,
					new PivotVersionKeys.ProviderKey(ProviderCoordinate.at(
					        nextCubeBase.getMetadata().getCubeId(),
						newProvider.getName())));
		}
		
	}
	
	
	/**
	 * The same hierarchy sub version is recorded on the holder and on its fallback provider, under
	 * different keys.
	 */
	private void registerHierarchiesForProviders(ISquashableAggregateProviderHolderVersion providerHolder, 
			TopologySubVersion<?> hierarchies) {
		recorder.recordSubVersion(
				hierarchies,
				providerHolder,
				PivotVersionKeys.ProviderHolderKey.INSTANCE);
		
		recorder.recordSubVersion(
				hierarchies, 
				providerHolder.getFallbackProvider(), 
				new PivotVersionKeys.ProviderKey(providerHolder.getBase().getFallbackProviderCoordinate()));
		
	}
	

	/**
	 * This listener is only used for a commit that is never rolled back, so reaching this is a
	 * state error.
	 */
	@Override
	public void transactionRolledBack() {
		//We should never be here
		throw new IllegalStateException();
	}

	/**
	 * Any self failure is rethrown wrapped as a runtime error rather than returned.
	 */
	@Override
	public Exception onSelfFailure(Throwable t) {
		//This should never happen since we do not create any transaction
		throw new IxdaRoRuntimeException(t);
	}
}
