package com.ixdaro.activepivot.core.impl.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.AllExcludedSubCubeTree;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.IntersectedSubCubeProperties;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.SubCubeTree;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The part of a cube that a user may see: whether any access is granted, the granted member paths
 * of each restricted hierarchy, and the granted measures.
 * <p>
 * A hierarchy without granted members is not restricted. A member path goes from the first level
 * of its hierarchy (the All level when the hierarchy has one) down to the granted member, and
 * grants that member and all its descendants; an element of a path is a member name or an
 * {@link com.ixdaro.tech.core.api.filtering.ICondition condition} on the members of its level.
 * Without granted measures, every measure is granted.
 */
public final class SubCubeProperties extends AContextValue implements ISubCubeProperties {

	private static final long serialVersionUID = 60100L;

	/** Result of {@link #isLocationGranted} for a location that may not be seen. */
	public static final int NOT_GRANTED = -1;

	/** Whether anything at all may be seen. */
	private final boolean accessGranted;

	/** The granted member paths of each restricted hierarchy. */
	private Map<HierarchyIdentifier, Set<List<?>>> grantedMembers;

	/** The granted measures; empty grants every measure. */
	private Set<String> grantedMeasures = new HashSet<>();

	/** The trees of the granted member paths, built from {@link #grantedMembers}. */
	private Map<HierarchyIdentifier, SubCubeTree> trees;

	/**
	 * @param accessGranted false for a sub-cube where nothing may be seen, true for one where
	 *        everything may be seen until members or measures are granted
	 */
	public SubCubeProperties(final boolean accessGranted) {
		this(accessGranted, 4);
	}

	/**
	 * @param accessGranted see {@link #SubCubeProperties(boolean)}
	 * @param expectedRestrictedHierarchies the number of hierarchies expected to be restricted
	 */
	public SubCubeProperties(final boolean accessGranted, final int expectedRestrictedHierarchies) {
		this.accessGranted = accessGranted;
		// The expected count is clamped to at least 1, so 0 (as from removeRestriction) is allowed
		// and a negative count does not make HashMap throw.
		this.grantedMembers = new HashMap<>(Math.max(expectedRestrictedHierarchies, 1));
		this.trees = new HashMap<>(Math.max(expectedRestrictedHierarchies, 1));
	}

	/**
	 * Grants a member, and its descendants, of a hierarchy.
	 *
	 * @param hierarchy the hierarchy
	 * @param memberPath the path of the member from the first level of the hierarchy
	 */
	public void grantMembers(final HierarchyIdentifier hierarchy, final List<?> memberPath) {
		if (memberPath == null || memberPath.isEmpty()) {
			throw new IllegalArgumentException("Cannot grant an empty member path on " + hierarchy);
		}
		// The path is copied into an unmodifiable list because it becomes an element of a hash
		// set: if the caller later changed its own list, the set and the tree would no longer
		// agree.
		final List<?> path = Collections.unmodifiableList(new ArrayList<>(memberPath));
		// The tree only gets conditions for a path not already granted, so granting the same path
		// twice leaves the tree unchanged.
		if (this.grantedMembers.computeIfAbsent(hierarchy, h -> new LinkedHashSet<>()).add(path)) {
			this.trees.computeIfAbsent(hierarchy, h -> new SubCubeTree()).addConditions(path);
		}
	}

	/**
	 * Grants a member, and its descendants, of a hierarchy.
	 *
	 * @param dimension the dimension of the hierarchy
	 * @param hierarchy the name of the hierarchy
	 * @param memberPath the path of the member from the first level of the hierarchy
	 */
	public void grantMembers(final String dimension, final String hierarchy, final List<?> memberPath) {
		grantMembers(new HierarchyIdentifier(dimension, hierarchy), memberPath);
	}

	/**
	 * Grants a measure: once a measure is granted, only the granted measures may be seen.
	 *
	 * @param measure the name of the measure
	 */
	public void grantMeasure(final String measure) {
		this.grantedMeasures.add(measure);
	}

	/** @return the granted measures, empty when every measure is granted */
	public Set<String> getGrantedMeasures() {
		// This is the live set: adding to it grants a measure and changes equals and hashCode.
		return this.grantedMeasures;
	}

