package com.ixdaro.activepivot.core.impl.internal.context.subcube.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.SubCubeProperties;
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
import java.util.Set;

/**
 * The intersection of several {@link SubCubeProperties}: what may be seen is what each of them
 * grants.
 */
public final class IntersectedSubCubeProperties extends AContextValue implements ISubCubeProperties {

	private static final long serialVersionUID = 60100L;

	/** The intersected sub-cubes, at least two, each granting some access. */
	private final List<SubCubeProperties> intersectedSubCubeProperties;

	/**
	 * The list is kept as given, not copied; intersect, the only caller, passes a list it has just
	 * built.
	 */
	private IntersectedSubCubeProperties(final List<SubCubeProperties> intersected) {
		this.intersectedSubCubeProperties = intersected;
	}

	/**
	 * Intersects sub-cubes. Intersections among them are flattened and null ones ignored.
	 *
	 * @param subCubes the sub-cubes, each a {@link SubCubeProperties} or an
	 *        {@link IntersectedSubCubeProperties}
	 * @return a sub-cube without access if one of them grants none, the only sub-cube if there is
	 *         one, else their intersection
	 */
	public static ISubCubeProperties intersect(final ISubCubeProperties... subCubes) {
		// Nested intersections are flattened, so parts never holds an
		// IntersectedSubCubeProperties; any other implementation of ISubCubeProperties fails the
		// cast below.
		final List<SubCubeProperties> parts = new ArrayList<>(subCubes.length);
		for (final ISubCubeProperties subCube : subCubes) {
			if (subCube instanceof IntersectedSubCubeProperties intersected) {
				parts.addAll(intersected.intersectedSubCubeProperties);
			} else if (subCube != null) {
				parts.add((SubCubeProperties) subCube);
			}
		}
		// One denying part makes the whole intersection deny, and that part itself is returned;
		// this check runs before the empty and single-part cases.
		for (final SubCubeProperties part : parts) {
			if (!part.isAccessGranted()) {
				return part;
			}
		}
		if (parts.isEmpty()) {
			// No non-null input means no restriction at all, hence a sub-cube granting everything.
			return new SubCubeProperties(true);
		}
		// Only two or more parts build an intersection, which keeps the at-least-two rule of the
		// field.
		return parts.size() == 1 ? parts.get(0) : new IntersectedSubCubeProperties(parts);
	}

	/** @return the intersected sub-cubes */
	public List<SubCubeProperties> getIntersectedSubCubeProperties() {
		return Collections.unmodifiableList(this.intersectedSubCubeProperties);
	}

	/**
	 * @param dimension the dimension of the hierarchy
	 * @param hierarchy the name of the hierarchy
	 * @return a tree granting what the trees of all the sub-cubes grant on the hierarchy, or null
	 *         if none of them restricts it
	 */
	public ISubCubeTree getSubCubeTree(final String dimension, final String hierarchy) {
		final List<SubCubeTree> trees = new ArrayList<>();
		for (final SubCubeProperties part : this.intersectedSubCubeProperties) {
			final ISubCubeTree tree = part.getSubCubeTree(dimension, hierarchy);
			if (tree != null) {
				// Every tree of a part is expected to be a SubCubeTree; another implementation
				// fails this cast.
				trees.add((SubCubeTree) tree);
			}
		}
		if (trees.isEmpty()) {
			return null;
		}
		if (trees.size() == 1) {
			return trees.get(0);
		}
		// The nodes of all restricting trees are gathered into one new SubCubeTree; the parts'
		// trees are left unchanged.
		final List<SubCubeNode> nodes = new ArrayList<>();
		trees.forEach(t -> nodes.addAll(t.getNodes()));
		return new SubCubeTree(nodes);
	}

	@Override
	public boolean isAccessGranted() {
		return this.intersectedSubCubeProperties.stream().allMatch(SubCubeProperties::isAccessGranted);
	}

	@Override
	public Map<String, Set<String>> getRestrictedHierarchies() {
		// A hierarchy restricted by any part is restricted by the intersection, so the sets are
		// merged per dimension into a new map on each call.
		final Map<String, Set<String>> restricted = new HashMap<>();
		for (final SubCubeProperties part : this.intersectedSubCubeProperties) {
			part.getRestrictedHierarchies()
					.forEach((dimension, hierarchies) -> restricted.computeIfAbsent(dimension, d -> new HashSet<>()).addAll(hierarchies));
		}
		return restricted;
	}

