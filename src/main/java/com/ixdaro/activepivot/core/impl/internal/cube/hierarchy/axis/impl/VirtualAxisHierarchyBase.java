/*
 * Exposes a hierarchy whose only stored member is the "AllMember" default member, built on the
 * first level; every deeper member is created on demand as a new AxisMember chained to its parent,
 * from discriminators supplied in a path or converted from names by the level's converter. Lookups
 * that would need to list existing members beyond the top either throw through unsupported or
 * answer from the default member alone. Merge, discard and rewrite do nothing because there is no
 * member storage to update. spawnWithNewMetadata goes through the second constructor and passes on
 * the leaf-count arrays, dictionaries and default member.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * This implementation of an axis hierarchy dynamically exposes the members of a hierarchy, without any storage apart from the
 * reference to the default member (the {@code AllMember}).
 *
 */
public class VirtualAxisHierarchyBase extends AAxisHierarchyBase {

	/** The default member. */
	protected final IAxisMember defaultMember;

	/**
	 * Constructor.
	 *
	 * @param hierarchyInfo The information of the hierarchy
	 * @param levels The levels of the hierarchy
	 * @param levelDictionaries The map of dictionaries indexed by their ordinal
	 */
	public VirtualAxisHierarchyBase(
			final IHierarchyInfo hierarchyInfo,
			final List<? extends ILevelInfo> levels,
			final IWritableDictionary<Object>[] levelDictionaries) {

		// Only the dictionaries go to the superclass here; levelInfos and the MDX leaf arrays are
		// filled in afterwards by initializeLevels.
		super(hierarchyInfo, levelDictionaries);

		// Validates the levels and sets levelInfos before the default member is built on the first
		// level; with a null or empty list nothing is set and the following levels.get(0) fails.
		initializeLevels(levels);

		// The virtual hierarchy contains only the default member
		defaultMember =
				new AxisMember("AllMember", "AllMember", levels.get(0), null);

		// The name-indexing check runs only after the default member is built, so a refused
		// hierarchy still goes through level validation first.
		if (InternalHierarchiesUtil.areMembersIndexedByName(hierarchyInfo)) {
			throw new UnsupportedOperationException(
					"A virtual hierarchy cannot index its members: " + hierarchyInfo);
		}
	}

	/**
	 * Alternative constructor.
	 *
	 * @param hierarchyInfo The information of the hierarchy
	 * @param levels The levels of the hierarchy
	 * @param mdxLeafMemberCount The leaf member count used by MDX
	 * @param hasMdxLeafMember The leaf member usage by MDX
	 * @param levelDictionaries The map of dictionaries indexed by their ordinal
	 * @param defaultMember The default member
	 */
	public VirtualAxisHierarchyBase(
			final IHierarchyInfo hierarchyInfo,
			final List<ILevelInfo> levels,
			int[] mdxLeafMemberCount,
			AtomicReferenceArray<IRange[]> hasMdxLeafMember,
			IWritableDictionary<Object>[] levelDictionaries,
			IAxisMember defaultMember) {

		// Levels go straight to the superclass, so initializeLevels is not run: the ALL,
		// level-count and formatter checks are skipped and the given arrays are kept as they are.
		super(hierarchyInfo, levels, mdxLeafMemberCount, hasMdxLeafMember, levelDictionaries);
		this.defaultMember = defaultMember;
	}

	@Override
	protected void assertNotDiscarded() {
		assert !isDiscarded : getHierarchyInfo();
	}

	/**
	 * @param discriminatorAsString Member discriminator as a <code>String</code>
	 * @param info Level info
	 * @return Discriminator converted by the converter of the level
	 */
	protected static Object toObjectDiscriminator(
			final String discriminatorAsString, final ILevelInfo info) {
		// Fails fast when a level has no converter; a converter that returns null makes the
		// callers report the member as absent rather than fail.
		Function<String, Object> converter = info.getNameToDiscriminatorConverter();
		if (converter == null) {
			throw new IxdaRoRuntimeException(
					"The converter for level " + info + " was not defined.");
		}
		return converter.apply(discriminatorAsString);
	}

	/**
	 * @param discriminator The discriminator of the member to create
	 * @param name The name of the member to create
	 * @param levelInfo The level of the member to create
	 * @param parent The parent member of the new member
	 * @return The newly created member
	 */
	protected static IAxisMember createMember(
			final Object discriminator,
			final String name,
			final ILevelInfo levelInfo,
			final IAxisMember parent) {
		// Each call builds a new object, so repeated lookups of the same path yield distinct
		// instances.
		return new AxisMember(discriminator, name, levelInfo, parent);
	}

