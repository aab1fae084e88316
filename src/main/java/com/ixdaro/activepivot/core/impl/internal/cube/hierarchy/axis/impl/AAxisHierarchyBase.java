package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.MemberPropertyEvaluator;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.exceptions.DiscardedEpochException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IOnHeapMemoryQuantifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Base helper class of {@link IAxisHierarchyBase}.
 *
 */
public abstract class AAxisHierarchyBase implements IAxisHierarchyBase {

	/** Marker value meaning that no end is defined. */
	public static final long NO_END = Long.MAX_VALUE;

	/** The information of the hierarchy corresponding to this instance. */
	protected final IHierarchyInfo hierarchyInfo;

	/** The hierarchy levels info of this hierarchy. * */
	protected List<ILevelInfo> levelInfos;

	/** Array containing for each level of a hierarchy the number of MDX leaf. */
	protected int[] mdxLeafMemberCount;

	/** Array containing for each level of a hierarchy the ranges of MDX leaf members. */
	protected AtomicReferenceArray<IRange[]> hasMdxLeafMember;

	/** The dictionaries associated with the levels of this hierarchy. */
	protected final IWritableDictionary<Object>[] levelDictionaries;

	/** Flag indicating that the hierarchy has been discarded. * */
	protected volatile boolean isDiscarded = false;

	/**
	 * Base constructor.
	 *
	 * @param hierarchyInfo the info of the hierarchy.
	 * @param levelDictionaries the dictionary per level
	 */
	protected AAxisHierarchyBase(final IHierarchyInfo hierarchyInfo, final IWritableDictionary<Object>[] levelDictionaries) {
		// This constructor leaves levelInfos, mdxLeafMemberCount and hasMdxLeafMember null, so
		// getLevelInfos, getMdxLeafMemberRange and computeLevelStats fail until a subclass assigns
		// them.
		this.hierarchyInfo = hierarchyInfo;
		this.levelDictionaries = levelDictionaries;
	}
	
