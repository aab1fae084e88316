/*
 * Keeps a measure hierarchy under multi-version control: a base hierarchy holds the name, ordinal,
 * properties and hierarchy info, while each version, built from an epoch and that base, answers
 * level and member queries. Read methods go to the most recent version and descriptive methods go
 * to the base, so each kind of answer changes only when its own source is replaced. Structural
 * rewrites swap both the base and the latest version through a rewrite context, while a metadata
 * rewrite only records in that context how the base is respawned with new cube info.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.MeasureHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import jakarta.annotation.Nullable;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MultiVersionMeasureHierarchy
		extends ATransactionalMultiVersion<MeasureHierarchy, MeasureHierarchyTransaction, MeasureHierarchyVersion>
		implements IMultiVersionMeasureHierarchy, IPivotMultiVersionTreeRewriting {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new {@link MultiVersionMeasureHierarchy} with an existing base hierarchy.
	 *
	 * @param base the base hierarchy upon which to create a multiversion hierarchy
	 */
	public MultiVersionMeasureHierarchy(final MeasureHierarchy base) {
		super(base);
	}

	/**
	 * Creates a new {@link MultiVersionMeasureHierarchy} with an existing base hierarchy and creates a
	 * new {@link MeasureHierarchyVersion} starting at the provided epoch.
	 *
	 * @param base the base hierarchy upon which to create a multiversion hierarchy
	 * @param initialEpoch the initial epoch of the base version
	 */
	public MultiVersionMeasureHierarchy(final MeasureHierarchy base, final IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@Override
	protected MeasureHierarchyTransaction createNewTransaction() {
		// Each transaction is built from the base that is current when it is opened, so a
		// transaction opened after a rewrite starts from the new base.
		return new MeasureHierarchyTransaction(base);
	}

	@Override
	protected MeasureHierarchyVersion createVersion(IEpoch epoch, final @Nullable MeasureHierarchyTransaction transaction) {
		// A version is built from its epoch and the base that is current at the moment it is
		// created.
		return new MeasureHierarchyVersion(
				epoch,
				base
		);
	}

	@Override
	public List<ILevelInfo> getLevels() {
		// This level query and the member queries below all go to the most recent version; the
		// identity and metadata queries further down go to base instead.
		return getMostRecentVersion().getLevels();
	}

	@Override
	public IMeasureHierarchy cloneWithMembers(final List<? extends IMember> members) {
		return getMostRecentVersion().cloneWithMembers(members);
	}

	@Override
	public boolean isEmpty() {
		return getMostRecentVersion().isEmpty();
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return getMostRecentVersion().retrieveMembers();
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final int depth) {
		return getMostRecentVersion().retrieveMembers(depth);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final String[] stringPath) {
		return getMostRecentVersion().retrieveMembers(stringPath);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IMeasureMember> retrieveMembers(final Object[] objectPath) {
		return getMostRecentVersion().retrieveMembers(objectPath);
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final int depth) {
		return getMostRecentVersion().membersIterator(depth);
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final String[] stringPath) {
		return getMostRecentVersion().membersIterator(stringPath);
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final Object[] objectPath) {
		return getMostRecentVersion().membersIterator(objectPath);
	}

	@Override
	public int getOrdinal() {
		// Ordinal, name, properties and hierarchy info come from base, so they change only when a
		// rewrite replaces base.
		return base.getOrdinal();
	}

	@Override
	public String getName() {
		return base.getName();
	}

	@Override
	public Properties getProperties() {
		return base.getProperties();
	}

	@Override
	public String getType() {
		// The type is a fixed label that depends on neither base nor any version.
		return "Measures";
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return base.getHierarchyInfo();
	}

	@Override
	public void discard(Range deallocatedVersions) {
		// Nothing to do for now
	}

	@Override
	public IMeasureHierarchy getRange(final long fromEpoch, final long toEpoch) {
		// The current base is returned for any pair of epochs.
		return base;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// Memory is measured on base, with the most recent version passed in.
		return base.getMemoryStatistic(getMostRecentVersion());
	}

	/**
	 * Moves this multi-version onto the next base and the rewritten latest version.
	 */
	@Override
	public void rewriteMultiVersion(IPivotMultiVersionRewriteContext context) {
		final BaseRewriteContext baseRewriteContext = context.getBaseRewriteContext();
		// The next base is looked up with the old base as its key, so it must be read before base
		// is overwritten below.
		final MeasureHierarchy newBase = baseRewriteContext.getNextBase(base);
		// The latest version is replaced by its rewritten form from the same context, so the
		// latest version and base move together in one rewrite.
		latest = context.getRewrittenVersion(latest);
		base = newBase;
	}

	@Override
	public void rewriteMetadata(
			BaseRewriteContext baseRewriteContext,
			StructuralTransactionMetadataConfig config) {
		// This only registers in the base rewrite context how the previous base becomes a copy
		// spawned with the new cube info; the base field is left unchanged here.
		final MeasureHierarchy previousBase = base;
		baseRewriteContext.updateBase(
				previousBase,
				currentBase -> currentBase.spawnWithNewMetadata(config.cubeInfo()));
	}
}
