/*
 * Keeps one axis hierarchy across epochs. Every version, transaction and range view it creates is
 * built on the shared base field. Writes go through AxisHierarchyTransaction objects, and
 * snapshots per epoch are AxisHierarchyVersion objects. Structural transactions swap the base
 * through a BaseRewriteContext: first rewriteMetadata or rewriteEpochs registers a new base, then
 * rewriteMultiVersion installs it.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import jakarta.annotation.Nullable;

import java.util.List;

public class MultiVersionAxisHierarchy extends AMultiVersionAxisHierarchy<IAxisHierarchyBase, IAxisHierarchyTransaction, AxisHierarchyVersion> {
	/** Serial version UID. */
	private static final long serialVersionUID = 8_284_418_874_078_062_374L;
	/** Externalization property of the storing store. */
	public static final String STORE_NAME_PROPERTY = "storeName";
	/** Externalization property of the field stored by the hierarchy. */
	public static final String FIELD_PATH_PROPERTY = "fieldPath";
	/** Type of this hierarchy type. */
	public static final String PLUGIN_KEY = "Axis";

	public MultiVersionAxisHierarchy(
		final IHierarchyInfo hierarchyInfo,
		final List<? extends ILevelInfo> levels,
		final IWritableDictionary<Object>[] levelDictionaries
	) {
		// Virtual hierarchies get a VirtualAxisHierarchyBase and all others get an
		// AxisHierarchyBase, both built from the same info, levels and dictionaries.
		this(
			hierarchyInfo.isVirtual() ?
				new VirtualAxisHierarchyBase(hierarchyInfo, levels, levelDictionaries) :
				new AxisHierarchyBase(hierarchyInfo, levels, levelDictionaries)
		);
	}

	public MultiVersionAxisHierarchy(AAxisHierarchyBase base) {
		// Without an explicit epoch, history starts at Epoch.INITIAL_EPOCH.
		this(base, Epoch.INITIAL_EPOCH);
	}

	protected MultiVersionAxisHierarchy(AAxisHierarchyBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	protected MultiVersionAxisHierarchy(
		AAxisHierarchyBase base,
		AxisHierarchyVersion initialEpoch,
		IAxisHierarchyTransaction initialTransaction
	) {
		super(base, initialEpoch, initialTransaction);
	}

	@Override
	protected IAxisHierarchyTransaction createNewTransaction() {
		// The transaction receives the base referenced at call time, so it is tied to that base.
		return new AxisHierarchyTransaction(base);
	}

	@Override
	protected AxisHierarchyVersion createVersion(IEpoch epoch, @Nullable IAxisHierarchyTransaction transaction) {
		// The transaction argument is ignored; a version depends only on the base and the epoch.
		return new AxisHierarchyVersion(base, epoch);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}


	@Override
	public IAxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		return base.asAxisHierarchy().cloneWithMembers(members);
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		// Hierarchy info is read from the most recent version, not from the base directly.
		return getMostRecentVersion().getHierarchyInfo();
	}

	@Override
	public IAxisHierarchy getRange(long fromEpoch, long toEpoch) {
		// The epoch bounds are passed unchanged, with the current base.
		return new RangeAxisHierarchy(
			base,
			fromEpoch,
			toEpoch);
	}

	@Override
	public final void rewriteMultiVersion(IPivotMultiVersionRewriteContext context) {
		BaseRewriteContext baseRewriteContext = context.getBaseRewriteContext();
		// The base is replaced before the latest version is rewritten.
		this.base = baseRewriteContext.getNextBase(
			this.base);
		this.latest = context.getRewrittenVersion(this.latest);
	}

	@Override
	public void rewriteMetadata(BaseRewriteContext baseRewriteContext, StructuralTransactionMetadataConfig config) {
		final var previousBase = this.base;
		// this.base is not assigned here; the context records a mapping from the previous base to
		// its respawned copy, whose members stay untouched.
		baseRewriteContext.updateBase(
			previousBase,
			currentBase -> currentBase.spawnWithNewMetadata(config));
	}

	@Override
	public void rewriteEpochs(BaseRewriteContext baseRewriteContext, StructuralTransactionEpochConfig config) {
		// Same registration as rewriteMetadata, but the new base comes from rewriteMembers, which
		// updates member epochs and addresses.
		baseRewriteContext.updateBase(
			this.base,
			currentBase -> currentBase.rewriteMembers(config));
	}

}