	/**
	 * Initializes attributes relative to the levels of this hierarchy.
	 *
	 * @param levels The levels of this hierarchy
	 */
	protected void initializeLevels(final List<? extends ILevelInfo> levels) {
		// A null or empty list leaves every level attribute unset.
		if (levels != null && !levels.isEmpty()) {

			final ILevelInfo topLevel = levels.get(0);
			if (topLevel.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
				throw new IllegalArgumentException(
						"The first level of a virtual hierarchy must be of type "
								+ ILevelInfo.ClassificationType.ALL);
			}

			// The smallest accepted hierarchy is the ALL level plus one data level.
			if (levels.size() < 2) {
				throw new IllegalArgumentException(
						"A virtual hierarchy must have at least 2 levels");
			}

			for (final ILevelInfo levelInfo : levels) {
				if (levelInfo.getDefaultFormatter() != null) {
					throw new VirtualHierarchyException("Adding a formatter", hierarchyInfo);
				}
			}

			this.levelInfos = List.copyOf(levels);
			// Relies on the MDX arrays not having been assigned yet; this holds on the first
			// constructor path.
			assert this.mdxLeafMemberCount == null : "No hasMdxLeafMember should have been defined.";
			// Only the deepest level is marked as holding MDX leaves, with count 1 and a range
			// covering versions 0 to Long.MAX_VALUE; for three levels the counts are [0, 0, 1] and
			// the first two range arrays are empty.
			this.mdxLeafMemberCount = new int[levels.size()];
			this.hasMdxLeafMember = new AtomicReferenceArray<>(new Range[levels.size()][0]);
			this.mdxLeafMemberCount[levels.size() - 1] = 1;
			this.hasMdxLeafMember.set(levels.size() - 1, new Range[] {new Range(0L, Long.MAX_VALUE)});
		}
	}

	/**
	 * The epoch predicate is ignored because the default member never changes between versions.
	 */
	@Override
	public IAxisMember getDefaultMember(final Predicate<IMultiVersionAxisMember> epochPredicate) {
		return defaultMember;
	}

	@Override
	public IMultiVersionAxisMember getRootMember() {
		return null;
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final int depth) {
		// Only depth 0 can be listed, and it holds the default member alone.
		if (depth == 0) {
			return Collections.singletonList(defaultMember).iterator();
		} else {
			throw unsupported("Iteration on the members");
		}
	}