	protected AAxisHierarchyBase(
			final IHierarchyInfo hierarchyInfo,
			final List<ILevelInfo> levels,
			final int[] mdxLeafMemberCount,
			final AtomicReferenceArray<IRange[]> hasMdxLeafMember,
			final IWritableDictionary<Object>[] levelDictionaries) {
		this.hierarchyInfo = hierarchyInfo;
		// Every level must belong to this hierarchy; a level carrying another hierarchy info is
		// rejected before any field is set.
		for (final ILevelInfo level : levels) {
			if (!hierarchyInfo.equals(level.getHierarchyInfo())) {
				throw new IllegalStateException("%s does not contains the correct hierarchy info: %s".formatted(level.getName(), hierarchyInfo));
			}
		}
		this.levelInfos = levels;
		this.mdxLeafMemberCount = mdxLeafMemberCount;
		this.hasMdxLeafMember = hasMdxLeafMember;
		this.levelDictionaries = levelDictionaries;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	@Override
	public List<ILevelInfo> getLevelInfos() {
		return levelInfos;
	}

	@Override
	public int[] getMdxLeafMemberCount() {
		return this.mdxLeafMemberCount;
	}

	/**
	 * Throws {@link DiscardedEpochException} if this hierarchy has been discarded.
	 *
	 * @throws DiscardedEpochException if this hierarchy has been discarded.
	 */
	protected void assertNotDiscarded() {
		if (isDiscarded) {
			throw new DiscardedEpochException("Could not finish the execution of the query because the configuration of the application changed: " + getHierarchyInfo());
		}
	}

	@Override
	public IRange[] getMdxLeafMemberRange(final int lvlOrdinal) {
		return this.hasMdxLeafMember.get(lvlOrdinal);
	}

	@Override
	public final List<? extends IAxisMember> retrieveMembers(final Predicate<IMultiVersionAxisMember> epochPredicate, final int depth) {
		final List<IAxisMember> result = new ArrayList<>();
		// The iterator is drained fully before the discard check, so a hierarchy discarded
		// mid-iteration makes the whole partial result be thrown away rather than returned.
		this.<IAxisMember>membersIterator(epochPredicate, depth).forEachRemaining(result::add);
		// Checked after collecting, not before, because the discard flag is volatile and may flip
		// while members are being read.
		assertNotDiscarded();
		return result;
	}

	@Override
	public final List<? extends IAxisMember> retrieveMembers(final Predicate<IMultiVersionAxisMember> epochPredicate, final String[] stringPath) {
		final List<IAxisMember> result = new ArrayList<>();
		// Same drain-then-check order as the depth variant: a discard during iteration raises
		// DiscardedEpochException instead of returning a partial list.
		this.<IAxisMember>membersIterator(epochPredicate, stringPath).forEachRemaining(result::add);
		assertNotDiscarded();
		return result;
	}

	@Override
	public final List<? extends IAxisMember> retrieveMembers(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final Object[] objectPath) {
		final List<IAxisMember> result = new ArrayList<>();
		// Same drain-then-check order as the depth variant.
		this.<IAxisMember>membersIterator(epochPredicate, objectPath).forEachRemaining(result::add);
		assertNotDiscarded();
		return result;
	}

	@Override
	public AxisHierarchy asAxisHierarchy() {
		return new AxisHierarchy(getHierarchyInfo(), this.levelInfos);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IAxisHierarchyVersion version) {
		AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = createDefaultStatisticBuilder();
		return builder.withChildren(computeLevelStats(version, levelDictionaries)).build();
	}

	@Override
	public IMemberPropertyEvaluator getMemberPropertyEvaluator(IDatabaseVersion databaseVersion) {
		return new MemberPropertyEvaluator(databaseVersion);
	}

	/**
	 * Creates a builder for an {@link DefaultMemoryStatistic} of type "Hierarchy" which is
	 * common to all hierarchy implementations.
	 *
	 * @return A semi-filled builder for an {@link DefaultMemoryStatistic} of a hierarchy.
	 */
	protected AMemoryStatisticBuilder<DefaultMemoryStatistic> createDefaultStatisticBuilder() {
		return new DefaultMemoryStatistic.Builder()
				.withName("Hierarchy")
				.withCreatorClasses(getClass())
				.withAttribute(
						"id",
						HierarchyIdentifier.toDescription(
								this.hierarchyInfo.getDimensionInfo().getName(),
								this.hierarchyInfo.getName()));
	}

	/**
	 * Creates {@link AMemoryStatistic}s for the levels of this hierarchy.
	 *
	 * <p>Level statistics will have a members child statistic and, when available, a dictionary one.
	 *
	 * @param version The version of the hierarchy to consider.
	 * @param dictionaries The dictionaries of the levels.
	 * @return The list of computed statistics, one for each level.
	 */
	protected AMemoryStatistic[] computeLevelStats(IAxisHierarchyVersion version, IDictionary<?>[] dictionaries) {
		// Both lists hold one entry per level and are paired by index, so the dictionary array
		// must be ordered like getLevelInfos.
		final List<AMemoryStatistic> memberStats = computeMemberMemoryStats(version);
		final List<AMemoryStatistic> dictionaryStat = computeDictionaryMemoryStats(dictionaries);
		// A count mismatch means the index pairing below would attach a dictionary to the wrong
		// level, so it fails fast instead.
		if(memberStats.size() != dictionaryStat.size()) {
			throw new IllegalStateException("Different sizes for member and dictionary stats: " + memberStats.size() + " vs " + dictionaryStat.size());
		}
		final AMemoryStatistic[] levelStats = new AMemoryStatistic[memberStats.size()];
		final List<ILevelInfo> levels = getLevelInfos();
		for (int i = 0; i < levelStats.length; i++) {
			ILevelInfo level = levels.get(i);
			AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = new DefaultMemoryStatistic.Builder()
					.withName("Level")
					.withCreatorClasses(getClass())
					.withAttribute(
							"id",
							LevelIdentifier.toDescription(
									getHierarchyInfo().getDimensionInfo().getName(),
									getHierarchyInfo().getName(),
									level.getName()))
					.withChild(memberStats.get(i));
			
			// A level without a dictionary yields a null entry; the level statistic then only has
			// its members child.
			if(dictionaryStat.get(i) != null) {
				builder.withChild(dictionaryStat.get(i));
			}
			
			levelStats[i] = builder.build();
		}
		return levelStats;
	}

	/**
	 * Creates {@link AMemoryStatistic}s for the members of each level of this hierarchy.
	 *
	 * @param version The version of the hierarchy to consider.
	 * @return The list of computed statistics, one for each level.
	 */
	protected List<AMemoryStatistic> computeMemberMemoryStats(IAxisHierarchyVersion version) {
		IOnHeapMemoryQuantifier<IPair<IAxisHierarchyVersion, ILevelInfo>> pluginValue = getOnHeapMemoryPlugin();
		return getLevelInfos().stream().<AMemoryStatistic>map(level -> {
			// The quantifier is called once per level with the pair (version, level); the
			// cardinality below is an estimate, not an exact count.
			long memberSize = pluginValue.computeStatistics(new Pair<>(version, level));
			return new  DefaultMemoryStatistic.Builder()
					.withName("Members")
					.withCreatorClasses(getClass())
					.withMemoryFootPrint(0L, memberSize)
					.withAttribute(
							"memberCount",
							version.estimateLevelCardinality(level.getOrdinal())
					)
					.build();
		}).toList();
	}

	@SuppressWarnings("unchecked")
	protected IOnHeapMemoryQuantifier<IPair<IAxisHierarchyVersion, ILevelInfo>> getOnHeapMemoryPlugin() {
		// The plugin is looked up on every statistics computation; a missing HIERARCHY_MEMBER
		// entry makes memory statistics impossible, hence the hard failure rather than a zero
		// size.
		final IOnHeapMemoryQuantifier<IPair<IAxisHierarchyVersion, ILevelInfo>> pluginValue =
				Registry.getPlugin(IOnHeapMemoryQuantifier.class).valueOf("HIERARCHY_MEMBER");
		if(pluginValue != null) {
			return pluginValue;
		} else {
			throw new InternalServiceException(
					"Cannot find a plugin value for " + IOnHeapMemoryQuantifier.class.getSimpleName() +
							" with the key HIERARCHY_MEMBER. " +
							"This is required to compute memory statistics for Hierarchies.");
		}
	}

	/**
	 * Creates {@link AMemoryStatistic}s for the dictionary of each level of this hierarchy. 
	 *
	 * @param dictionaries The dictionaries of the levels, possibly containing <code>null</code>.
	 * @return The list of computed statistics, one for each level, <code>null</code> where there is no dictionary.
	 */
	protected <T extends IDictionary<?>> List<AMemoryStatistic> computeDictionaryMemoryStats(T[] dictionaries) {
		return Stream.of(dictionaries).map(dictionary -> {
			// Null dictionaries map to null entries so the list keeps one slot per level;
			// Stream.toList accepts nulls.
			return dictionary == null ? null : AMemoryStatistic.checkType(dictionary.getMemoryStatistic().setName("Dictionary"));
		}).toList();
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName());
		b.append(", info=").append(getHierarchyInfo());
		b.append(')');
		return b.toString();
	}