	/** @param grantedMeasures the granted measures, empty to grant every measure */
	public void setGrantedMeasures(final Set<String> grantedMeasures) {
		// The given set is kept, not copied, so later changes the caller makes to it change the
		// granted measures.
		this.grantedMeasures = grantedMeasures == null ? new HashSet<>() : grantedMeasures;
	}

	/** @return the granted member paths of each restricted hierarchy */
	public Map<HierarchyIdentifier, Set<List<?>>> getAllGrantedMembers() {
		return Collections.unmodifiableMap(this.grantedMembers);
	}

	/**
	 * Replaces all the granted members.
	 *
	 * @param grantedMembers the granted member paths of each restricted hierarchy
	 */
	public void setAllGrantedMembers(final Map<HierarchyIdentifier, Set<List<?>>> grantedMembers) {
		// Fresh maps are assigned before iterating, so passing this object's own map, or the view
		// from getAllGrantedMembers, iterates the old map rather than the one being filled. A null
		// argument fails on forEach, after the old grants are already dropped.
		this.grantedMembers = new HashMap<>();
		this.trees = new HashMap<>();
		// Each path goes through grantMembers, so the trees are rebuilt and every path is copied
		// into new sets. Clone and removeRestriction rely on this to share no set with their
		// source. An empty or null path throws IllegalArgumentException part way through.
		grantedMembers.forEach((hierarchy, paths) -> paths.forEach(path -> grantMembers(hierarchy, path)));
	}

	/**
	 * @param dimension the dimension of the hierarchy
	 * @param hierarchy the name of the hierarchy
	 * @return the tree of the granted members of the hierarchy, a tree excluding everything when
	 *         no access is granted, or null when the hierarchy is not restricted
	 */
	public ISubCubeTree getSubCubeTree(final String dimension, final String hierarchy) {
		// Without access every hierarchy excludes everything, whatever members were granted.
		if (!this.accessGranted) {
			return AllExcludedSubCubeTree.getInstance();
		}
		return this.trees.get(new HierarchyIdentifier(dimension, hierarchy));
	}

	@Override
	public boolean isAccessGranted() {
		return this.accessGranted;
	}

	@Override
	public Map<String, Set<String>> getRestrictedHierarchies() {
		final Map<String, Set<String>> restricted = new HashMap<>();
		for (final HierarchyIdentifier hierarchy : this.grantedMembers.keySet()) {
			restricted.computeIfAbsent(hierarchy.getDimensionName(), d -> new HashSet<>()).add(hierarchy.getHierarchyName());
		}
		return restricted;
	}

	/**
	 * @return the depth (0 for the first level) of the deepest granted member of the hierarchy, or
	 *         -1 if the hierarchy is not restricted
	 */
	@Override
	public int isHierarchyRestricted(final HierarchyIdentifier hierarchy) {
		final SubCubeTree tree = this.trees.get(hierarchy);
		return tree == null ? -1 : tree.getRestrictionDepth();
	}

	@Override
	public ISubCubeProperties removeRestriction(final HierarchyIdentifier hierarchyIdentifier) {
		// An unrestricted hierarchy returns this same instance, not a copy.
		if (!this.grantedMembers.containsKey(hierarchyIdentifier)) {
			return this;
		}
		// This copy shares the path sets, but setAllGrantedMembers copies them again into the
		// result.
		final Map<HierarchyIdentifier, Set<List<?>>> members = new HashMap<>(this.grantedMembers);
		members.remove(hierarchyIdentifier);
		final SubCubeProperties result = new SubCubeProperties(this.accessGranted, members.size());
		result.setAllGrantedMembers(members);
		result.setGrantedMeasures(new HashSet<>(this.grantedMeasures));
		return result;
	}

	/**
	 * @return the granted member paths of the hierarchy, or null if it is not restricted
	 */
	@Override
	public Set<List<?>> getGrantedMembers(final String dimension, final String hierarchy) {
		final Set<List<?>> members = this.grantedMembers.get(new HierarchyIdentifier(dimension, hierarchy));
		return members == null ? null : Collections.unmodifiableSet(members);
	}