	@Override
	public ListIterator<? extends IAxisMember> membersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final String[] stringPath) {
		// Path {"AllMember", "EUR"} gives the default member, then a child whose discriminator is
		// the level converter's result for "EUR". An empty path leaves member null and yields an
		// empty iterator.
		IAxisMember member = null;
		for (int i = 0; i < stringPath.length; ++i) {
			if (i == 0) {
				// The first element must be null or "AllMember"; anything else means no match.
				if (isDefaultDiscriminator(stringPath[0])) {
					member = defaultMember;
				} else {
					return Collections.emptyListIterator();
				}
			} else {
				// A path longer than the hierarchy makes this get throw.
				final ILevelInfo levelInfo = levelInfos.get(i);
				final Object discriminator = toObjectDiscriminator(stringPath[i], levelInfo);
				if (discriminator != null) {
					member = createMember(discriminator, discriminator.toString(), levelInfo, member);
				} else {
					// Support only for inexistent members under the default member
					return Collections.emptyListIterator();
				}
			}
		}

		return member == null
				? Collections.emptyListIterator()
				: Collections.singletonList(member).listIterator();
	}

	@Override
	public ListIterator<? extends IAxisMember> membersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final Object[] objectPath) {

		// Builds the cross product of the path level by level: {"AllMember", List.of("A", "B"),
		// "X"} gives [AllMember], then [A, B], then [A/X, B/X]. An empty path returns an empty
		// iterator.
		List<IAxisMember> members = new ArrayList<>(1);
		for (int i = 0; i < objectPath.length; ++i) {
			if (i == 0) {
				if (isDefaultDiscriminator(objectPath[0])) {
					members.add(defaultMember);
				} else {
					// Support only for inexistent members under the default member
					return Collections.emptyListIterator();
				}
			} else {
				final Object discriminator = objectPath[i];
				// A null below the top is a wildcard, which would need to list stored members, so
				// it throws; at the top a null is read as the default member.
				if (discriminator == null) {
					throw unsupported("Iteration on the members");
				} else {
					final ILevelInfo currentLevel = levelInfos.get(i);
					Collection<?> discriminators;
					List<IAxisMember> children;
					if (discriminator instanceof Collection) {
						discriminators = (Collection<?>) discriminator;
						// Sized for every discriminator under every current parent, e.g. 2 parents
						// by 3 values gives 6 children.
						children = new ArrayList<>(discriminators.size() * members.size());
					} else {
						discriminators = Collections.singletonList(discriminator);
						children = new ArrayList<>(members.size());
					}

					members.forEach(
							parent ->
									discriminators.forEach(
											d ->
													children.add(
															createMember(d, d.toString(), currentLevel, parent))));
					members = children;
				}
			}
		}
		return members.listIterator();
	}

	@Override
	public Iterator<? extends IAxisMember> reverseMembersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final Object[] objectPath) {
		// Walks the same list built by the object-path lookup, from its last member back to its
		// first.
		return new ListUtil.ReverseIterator<>(membersIterator(epochPredicate, objectPath));
	}

	@Override
	public Iterator<? extends IAxisMember> membersIteratorFrom(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final Object[] objectPath,
			final boolean forward) {

		// A path of length n addresses level n - 1; an empty path gives -1 and is rejected below.
		final int depth = objectPath.length - 1;

		if (depth < 0 || depth >= this.levelInfos.size()) {
			throw new IllegalArgumentException("Invalid depth for object path: " + depth);
		}

		try {
			final Iterator<? extends IAxisMember> iterator;
			// At depth 0 both branches yield the default member; at deeper levels the forward
			// branch reaches unsupported and the backward branch, whose padded path is all null,
			// reaches unsupported at its second element.
			if (forward) {
				iterator = membersIterator(epochPredicate, depth);
			} else {
				final Object[] paddedObjectPath = new Object[depth + 1];
				iterator = reverseMembersIterator(epochPredicate, paddedObjectPath);
			}

			// The matching member is consumed too, so the iterator returned resumes after it; with
			// {"AllMember"} the single default member matches and the iterator is left exhausted.
			skipUntilPath(iterator, objectPath);

			return iterator;
		} catch (@SuppressWarnings("unused") UnsupportedOperationException ignored) {
			return Collections.<IAxisMember>emptyList().iterator();
		}
	}

	private void skipUntilPath(
			Iterator<? extends IAxisMember> iterator, final Object[] objectPath) {
		while (iterator.hasNext()) {
			final IAxisMember member = iterator.next();
			if (matchesObjectPath(member, objectPath)) {
				return;
			}
		}
	}

	/**
	 * Compares the path from its last element upward through the parent chain, so both depth and
	 * every ancestor discriminator must agree.
	 */
	private boolean matchesObjectPath(final IAxisMember member, final Object[] objectPath) {
		if (member.getDepth() != objectPath.length - 1) {
			return false;
		}

		IAxisMember current = member;
		for (int idx = objectPath.length - 1; idx >= 0; --idx) {
			if (current == null || !Objects.equals(objectPath[idx], current.getDiscriminator())) {
				return false;
			}
			current = current.getParent();
		}

		return true;
	}

	@Override
	public Iterator<? extends IMultiVersionAxisMember> leafMembersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate) {
		throw unsupported("Iteration on the members");
	}

	@Override
	public IAxisMember retrieveMember(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final String name,
			boolean caseSensitive) {
		assert levelInfos.get(0).getClassificationType() == ILevelInfo.ClassificationType.ALL
				: this.getHierarchyInfo();

		if (caseSensitive) {
			// In case-sensitive mode a non-default name resolves only when there are exactly two
			// levels, as a child of AllMember through the string-path lookup; deeper hierarchies
			// return null.
			if (name.equals("AllMember")) {
				return defaultMember;
			}

			if (levelInfos.size() == 2) {
				final String[] memberPath = {"AllMember", name};
				final ListIterator<? extends IAxisMember> membersIterator =
						membersIterator(epochPredicate, memberPath);
				if (membersIterator.hasNext()) {
					return membersIterator.next();
				}
			}
		} else {
			// Case-insensitive lookup can only match the default member, since child names cannot
			// be compared without the converter.
			if (name.equalsIgnoreCase("AllMember")) {
				return defaultMember;
			}
		}

		return null;
	}

	@Override
	public void applyProcedureByDfs(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final Predicate<IAxisMember> processor) {
		throw unsupported("Iteration on every members");
	}

	@Override
	public IAxisMember getChild(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent,
			final Object discriminator) {

		// A parent at depth -1 gets its child at level 0 and is passed on as a null parent.
		return createMember(
				discriminator,
				discriminator.toString(),
				levelInfos.get(parent.getDepth() + 1),
				parent.getDepth() == -1 ? null : parent);
	}

	@Override
	public IAxisMember retrieveChild(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent,
			final String name) {
		final ILevelInfo levelInfo = levelInfos.get(parent.getDepth() + 1);
		// The name goes through the child level's converter; a null result means the child does
		// not exist.
		final Object discriminator = toObjectDiscriminator(name, levelInfo);
		if (discriminator != null) {
			return createMember(
					discriminator,
					discriminator.toString(),
					levelInfo,
					parent.getDepth() == -1 ? null : parent);
		} else {
			return null;
		}
	}

	@Override
	public List<? extends IAxisMember> getChildren(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final IAxisMember parent) {
		// A null parent stands for the level above the top, whose only child is the default
		// member.
		if (parent == null) {
			return Collections.singletonList(defaultMember);
		}
		throw unsupported("Retrieving children of a member");
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final IAxisMember parent) {
		if (parent == null) {
			return Collections.singletonList(defaultMember).iterator();
		}
		throw unsupported("Iteration on the children of a member");
	}

	@Override
	public int estimateLevelCardinality(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final int levelOrdinal) {
		// Every level but the last reports 1, the last reports 0; with three levels ordinals 0 and
		// 1 give 1 and ordinal 2 gives 0.
		final boolean isLastLevel = levelOrdinal == levelInfos.size() - 1;
		return isLastLevel ? 0 : 1;
	}

	@Override
	public int estimateChildren(
			final Predicate<IMultiVersionAxisMember> epochPredicate, final IAxisMember parent) {
		// A null parent is treated as ordinal 0, so it estimates 1 child unless the hierarchy has
		// a single level.
		final int ordinal = parent == null ? 0 : parent.getLevelInfo().getOrdinal();
		final boolean isLastLevel = ordinal == levelInfos.size() - 1;
		return isLastLevel ? 0 : 1;
	}

	@Override
	public boolean isEmpty(final Predicate<IMultiVersionAxisMember> epochPredicate) {
		// The default member always exists, so the hierarchy is never empty.
		return false;
	}

	@Override
	public List<IMember> mergeRemoveAll(final IEpoch commitEpoch) {
		// There is no stored member to remove, so nothing is reported.
		return List.of();
	}

	@Override
	public void merge(
			final IEpoch epoch,
			final IAxisHierarchyCollector delta,
			final boolean toRemove,
			final List<IMember> addedMembers,
			final List<IMember> removedMembers) {
	}

	@Override
	public void afterMerge(
			final IEpoch epoch,
			final List<IMember> addedMembers,
			final List<IMember> removedMembers) {
	}

	@Override
	public void discard(final Range deallocatedVersions) {
	}

	private boolean isDefaultDiscriminator(final Object discriminator) {
		// Null is accepted because a null top-level coordinate addresses the default member.
		return discriminator == null || "AllMember".equals(discriminator);
	}

	/**
	 * Returns the exception instead of throwing it, so callers can write throw unsupported(...).
	 */
	private VirtualHierarchyException unsupported(final String operationName) {
		final IHierarchyInfo info = getHierarchyInfo();
		return new VirtualHierarchyException(operationName, info);
	}

	@Override
	public VirtualAxisHierarchyBase rewriteMembers(
			final StructuralTransactionEpochConfig config) {
		// Nothing to do
		return this;
	}

	@Override
	public IAxisHierarchyBase spawnWithNewMetadata(
			final StructuralTransactionMetadataConfig config) {

		// The new instance takes the levels from the new metadata without initializeLevels
		// validation and passes on this instance's MDX arrays and dictionaries; the default member
		// keeps its original level info.
		final var info = getHierarchyInfo();
		final HierarchyIdentifier identifier = info.getIdentifier();

		return new VirtualAxisHierarchyBase(
				config.cubeInfo().getHierarchy(identifier),
				config.cubeInfo().getLevels(identifier),
				this.mdxLeafMemberCount,
				hasMdxLeafMember,
				levelDictionaries,
				defaultMember);
	}
}
