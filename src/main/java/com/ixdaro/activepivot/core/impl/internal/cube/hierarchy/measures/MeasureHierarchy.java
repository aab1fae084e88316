package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.LevelInfo;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.AHierarchy;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.UpdateTimestampMeasure;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMeasureHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IOnHeapMemoryQuantifier;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the {@link IMeasureHierarchy}.
 */
@SuppressWarnings("deprecation")
public class MeasureHierarchy extends AHierarchy
		implements IMeasureHierarchy, IMeasureHierarchyCollector {

	/** Serialization ID */
	private static final long serialVersionUID = 60105L;

	/** The logger */
	static final Logger LOGGER = MessagesCore.getLogger(MeasureHierarchy.class);
	/** Name of the measure level */
	public static final String MEASURES_LEVEL_NAME = "Measures";

	/**
	 * Internal field. Do not use. Members of this hierarchy.
	 */
	protected List<IMeasureMember> members;
	/**
	 * The information of the level
	 *
	 * @see #MEASURES_LEVEL_NAME
	 */
	protected final ILevelInfo levelInfo;

	/**
	 * Constructor with a list of member defined for this level and specified info.
	 *
	 * @param info The hierarchy info.
	 * @param members List containing all the members of the measure hierarchy.
	 */
	public MeasureHierarchy(final IHierarchyInfo info, final Collection<? extends IMeasureMember> members) {
		super(info);

		// Holds the native measures that the caller did not define, so they can be appended after
		// the caller's members and the user-defined order is kept.
		final List<IAggregatedMeasure> nonDefinedNativeMeasures = new LinkedList<>();
		// Check the native measures and add them
		final AggregatedMeasure contributorsCount =
				enforceNativeMeasure(members, new ContributorsCountMeasure());
		// Check the native measures and add them
		final AggregatedMeasure updateTimestamp =
				enforceNativeMeasure(members, new UpdateTimestampMeasure());

		// enforceNativeMeasure returns null when the caller already defined a compatible measure
		// of the same name, so only missing natives are added here and no name appears twice.
		if (contributorsCount != null) {
			nonDefinedNativeMeasures.add(contributorsCount);
		}
		if (updateTimestamp != null) {
			nonDefinedNativeMeasures.add(updateTimestamp);
		}

		final List<IMeasureMember> allMembers = new ArrayList<>();
		allMembers.addAll(members);
		allMembers.addAll(nonDefinedNativeMeasures);

		// The level is built after the constructor has called super(info), because it needs
		// getHierarchyInfo(). It is the single level at ordinal 0 named "Measures".
		this.levelInfo = LevelInfo.builder(MeasureHierarchy.MEASURES_LEVEL_NAME, 0, this.getHierarchyInfo())
				.withoutSelectionField().dataType(StandardTypes.OBJECT).classificationType(
						ILevelInfo.ClassificationType.STANDARD).levelType(ILevelInfo.LevelType.REGULAR).build();
		// Set the level info on all the measures
		allMembers.forEach(member -> member.setLevelInfo(this.levelInfo));
		// Every member, including appended natives, now points at this hierarchy's level info. The
		// list is a fresh copy, so later changes to the caller's collection do not reach this
		// hierarchy.
		this.members = allMembers;
	}

	/**
	 * Verifies that the {@code measureToCheck} measure is part of the provided measures. If the native
	 * is already part of the hierarchy, the definition of the measure is check. If the native measure
	 * is an aggregated one and the already defined measure is not a subclass of the same type, the
	 * method fails. It the measure is not present, the measure is returned. If the validation goes
	 * well, null is returned.
	 *
	 * @param members the measure to check.
	 * @param measureToCheck the default aggregated native measure
	 * @return the default native measure.
	 */
	protected AggregatedMeasure enforceNativeMeasure(Collection<? extends IMeasureMember> members,
			AggregatedMeasure measureToCheck) {
		// Matching is by name only. A same-named measure must also be an AggregatedMeasure with
		// the same aggregation function key, or construction fails. A match sets found, and the
		// loop keeps going, so every same-named entry is checked.
		boolean found = false;
		for (final IMeasureMember measureMember : members) {
			if (measureMember.getName().equals(measureToCheck.getName())) {
				if (measureMember instanceof AggregatedMeasure) {
					final AggregatedMeasure aggregatedMeasureMember =
							(AggregatedMeasure) measureMember;
					if (aggregatedMeasureMember.getAggregationFunction().key()
							.equals(measureToCheck.getAggregationFunction().key())) {
						found = true;
					} else {
						throw new IxdaRoRuntimeException(
								measureToCheck.getName() + " is a native aggregated measure for ActivePivot, the"
										+ " aggregation should be '" + measureToCheck.getAggregationOnField()
										+ "' instead of " + aggregatedMeasureMember.getAggregationOnField());
					}
				} else {
					throw new IxdaRoRuntimeException(
							measureToCheck.getName() + " is a native aggregated measure for ActivePivot, you"
									+ " should define it as aggregated.");
				}
			}
		}
		// Returns null when the native is already defined, or the default native when it must be
		// appended.
		return found ? null : measureToCheck;
	}

	/**
	 * Merges the members of {@code hierarchyToMerge}.
	 *
	 * @param hierarchyToMerge hierarchy containing measures to merge. Can be null, in that case,
	 *     nothing is done.
	 * @param added list where added members are stored, can be null
	 * @param removed not used
	 * @param addedTakePrecedence indicates if when a member already exists, either the old members
	 *     take precedence (false) or the new members take precedence (true)
	 * @throws MergeException if merge with another hierarchy is impossible because of conflicts
	 */
	public void merge(
			final IHierarchy hierarchyToMerge,
			final List<IMember> added,
			@SuppressWarnings("unused") final List<IMember> removed,
			final boolean addedTakePrecedence)
			throws MergeException {
		// A null hierarchy is a no-op. The check runs at FINE but the message is logged at FINER,
		// so it may be skipped even when FINE is enabled.
		if (hierarchyToMerge == null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINER, "null is not the measures hierarchy");
			}
			return;
		}
		if (!HierarchiesUtil.isMeasureHierarchy(hierarchyToMerge)) {
			throw new IxdaRoRuntimeException(hierarchyToMerge + " is not the measure hierarchy");
		}
		// Copies the other hierarchy's members so that later changes to its list cannot affect
		// this merge.
		final List<IMeasureMember> membersToMerge =
				new ArrayList<>(((IMeasureHierarchy) hierarchyToMerge).retrieveMembers());
		mergeMembers(membersToMerge, added, addedTakePrecedence);

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINER, "Added members %s".formatted(this.members));
		}
	}

	/**
	 * @see IHierarchy#merge(IHierarchy)
	 */
	@Override
	public void merge(final IHierarchy hierarchyToMerge) throws MergeException {
		this.merge(hierarchyToMerge, null, null, false);
	}

	/**
	 * @param membersToMerge The members to merge
	 * @param added the list to store {@link IMember} added to the hierarchy
	 * @param addedTakePrecedence {@code true} if {@code membersToMerge} should override equivalent
	 *     members from {@code this}
	 * @see #merge(IHierarchy, List, List, boolean)
	 */
	protected void mergeMembers(final List<? extends IMeasureMember> membersToMerge,
			final List<IMember> added,
			final boolean addedTakePrecedence) {
		// Lookups run against the members as they were before this merge. A name repeated within
		// membersToMerge is therefore not seen as a duplicate of an earlier entry in the same
		// batch.
		final List<? extends IMeasureMember> availableMembers = this.members;
		final List<IMeasureMember> mergedMeasureMembers = new ArrayList<>(availableMembers);

		for (final IMeasureMember memberToMerge : membersToMerge) {
			final IMeasureMember currentMember =
					MeasuresUtil.getMemberNamed(availableMembers, memberToMerge.getName());

			final IMeasureMember memberToAdd;
			// When incoming members take precedence, the existing same-named member is removed and
			// the new one is appended at the end. If no member of that name exists, remove(null)
			// leaves the list unchanged.
			if (addedTakePrecedence) {
				memberToAdd = memberToMerge;
				mergedMeasureMembers.remove(currentMember);
			} else if (currentMember == null) {
				memberToAdd = memberToMerge;
			} else {
				// When existing members take precedence, a name clash keeps the current member and
				// nothing is reported in added.
				memberToAdd = null;
			}

			if (memberToAdd != null) {
				mergedMeasureMembers.add(memberToAdd);
				if (added != null) {
					added.add(memberToMerge);
				}
			}
		}

		// The field is replaced by a new list rather than changed in place, so lists returned
		// earlier by retrieveMembers are left as they were.
		this.members = mergedMeasureMembers;
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return retrieveMembers(0);
	}

	@Override
	@Nullable
	public List<? extends IMeasureMember> retrieveMembers(final int depth) {
		// There is only one level, so any positive depth yields null instead of an empty list.
		// membersIterator(depth) then throws NullPointerException for depth > 0.
		if (depth > 0) {
			// Measure hierarchy only has one level, so retrieving members above depth 0 returns null
			return null;
		} else
		// Always return something at level 0
		{
			return this.members;
		}
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final Object[] objectPath) {
		if (objectPath == null) {
			throw new IllegalArgumentException(
					"The path to the measure hierarchy's members cannot be null. To retrieve all the measure members,"
							+ " use retrieveMembers() or retrieveMembers(0)");
		} else if (objectPath.length != 1) {
			// Measure hierarchy only has one level, so retrieving members above depth 0 returns an empty
			// list
			return Collections.emptyList();
		}

		final List<? extends IMeasureMember> allMeasures = this.members;

		Object discriminator = objectPath[0];
		if (discriminator == null) {
			// The user asked to retrieve all the members
			return allMeasures;
		}
		// A collection element is treated as a set of names. Unknown names are dropped silently,
		// and the result follows the collection's order.
		if (discriminator instanceof Collection<?> col) {
			final List<IMeasureMember> membersToReturn = new ArrayList<>(col.size());
			for (final Object disc : col) {
				final IMeasureMember measureMember = MeasuresUtil.getMemberNamed(allMeasures, disc);
				if (measureMember != null) {
					membersToReturn.add(measureMember);
				}
			}
			return membersToReturn;
		} else {
			final IMeasureMember measureMember = MeasuresUtil.getMemberNamed(allMeasures, discriminator);
			if (measureMember == null) {
				// Invalid member path
				return Collections.emptyList();
			}
			return Collections.singletonList(measureMember);
		}
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final String[] stringPath) {
		return retrieveMembers((Object[]) stringPath);
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final int depth) {
		return retrieveMembers(depth).iterator();
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final Object[] objectPath) {
		return retrieveMembers(objectPath).iterator();
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final String[] stringPath) {
		return retrieveMembers(stringPath).iterator();
	}

	@Override
	public List<ILevelInfo> getLevels() {
		return Collections.singletonList(this.levelInfo);
	}

	@Override
	public Properties getProperties() {
		return this.hierarchyInfo.getProperties();
	}

	@Override
	public IMeasureHierarchy cloneWithMembers(final List<? extends IMember> members) {
		// A non-empty list is rejected. A null or empty list gives null instead of a hierarchy.
		if (members != null && !members.isEmpty()) {
			throw new UnsupportedOperationException();
		} else {
			return null;
		}
	}

	@Override
	public boolean isEmpty() {
		return isEmpty(this);
	}

	/**
	 * Utility method to compute if a measure hierarchy is empty or not.
	 *
	 * @param hierarchy the hierarchy to check.
	 * @return {@code true} if the hierarchy has no measure otherwise {@code false}.
	 */
	protected static boolean isEmpty(IMeasureHierarchy hierarchy) {
		final List<? extends IMember> measures = hierarchy.retrieveMembers();
		// A null member list counts as empty, so this also holds for implementations that return
		// null.
		return null == measures || measures.isEmpty();
	}

	/**
	 * Measure members are fixed by definition, so contributions do not change this hierarchy.
	 */
	@Override
	public void contributeMember(final Object[] memberPath, final long contributionCount)
			throws ContributionException {
		// Do nothing
	}

	public AMemoryStatistic getMemoryStatistic(final IMeasureHierarchyVersion version) {

		final AMemoryStatistic memberStat =
				getMembersMemoryStatistic(version);

		// The statistics are nested as Hierarchy, then Level, then Members. Both outer nodes use
		// the level name "Measures" as their id.
		final AMemoryStatistic levelStat = new DefaultMemoryStatistic.Builder()
				.withName("Level")
				.withCreatorClasses(getClass())
				.withAttribute("id", MeasureHierarchy.MEASURES_LEVEL_NAME)
				.withChild(memberStat)
				.build();

		return new DefaultMemoryStatistic.Builder()
				.withName("Hierarchy")
				.withCreatorClasses(getClass())
				.withAttribute("id", MeasureHierarchy.MEASURES_LEVEL_NAME)
				.withChild(levelStat)
				.build();
	}

	/**
	 * Builds memory statistic used to compute the memory used by the measure hierarchy members.
	 *
	 * @param version measures hierarchy version
	 * @return the statistic
	 */
	protected AMemoryStatistic getMembersMemoryStatistic(final IMeasureHierarchyVersion version) {
		// The quantifier is looked up from the registry by key. If it is absent, an exception is
		// thrown instead of returning a partial statistic.
		final IOnHeapMemoryQuantifier<IMeasureHierarchyVersion> pluginValue =
				Registry
						.getPlugin(IOnHeapMemoryQuantifier.class)
						.valueOf("MEASURE_HIERARCHY_MEMBER");
		if (pluginValue != null) {
			final long onHeapPrint = pluginValue.computeStatistics(version);
			return new DefaultMemoryStatistic.Builder()
					.withName("Members")
					.withCreatorClasses(getClass())
					.withMemoryFootPrint(0L, onHeapPrint)
					.withAttribute("memberCount", retrieveMembers().size())
					.build();
		}
		throw new InternalServiceException("Cannot find a plugin value for "
				+ IOnHeapMemoryQuantifier.class.getSimpleName()
				+ " with the key MEASURE_HIERARCHY_MEMBER. This is required to compute memory statistics for the Measures Hierarchy.");
	}

	/**
	 * Creates a copy of this measure hierarchy with other members.
	 *
	 * @param newMewMembers the new measures to be used by the copy
	 * @return the cloned measure hierarchy
	 */
	public MeasureHierarchy spawnWithNewMembers(final List<IMeasureMember> newMewMembers) {
		return new MeasureHierarchy(this.hierarchyInfo, newMewMembers);
	}

	/**
	 * Spawns a new measure hierarchy with identical members, but with the level and hierarchy info
	 * from {@code cubeInfo}
	 *
	 * @param cubeInfo The new metadata
	 * @return A new measure hierarchy with updated metadata
	 */
	MeasureHierarchy spawnWithNewMetadata(final CubeInfo cubeInfo) {
		final HierarchyIdentifier identifier = this.getHierarchyInfo().getIdentifier();
		// Keeps the current members but picks up hierarchy info from cubeInfo. The constructor
		// rebuilds the level info and sets it again on each member.
		return new MeasureHierarchy(cubeInfo.getHierarchy(identifier), this.members);
	}
}
