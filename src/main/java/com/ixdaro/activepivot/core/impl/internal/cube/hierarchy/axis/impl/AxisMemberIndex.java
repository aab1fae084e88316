package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Index managing axis member name to {@link IAxisMember} association. This class manages its
 * own synchronisation and can be used to safely index members from several transactions at
 * once.
 *
 */
public final class AxisMemberIndex {
	private static final Logger LOGGER = Logger.getLogger(AxisMemberIndex.class.getName());

	/**
	 * If true, indexing two members with the same name but different paths in a standard hierarchy
	 * will throw an exception instead of simplying ignoring the next member.
	 */
	private static final String THROW_ON_DUPLICATE_MEMBER_NAME_STANDARD = "THROW_ON_DUPLICATE_MEMBER_NAME_STANDARD";

	/**
	 * If true, indexing two members with the same name but different paths in an alternate hierarchy
	 * will throw an exception instead of simplying ignoring the next member.
	 */
	private static final String THROW_ON_DUPLICATE_MEMBER_NAME_ALTERNATE = "THROW_ON_DUPLICATE_MEMBER_NAME_ALTERNATE";

	/**
	 * If positive, sets a limit to the number of {@link #LOGGER logged warning} messages
	 * concerning member indexing per {@link ITransaction}.
	 */
	private static final String MAX_WARNINGS_PER_TRANSACTION = "MAX_WARNINGS_PER_TRANSACTION";

	/**
	 * Member according to their name.
	 */
	private final Map<String, IAxisMember> nameToMember = new ConcurrentHashMap<>();

	/**
	 * Levels of the hierarchy by index, including the <code>All</code> level.
	 */
	private final List<ILevelInfo> levelInfos;

	/**
	 * If true, indexing two members with the same name but different paths in a
	 * standard hierarchy will throw an exception instead of simplying ignoring the
	 * next member.
	 */
	private final boolean throwOnDuplicateStandardMemberName;

	/**
	 * If true, indexing two members with the same name but different paths in an
	 * alternate hierarchy will throw an exception instead of simplying ignoring the
	 * next member.
	 */
	private final boolean throwOnDuplicateAlternateMemberName;

	/**
	 * Root member of the alternate hierarchy sharing members with a non-alternate hierarchy or
	 * {@code null}.
	 */
	private final Object alternateRoot;

	/** {@code True} if the current hierarchy is a slicing one */
	private final boolean isSlicing;

	/**
	 * Cache containing the member matching the {@code Unknown} member for each level of the
	 * hierarchy.
	 */
	private final IAxisMember[] unknownMemberPerLevel;

	/**
	 * The maximum level depth expected for a member managed by this index, i.e. the size of
	 * {@link #levelInfos} minus one.
	 */
	private final int maxDepth;

	/**
	 * Maximum number of warnings to log member {@link #indexMembers(List) indexing} for a single
	 * transaction. If the limit is reached, further causes to log will be ignored.
	 */
	private final int maxWarningsPerTransaction;

	/**
	 * Number of logged warnings during a single transaction. Reset to 0 in {@link
	 * #indexMembers(List)}.
	 */
	private int loggedMembers = 0;

	/**
	 * Constructor.
	 *
	 * @param levelInfos   {@link ILevelInfo informations} on the {@link IAxisLevel levels} indexed
	 *                     (including the {@link ILevelInfo#ALL All level}). Must be provided in order.
	 * @param hierarchyInfo {@link IHierarchyInfo Information} on the hierarchy
	 */
	public AxisMemberIndex(final List<ILevelInfo> levelInfos, final IHierarchyInfo hierarchyInfo) {
		this.levelInfos = levelInfos;
		this.alternateRoot = hierarchyInfo.getProperties().get("ALTERNATE_MAPPING_TARGET_ROOT");
		this.throwOnDuplicateAlternateMemberName =
				Boolean.parseBoolean(
						hierarchyInfo.getProperties().getProperty(
								THROW_ON_DUPLICATE_MEMBER_NAME_ALTERNATE, "true"));
		this.throwOnDuplicateStandardMemberName =
				Boolean.parseBoolean(
						hierarchyInfo.getProperties().getProperty(
								THROW_ON_DUPLICATE_MEMBER_NAME_STANDARD, "true"));
		this.maxWarningsPerTransaction =
				Integer.parseInt(
						hierarchyInfo.getProperties().getProperty(
								MAX_WARNINGS_PER_TRANSACTION, "-1"));
		// The hierarchy is slicing when level 0 is not the All level. This decides the alternate
		// root depth later.
		this.isSlicing = levelInfos.get(0).getClassificationType() != ILevelInfo.ClassificationType.ALL;
		this.unknownMemberPerLevel = new IAxisMember[levelInfos.size()];
		this.maxDepth = this.levelInfos.size() - 1;
	}