	/**
	 * Returns an iterator on non-deleted children of a given member.
	 *
	 * @param v the parent member
	 * @param epochPredicate the predicate of the epoch that defines which member is deleted
	 * @return the iterator
	 */
	protected static Iterator<? extends IAxisMember> getChildrenIterator(final IMultiVersionAxisMember v, final Predicate<IMultiVersionAxisMember> epochPredicate) {
		// Children are filtered with the given predicate, and each kept multi-version member is
		// unwrapped to its underlying axis member.
		return new AEpochFilterIterator<IAxisMember>(epochPredicate, v.getChildrenIterator()) {
			@Override
			protected IAxisMember getResult() {
				return next.getUnderlying();
			}
		};
	}

	/**
	 * Returns an iterator on non-deleted {@link IMultiVersionAxisMember}.
	 *
	 * @param <T> Type of element represented by the iterator
	 * @param members the iterated members
	 * @param epochPredicate the predicate of the epoch that defines which member is deleted
	 * @return the iterator
	 */
	protected static <T extends IMultiVersionAxisMember> Iterator<T> multiVersionIterator(
			final Iterator<T> members,
			final Predicate<IMultiVersionAxisMember> epochPredicate) {
		return new AEpochFilterIterator<>(epochPredicate, members) {
			@SuppressWarnings("unchecked")
			@Override
			protected T getResult() {
				return (T) next;
			}
		};
	}

