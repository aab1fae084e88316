/*
 * Wraps a measure hierarchy as one version under an epoch. The constructor copies the base into a
 * separate MeasureHierarchy, and every hierarchy query (members, iterators, levels, name, info,
 * properties) is forwarded to that copy. Memory statistics and version-tree rewriting work through
 * the base instead. A rewrite asks the rewrite context for the new base and builds a fresh version
 * from it, so the copy is made again.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.MeasureHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Implementation of {@link IMeasureHierarchyVersion}.
 */
public class MeasureHierarchyVersion extends ABasedVersion<MeasureHierarchyVersion, MeasureHierarchy, MeasureHierarchyTransaction>
		implements IMeasureHierarchyVersion, IInternalMemoryMonitored, IVersionTreeRewriting {

	private static final long serialVersionUID = 1L;

	/**
	 * Copy of the base built at construction. It holds its own member list, so a later merge on
	 * the base, which reassigns the base's list, does not change what this version returns.
	 */
	protected final MeasureHierarchy underlying;

	public MeasureHierarchyVersion(final IEpoch epoch, MeasureHierarchy base) {
		super(epoch, base);
		// The copy must exist before any query, because every forwarding method reads it.
		this.underlying = cloneBase(base);
	}

	/**
	 * Feeds the base's current members back through the MeasureHierarchy constructor. The native
	 * measures are already present, so the constructor's check finds them and adds none twice. For
	 * example, a base with [A, B] plus the two native measures gives a copy with the same four
	 * members. The constructor also sets the new level info on those same member objects.
	 */
	protected MeasureHierarchy cloneBase(MeasureHierarchy base) {
		return new MeasureHierarchy(base.getHierarchyInfo(), base.retrieveMembers());
	}

	@Override
	public int getOrdinal() {
		return this.underlying.getOrdinal();
	}

	@Override
	public List<ILevelInfo> getLevels() {
		return this.underlying.getLevels();
	}

	@Override
	public IMeasureHierarchy cloneWithMembers(final List<? extends IMember> members) {
		return this.underlying.cloneWithMembers(members);
	}

	@Override
	public boolean isEmpty() {
		return this.underlying.isEmpty();
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final int depth) {
		return this.underlying.retrieveMembers(depth);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final String[] stringPath) {
		return this.underlying.retrieveMembers(stringPath);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final Object[] objectPath) {
		return this.underlying.retrieveMembers(objectPath);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return this.underlying.retrieveMembers();
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final int depth) {
		return this.underlying.membersIterator(depth);
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final String[] stringPath) {
		return this.underlying.membersIterator(stringPath);
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final Object[] objectPath) {
		return this.underlying.membersIterator(objectPath);
	}

	@Override
	public String getName() {
		return this.underlying.getName();
	}

	@Override
	public Properties getProperties() {
		return this.underlying.getProperties();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return this.underlying.getHierarchyInfo();
	}

	// ********************************************************
	// INTERFACE IInternalMemoryMonitored
	// ********************************************************

	@Override
	public AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {
		// Built by the base, but it passes this version so the plugin quantifier measures this
		// version's footprint.
		return this.base.getMemoryStatistic(this);
	}

	// *************************************************************************
	// Implementation of IVersionTreeRewriting
	// *************************************************************************

	@Override
	public void registerUnderlyingBases(
			final Consumer<Object> baseConsumer) {
		// Reports the base, not the copy, because rewrite looks up the rewritten counterpart of
		// the base.
		baseConsumer.accept(this.base);
	}

	@Override
	public MeasureHierarchyVersion rewrite(final IEpoch newEpoch,
			final IVersionRewriteContext rewriteContext) {
		// The rewritten base is copied again by the constructor for the new epoch.
		MeasureHierarchy newBase = rewriteContext.getRewrittenBase(this.base);
		return new MeasureHierarchyVersion(newEpoch, newBase);
	}

}