	@Override
	public int isHierarchyRestricted(final HierarchyIdentifier hierarchy) {
		// The largest value any part reports wins; with no part restricting, the result stays -1.
		int depth = -1;
		for (final SubCubeProperties part : this.intersectedSubCubeProperties) {
			depth = Math.max(depth, part.isHierarchyRestricted(hierarchy));
		}
		return depth;
	}

	@Override
	public ISubCubeProperties removeRestriction(final HierarchyIdentifier hierarchyIdentifier) {
		// Each part drops the restriction on its own and the results are intersected again, so the
		// result may reduce to a single sub-cube.
		return intersect(this.intersectedSubCubeProperties.stream()
				.map(part -> part.removeRestriction(hierarchyIdentifier))
				.toArray(ISubCubeProperties[]::new));
	}

	/**
	 * @return the member paths granted by every sub-cube that restricts the hierarchy, or null if
	 *         none restricts it
	 */
	@Override
	public Set<List<?>> getGrantedMembers(final String dimension, final String hierarchy) {
		// Null until a part restricts the hierarchy. The first set is copied so that retainAll
		// never changes a part's own set. Example: {A, B} and {B, C} leave {B}; order follows the
		// first restricting part.
		Set<List<?>> granted = null;
		for (final SubCubeProperties part : this.intersectedSubCubeProperties) {
			final Set<List<?>> members = part.getGrantedMembers(dimension, hierarchy);
			if (members != null) {
				if (granted == null) {
					granted = new LinkedHashSet<>(members);
				} else {
					granted.retainAll(members);
				}
			}
		}
		return granted;
	}

	@Override
	public boolean isMeasureGranted(final String measureId) {
		return this.intersectedSubCubeProperties.stream().allMatch(part -> part.isMeasureGranted(measureId));
	}

	@Override
	public ISubCubeProperties intersect(final ISubCubeProperties other) {
		return intersect(this, other);
	}

	/**
	 * @return {@link SubCubeProperties#NOT_GRANTED} if a sub-cube does not grant the location, else
	 *         the most restrictive result of the sub-cubes
	 */
	@Override
	public int isLocationGranted(final List<? extends IHierarchyInfo> hierarchiesPerDimension, final ILocation location) {
		// A negative result from any part is returned at once; otherwise the largest wins.
		// Example: parts giving 1 and 2 give 2.
		int result = 0;
		for (final SubCubeProperties part : this.intersectedSubCubeProperties) {
			final int granted = part.isLocationGranted(hierarchiesPerDimension, location);
			if (granted < 0) {
				return granted;
			}
			result = Math.max(result, granted);
		}
		return result;
	}

	/** @return the result of each sub-cube */
	@Override
	public Set<Integer> isLocationGrantedMultiple(
			final List<? extends IHierarchyInfo> hierarchiesPerDimension,
			final ILocation location) {
		// Equal results collapse, so the set can hold fewer entries than there are parts.
		final Set<Integer> results = new HashSet<>();
		for (final SubCubeProperties part : this.intersectedSubCubeProperties) {
			results.add(part.isLocationGranted(hierarchiesPerDimension, location));
		}
		return results;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return ISubCubeProperties.class;
	}

	@Override
	public IntersectedSubCubeProperties clone() {
		// Clones of sub-cubes granting access grant access, so there are still several of them.
		return (IntersectedSubCubeProperties) intersect(this.intersectedSubCubeProperties.stream()
				.map(SubCubeProperties::clone)
				.toArray(ISubCubeProperties[]::new));
	}

	@Override
	public boolean equals(final Object o) {
		// Parts are compared as lists, so the same parts in another order are not equal.
		return this == o
				|| (o instanceof IntersectedSubCubeProperties that
						&& this.intersectedSubCubeProperties.equals(that.intersectedSubCubeProperties));
	}

	@Override
	public int hashCode() {
		return this.intersectedSubCubeProperties.hashCode();
	}

	@Override
	public String toString() {
		return "IntersectedSubCubeProperties " + this.intersectedSubCubeProperties;
	}
}