	@Override
	public boolean isMeasureGranted(final String measureId) {
		// Without access no measure is granted, even one listed in the granted measures.
		return this.accessGranted && (this.grantedMeasures.isEmpty() || this.grantedMeasures.contains(measureId));
	}

	@Override
	public ISubCubeProperties intersect(final ISubCubeProperties other) {
		return IntersectedSubCubeProperties.intersect(this, other);
	}

	/**
	 * @param hierarchiesPerDimension the hierarchies, by ordinal (0 being the measures hierarchy,
	 *        which may be null); the hierarchy of ordinal {@code o} is the coordinate
	 *        {@code o - 1} of the location
	 * @param location the location
	 * @return {@link #NOT_GRANTED} if the location may not be seen, else the most restrictive
	 *         {@link SubCubeTree.LocationState} of its hierarchies: 0 when fully granted, 1 when
	 *         only some of its descendants are
	 */
	@Override
	public int isLocationGranted(final List<? extends IHierarchyInfo> hierarchiesPerDimension, final ILocation location) {
		if (!this.accessGranted) {
			return NOT_GRANTED;
		}
		SubCubeTree.LocationState result = SubCubeTree.LocationState.FULL_ACCESS;
		for (int ordinal = 1; ordinal < hierarchiesPerDimension.size(); ordinal++) {
			final IHierarchyInfo hierarchy = hierarchiesPerDimension.get(ordinal);
			if (hierarchy == null) {
				continue;
			}
			final SubCubeTree tree = this.trees.get(hierarchy.getIdentifier());
			if (tree == null) {
				continue;
			}
			// Ordinal 0 is the measures hierarchy and is skipped by the loop, so the hierarchy of
			// ordinal 2 reads coordinate 1 of the location.
			final int h = ordinal - 1;
			final int depth = location.getLevelDepth(h);
			// A location at level depth 3 gives the path of its coordinates at levels 0, 1 and 2;
			// depth 0 gives an empty path.
			final List<Object> path = new ArrayList<>(depth);
			for (int l = 0; l < depth; l++) {
				path.add(location.getCoordinate(h, l));
			}
			final SubCubeTree.LocationState state = tree.canAccessLocation(path);
			// One hierarchy refusing the location refuses it whole, whatever the other hierarchies
			// allow.
			if (state == SubCubeTree.LocationState.NO_ACCESS) {
				return NOT_GRANTED;
			}
			if (state == SubCubeTree.LocationState.CHILDREN_LIMITED_ACCESS) {
				result = state;
			}
		}
		// The result is the enum ordinal, so FULL_ACCESS must stay first and
		// CHILDREN_LIMITED_ACCESS second. Reordering the enum changes the values callers get.
		return result.ordinal();
	}

	@Override
	public Set<Integer> isLocationGrantedMultiple(
			final List<? extends IHierarchyInfo> hierarchiesPerDimension,
			final ILocation location) {
		// There is never more than one state here: the set always holds the single result of
		// isLocationGranted.
		return Collections.singleton(isLocationGranted(hierarchiesPerDimension, location));
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return ISubCubeProperties.class;
	}

	/** A copy whose granted members and measures may change without changing this one. */
	@Override
	public SubCubeProperties clone() {
		final SubCubeProperties clone = new SubCubeProperties(this.accessGranted, this.grantedMembers.size());
		clone.setAllGrantedMembers(this.grantedMembers);
		// The measures are copied so that granting a measure on the clone leaves this one
		// unchanged.
		clone.setGrantedMeasures(new HashSet<>(this.grantedMeasures));
		return clone;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SubCubeProperties that)) {
			return false;
		}
		// The trees are left out because they are built only from grantedMembers.
		return this.accessGranted == that.accessGranted
				&& this.grantedMembers.equals(that.grantedMembers)
				&& this.grantedMeasures.equals(that.grantedMeasures);
	}

	@Override
	public int hashCode() {
		// Every field hashed here can change, so an instance changed after being put in a hash set
		// or map key is no longer found.
		return Objects.hash(this.accessGranted, this.grantedMembers, this.grantedMeasures);
	}

	@Override
	public String toString() {
		return "SubCubeProperties [accessGranted=" + this.accessGranted
				+ ", grantedMembers=" + this.grantedMembers
				+ ", grantedMeasures=" + this.grantedMeasures + "]";
	}
}
