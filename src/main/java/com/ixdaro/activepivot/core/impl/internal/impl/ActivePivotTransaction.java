/*
 * Collects the changes that one feed makes to a multi-version cube and turns them into transaction
 * info at commit time. The constructor binds to the pivot's current base, and setBase starts the
 * cube's hierarchy transactions and builds a feed holder; reset later swaps in an empty base
 * through the same path. prepareCommit gathers every hierarchy transaction, commits the cube at
 * the epoch, and packs member changes, feed counts and flags into an ActivePivotTransactionInfo.
 * rollback undoes cube changes on the original base and, if reset replaced it, on the replacement
 * too.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.transaction.impl.ActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeTransaction;
import com.ixdaro.activepivot.core.impl.private_.transaction.feed.impl.ActivePivotFeedHolder;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.cube.IActivePivotTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.IMultiVersionCube;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderTransaction;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransaction;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;

/** Default transaction class. */
public class ActivePivotTransaction implements IActivePivotTransaction {

	/** The committed {@link ActivePivotBase base}, i.e. the {@link ActivePivotBase base} at the current epoch */
	protected final ActivePivotBase previousBase;

	/**
	 * The uncommited {@link ActivePivotBase base}, i.e. the {@link ActivePivotBase base} at the current and future {@link Transaction transaction} epochs
	 */
	protected ActivePivotBase base;

	/**
	 * Supplies the starting base, and its branches and version history are read by prepareCommit
	 * to pick the previous non-shadow version.
	 */
	protected MultiVersionActivePivot mvPivot;

	/**
	 * The previous {@link IActivePivotVersion}, i.e. the {@link IActivePivotVersion} at the current epoch
	 */
	protected final ActivePivotVersion previousPivotVersion;

	/** The feed statistics */
	protected ActivePivotFeedHolder feedHolder;

	/**
	 * The {@link Properties Properties} to associate to the new version if committed
	 */
	protected final Properties properties;

	/** The {@link ActivePivotTransactionInfo} instance. */
	protected ActivePivotTransactionInfo transactionInfo = null;

	/**
	 * Starts false and is copied into the transaction info by prepareCommit.
	 */
	protected boolean schemaChanged = false;

	/**
	 * Only ever OR-ed in reset, so once any reset asks for an event the flag stays true until the
	 * info is built.
	 */
	protected boolean sendResetEvent = false;

	/**
	 * Taken from System.nanoTime at construction, so it is only meaningful as a difference against
	 * another nanoTime reading, not as a wall-clock time.
	 */
	@Getter
	private final long startTime = System.nanoTime();

	/**
	 * Constructor.
	 *
	 * @param mvPivot The {@link MultiVersionActivePivot}
	 * @param previousPivotVersion The previous {@link IActivePivotVersion}, i.e. the
	 * 		{@link IActivePivotVersion} at the current epoch
	 * @param properties The {@link Properties Properties} to associate to the new version if committed
	 */
	public ActivePivotTransaction(
			MultiVersionActivePivot mvPivot,
			final ActivePivotVersion previousPivotVersion,
			final Properties properties) {
		super();

		// previousBase keeps the committed base so isEmpty and rollback can tell whether reset
		// later replaced this.base.
		this.mvPivot = mvPivot;
		this.base = mvPivot.getBase();
		this.previousBase = this.base;
		this.properties = properties;
		this.previousPivotVersion = previousPivotVersion;

		// Called even though the base is unchanged, because it starts the hierarchy transactions
		// and creates feedHolder; without it getPipelines and getTimestamp would hit a null
		// feedHolder.
		setBase(this.base);
	}

	@Override
	public Map<StreamingViewId, Collection<IContributionPipeline>> getPipelines() {
		return this.feedHolder.getPipelineMapping();
	}

	@Override
	public ITimestamp getTimestamp() {
		return this.feedHolder.getTimestamp();
	}

	@Override
	public void setPreviousDatabaseVersion(final IInternalDatabaseVersion databaseVersion) {
		this.previousPivotVersion.setAndMarkDatabaseVersions(databaseVersion);
	}