	/**
	 * Iterator which only returns the members valid for the epoch predicate.
	 *
	 * <p>The filtering is done while computing {@link #next}, so each member is tested exactly once.
	 *
	 */
	public abstract static class AEpochFilterIterator<M> implements Iterator<M> {

		/** The predicate over members that defines which member is kept. * */
		protected final Predicate<IMultiVersionAxisMember> epochPredicate;

		/** The iterator over iteratable elements. * */
		protected final Iterator<? extends IMultiVersionAxisMember> it;

		/** The next element proceeded. * */
		protected IMultiVersionAxisMember next;

		/**
		 * Main constructor of {@link AEpochFilterIterator}.
		 *
		 * @param epochPredicate the predicate of the epoch that defines which member is deleted
		 * @param it the iterator over iteratable elements
		 */
		protected AEpochFilterIterator(
				final Predicate<IMultiVersionAxisMember> epochPredicate,
				final Iterator<? extends IMultiVersionAxisMember> it) {
			this.epochPredicate = epochPredicate;
			this.it = it;
			// Advancing in the constructor primes the first match, so hasNext is a plain null
			// check and never consumes the source iterator.
			advance();
		}

		@Override
		public boolean hasNext() {
			return null != this.next;
		}

		@Override
		public M next() {
			if (null == this.next) {
				throw new NoSuchElementException();
			}
			// The result is computed before advancing because advance overwrites next.
			final M r = getResult();
			advance();
			return r;
		}

		/**
		 * Moves to the next element.
		 *
		 * @return true if there is a next element, false otherwise.
		 */
		protected boolean advance() {
			// Members failing the predicate are skipped here, so each source member is tested
			// exactly once; an empty or fully rejected source leaves next null.
			while (this.it.hasNext()) {
				final IMultiVersionAxisMember mv = this.it.next();
				if (this.epochPredicate.test(mv)) {
					this.next = mv;
					return true;
				}
			}
			this.next = null;
			return false;
		}

		/**
		 * Returns the modified result in the subclass iterator.
		 *
		 * <p>This result is based on the computed {@link #next}.
		 *
		 * @return the value of the iterator
		 */
		protected abstract M getResult();

		@Override
		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("Not supported");
		}
	}

	/**
	 * Predicate defining if a member is valid at a given epoch.
	 *
	 */
	public static class EpochPredicate implements Predicate<IMultiVersionAxisMember> {

		/** The epoch used for the predicate. * */
		protected final long epoch;

		/**
		 * Main constructor of {@link EpochPredicate}.
		 *
		 * @param epoch the epoch used for the predicate
		 */
		public EpochPredicate(final long epoch) {
			this.epoch = epoch;
		}

		@Override
		public boolean test(final IMultiVersionAxisMember objectToTest) {
			return objectToTest.exists(this.epoch);
		}
	}

	/** Predicate which tests if a {@link IMultiVersionAxisMember} is alive at {@link Long#MAX_VALUE} epoch. */
	protected static final Predicate<IMultiVersionAxisMember> ALIVE_PREDICATE = new EpochPredicate(Long.MAX_VALUE);

}
