package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.AlternateMapping;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.AlternateMappingFeeder;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.IAlternateMappingFeeder;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.NoAlternateMappingFeeder;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.observability.alternate.MergeEvent;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.ITransactionalAxisMember;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.core.internal.util.RangeUtil;
import com.ixdaro.tech.core.internal.util.StringUtil;
import com.ixdaro.tech.core.internal.util.TruePredicate;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.Getter;

/** Implementation of {@linkplain IAxisHierarchyBase} */
public class AxisHierarchyBase extends AAxisHierarchyBase {

	/** logger */
	private static final Logger LOGGER = Logger.getLogger(AxisHierarchyBase.class.getName());

	/**
	 * If set, members in the given {@link HierarchyInfo} will be automatically contributed with the
	 * {@link ILevelInfo#getUnknownMemberDiscriminator() unknown member}. The default value for the
	 * property is {@value #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER}, and the accepted values are
	 * {@value #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS}, {@value #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER}
	 * or {@value #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_IF_EMPTY}. If set to {@code always}, the unknown
	 * member is contributed to this Hierarchy after a merge if it has not been auto-contributed yet
	 * (each level is contributed with {@code ILevelInfo.getUnknownMemberDiscriminator()}).<br>
	 * If set to {@code ifEmpty}, this Hierarchy will be contributed to with the unknown member if and
	 * only if it is empty after a merge.
	 *
	 * @deprecated since 6.1.0
	 */
	@Deprecated(forRemoval = true, since = "6.1.0")
	public static final String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_PROPERTY =
			"AUTO_CONTRIBUTE_UNKNOWN_MEMBER";

	/** Property value of AUTO_CONTRIBUTE_UNKNOWN_MEMBER */
	@Deprecated(forRemoval = true, since = "6.1.0")
	public static final String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS = "always";

	/** Property value of AUTO_CONTRIBUTE_UNKNOWN_MEMBER */
	@Deprecated(forRemoval = true, since = "6.1.0")
	public static final String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_IF_EMPTY = "ifEmpty";

	/** Property value of AUTO_CONTRIBUTE_UNKNOWN_MEMBER */
	@Deprecated(forRemoval = true, since = "6.1.0")
	public static final String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER = "never";
	public static final String INDEX_MEMBERS_BY_NAME_PROPERTY = "indexMembersByName";

	/** The root member of the axis hierarchy. */
	protected MultiVersionRootAxisMember rootAxisMember;

	/**
	 * {@code true} if the unknown member has been automatically contributed to this hierarchy.
	 *
	 * <p>Since with {@link #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS} having an empty hierarchy is
	 * forbidden, the aim is to see if we have made an auto-contribution of the unknown member or not.
	 */
	protected boolean hasAutoContribution = false;

	@Getter
	protected final String autoContributeStrategy;

	/**
	 * Structure to define the mapping from the member name to the member if {@link
	 * #INDEX_MEMBERS_BY_NAME_PROPERTY the members are indexed by name}.
	 *
	 * <p>Its value is null if {@link #INDEX_MEMBERS_BY_NAME_PROPERTY} is set to false
	 */
	@Nullable protected final AxisMemberIndex axisMemberIndex;

	/**
	 * A hierarchy is considered to be alternate if it is a duplicate of another hierarchy or if the
	 * members can be reassociated by name.
	 */
	protected final boolean isAlternate;

	/**
	 * The feeder of the {@link AlternateMapping} for this hierarchy if it is considered to be
	 * alternate, a no-op feeder otherwise.
	 */
	protected final IAlternateMappingFeeder alternateMappingFeeder;

	public AxisHierarchyBase(
			final IHierarchyInfo hierarchyInfo,
			final List<? extends ILevelInfo> levels,
			final IWritableDictionary<Object>[] levelDictionaries) {
		super(hierarchyInfo, levelDictionaries);
		assert !hierarchyInfo.isVirtual();

		this.autoContributeStrategy = getAutoContributeStrategy(hierarchyInfo);

		initializeLevels(levels);
		this.isAlternate = computeIsAlternate(hierarchyInfo);
		this.alternateMappingFeeder =
				createAlternateMappingFeeder(
						this.isAlternate, hierarchyInfo, levels, levelDictionaries);
		this.axisMemberIndex = computeAxisMemberIndex(hierarchyInfo);
	}

	public AxisHierarchyBase(
			final IHierarchyInfo hierarchyInfo,
			final List<ILevelInfo> levelInfo,
			final int[] mdxLeafMemberCount,
			final AtomicReferenceArray<IRange[]> hasMdxLeafMember,
			final IWritableDictionary<Object>[] levelDictionaries,
			final MultiVersionRootAxisMember rootAxisMember,
			final boolean hasAutoContribution,
			final String autoContributeStrategy,
			final AxisMemberIndex axisMemberIndexer,
			final boolean isAlternate,
			final IAlternateMappingFeeder alternateMappingFeeder) {
		super(hierarchyInfo, levelInfo, mdxLeafMemberCount, hasMdxLeafMember, levelDictionaries);
		this.rootAxisMember = rootAxisMember;
		this.hasAutoContribution = hasAutoContribution;
		this.autoContributeStrategy = autoContributeStrategy;
		this.axisMemberIndex = axisMemberIndexer;
		this.isAlternate = isAlternate;
		// The feeder is spawned for the new level infos, not shared with the hierarchy this one
		// comes from.
		this.alternateMappingFeeder = alternateMappingFeeder.spawn(hierarchyInfo, levelInfo, levelDictionaries);
	}

	public Object getStandardRoot() {
		return alternateMappingFeeder.getStandardRoot();
	}

	public Object getSharedRoot() {
		return alternateMappingFeeder.getAlternateRoot();
	}

	/**
	 * Computes whether this hierarchy is an alternate hierarchy.
	 *
	 * <p>Subclasses may override this method to customize how the hierarchy is defined.
	 *
	 * @param hierarchyInfo Information about this hierarchy.
	 * @return {@code true} if this hierarchy should be managed as an alternate one, {@code false}
	 * 	otherwise.
	 */
	protected boolean computeIsAlternate(final IHierarchyInfo hierarchyInfo) {
		return InternalHierarchiesUtil.isAlternate(hierarchyInfo);
	}

	@Nullable
	protected AxisMemberIndex computeAxisMemberIndex(final IHierarchyInfo hierarchyInfo) {
		return InternalHierarchiesUtil.areMembersIndexedByName(hierarchyInfo)
				// Using a map of names to members (to enable a fast #retrieveMember()).
				? new AxisMemberIndex(this.levelInfos, hierarchyInfo)
				: null;
	}

	/**
	 * Returns the strategy according to which the unknown member must be contributed to this
	 * hierarchy, as a string. This is retrieved from the properties set in the specified metadata.
	 * Supported values are {@link #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS}, {@link
	 * #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_IF_EMPTY} and {@link #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER}.
	 *
	 * @param info The metadata to look in for the strategy.
	 * @return Always return {@link #AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER} if properties
	 * 	are unset or do not define this particular property.
	 */
	protected String getAutoContributeStrategy(final IHierarchyInfo info) {
		final Properties props = info.getProperties();
		// Missing properties mean the 'never' strategy.
		if (null == props) {
			return AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER;
		} else {
			return props.getProperty(
					AUTO_CONTRIBUTE_UNKNOWN_MEMBER_PROPERTY,
					AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER);
		}
	}

	public AlternateMapping getAlternateMapping() {
		return this.alternateMappingFeeder.getAlternateMapping();
	}

	protected void initializeLevels(final List<? extends ILevelInfo> levels) {
		if (levels != null && !levels.isEmpty()) {
			this.levelInfos = List.copyOf(levels);
			assert mdxLeafMemberCount == null : "No hasMdxLeafMember should have been defined.";
			this.mdxLeafMemberCount = new int[levels.size()];
			this.hasMdxLeafMember = new AtomicReferenceArray<>(new Range[levels.size()][0]);
			// Wrap the minimum (ALL) as a root.
			this.mdxLeafMemberCount[levels.size() - 1] = 1;
			// The last level holds the single ALL member, so it counts one leaf and is open from
			// epoch 0 onwards; the root member sits at that same depth.
			this.hasMdxLeafMember.set(levels.size() - 1, new Range[] {new Range(0, Long.MAX_VALUE)});
			this.rootAxisMember =
					new MultiVersionRootAxisMember(
							getHierarchyInfo(), this.levelInfos.get(0).getComparator(), levels.size() - 1);
		}
	}

	/**
	 * Create the {@link MultiVersionAxisMemberFactory} that will be used to perform merging
	 * operations.
	 *
	 * @return The {@link MultiVersionAxisMemberFactory} to be used.
	 */
	protected MultiVersionAxisMemberFactory createMemberFactory() {
		return new MultiVersionAxisMemberFactory(this.rootAxisMember, getLevelInfos());
	}

	@Override
	public IMultiVersionAxisMember getRootMember() {
		return this.rootAxisMember;
	}