	/**
	 * Add the given members to the indexing maps.
	 *
	 * @param membersToIndex Members to add.
	 */
	public void indexMembers(final List<IAxisMember> membersToIndex) {
		// Unknown members indexed by earlier calls are cached first, so conflicts can be checked
		// against the previous transaction.
		updateUnknownMembers();

		for (final IAxisMember newMember : membersToIndex) {
			final Object unknownMemberDiscriminator =
					this.levelInfos.get(newMember.getDepth()).getUnknownMemberDiscriminator();
			// The unknown-member path applies only when the level's unknown discriminator is not
			// the data-member marker.
			if (newMember.getDiscriminator().equals(unknownMemberDiscriminator)
					&&
					!"_DATAMEMBER_".equals(unknownMemberDiscriminator)) {
				indexUnknownMember(newMember);
			} else {
				if (isAlternateRootDescendant(newMember)) {
					// For alternate-root descendants only the deepest members are processed. They
					// index their own ancestors, and members at other depths are skipped here.
					if (newMember.getDepth() == this.maxDepth) {
						indexAncestorOfSharedMember(newMember);
					}
				} else {
					indexStandardMember(newMember);
				}
			}
		}
		// The warning counter resets once per call, so the limit applies per batch of indexed
		// members.
		this.loggedMembers = 0;
	}

	/**
	 * Updates {@link #unknownMemberPerLevel} with previously indexed unknown members for levels that
	 * have not yet initialized their unknown members.
	 */
	private void updateUnknownMembers() {
		for (int levelOrdinal = 0; levelOrdinal <= maxDepth; levelOrdinal++) {
			if (this.unknownMemberPerLevel[levelOrdinal] == null) {
				// Keys are lower-cased discriminator strings, matching getNameToLowerCase. A level
				// stays null until such a member exists.
				this.unknownMemberPerLevel[levelOrdinal] = this.nameToMember.get(
						this.levelInfos.get(levelOrdinal)
								.getUnknownMemberDiscriminator()
								.toString()
								.toLowerCase());
			}
		}
	}

	/**
	 * Attempts to index the highest level member matching the unknown member name.
	 *
	 * <p>Members are ordered with {@link #compareMembers(IAxisMember, IAxisMember)}: an ancestor
	 * comes before its descendants, and members at the same depth are ordered by their ancestors,
	 * then by the comparator of their level.
	 *
	 * @param newMember Member to index if applicable
	 */
	private void indexUnknownMember(final IAxisMember newMember) {
		if (newMember.getDiscriminator().equals("_DATAMEMBER_")) {
			return; // Do not index data members
		}

		final IAxisMember memberInPreviousTransaction = this.unknownMemberPerLevel[newMember.getDepth()];
		if (memberInPreviousTransaction == null) {
			// There is no previous value in this hierarchy - perform indexing
			this.nameToMember.compute(getNameToLowerCase(newMember),
					(__, previousMemberInTransaction) -> {
						if (previousMemberInTransaction == null) {
							// There is no Unknown member value in this transaction at all
							return newMember;
						} else {
							return this.compareMembers(newMember, previousMemberInTransaction) < 0 ?
									newMember : previousMemberInTransaction;
						}
					});
		} else {
			// A newcomer ordered after the cached member is silently ignored. Only one ordered
			// before it triggers a throw or a log.
			if (compareMembers(newMember, memberInPreviousTransaction) < 0) {
				// throw or ignore
				final boolean isAlternateRootDescendant = this.isAlternateRootDescendant(newMember);
				if ((isAlternateRootDescendant && this.throwOnDuplicateAlternateMemberName)
						||
						(!isAlternateRootDescendant && this.throwOnDuplicateStandardMemberName)) {
					throw new UnsupportedOperationException(
							("It is not allowed to index the unknown member %s because an unknown member of higher "
									+ "hierarchical order has already been indexed in a previous transaction: %s").formatted(
									newMember,
									memberInPreviousTransaction));
				}
				logNotIndexedMessage(() ->
						("Could not index unknown member %s because an unknown member of higher "
								+ "hierarchical order has already been indexed in a previous transaction: %s").formatted(
								newMember,
								memberInPreviousTransaction));
			}
		}
	}

