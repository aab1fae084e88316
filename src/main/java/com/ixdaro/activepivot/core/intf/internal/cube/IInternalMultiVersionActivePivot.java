package com.ixdaro.activepivot.core.intf.internal.cube;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrievalExporter;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsSolver;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.transaction.ICompositeActivePivotTransactionInfo;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

/**
 * The engine's view of a multi-version cube: its transactions, its continuous query engines, and
 * the factories that create it through the registry.
 */
public interface IInternalMultiVersionActivePivot
		extends IMultiVersionActivePivot,
			ITransactionalMultiVersion,
			IAgent,
			IAdvancedEpochManager.CompressibleHistoryEntry {

	/**
	 * Creates a cube: the value of the registry's {@link IMultiVersionActivePivot} plugin at the key
	 * {@link IMultiVersionActivePivot#DEFAULT_TYPE}.
	 *
	 * @param id id of the cube
	 * @param description description of the cube
	 * @param session the session giving access to the cube's selection of the database
	 * @param partitioningManager the partitioning manager of the cube
	 * @param context the context of the cube
	 * @param creationContext the context of the creation
	 * @return the cube
	 */
	static IInternalMultiVersionActivePivot createPivot(
			final String id,
			final IActivePivotDescription description,
			final IPivotSelectionSession session,
			final IPartitioningManager partitioningManager,
			final IActivePivotContext context,
			final CreationContext creationContext) {
		// The registry receives the arguments in a different order from this method's parameters:
		// creationContext comes before partitioningManager and context. Keep that order when
		// changing either signature.
		return Registry.createExtendedPluginValue(
				IMultiVersionActivePivot.class,
				IMultiVersionActivePivot.DEFAULT_TYPE,
				id,
				description,
				session,
				creationContext,
				partitioningManager,
				context);
	}

	/**
	 * Creates a data cube of a cluster: the value of the registry's {@link IMultiVersionActivePivot}
	 * plugin at the key {@link IMultiVersionActivePivot#DATA_TYPE}.
	 *
	 * @param id id of the cube
	 * @param description description of the cube
	 * @param clusterDefinition the cluster the cube joins
	 * @param session the session giving access to the cube's selection of the database
	 * @param partitioningManager the partitioning manager of the cube
	 * @param context the context of the cube
	 * @param creationContext the context of the creation
	 * @return the data cube
	 */
	static IInternalMultiVersionActivePivot createDataCube(
			final String id,
			final IActivePivotDescription description,
			final IDataClusterDefinition clusterDefinition,
			final IPivotSelectionSession session,
			final IPartitioningManager partitioningManager,
			final IActivePivotContext context,
			final CreationContext creationContext) {
		// The same order as createPivot, with clusterDefinition inserted right after description.
		// Only the DATA_TYPE key and that extra argument set this factory apart from createPivot.
		return Registry.createExtendedPluginValue(
				IMultiVersionActivePivot.class,
				IMultiVersionActivePivot.DATA_TYPE,
				id,
				description,
				clusterDefinition,
				session,
				creationContext,
				partitioningManager,
				context);
	}

	/**
	 * This and the overrides below only narrow the inherited return types to the engine's internal
	 * types, so callers reach internal members without casting.
	 */
	@Override
	IActivePivotContext getContext();

	@Override
	IInternalActivePivotVersion getHead();

	/**
	 * Keeps the parent's declared exception for a branch name the cube does not know.
	 */
	@Override
	IInternalActivePivotVersion getHead(String branchName) throws UnknownBranchException;

	@Override
	IInternalVersionHistory<? extends IInternalActivePivotVersion> getVersionHistory();

	@Override
	IInternalActivePivotVersion getMostRecentVersion();

	/**
	 * Narrowed so callers can reach the cube's pipelines, timestamp and reset. Unlike
	 * getOrCreateTransaction, this only returns a transaction and does not start one.
	 */
	@Override
	IActivePivotTransaction getTransaction();

	@Override
	IActivePivotTransaction getOrCreateTransaction();

	/** @return the engine of the continuous GetAggregates queries */
	IAggregatesContinuousQueryEngine getAggregatesContinuousQueryEngine();

	/** @return the engine of the continuous drillthrough queries */
	IDrillthroughContinuousQueryEngine getDrillthroughContinuousQueryEngine();

	/** @return the solver of the locations missing from continuous queries */
	IMissingLocationsSolver getMissingLocationsSolver();

	/** @return a new information holder for a transaction spanning several cubes */
	ICompositeActivePivotTransactionInfo createCompositeTransactionInfo();

	/** @return the exporter of the primitive retrievals */
	IPrimitiveRetrievalExporter getPrimitiveRetrievalExporter();

	/**
	 * Cancels the running queries of a user.
	 *
	 * @param userName the user
	 */
	void cancelUserQueries(String userName);

}