	@Override
	public final Iterator<? extends IAxisMember> membersIterator(
			Predicate<IMultiVersionAxisMember> epochPredicate, int depth) {
		// A negative depth asks for the root alone, returned without any epoch check.
		if (depth < 0) {
			return Collections.singletonList(this.rootAxisMember.getUnderlying()).iterator();
		}
		assertNotDiscarded();
		return new MembersFromObjectPathIterator(epochPredicate, new Object[depth + 1]);
	}

	@Override
	public final Iterator<? extends IAxisMember> membersIterator(
			Predicate<IMultiVersionAxisMember> epochPredicate, String[] stringPath) {
		assertNotDiscarded();
		return new MembersFromStringPathIterator(epochPredicate, stringPath);
	}

	@Override
	public final Iterator<? extends IAxisMember> membersIterator(
			Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath) {
		assertNotDiscarded();
		return new MembersFromObjectPathIterator(epochPredicate, objectPath);
	}

	@Override
	public final Iterator<? extends IAxisMember> reverseMembersIterator(
			Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath) {
		assertNotDiscarded();
		return new MembersFromObjectPathIterator(epochPredicate, objectPath) {
			@Override
			protected Iterator<? extends IMultiVersionAxisMember> getChildren(
					final IMultiVersionAxisMember parent) {
				return parent.getReverseChildrenIterator();
			}
		};
	}

	@Override
	public final Iterator<? extends IAxisMember> membersIteratorFrom(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final Object[] objectPath,
			final boolean forward) {
		final var depth = objectPath.length - 1;
		// A path must name a member between the first level and the leaf level, e.g. with 3 levels
		// its length is from 1 to 3.
		if (depth < 0 || depth >= this.levelInfos.size()) {
			assertNotDiscarded();
			throw new IllegalArgumentException("Invalid depth for object path: " + depth);
		} else if (findMemberFromPath(epochPredicate, objectPath) == null) {
			// The starting member is not alive at the epoch. No iteration is possible.
			assertNotDiscarded();
			return Collections.emptyIterator();
		} else {
			final var iterator =
					forward
							? membersIterator(epochPredicate, depth)
							: reverseMembersIterator(epochPredicate, new Object[depth + 1]);
			// The iterator starts from the beginning and is advanced past the given member, so the
			// next element follows it; the caller has checked that the member exists.
			skipUntilPath(iterator, objectPath);
			assertNotDiscarded();
			return iterator;
		}
	}

	@Override
	public final Iterator<? extends IMultiVersionAxisMember> leafMembersIterator(
			Predicate<IMultiVersionAxisMember> epochPredicate) {
		assertNotDiscarded();
		return new MultiVersionMembersFromObjectPathIterator(
				epochPredicate, new Object[this.levelInfos.size()]);
	}

	@Override
	public IAxisMember retrieveMember(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final String name,
			final boolean caseSensitive) {
		final IAxisMember member;
		if (this.axisMemberIndex == null) {
			final IAxisMember[] result = new IAxisMember[1];
			final Predicate<IAxisMember> memberProcedure =
					m -> {
						if (StringUtil.equals(name, m.getName(), caseSensitive)) {
							result[0] = m;
							// Returning false stops the depth-first search at the first match.
							return false;
						}
						return true;
					};
			applyProcedureWithDepthFirstSearchRecursively(
					TruePredicate.get(), memberProcedure, getRootMember());
			member = result[0];
		} else {
			member = this.axisMemberIndex.getMemberByName(name, caseSensitive);
		}
		if (member == null) {
			// We did not find the member => it does not exists.
			return null;
		} else {
			// Since we use coexisting indices, any versions satisfying the predicate for the depth list
			// might fail because the member does not satisfy the predicate. To check this, we will try to
			// retrieve a unique multi-version and check it. If it fails, the epoch predicate invalidates
			// the member.
			final IMultiVersionAxisMember mv =
					recursivelyRetrieveChild(
							epochPredicate, member.getParent(), member.getDiscriminator());
			return mv != null ? member : null;
		}
	}

	private void skipUntilPath(final Iterator<? extends IAxisMember> iterator, Object[] objectPath) {
		while (iterator.hasNext()) {
			final var member = iterator.next();
			if (matchesObjectPath(member, objectPath)) {
				// No need for further checks
				return;
			}
		}
	}

	private boolean matchesObjectPath(final IAxisMember member, final Object[] objectPath) {
		if (member.getDepth() != objectPath.length - 1) {
			return false;
		} else {
			IAxisMember current = member;
			for (int idx = objectPath.length - 1; idx >= 0; idx--) {
				if (current == null || !Objects.equals(objectPath[idx], current.getDiscriminator())) {
					return false;
				} else {
					current = current.getParent();
				}
			}
			return true;
		}
	}

	/**
	 * Find the first multi-version member matching the given path. The member must exist at least at
	 * the specified epoch.
	 *
	 * @param epochPredicate to determine the visibility of members.
	 * @param objectPath the path leading to the member.
	 * @return {@code null} if no member matching could be found.
	 */
	@Nullable
	private IMultiVersionAxisMember findMemberFromPath(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final Object[] objectPath) {
		IMultiVersionAxisMember current = this.rootAxisMember;
		for (final Object discriminator : objectPath) {
			current = current.getChild(discriminator);
			if (current == null || !epochPredicate.test(current)) {
				return null;
			}
		}
		return current;
	}

	/**
	 * Apply a procedure over each member. This method go through members with a Depth-first search
	 * algorithm (DFS). It stops the processing as soon as the procedure returns {@code false}.
	 *
	 * @param epochPredicate to determine the visibility of members.
	 * @param procedure to the corresponding member.
	 */
	@Override
	public void applyProcedureByDfs(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final Predicate<IAxisMember> procedure) {
		this.applyProcedureWithDepthFirstSearchRecursively(epochPredicate, procedure, this.getRootMember());
	}