	private static String getNameToLowerCase(final IAxisMember member) {
		return member.getDiscriminator().toString().toLowerCase();
	}

	/**
	 * Compares two members by hierarchical order: an ancestor comes before its descendants, other
	 * members are ordered by their ancestors, then by the comparator of their level.
	 *
	 * @param m1 First member
	 * @param m2 Second member
	 * @return A negative value if m1 comes first, a positive value if m2 comes first, 0 if they
	 * are equivalent
	 */
	private int compareMembers(final IAxisMember m1, final IAxisMember m2) {
		if (m1 == m2) {
			return 0;
		}

		final int d1 = m1.getDepth();
		final int d2 = m2.getDepth();
		if (d1 > d2) {
			final IAxisMember sameLevelParent = AxisMember.getAncestorAtDepth(m1, d2);
			final int p = compareMembers(sameLevelParent, m2);
			// When a deeper m1 has m2 as its ancestor (p == 0), m1 sorts after it. For example,
			// comparing [A,x] with [A] returns 1.
			return p == 0 ? 1 : p;
		} else if (d2 > d1) {
			final IAxisMember sameLevelParent = AxisMember.getAncestorAtDepth(m2, d1);
			final int p = compareMembers(m1, sameLevelParent);
			return p == 0 ? -1 : p;
		} else {
			// Members at the same depth compare their parents first. Only siblings reach the level
			// comparator.
			final int p = d1 > 0 ? compareMembers(m1.getParent(), m2.getParent()) : 0;
			return p == 0 ?
					this.levelInfos.get(m1.getDepth())
							.getComparator()
							.compare(m1.getDiscriminator(), m2.getDiscriminator()) :
					p;
		}
	}

	/**
	 * Indexes the ancestors of a member indicating that it should index its ancestors when updating an
	 * alternate hierarchy sharing members with a non-alternate hierarchy.
	 */
	private void indexAncestorOfSharedMember(final IAxisMember member) {
		IAxisMember ancestor = member;
		// skip the data members at the bottom of the path
		while (ancestor != null && ancestor.getDiscriminator().equals("_DATAMEMBER_")) {
			ancestor = ancestor.getParent();
		}
		if (ancestor != null) {
			ancestor = ancestor.getParent();
		}
		// ancestor is the first different with a standard hierarchy, not necessarily at high level
		while (ancestor != null) {
			final IAxisMember finalAncestor = ancestor;
			this.nameToMember.compute(getNameToLowerCase(finalAncestor), (__, previousMember) -> {
				if (previousMember == null || previousMember.equals(finalAncestor)) {
					return finalAncestor;
				} else {
					if (this.throwOnDuplicateAlternateMemberName) {
						// The exception thrown inside compute leaves the existing entry unchanged.
						throwDiscriminatorConflictException(finalAncestor, previousMember);
					} else {
						logNotIndexedMessage(
								() -> ("Member %s cannot be indexed because another member shares the same discriminator: "
										+ "%s.").formatted(finalAncestor, previousMember));
					}
					// In log mode the entry keeps whichever member is ordered first. Ties keep the
					// existing entry.
					return compareMembers(previousMember, finalAncestor) <= 0 ? previousMember : finalAncestor;
				}
			});
			ancestor = ancestor.getParent();
		}
	}

	/**
	 * Throws an exception if two members share the same discriminator.
	 *
	 * @param newMember      New member
	 * @param previousMember Previously indexed member
	 */
	private void throwDiscriminatorConflictException(
			final IAxisMember newMember,
			final IAxisMember previousMember) {
		throw new UnsupportedOperationException(
				("It is not allowed to index two members having the same discriminator but distinct member paths: " +
						"Members %s and %s have the same discriminator but do not have the same member path.").
						formatted(newMember, previousMember)
		);
	}