	@Override
	public boolean isEmpty() {
		// A replaced base means reset ran, which counts as a change even if nothing was fed
		// afterwards.
		final boolean baseHasBeenChanged = this.base != this.previousBase;
		if (baseHasBeenChanged) {
			return false;
		}
		// With the original base, emptiness depends only on the cube transaction.
		final CubeTransaction cubeTransaction = this.base.getCube().getTransaction();
		return ITransaction.isEmpty(cubeTransaction);
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// Makes the method run its body once; later calls keep the info already built.
		if (this.transactionInfo != null) {
			return;
		}

		// Fetch all transactions.
		final Map<IMultiVersionHierarchy, IHierarchyTransaction> hierarchyTransactions = new HashMap<>();
		// Hierarchy transactions are fetched before cube.commit runs, and their member lists are
		// read only after it.
		for (final IMultiVersionDimension<? extends IMultiVersionHierarchy> dim : this.base
				.getCube()
				.getDimensions()) {
			for (final IMultiVersionHierarchy hier : dim.getHierarchies()) {
				hierarchyTransactions.put(hier, hier.getOrCreateTransaction());
			}
		}

		final IAggregateProviderHolderTransaction aggTrans =
				this.base.getCube().getAggregateProvider().getOrCreateTransaction();

		final IMultiVersionCube cube = this.base.getCube();

		final IActivePivotVersion previousNonShadowVersion;
		// If the epoch's branch is already known to the pivot its head is used; otherwise the head
		// of the previous version's branch is used, e.g. a commit on a new branch created from the
		// main branch compares against the main branch's head.
		if (this.mvPivot.getBranches().contains(epoch.getBranch())) {
			previousNonShadowVersion =
					(IActivePivotVersion) this.mvPivot.getVersionHistory().getHead(epoch.getBranch());
		} else {
			previousNonShadowVersion =
					(IActivePivotVersion) this.mvPivot.getVersionHistory()
							.getHead(this.previousPivotVersion.getEpoch().getBranch());
		}

		cube.commit(epoch);

		// Compute new and removed members.
		final Map<IHierarchy, List<? extends IMember>> newMembers = new HashMap<>();
		final Map<IHierarchy, List<? extends IMember>> deletedMembers = new HashMap<>();
		for (final Map.Entry<IMultiVersionHierarchy, IHierarchyTransaction> e : hierarchyTransactions
				.entrySet()) {
			final IMultiVersionHierarchy hierarchy = e.getKey();
			final IHierarchyTransaction trans = e.getValue();
			final List<? extends IMember> addedMembers = trans.getAddedMembers();
			final List<? extends IMember> removedMembers = trans.getRemovedMembers();

			// Null or empty lists are skipped, so both maps only hold hierarchies that actually
			// changed.
			if (addedMembers != null && !addedMembers.isEmpty()) {
				newMembers.put(hierarchy, addedMembers);
			}
			if (removedMembers != null && !removedMembers.isEmpty()) {
				deletedMembers.put(hierarchy, removedMembers);
			}
		}

		// Aligns the feed timestamp with the epoch's timestamp, read as milliseconds for Date.
		this.feedHolder.getTimestamp().setDate(new Date(epoch.getTimestamp()));

		this.transactionInfo =
				new ActivePivotTransactionInfo(
						this.mvPivot,
						epoch,
						this.previousPivotVersion,
						previousNonShadowVersion,
						this.properties,
						this.feedHolder.getNumAdds(),
						this.feedHolder.getNumRemovals(),
						aggTrans,
						this.schemaChanged,
						this.sendResetEvent);

		// Inject the computed members into the transaction info.
		this.transactionInfo.setHierarchiesWithNewMember(newMembers);
		this.transactionInfo.setHierarchiesWithRemovedMember(deletedMembers);
	}

	/**
	 * Everything is computed in prepareCommit, so nothing is left to do here.
	 */
	@Override
	public void commit(final IEpoch epoch) {}

	@Override
	public void rollback() {
		// The committed base's cube is rolled back in every case; a base spawned by reset is
		// rolled back as well and dropped so the transaction points at the committed base again.
		this.previousBase.getCube().rollback();

		if (this.previousBase != this.base) {
			this.base.getCube().rollback();
			this.base = this.previousBase;
		}
	}

	@Override
	public IActivePivotTransactionInfo getTransactionInfo() {
		return this.transactionInfo;
	}

	@Override
	public void reset(final boolean sendResetEvent) {
		// The spawned empty base gets fresh hierarchy transactions and a fresh feed holder, so
		// adds and removals counted before the reset are not carried into the info.
		setBase(this.base.spawnEmpty());
		this.sendResetEvent |= sendResetEvent;
	}

	private void setBase(final ActivePivotBase newBase) {
		// Assigned first because startTransactionsForHierarchies and the feed holder creation both
		// read this.base.
		this.base = newBase;

		// Require transaction to be started for all hierarchies that will be constructed during the feed
		final List<? extends IMultiVersionHierarchy> multiVersionHierarchies =
				newBase.getCube().getHierarchies();
		final List<HierarchyIdentifier> hierarchiesToFeed =
				multiVersionHierarchies
						.stream()
						.map(IHierarchy::getHierarchyInfo)
						.map(IHierarchyInfo::getIdentifier)
						.toList();
		startTransactionsForHierarchies(hierarchiesToFeed);

		// Built after the hierarchy transactions are started, keyed by the new base's id and given
		// the same hierarchy list.
		this.feedHolder = newBase.feedHolderFactory.create(this.base.getId(), multiVersionHierarchies);
	}

	private void startTransactionsForHierarchies(
			final List<HierarchyIdentifier> hierarchiesToFeed) {
		// getOrCreateTransaction ensures the cube transaction exists before its hierarchies are
		// started.
		final CubeTransaction cubeTransaction = this.base.getCube().getOrCreateTransaction();
		cubeTransaction.startTransactionsForHierarchies(hierarchiesToFeed);
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this).append("id", this.base.getId()).toString();
	}
}