	private boolean applyProcedureWithDepthFirstSearchRecursively(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final Predicate<IAxisMember> procedure,
			final IMultiVersionAxisMember memberToVisit) {
		final Iterator<? extends IMultiVersionAxisMember> memberToVisitChildren =
				memberToVisit.getChildrenIterator();
		while (memberToVisitChildren.hasNext()) {
			final IMultiVersionAxisMember child = memberToVisitChildren.next();
			if (epochPredicate.test(child)) {
				final IAxisMember childAxisMember = child.getUnderlying();
				// A false result, either from the procedure or from a deeper call, stops the whole
				// search, not just this branch.
				if (procedure.test(childAxisMember)
						&& applyProcedureWithDepthFirstSearchRecursively(epochPredicate, procedure, child)) {
					/* nop */
				} else {
					// Either we must stop the procedure or we must stop the current call
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public final IAxisMember getDefaultMember(
			Predicate<IMultiVersionAxisMember> epochPredicate) {
		final Iterator<MultiVersionAxisMember> it =
				multiVersionIterator(
						this.rootAxisMember.children.values().iterator(), epochPredicate);
		if (!it.hasNext()) {
			assertNotDiscarded();
			return null;
		} else {
			final MultiVersionAxisMember firstMvMember = it.next();
			final IAxisMember firstMember = firstMvMember.getUnderlying();
			// The default member is the first member, unless it is the unknown member contributed with
			// the 'always' strategy and another member exists.
			final ILevelInfo info = firstMember.getLevelInfo();
			// The auto-contributed unknown member is the only one with exactly one contributor
			// under the 'always' strategy, so any other first member is returned as it is.
			final IAxisMember result =
					firstMvMember.contributorsCount == 1
									&& this.autoContributeStrategy.equals(AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS)
									&& firstMember.getDiscriminator().equals(info.getUnknownMemberDiscriminator())
							? it.hasNext()
									// Unknown member and there exists another member, use that one.
									? it.next().getUnderlying()
									// Unknown member, but no other members, the default is the unknown member then.
									: firstMember
							// Not an unknown member, return the first member
							: firstMember;
			assertNotDiscarded();
			return result;
		}
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IAxisHierarchyVersion version) {
		final AMemoryStatistic statistics = super.getMemoryStatistic(version);
		if (this.axisMemberIndex != null) {
			statistics.append(getNameIndexMemoryStatistics());
		}
		if (this.isAlternate) {
			statistics.append(getAlternateMappingStatistics());
		}
		return statistics;
	}

	private AMemoryStatistic getNameIndexMemoryStatistics() {
		return createDefaultStatisticBuilder()
				.withMemoryFootPrint(0, this.axisMemberIndex.getShallowHeapFootprint())
				.build();
	}

	private AMemoryStatistic getAlternateMappingStatistics() {
		return createDefaultStatisticBuilder()
				.withMemoryFootPrint(0, this.alternateMappingFeeder.getShallowHeapFootPrint())
				.build();
	}

	/**
	 * Base iterator of {@link IAxisHierarchy hierarchy}'s {@link IAxisMember members} from a path
	 * defined by an array of discriminators.<br>
	 * It lazily iterates over the hierarchy.
	 *
	 * @param <T> The iterator's returned type.
	 */
	abstract class AAxisMembersFromObjectPathIterator<T>
			extends AAxisHierarchyIterator.AMembersFromObjectPathIterator<T, IMultiVersionAxisMember> {

		/** Predicates indicating if the members can be visible or not. */
		protected final Predicate<IMultiVersionAxisMember> epochPredicate;

		/**
		 * CTOR
		 *
		 * @param epochPredicate to determine the visibility of members.
		 * @param objectPath the path leading to the wanted {@link IAxisMember member}.
		 */
		protected AAxisMembersFromObjectPathIterator(
				final Predicate<IMultiVersionAxisMember> epochPredicate, final Object[] objectPath) {
			super(objectPath);
			this.epochPredicate = epochPredicate;
			init();
		}

		@Override
		protected IMultiVersionAxisMember[] createCurrentValuesArray(final int length) {
			return new IMultiVersionAxisMember[length];
		}

		@Override
		protected Iterator<? extends IMultiVersionAxisMember> wrapIterator(
				final Iterator<? extends IMultiVersionAxisMember> it) {
			return AAxisHierarchyBase.multiVersionIterator(it, this.epochPredicate);
		}

		@Override
		protected IMultiVersionAxisMember getRootMember() {
			return AxisHierarchyBase.this.rootAxisMember;
		}

		@Override
		protected Iterator<? extends IMultiVersionAxisMember> getChildren(
				final IMultiVersionAxisMember parent) {
			return parent.getChildrenIterator();
		}

		@Override
		protected IMultiVersionAxisMember getChild(
				IMultiVersionAxisMember parent, Object discriminator) {
			return parent.getChild(discriminator);
		}
	}

	/**
	 * Iterator of {@link IAxisHierarchy hierarchy}'s {@link IAxisMember members} from a path defined
	 * by an array of discriminators.<br>
	 * It will only return versions of the members that satisfy a given {@link Predicate predicate}.
	 */
	class MembersFromObjectPathIterator extends AAxisMembersFromObjectPathIterator<IAxisMember> {

		/**
		 * CTOR
		 *
		 * @param epochPredicate to determine the visibility of members.
		 * @param objectPath the path leading to the wanted {@link IAxisMember member}.
		 */
		public MembersFromObjectPathIterator(
				final Predicate<IMultiVersionAxisMember> epochPredicate, final Object[] objectPath) {
			super(epochPredicate, objectPath);
		}

		@Override
		protected IAxisMember getMember(final IMultiVersionAxisMember value) {
			return value.getUnderlying();
		}
	}

	/**
	 * Iterator of {@link IAxisHierarchy hierarchy}'s multi-version members from a path defined
	 * by an array of discriminators.<br>
	 * It will only return versions of the members that satisfy a given {@link Predicate predicate}.
	 */
	private final class MultiVersionMembersFromObjectPathIterator
			extends AAxisMembersFromObjectPathIterator<IMultiVersionAxisMember> {

		private MultiVersionMembersFromObjectPathIterator(
				final Predicate<IMultiVersionAxisMember> epochPredicate, final Object[] objectPath) {
			super(epochPredicate, objectPath);
		}

		@Override
		protected IMultiVersionAxisMember getMember(IMultiVersionAxisMember value) {
			return value;
		}
	}

	/**
	 * Iterator of {@link IAxisHierarchy hierarchy}'s {@link IAxisMember members} from a path defined
	 * by an array of names.<br>
	 * It will only return versions of the members that satisfy a given {@link Predicate predicate}.
	 */
	class MembersFromStringPathIterator
			extends AAxisHierarchyIterator.AMembersFromStringPathIterator<IAxisMember, IMultiVersionAxisMember> {

		/** Predicates indicating if the members can be visible or not. */
		protected final Predicate<IMultiVersionAxisMember> epochPredicate;

		public MembersFromStringPathIterator(
				final Predicate<IMultiVersionAxisMember> epochPredicate, final String[] stringPath) {
			super(stringPath);
			this.epochPredicate = epochPredicate;
			init();
		}

		@Override
		protected IMultiVersionAxisMember[] createCurrentValuesArray(final int length) {
			return new IMultiVersionAxisMember[length];
		}

		@Override
		protected Iterator<? extends IMultiVersionAxisMember> wrapIterator(
				Iterator<? extends IMultiVersionAxisMember> it) {
			return AAxisHierarchyBase.multiVersionIterator(it, this.epochPredicate);
		}

		@Override
		protected IMultiVersionAxisMember getRootMember() {
			return AxisHierarchyBase.this.rootAxisMember;
		}

		@Override
		protected IAxisMember getMember(final IMultiVersionAxisMember value) {
			return value.getUnderlying();
		}

		@Override
		protected Iterator<? extends IMultiVersionAxisMember> getChildren(
				final IMultiVersionAxisMember parent) {
			return parent.getChildrenIterator();
		}

		@Override
		protected IMultiVersionAxisMember getChild(final IMultiVersionAxisMember parent, String name) {
			return AxisHierarchyBase.this.doGetChild(parent, name);
		}
	}

	@Override
	public final IAxisMember getChild(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent,
			final Object discriminator) {
		final IMultiVersionAxisMember child =
				recursivelyRetrieveChild(epochPredicate, parent, discriminator);
		assertNotDiscarded();
		return asUnversionedMember(child);
	}

	protected IMultiVersionAxisMember getChild(
			Predicate<IMultiVersionAxisMember> epochPredicate,
			final IMultiVersionAxisMember parent,
			final String name) {
		final IMultiVersionAxisMember child = doGetChild(parent, name);
		if (child != null) {
			return epochPredicate.test(child) ? child : null;
		} else {
			return null;
		}
	}

	/**
	 * Recursively look for a child of the given member if the child exists at the epoch.
	 *
	 * <p>This function is recursive: until {@code parent} is the root, look for members and check they
	 * exist at the {@code epoch}. If a member found does not exist at the {@code epoch} then {@code
	 * null} is returned. If no members have been found matching the parent and discriminator, {@code
	 * null} is returned.
	 *
	 * @param epochPredicate to determine the visibility of members.
	 * @param parent the parent of the researched members.
	 * @param discriminator the discriminator of the researched member.
	 * @return {@code null} if the child could not be found or does not exist at the epoch.
	 */
	private IMultiVersionAxisMember recursivelyRetrieveChild(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent,
			final Object discriminator) {
		// A null parent or a negative depth stands for the root, which ends the recursion.
		if (parent == null || parent.getDepth() < 0) {
			final IMultiVersionAxisMember child = this.rootAxisMember.getChild(discriminator);
			return null != child && epochPredicate.test(child) ? child : null;
		} else {
			// Get the multi-version of the parent.
			final IMultiVersionAxisMember mv =
					recursivelyRetrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if (null != mv) {
				final IMultiVersionAxisMember child = mv.getChild(discriminator);
				if (null != child && epochPredicate.test(child)) {
					return child;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	protected IMultiVersionAxisMember doGetChild(
			final IMultiVersionAxisMember parent, final String name) {
		if (null == name) {
			throw new IllegalArgumentException("Member name should not be null");
		}
		final int parentDepth = parent.getUnderlying().getDepth();
		// A parent on the last level has no children, whatever name is asked.
		if (parentDepth == this.levelInfos.size() - 1) {
			// Trying to get a child of a leaf member
			return null;
		} else {
			final Function<String, Object> converter =
					this.levelInfos.get(parentDepth + 1).getNameToDiscriminatorConverter();
			IMultiVersionAxisMember child = null;
			// Without a converter the children are scanned and their names compared, which is case
			// sensitive and linear in the number of children.
			if (converter == null) {
				// The level can't directly get child from discriminator
				// We hence iterate over the children
				final var iterator = parent.getChildrenIterator();
				while (iterator.hasNext()) {
					final IMultiVersionAxisMember mvChild = iterator.next();
					if (mvChild.getUnderlying().getName().equals(name)) {
						child = mvChild;
						break;
					}
				}
			} else {
				// The level can get child from discriminator
				final Object childDiscriminator = converter.apply(name);
				// A name the converter cannot map yields null, so the lookup finds no child.
				if (childDiscriminator != null) {
					child = parent.getChild(childDiscriminator);
				}
			}
			// Here, child might be null, as a {@code retrieveChild} returns the exact child present in the
			// hierarchy
			// And we have to perform a specific epoch test that is not present in this method by design
			return child;
		}
	}

	@Override
	public final List<? extends IAxisMember> getChildren(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final IAxisMember parent) {
		final int parentDepth = parent.getDepth();
		if (parentDepth < 0) {
			// We want the children of the global root. Return all the first-level members.
			final List<? extends IAxisMember> result = retrieveMembers(epochPredicate, 0);
			assertNotDiscarded();
			return result;
		} else if (parentDepth == this.levelInfos.size() - 1) {
			// Trying to get a child of a leaf member
			return Collections.emptyList();
		}

		final IMultiVersionAxisMember p =
				recursivelyRetrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
		if (null == p) {
			assertNotDiscarded();
			return Collections.emptyList();
		}

		final Iterator<? extends IAxisMember> it = getChildrenIterator(p, epochPredicate);
		final List<IAxisMember> result = new ArrayList<>();
		while (it.hasNext()) {
			result.add(it.next());
		}
		assertNotDiscarded();
		return result;
	}

	private static IAxisMember asUnversionedMember(IMultiVersionAxisMember v) {
		if (null == v) {
			return null;
		} else {
			return v.getUnderlying();
		}
	}

	@Override
	public final IAxisMember retrieveChild(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent,
			String name) {
		final int parentDepth = parent.getDepth();
		if (parentDepth == this.levelInfos.size() - 1) {
			// Trying to get a child of a leaf member
			return null;
		} else {
			final IMultiVersionAxisMember mvParent =
					parentDepth < 0
							? this.rootAxisMember
							: recursivelyRetrieveChild(
									epochPredicate, parent.getParent(), parent.getDiscriminator());
			if (mvParent != null) {
				final IMultiVersionAxisMember mvChild = getChild(epochPredicate, mvParent, name);
				if (mvChild != null) {
					assertNotDiscarded();
					return mvChild.getUnderlying();
				}
			}
			assertNotDiscarded();
			return null;
		}
	}

	@Override
	public final Iterator<? extends IAxisMember> getChildrenIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final IAxisMember parent) {
		final int parentDepth = parent.getDepth();
		if (parentDepth == this.levelInfos.size() - 1) {
			// Trying to get a child of a leaf member, and return empty iterator
			return Collections.emptyIterator();
		}

		final Iterator<? extends IAxisMember> it;
		if (parentDepth < 0) {
			// We want the children of the global root. Return the iterator on the first-level members.
			it = getChildrenIterator(this.rootAxisMember, epochPredicate);
		} else {
			// Recursively retrieve the parent.
			final IMultiVersionAxisMember p =
					recursivelyRetrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			it = p != null ? getChildrenIterator(p, epochPredicate) : Collections.emptyIterator();
		}
		assertNotDiscarded();
		return it;
	}

	@Override
	public final int estimateLevelCardinality(
			final Predicate<IMultiVersionAxisMember> epochPredicate, int levelOrdinal) {
		int count = 0;
		// The first level is counted exactly by iterating over its visible members; deeper levels
		// add up the estimated children of the level above.
		if (levelOrdinal == 0) {
			final Iterator<? extends IAxisMember> it = getChildrenIterator(this.rootAxisMember, epochPredicate);
			while (it.hasNext()) {
				it.next();
				++count;
			}
		} else {
			final List<? extends IAxisMember> members = retrieveMembers(epochPredicate, levelOrdinal - 1);
			for (final IAxisMember member : members) {
				count += estimateChildren(epochPredicate, member);
			}
		}
		assertNotDiscarded();
		return count;
	}

	@Override
	public final int estimateChildren(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final IAxisMember parent) {
		final IMultiVersionAxisMember mvParent;
		if (parent.getDepth() < 0) {
			assertNotDiscarded();
			mvParent = this.rootAxisMember;
		} else {
			mvParent =
					recursivelyRetrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
		}
		assertNotDiscarded();
		// The count comes from the parent and is not filtered by the epoch predicate, so it is an
		// estimate.
		return mvParent != null ? mvParent.getChildrenCount() : 0;
	}

	@Override
	public final boolean isEmpty(final Predicate<IMultiVersionAxisMember> epochPredicate) {
		final Iterator<? extends IAxisMember> it = getChildrenIterator(this.rootAxisMember, epochPredicate);
		final boolean result = !it.hasNext();
		assertNotDiscarded();
		return result;
	}

	/**
	 * Merges the given hierarchy into the current one at the specified epoch.<br>
	 * This method can merge a delta hierarchy into the original one or can remove the delta hierarchy
	 * contributions from the original one.<br>
	 * If the original members become empty, then they are removed by also removing its disappeared
	 * leaf counters.
	 *
	 * @param mergingEpoch Epoch of the merge.
	 * @param delta The hierarchy contributions to process.
	 * @param toRemove If {@code true} the method removes the delta contributions, if {@code false} it
	 *     adds them.
	 * @param addedMembers The list of all added members. NOT synchronized.
	 * @param removedMembers The list of all members removed. If a member is removed, all
	 *     descendants will be removed later on so we don't bother adding them to this list. NOT
	 *     synchronized.
	 */
	@Override
	public void merge(
			IEpoch mergingEpoch,
			IAxisHierarchyCollector delta,
			boolean toRemove,
			List<IMember> addedMembers,
			List<IMember> removedMembers) {
		merge(mergingEpoch, delta, toRemove, false, addedMembers, removedMembers);
	}

	private void merge(
			IEpoch mergingEpoch,
			IAxisHierarchyCollector delta,
			boolean toRemove,
			final boolean removeAll,
			List<IMember> addedMembers,
			List<IMember> removedMembers) {
		final MultiVersionAxisMemberFactory memberFactory = createMemberFactory();
		final AxisHierarchy hierarchyToMerge = (AxisHierarchy) delta;

		// Merge the root triplets.
		final ADeltaMerger merger =
				createMerger(mergingEpoch, memberFactory, toRemove, addedMembers, removedMembers);
		merger.merge(this.rootAxisMember, hierarchyToMerge.rootMember);
		// Only additions are indexed; removed members stay in the name index, and retrieveMember
		// filters them with the epoch predicate.
		if (this.axisMemberIndex != null && !toRemove) {
			this.axisMemberIndex.indexMembers(merger.getAllAddedMembers());
		}

		// Shared deltas come from the feeder and are merged with the same merger, at the same
		// epoch, after the main delta.
		if (!removeAll) {
			final AxisHierarchy[] sharedDeltas = this.alternateMappingFeeder.createDeltaForSharedMembers(hierarchyToMerge);
			final MergeEvent mergeEvent = new MergeEvent(
					this.hierarchyInfo.getIdentifier(),
					sharedDeltas.length,
					this.isAlternate
			);
			mergeEvent.begin();
			for (AxisHierarchy sharedDelta : sharedDeltas) {
				merger.merge(this.rootAxisMember, sharedDelta.rootMember);
			}
			mergeEvent.endAndCommit();
		}
	}

	@Override
	public void afterMerge(
			IEpoch commitEpoch, List<IMember> addedMembers, List<IMember> removedMembers) {
		// The unknown member is contributed or decontributed before the counts are read, so its
		// leaf is taken into account.
		this.applyAutoContributeStrategy(commitEpoch, addedMembers, removedMembers);

		// Update the leaf member count.
		for (int i = 0; i < this.mdxLeafMemberCount.length; i++) {
			// Compare-and-set loop: the ranges of a level are read again after each swap attempt
			// and the loop stops once no change is needed.
			while (true) {
				final IRange[] ranges = this.hasMdxLeafMember.get(i);
				IRange[] newRanges = null;
				// No range yet: a level that now has leaves opens a range starting at the commit
				// epoch.
				if (ranges.length == 0) {
					if (this.mdxLeafMemberCount[i] > 0) {
						newRanges = new Range[] {new Range(commitEpoch.getId(), Long.MAX_VALUE)};
					}
				} else {
					final IRange r = ranges[ranges.length - 1];
					if (r.to() == Long.MAX_VALUE) {
						// Last epoch is opened
						if (this.mdxLeafMemberCount[i] == 0) {
							// It was opened before but now there is no leaf members anymore.
							// Close it from the last one.
							newRanges = Arrays.copyOf(ranges, ranges.length);
							// Closes the open range one epoch before the commit, e.g. from 3 to
							// MAX at commit 8 becomes 3 to 7.
							newRanges[ranges.length - 1] = new Range(r.from(), commitEpoch.getId() - 1);
						}
					} else {
						// The last range is closed and the level has leaves again, so a new open
						// range starting at the commit epoch is appended.
						if (this.mdxLeafMemberCount[i] > 0) {
							// Create a new epoch range.
							newRanges = Arrays.copyOf(ranges, ranges.length + 1);
							newRanges[newRanges.length - 1] = new Range(commitEpoch.getId(), Long.MAX_VALUE);
						}
					}
				}
				// After a successful update, the ranges of this level are checked again.
				if (null == newRanges) {
					break;
				}
				this.hasMdxLeafMember.compareAndSet(i, ranges, newRanges);
			}
		}
	}

	@Override
	public List<IMember> mergeRemoveAll(IEpoch commitEpoch) {
		final List<IMember> removedMembers = new ArrayList<>();
		// The auto contribution is removed first, so the leaves collected below no longer include
		// the unknown member added by the strategy.
		this.unapplyAutoContributeStrategy(commitEpoch, List.of(), removedMembers);
		final IAxisHierarchyCollector removeAllCollector = asAxisHierarchy();
		final Iterator<IMultiVersionAxisMember> membersIt =
				new AxisHierarchyBase.MultiVersionMembersFromObjectPathIterator(ALIVE_PREDICATE, new Object[getLevelInfos().size()]);

		// Collect the contributions of all the alive leaf members, so that they can all be
		// decontributed by the following merge.
		while (membersIt.hasNext()) {
			final IMultiVersionAxisMember member = membersIt.next();
			// Each leaf is decontributed with its full contributor count, so every member reaches
			// zero and ends at this epoch.
			removeAllCollector.contributeMember(member.getUnderlying(), member.getContributorsCount());
		}

		// removeAll skips the shared-member deltas of the alternate mapping.
		merge(commitEpoch, removeAllCollector, true, true, List.of(), removedMembers);
		return removedMembers;
	}

	protected void unapplyAutoContributeStrategy(
			final IEpoch epoch, final List<IMember> addedMembers, final List<IMember> removedMembers) {
		switch (this.autoContributeStrategy) {
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER:
				// Nothing to do.
				break;
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS:
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_IF_EMPTY:
				if (this.hasAutoContribution) {
					// remove the auto-contribution of the unknown member
					// we force the decontribution as it's necessarily a decontribution for an unknown member
					// that has been contributed before
					try {
						// The decontribution removes exactly the single contribution that was
						// added earlier with count 1.
						final Object[] memberPath = resolveUnknownMemberPath();
						final AxisHierarchy collector = asAxisHierarchy();
						collector.contributeMember(memberPath, 1L);
						merge(epoch, collector, true, addedMembers, removedMembers);
					} catch (final ContributionException e) {
						throw new IxdaRoRuntimeException(
								"Issue with unknown member decontribution on "
										+ hierarchyInfo
										+ " ("
										+ this.autoContributeStrategy
										+ ")",
								e);
					}
					this.hasAutoContribution = false;
				}
				break;
			default:
				throw new IllegalArgumentException(
						"Wrong value for AUTO_CONTRIBUTE_UNKNOWN_MEMBER property in "
								+ this.hierarchyInfo
								+ ": "
								+ this.autoContributeStrategy);
		}
	}

	protected void applyAutoContributeStrategy(
			final IEpoch epoch, final List<IMember> addedMembers, final List<IMember> removedMembers) {

		boolean autoContribute;
		boolean decontribute;
		switch (this.autoContributeStrategy) {
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER:
				autoContribute = false;
				decontribute = false;
				break;
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS:
				autoContribute = !this.hasAutoContribution;
				decontribute = false;
				break;
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_IF_EMPTY:
				final long contributions = this.rootAxisMember.contributorsCount;
				autoContribute = contributions == 0L;
				// If autocontribution happened before, we need to de-autocontribute
				decontribute = contributions > 1 && this.hasAutoContribution;
				break;
			default:
				throw new IllegalArgumentException(
						"Wrong value for AUTO_CONTRIBUTE_UNKNOWN_MEMBER property in "
								+ this.hierarchyInfo
								+ ": "
								+ this.autoContributeStrategy);
		}
		if (autoContribute || decontribute) {
			// At most one of the two flags can be set for a given strategy, so a single merge
			// either adds or removes the unknown member.
			assert autoContribute != decontribute : "" + hierarchyInfo;
			try {
				final Object[] memberPath = resolveUnknownMemberPath();
				final AxisHierarchy collector = asAxisHierarchy();
				collector.contributeMember(memberPath, 1L);
				this.merge(epoch, collector, decontribute, addedMembers, removedMembers);
			} catch (final ContributionException e) {
				throw new IxdaRoRuntimeException(
						"Issue with autocontribution on "
								+ this.hierarchyInfo
								+ " ("
								+ this.autoContributeStrategy
								+ ", "
								+ autoContribute
								+ ")",
						e);
			}
			// Set only after the merge has succeeded, so a failed contribution leaves the flag as
			// it was.
			this.hasAutoContribution = autoContribute;
		}
		// If the unknown member has been auto-contributed, the hierarchy must not be empty.
		if (this.hasAutoContribution && (this.rootAxisMember.contributorsCount == 0L)) {
			throw new IllegalStateException(
					"The hierarchy should not be empty: " + this.hierarchyInfo.toString());
		}
	}

	private Object[] resolveUnknownMemberPath() {
		final Object[] memberPath =
				getLevelInfos().stream().map(ILevelInfo::getUnknownMemberDiscriminator).toArray();
		assert Stream.of(memberPath).allMatch(Objects::nonNull)
				: "UnknownMember cannot be null: " + this.getHierarchyInfo() + ", " + Arrays.toString(memberPath);
		return memberPath;
	}

	/**
	 * A member is a leaf if it is on the deepest level of the hierarchy.
	 *
	 * @param toMergeMember the delta member
	 * @param targetMember the current member
	 * @param mergingEpoch the epoch of the merge
	 * @return {@code true} if the target member is on the deepest level of the hierarchy
	 */
	protected boolean isLeaf(
			final ITransactionalAxisMember toMergeMember,
			final MultiVersionAxisMember targetMember,
			final long mergingEpoch) {
		// Only the depth decides; the delta member and the epoch are not used here.
		return targetMember.getDepth() == getLevelInfos().size() - 1;
	}

	/**
	 * Check if the metadata of this hierarchy is up-to-date with the given {@link
	 * #getLevelInfos() levels}.
	 *
	 * @return {@code true} if the underlying members and levels' discriminators are the same as this
	 * 	hierarchy levels discriminators.
	 */
	protected boolean isMetaDataUpToDate() {
		MultiVersionAxisMember current = this.rootAxisMember;
		for (var level : this.levelInfos) {
			// An empty level means there is nothing to check the level metadata against, so the
			// members are rewritten, not updated in place.
			if (current.children.isEmpty()) {
				// A level without values was reached, the members cannot be checked against the metadata.
				return false;
			}
			// Only the first child of each level is checked, so the check follows a single path
			// from the root to the deepest member.
			current = current.children.firstEntry().getValue();
			if (!current.getUnderlying().getLevelInfo().equals(level)) {
				// Obsolete hierarchy metadata: underlying members have different levels.
				return false;
			}
		}
		// Everything is exactly as expected.
		return true;
	}

	protected boolean shouldUpdateInPlace(final boolean avoidInPlaceUpdate) {
		return !avoidInPlaceUpdate && isMetaDataUpToDate();
	}

	@Override
	public final AxisHierarchyBase rewriteMembers(final StructuralTransactionEpochConfig config) {
		final MultiVersionRootAxisMember newRootAxisMember;
		final AxisMemberIndex newAxisMemberIndex;
		final IAlternateMappingFeeder newAlternateMappingFeeder;
		// In place, only the epochs are rewritten and the index and feeder are kept; otherwise the
		// members are copied and the index and mapping are filled again by the updater.
		if (shouldUpdateInPlace(config.avoidInPlaceUpdate())) {

			this.rootAxisMember.rewriteEpoch(config.epochMapper());
			newRootAxisMember = this.rootAxisMember;
			newAxisMemberIndex = this.axisMemberIndex;
			newAlternateMappingFeeder = this.alternateMappingFeeder;
		} else {
			newAxisMemberIndex =
					this.axisMemberIndex == null
							? null
							: new AxisMemberIndex(this.levelInfos, this.hierarchyInfo);

			newAlternateMappingFeeder =
					createAlternateMappingFeeder(
							this.isAlternate, this.hierarchyInfo, this.levelInfos, this.levelDictionaries);

			final BiConsumer<MultiVersionAxisMember, MultiVersionAxisMember> updater =
					createUpdater(newAxisMemberIndex, newAlternateMappingFeeder);

			newRootAxisMember =
					this.rootAxisMember.rewriteMembers(
							config.epochMapper(), this.levelInfos, null, updater);
		}
		return spawn(newRootAxisMember, newAxisMemberIndex, newAlternateMappingFeeder);
	}

	private static IAlternateMappingFeeder createAlternateMappingFeeder(
			final boolean isAlternate,
			final IHierarchyInfo hierarchyInfo,
			final List<? extends ILevelInfo> levelInfos,
			final IWritableDictionary<Object>[] levelDictionaries) {
		return isAlternate ?
				new AlternateMappingFeeder(hierarchyInfo, levelInfos, levelDictionaries)
				: NoAlternateMappingFeeder.INSTANCE;
	}

	private BiConsumer<MultiVersionAxisMember, MultiVersionAxisMember> createUpdater(
			@Nullable final AxisMemberIndex newAxisMemberIndex,
			final IAlternateMappingFeeder newAlternateMappingFeeder) {
		final BiConsumer<MultiVersionAxisMember, MultiVersionAxisMember> imitater =
				(previousMember, newMember) ->
						newAlternateMappingFeeder.imitate(
								this.alternateMappingFeeder,
								previousMember.underlying,
								newMember.underlying);
		if (this.axisMemberIndex != null && newAxisMemberIndex != null) {
			final BiConsumer<MultiVersionAxisMember, MultiVersionAxisMember> indexer =
					(previousMember, newMember) -> {
						// Only members that were indexed before are indexed again, so the new
						// index holds the same set of members.
						if (this.axisMemberIndex.isIndexed(previousMember.underlying)) {
							newAxisMemberIndex.unSafeIndexMember(newMember.underlying, false);
						}
					};
			return imitater.andThen(indexer);
		} else {
			return imitater;
		}
	}

	protected AxisHierarchyBase spawn(
			final MultiVersionRootAxisMember newRootAxisMember,
			@Nullable final AxisMemberIndex newAxisMemberIndex,
			final IAlternateMappingFeeder newAlternateMappingFeeder) {
		return new AxisHierarchyBase(
				this.hierarchyInfo,
				this.levelInfos,
				this.mdxLeafMemberCount,
				this.hasMdxLeafMember,
				this.levelDictionaries,
				newRootAxisMember,
				this.hasAutoContribution,
				this.autoContributeStrategy,
				newAxisMemberIndex,
				this.isAlternate,
				newAlternateMappingFeeder);
	}

	@Override
	public final IAxisHierarchyBase spawnWithNewMetadata(
			final StructuralTransactionMetadataConfig config) {
		final AxisHierarchyBase newBase = doSpawnWithNewMetadata(config.cubeInfo());
		// The old base is discarded only when the new base keeps its members in place; otherwise
		// both versions keep their own trees.
		this.isDiscarded = newBase.shouldUpdateInPlace(config.avoidInPlaceUpdate());
		return newBase;
	}

	protected AxisHierarchyBase doSpawnWithNewMetadata(final CubeInfo newMetadata) {
		final HierarchyIdentifier identifier = getHierarchyInfo().getIdentifier();

		// A name index cannot be built from existing members here, so turning indexing on needs a
		// full rebuild.
		if (InternalHierarchiesUtil.areMembersIndexedByName(newMetadata.getHierarchy(identifier))
				&& !InternalHierarchiesUtil.areMembersIndexedByName(this.hierarchyInfo)) {
			throw new UnsupportedOperationException(
					"The hierarchy must be rebuilt to properly be indexed.");
		}

		return new AxisHierarchyBase(
				newMetadata.getHierarchy(identifier),
				newMetadata.getLevels(identifier),
				this.mdxLeafMemberCount,
				this.hasMdxLeafMember,
				this.levelDictionaries,
				this.rootAxisMember,
				this.hasAutoContribution,
				this.autoContributeStrategy,
				this.axisMemberIndex,
				this.isAlternate,
				this.alternateMappingFeeder
		);
	}

	/**
	 * Create the merger used when merging two hierarchies.
	 *
	 * @param mergingEpoch the epoch of the merge
	 * @param memberFactory the factory creating the new members
	 * @param toRemove {@code true} to remove the contributions, {@code false} to add them
	 * @param addedMembers the list filled with the added members
	 * @param removedMembers the list filled with the removed members
	 * @return the merger
	 */
	protected ADeltaMerger createMerger(
			final IEpoch mergingEpoch,
			final MultiVersionAxisMemberFactory memberFactory,
			boolean toRemove,
			final List<IMember> addedMembers,
			final List<IMember> removedMembers) {
		if (toRemove) {
			return new DeltaRemover(mergingEpoch, addedMembers, removedMembers);
		} else {
			return new DeltaAdder(mergingEpoch, memberFactory, addedMembers, removedMembers);
		}
	}

	/**
	 * Helper to merge the delta (original members' triplets) into the current hierarchy (original
	 * members' triplets).
	 *
	 * @param <M> the type of the current members
	 */
	protected abstract static class ATreeMerger<M extends IMultiVersionAxisMember> {

		/** Timestamp of the merge. */
		protected final IEpoch epoch;

		/**
		 * Constructor.
		 *
		 * @param epoch the epoch of the merge
		 */
		protected ATreeMerger(final IEpoch epoch) {
			this.epoch = epoch;
		}

		/**
		 * Merge the delta children into the current hierarchy children.
		 *
		 * @param targetMember The current children.
		 * @param toMergeMember The delta children.
		 * @return true if the {@code targetMember} children hierarchy has changed, {@code false}
		 *     otherwise.
		 */
		public boolean merge(final M targetMember, ITransactionalAxisMember toMergeMember)
				throws MergeException {
			boolean result = false;

			for (ITransactionalAxisMember toMergeChild : toMergeMember.getChildren().values()) {
				result |= this.mergeChild(targetMember, toMergeMember, toMergeChild);
			}

			return result;
		}

		/**
		 * Merge the child specified by {@code toMergeChild}.
		 *
		 * @param targetMember The current parent member.
		 * @param toMergeMember The delta parent member.
		 * @param toMergeChild The delta child to merge in the <b>current</b> children.
		 * @return {@code true} if the members have changed, {@code false} if no changes occurred.
		 */
		protected boolean mergeChild(
				final M targetMember,
				final ITransactionalAxisMember toMergeMember,
				final ITransactionalAxisMember toMergeChild)
				throws MergeException {
			// Look for the child
			M selectChild = getTargetChild(targetMember, toMergeChild);

			// If the child does not exist
			if (selectChild == null) {
				selectChild = onUnexistingChild(targetMember, toMergeMember, toMergeChild);
			}

			if (beforeMergingChild(targetMember, toMergeMember, selectChild, toMergeChild)) {
				// Recursive call to merge the grand children
				final boolean descendantChanged = merge(selectChild, toMergeChild);
				return afterMergingChild(targetMember, toMergeMember, selectChild, toMergeChild, descendantChanged);
			} else {
				return false;
			}
		}

		/**
		 * Find the child with the same discriminator in the current members.
		 *
		 * @param targetMember The current parent member.
		 * @param toMergeChild The delta child to merge in the <b>current</b> children.
		 * @return The current child.
		 */
		protected abstract M getTargetChild(
				final M targetMember, final ITransactionalAxisMember toMergeChild);

		/**
		 * Called when the hierarchy will come to add (or remove) a child to the current children.
		 *
		 * @param targetMember Parent of the current child.
		 * @param toMergeMember Parent of the delta child.
		 * @param targetChild Current child.
		 * @param toMergeChild Delta child.
		 * @return {@code true} if the current children have to be updated with the delta one, {@code
		 *     false} otherwise.
		 */
		protected abstract boolean beforeMergingChild(
				final M targetMember,
				final ITransactionalAxisMember toMergeMember,
				final M targetChild,
				final ITransactionalAxisMember toMergeChild)
				throws MergeException;

		/**
		 * Called when the children have been updated with the delta children contributions
		 *
		 * @param targetMember Parent of the current child
		 * @param toMergeMember Parent of the delta child
		 * @param targetChild Current child
		 * @param toMergeChild Delta child
		 * @param descendantChanged {@code true} if the {@code targetMember}'s descendants have been
		 *     updated
		 * @return {@code true} if the {@code targetMember}'s descendants have been modified
		 */
		protected abstract boolean afterMergingChild(
				final M targetMember,
				final ITransactionalAxisMember toMergeMember,
				final M targetChild,
				final ITransactionalAxisMember toMergeChild,
				final boolean descendantChanged)
				throws MergeException;

		/**
		 * Action to do when the child is not found in the current children.
		 *
		 * <ul>
		 *   <li>When merging a delta we have to add a new child member to the current children.<br>
		 *       We create the child and commit (right now) the appropriate contributions.<br>
		 *       At this stage, no further modifications are necessary.
		 *   <li>When un-merging a delta, we must find the corresponding child member in the current
		 *       children.
		 * </ul>
		 *
		 * @param targetMember Parent of the new member
		 * @param toMergeMember Parent of the delta member to be merged
		 * @param toMergeChild The delta member to be merged or un-merged
		 * @return The new child when the merge operation has just created it
		 * @throws MergeException for the unmerge, when the child cannot be found
		 */
		protected abstract M onUnexistingChild(
				final M targetMember,
				final ITransactionalAxisMember toMergeMember,
				final ITransactionalAxisMember toMergeChild)
				throws MergeException;
	}

	/**
	 * Helper to merge or un-merge a delta hierarchy into the current hierarchy.<br>
	 * This object will fill the final list of all the members (leaf and branches) added to
	 * (respectively removed from) the hierarchy.
	 */
	protected abstract static class ADeltaMerger extends ATreeMerger<MultiVersionAxisMember> {
		/** NOT synchronized list of all added members. */
		@Getter protected final List<IAxisMember> allAddedMembers;
		/** NOT synchronized list of the added leaf members. */
		protected final List<IMember> addedMembers;
		/** NOT synchronized list of the removed members. */
		protected final List<IMember> removedMembers;

		/**
		 * Constructor
		 *
		 * @param epoch the epoch of the merge
		 * @param addedMembers the list filled with the added members
		 * @param removedMembers the list filled with the removed members
		 */
		protected ADeltaMerger(
				final IEpoch epoch, final List<IMember> addedMembers, final List<IMember> removedMembers) {
			super(epoch);
			this.addedMembers = addedMembers;
			this.removedMembers = removedMembers;
			this.allAddedMembers = new ArrayList<>();
		}
	}

	/**
	 * Helper to add new contributions to the hierarchy leaf counters.<br>
	 * Because there is no removal of member the "add" hierarchy operation will not generate member
	 * removal. A single list is hence needed to collect all the modified members.<br>
	 * This object will fill the final list of all members added to the hierarchy.
	 */
	protected class DeltaAdder extends ADeltaMerger {

		/** The factory to use to create new members */
		protected final MultiVersionAxisMemberFactory memberFactory;

		/**
		 * Constructor.
		 *
		 * @param epoch Timestamp of the merge operation.
		 * @param memberFactory The factory to use to create new members
		 * @param addedMembers A list to be filled with all the new members
		 * @param removedMembers the list filled with the removed members
		 */
		public DeltaAdder(
				final IEpoch epoch,
				final MultiVersionAxisMemberFactory memberFactory,
				final List<IMember> addedMembers,
				final List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
			this.memberFactory = memberFactory;
		}

		@Override
		protected boolean afterMergingChild(
				MultiVersionAxisMember targetMember,
				final ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild,
				final ITransactionalAxisMember toMergeChild,
				boolean descendantChanged) {
			// Update the contribution counters.
			// The values are directly updated without tracking their origin epoch since it will
			// never be reverted in this method.
			targetMember.contributorsCount += toMergeChild.getContributorsCount();
			if (AxisHierarchyBase.this.isLeaf(toMergeChild, targetChild, this.epoch.getId())) {
				// A leaf with no contributions before this merge has just been created or revived,
				// so it is reported once as added and its level gains one leaf.
				final boolean justAdded = targetChild.contributorsCount == 0;
				targetChild.contributorsCount += toMergeChild.getContributorsCount();
				if (justAdded) {
					// The member is completely new, it has just been created.
					// If a member is Leaf in the delta, then it's new for the target member.
					AxisHierarchyBase.this.mdxLeafMemberCount[targetChild.getUnderlying().getDepth()]++;
					if (this.addedMembers != null) {
						this.addedMembers.add(targetChild.getUnderlying());
					}
					assert this.epoch.getId() == targetChild.getLatestRange().from
							: "Target child should have just been created. " + this.epoch + " " + targetChild;
					return true;
				}
			}
			return descendantChanged;
		}

		@Override
		protected MultiVersionAxisMember getTargetChild(
				final MultiVersionAxisMember targetMember,
				final ITransactionalAxisMember toMergeChild) {
			// Look for the child in the current member.
			final MultiVersionAxisMember child =
					(MultiVersionAxisMember) targetMember.getChild(toMergeChild.getDiscriminator());
			if (child == null) {
				return null;
			}
			// Found the child eventually at the wrong epoch.
			final MultiVersionAxisMember member;
			// A child found at an older epoch is revived at this epoch, which updates the leaf and
			// child counts like a newly created one; an obsolete child is treated as missing, so a
			// new one is created.
			switch (child.tryEnsureExist(this.epoch.getId())) {
				case CREATED:
					onChildRevival(targetMember, child);
					member = child;
					break;
				case ALREADY_EXISTS:
					member = child;
					break;
				case IS_OBSOLETE:
					member = null;
					break;
				default:
					throw new UnsupportedOperationException();
			}
			return member;
		}

		@Override
		protected boolean beforeMergingChild(
				MultiVersionAxisMember targetMember,
				final ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild,
				final ITransactionalAxisMember toMergeChild)
				throws MergeException {
			return true;
		}

		/**
		 * Called when the hierarchy will come to add a new member to the current children.<br>
		 * This operation corresponds to the "merge" of a delta hierarchy.<br>
		 * The purpose is to add child to {@code targetMember}.<br>
		 * We create the child and commit (right now) the appropriate contributions.<br>
		 * At this stage it is safe to update the contribution for the parent ({@code targetMember}).
		 *
		 * @param targetMember Parent of the new member
		 * @param toMergeMember Parent of the delta member to be merged
		 * @param toMergeChild The delta member to be merged
		 */
		@Override
		protected MultiVersionAxisMember onUnexistingChild(
				MultiVersionAxisMember targetMember,
				final ITransactionalAxisMember toMergeMember,
				final ITransactionalAxisMember toMergeChild)
				throws MergeException {
			// Create the child
			final Object discriminator = toMergeChild.getDiscriminator();
			final MultiVersionAxisMember child =
					this.memberFactory.create(
							discriminator,
							toMergeChild.getName(),
							this.epoch.getId(),
							targetMember.getUnderlying().getDepth() + 1,
							targetMember);
			// Add the child to its parent
			targetMember.addChild(child);
			onChildRevival(targetMember, child);

			// Add to the list of all added members
			this.allAddedMembers.add(child.getUnderlying());

			return child;
		}

		/**
		 * Called when the child specified by {@code targetChild} is created or revived.<br>
		 * Updates the number of leaf members of the parent hierarchy level if it is the first child of
		 * {@code targetMember}, and the count of children of {@code targetMember}.
		 *
		 * @param targetMember Parent of the child that is being revived.
		 * @param targetChild The child that is being revived.
		 */
		protected void onChildRevival(
				final MultiVersionAxisMember targetMember, final MultiVersionAxisMember targetChild) {
			// Targeting the contribution and updating the count of leaf members.
			final int depth = targetMember.getUnderlying().getDepth();
			// Only the first child of a member changes the leaf count: a contributed parent with
			// no children was a leaf and stops being one, so its level loses one leaf.
			if (depth >= 0 && targetMember.latestChildrenCount == 0) {
				if (targetMember.contributorsCount > 0) {
					// If a child appears, then we need to subtract the leaf number for the parent.
					AxisHierarchyBase.this.mdxLeafMemberCount[depth]--;
				} else if (targetChild
						.getUnderlying()
						.getDiscriminator()
						.equals("_DATAMEMBER_")) {
					// A data members is not suppose to be a leaf since in the hierarchy state
					// some members from the datastore can be on this location.
					AxisHierarchyBase.this.mdxLeafMemberCount[depth]++;
				}
			}

			// Data members are never counted as children, so a parent whose only children are data
			// members still counts as having no children.
			if (!"_DATAMEMBER_".equals(targetChild.getUnderlying().getDiscriminator())) {
				targetMember.latestChildrenCount++;
			}
		}
	}

	/** Helper to remove contributions in the hierarchy leaf counters. */
	protected class DeltaRemover extends ADeltaMerger {

		protected static final int CHECK_LIMIT_COMPARATOR = 1000;

		/**
		 * Constructor
		 *
		 * @param epoch the epoch of the merge
		 * @param addedMembers the list filled with the added members
		 * @param removedMembers A list to be filled with the <b>direct</b> removed members. A direct
		 *     removed member is a member that does not contribute to the hierarchy state after this
		 *     remove operation.
		 */
		public DeltaRemover(
				final IEpoch epoch, final List<IMember> addedMembers, final List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
		}

		@Override
		protected MultiVersionAxisMember getTargetChild(
				final MultiVersionAxisMember targetMember,
				final ITransactionalAxisMember toMergeChild) {
			return (MultiVersionAxisMember) targetMember.getChild(toMergeChild.getDiscriminator());
		}

		/**
		 * Called when a member that is supposed to be in the current hierachy is not.
		 *
		 * <p>This means that there is a transitivity problem with the comparator used to order the
		 * members.<br>
		 * The goal of this function is to check that the supposed child member does not exist and log
		 * the children member dictionary if possible (CHECK_LIMIT_COMPARATOR = 1000).
		 *
		 * @param targetMember The current parent member.
		 * @param toMergeMember The delta parent member.
		 * @param toMergeChild The delta child to merge in the <b>current</b> children.
		 * @throws MergeException always
		 */
		@Override
		protected MultiVersionAxisMember onUnexistingChild(
				MultiVersionAxisMember targetMember,
				final ITransactionalAxisMember toMergeMember,
				final ITransactionalAxisMember toMergeChild)
				throws MergeException {
			final StringBuilder sb = new StringBuilder();
			Iterator<? extends IMultiVersionAxisMember> children = targetMember.getChildrenIterator();
			// At most CHECK_LIMIT_COMPARATOR discriminators are put in the log message, to keep
			// the message bounded.
			StreamSupport.stream(Spliterators.spliteratorUnknownSize(children, Spliterator.ORDERED), false)
					.limit(CHECK_LIMIT_COMPARATOR)
					.forEach(child -> sb.append("\n").append(child.getUnderlying().getDiscriminator()));

			// The full scan runs only for 1000 children or fewer. If it finds a child with the
			// same discriminator that getChild missed, the comparator is not transitive and the
			// error says so.
			if (targetMember.latestChildrenCount <= CHECK_LIMIT_COMPARATOR) {
				children = targetMember.getChildrenIterator();
				while (children.hasNext()) {
					IMultiVersionAxisMember child = children.next();
					if (child.getUnderlying().getDiscriminator().equals(toMergeChild.getDiscriminator())) {
						LOGGER.warning(
								() ->
										toMergeChild.getDiscriminator()
												+ " cannot been found. The comparator ("
												+ toMergeChild.getLevelInfo().getComparator().toString()
												+ ") on the "
												+ targetMember.getUnderlying().getHierarchyInfo().getName()
												+ " hierarchy is not transitive.\nThe first "
												+ targetMember.latestChildrenCount
												+ " children of the targetMember ("
												+ targetMember.getUnderlying().getDiscriminator()
												+ ") at epoch "
												+ this.epoch.getId()
												+ " is: "
												+ sb);
						throw new MergeException(
								toMergeChild.getDiscriminator()
										+ " cannot been found. The comparator ("
										+ toMergeChild.getLevelInfo().getComparator().toString()
										+ ") on the "
										+ targetMember.getUnderlying().getHierarchyInfo().getName()
										+ " hierarchy is not transitive.");
					}
				}
			}
			LOGGER.warning(
					() ->
							toMergeChild.getDiscriminator()
									+ " should have existed. It might be due to an invalid comparator ("
									+ toMergeChild.getLevelInfo().getComparator().toString()
									+ ") on the "
									+ targetMember.getUnderlying().getHierarchyInfo().getName()
									+ " hierarchy.\nThe children of the targetMember ("
									+ targetMember.getUnderlying().getDiscriminator()
									+ ") at epoch "
									+ this.epoch.getId()
									+ " is: "
									+ sb);
			throw new MergeException(
					toMergeChild.getDiscriminator()
							+ " should have existed. It might be due to an invalid comparator ("
							+ toMergeChild.getLevelInfo().getComparator().toString()
							+ ") on the "
							+ targetMember.getUnderlying().getHierarchyInfo().getName()
							+ " hierarchy.");
		}

		/**
		 * Called when the hierarchy wants to remove a member from the current children.<br>
		 * This operation corresponds to the "un-merge" of a delta hierarchy.<br>
		 * The purpose is to set the end epoch to the child.
		 *
		 * <p>For a remove operation we can directly look for the {@code targetChild} since we had a
		 * contribution from it at the {@code epoch}.
		 *
		 * <p>Fail if the child certainly does not exist.<br>
		 * The two principal sources of exceptions are:
		 *
		 * <ul>
		 *   <li>The wrong epoch is used.
		 *   <li>The target and delta hierarchies are not at concordant states meaning that the
		 *       hierarchy endEpoch was incremented while the "toMergeChild" hierarchy did not change its
		 *       contributors count.
		 * </ul>
		 *
		 * @param targetMember Parent of the {@code targetChild}
		 * @param toMergeMember Parent of the delta child
		 * @param targetChild The child to remove
		 * @return {@code true}
		 */
		@Override
		protected boolean beforeMergingChild(
				final MultiVersionAxisMember targetMember,
				final ITransactionalAxisMember toMergeMember,
				final MultiVersionAxisMember targetChild,
				final ITransactionalAxisMember toMergeChild)
				throws MergeException {
			// A removal must target a child alive at the merging epoch; otherwise the delta and
			// this hierarchy are out of step, so the children are logged and the merge fails.
			if (!targetChild.exists(this.epoch.getId())) {
				final Range latestRange = targetChild.getLatestRange();
				LOGGER.warning(
						() ->
								toMergeChild.getDiscriminator()
										+ " does not exist on the "
										+ targetMember.getUnderlying().getHierarchyInfo().getName()
										+ " hierarchy at the epoch "
										+ this.epoch.getId()
										+ ", the latest range is "
										+ latestRange);
				final StringBuilder sb = new StringBuilder();
				final Iterator<? extends IMultiVersionAxisMember> iterator = targetChild.getChildrenIterator();
				while (iterator.hasNext()) {
					final IMultiVersionAxisMember child = iterator.next();
					sb.append(child.getUnderlying().getDiscriminator()).append("\n");
				}
				final int length = sb.length();
				if (length > 0) {
					sb.setLength(length - 1);
				}
				LOGGER.warning(() -> "The children of the targetMember is: " + sb);
				if (targetChild.getDepth() == 0) {
					throw new MergeException(
							toMergeChild.getDiscriminator()
									+ " should have existed on the first level of "
									+ targetMember.getUnderlying().getHierarchyInfo().getName());
				} else {
					throw new MergeException(
							toMergeChild.getDiscriminator()
									+ " should have existed and be a child of "
									+ targetMember.getUnderlying()
									+ " on the "
									+ targetMember.getUnderlying().getHierarchyInfo().getName()
									+ " hierarchy.");
				}
			}

			// The delta removes every remaining contribution of this child, so the child ends at
			// this epoch.
			if (toMergeChild.getContributorsCount() == targetChild.contributorsCount) {
				/* If the endEpoch is changed, the member must be removed from the current children */
				if (targetChild.setEndEpoch(this.epoch.getId())) {
					targetMember.removeChild(targetChild);
				}
				if (AxisHierarchyBase.this.isLeaf(toMergeChild, targetChild, this.epoch.getId())) {
					// If a member is Leaf in the delta, then it's definitly remove for the target member.
					this.removedMembers.add(targetChild.getUnderlying());
				}
			}
			// Update the child's counters.
			// The values are directly updated without tracking their origin epoch since it will
			// never be reverted in this method.
			targetMember.contributorsCount -= toMergeChild.getContributorsCount();
			if (AxisHierarchyBase.this.isLeaf(toMergeChild, targetChild, this.epoch.getId())) {
				targetChild.contributorsCount -= toMergeChild.getContributorsCount();
			}
			return true;
		}

		/**
		 * Called when the hierarchy was be updated with the delta contributions.<br>
		 * At this stage, we can update the leaf counter for the level of {@code targetMember}.
		 *
		 * @param targetMember Parent of {@code targetChild}
		 * @param toMergeMember Parent of {@code toMergeChild}
		 * @param targetChild Current children of {@code targetMember}
		 * @param toMergeChild Delta child
		 * @param descendantChanged {@code true} if the descendants of {@code targetChild} have been
		 *     modified
		 */
		@Override
		protected boolean afterMergingChild(
				MultiVersionAxisMember targetMember,
				final ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild,
				final ITransactionalAxisMember toMergeChild,
				final boolean descendantChanged) {
			// Nothing changed below and the child still has contributions, so the tree shape and
			// the leaf counts stay as they are.
			if (!descendantChanged && 0 != targetChild.contributorsCount) {
				return false;
			}
			// Mirrors onChildRevival: a child whose contributions drop to zero no longer counts as
			// a child, unless it is a data member, which was never counted.
			if (0 == targetChild.contributorsCount
					&& !toMergeChild.getDiscriminator().equals("_DATAMEMBER_")) {
				targetMember.latestChildrenCount--;
			}
			final int depth = targetMember.getUnderlying().getDepth();
			// When the last counted child goes, a contributed parent becomes a leaf again, so its
			// level gains one leaf.
			if (depth >= 0 && targetMember.latestChildrenCount == 0) {
				if (targetMember.contributorsCount > 0) {
					// If a child disappears, then we need to add one to the leaf number for the parent.
					AxisHierarchyBase.this.mdxLeafMemberCount[depth]++;
				} else if (toMergeChild
						.getDiscriminator()
						.equals("_DATAMEMBER_")) {
					// A data members is not suppose to be a leaf since in the hierarchy state
					// some members from the datastore can be on this location.
					AxisHierarchyBase.this.mdxLeafMemberCount[depth]--;
				}
			}
			return true;
		}
	}

	@Override
	public void discard(final Range deallocatedVersions) {
		this.rootAxisMember.discard(deallocatedVersions);

		// The last level, the ALL level, is skipped, so its range that is always open is never
		// discarded.
		for (int i = 0; i < this.mdxLeafMemberCount.length - 1; i++) {
			while (true) {
				final IRange[] array = this.hasMdxLeafMember.get(i);
				IRange[] newArray = RangeUtil.discard(array, deallocatedVersions);
				if (array != newArray) {
					// An empty array stands in for a null result, since afterMerge reads the
					// length of the stored array.
					if (null == newArray) {
						newArray = new Range[0];
					}

					if (!this.hasMdxLeafMember.compareAndSet(i, array, newArray)) {
						continue;
					}
				}

				// The ranges of this level are up to date.
				break;
			}
		}
	}

	/**
	 * Class for creating {@link MultiVersionAxisMember axis members}. It contains all the needed
	 * information to create member (such as level infos).
	 */
	public static class MultiVersionAxisMemberFactory {

		/** The factory's root. */
		protected final MultiVersionAxisMember rootMember;
		/** Level infos of the hierarchy */
		protected final List<ILevelInfo> levelInfos;

		/**
		 * CTOR.
		 *
		 * @param rootMember The root of this factory's member.
		 * @param levelInfos The immutable List of {@link ILevelInfo}
		 */
		public MultiVersionAxisMemberFactory(
				final MultiVersionAxisMember rootMember, final List<ILevelInfo> levelInfos) {
			if (null == rootMember) {
				throw new NullPointerException("rootMember");
			}
			this.rootMember = rootMember;
			this.levelInfos = levelInfos;
		}

		/**
		 * Instantiate an {@link MultiVersionAxisMember axis Member}.
		 *
		 * @param discriminator The member key value.
		 * @param caption The member name.
		 * @param epoch The timestamp of the merge operation that create this member.
		 * @param depth The depth of this member in the hierarchy used for indexing members by the levels
		 *     count.
		 * @param parent The parent of the member.
		 * @return The new member.
		 */
		public MultiVersionAxisMember create(
				final Object discriminator,
				final String caption,
				final long epoch,
				final int depth,
				final MultiVersionAxisMember parent) {
			final ILevelInfo levelInfoToUse = this.levelInfos.get(depth);
			return new MultiVersionAxisMember(
					discriminator,
					caption,
					epoch,
					levelInfoToUse,
					parent == this.rootMember ? null : parent,
					getChildrenComparator(depth, this.levelInfos),
					this.levelInfos.size() - 1);
		}

		/** Return read-only list of {@link ILevelInfo} */
		public List<ILevelInfo> getLevelInfos() {
			return this.levelInfos;
		}

		protected static IComparator<Object> getChildrenComparator(
				final int depth, final List<ILevelInfo> levelInfos) {
			// Members on the last level have no children, so they get no comparator.
			if (depth + 1 >= levelInfos.size()) {
				return null;
			} else {
				return levelInfos.get(depth + 1).getComparator();
			}
		}
	}
}