	/**
	 * Indexes a standard member, e.g. not an alternate hierarchy member, a data member or an unknown
	 * member.
	 *
	 * @param newMember Member to index
	 */
	private void indexStandardMember(final IAxisMember newMember) {
		if (newMember.getDiscriminator().equals("_DATAMEMBER_")) {
			return; // Do not index data members
		}
		this.unSafeIndexMember(newMember, this.throwOnDuplicateStandardMemberName);
	}

	/**
	 * Checks if the given member is a descendant of the root of an alternate hierarchy sharing
	 * members with a non-alternate hierarchy.
	 *
	 * @param member Member to check
	 * @return Whether the given member is a descendant of the root of an alternate hierarchy sharing
	 * members with a non-alternate hierarchy
	 */
	private boolean isAlternateRootDescendant(final IAxisMember member) {
		if (this.alternateRoot == null) {
			return false;
		}

		// Determine the depth of the root of this hierarchy (0 if slicing, 1 otherwise).
		final int alternateRootDepth = this.isSlicing ? 0 : 1;
		// Defines the current member being tested.
		IAxisMember parent = member;
		// Go up the hierarchy until a depth of `alternateRootDepth`.
		for (int depth = member.getDepth(); depth > alternateRootDepth; depth--) {
			parent = parent.getParent();
		}
		// We have found the (supposed) root of this hierarchy.
		// We need to check if it matches with the targetRoot of an alternate hierarchy.
		return parent.getDiscriminator().equals(this.alternateRoot);
	}

	/**
	 * Gives the member having <code>memberName</code> name stored in this index.
	 * There should be only one member having a given <code>memberName</code>.
	 *
	 * @param memberName    Name of the member.
	 * @param caseSensitive True if <code>memberName</code> is case sensitive
	 * @return The member, <code>null</code> if not found in this index
	 */
	public IAxisMember getMemberByName(final String memberName, final boolean caseSensitive) {
		// Try to find a corresponding entry in the index
		final IAxisMember member = this.nameToMember.get(memberName.toLowerCase());
		// If entry either exists and is not case-sensitive,
		// or exists and its name is exactly the same as the one sought, return
		// the entry.
		if (member != null && (!caseSensitive || member.getName().equals(memberName))) {
			return member;
		}
		// Otherwise, no corresponding member was found, return null
		return null;
	}

	/**
	 * Checks whether a {@link IAxisMember member} is already indexed.
	 *
	 * @param member Member to check
	 * @return {@code true} whether the given member is already indexed
	 */
	public boolean isIndexed(final IAxisMember member) {
		final IAxisMember m = this.nameToMember.get(getNameToLowerCase(member));
		return m != null && m.equals(member);
	}

	/**
	 * Indexes a member without checking its level. The member is indexed if the entry is not existing
	 * in the map. Otherwise, a conflict with a distinct existing member is reported.
	 *
	 * @param member        Member to index
	 * @param shouldThrow   Whether to throw or log if the indexing of the member generates a name
	 *                      conflict.
	 */
	public void unSafeIndexMember(final IAxisMember member, final boolean shouldThrow) {
		final String nameToLowerCase = getNameToLowerCase(member);
		final IAxisMember previousMember =
				this.nameToMember.putIfAbsent(nameToLowerCase, member);
		if (previousMember != null && !previousMember.equals(member)) {
			if (shouldThrow) {
				this.throwDiscriminatorConflictException(member, previousMember);
			} else {
				logNotIndexedMessage(
						() -> (
								"Member %s cannot be indexed because another member shares the same discriminator: %s.").formatted(
								member,
								previousMember));
			}
		}
	}

	private void logNotIndexedMessage(final Supplier<String> messageSupplier) {
		// A non-positive value, such as the default of -1, logs every warning without limit.
		if (this.maxWarningsPerTransaction <= 0
				|| this.loggedMembers < this.maxWarningsPerTransaction) {
			this.loggedMembers++;
			LOGGER.warning(messageSupplier);
		}
	}

	/**
	 * @return Shallow heap footprint of this {@link AxisMemberIndex index}
	 */
	public long getShallowHeapFootprint() {
		long heapFootprint = 0;
		heapFootprint += this.nameToMember.keySet().stream().mapToLong(AMemoryStatistic::getShallowHeapFootprint).sum();
		// The map's own shallow size is added to the summed keys. Member objects are not counted.
		heapFootprint += AMemoryStatistic.getShallowHeapFootprint((ConcurrentHashMap<?, ?>) this.nameToMember);
		return heapFootprint;
	}

}
