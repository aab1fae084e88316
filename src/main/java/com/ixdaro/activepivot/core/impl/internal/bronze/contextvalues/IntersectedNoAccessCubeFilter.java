package com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import lombok.EqualsAndHashCode;

/**
 * Intersection of {@link INoAccessCubeFilter}s: access is granted only where every underlying
 * filter grants it.
 */
@EqualsAndHashCode(callSuper = true)
public final class IntersectedNoAccessCubeFilter extends ACompositeNoAccessCubeFilter {

	private static final long serialVersionUID = 60101L;

	/**
	 * @param underlyings the intersected filters
	 */
	public IntersectedNoAccessCubeFilter(final Set<INoAccessCubeFilter> underlyings) {
		super(underlyings);
	}

	@Override
	boolean match(final Predicate<INoAccessCubeFilter> condition) {
		return this.underlyings.stream().allMatch(condition);
	}

	@Override
	public INoAccessCubeFilter intersect(final INoAccessCubeFilter toIntersect) {
		// The global filter is returned as it is, and the members of this intersection are dropped
		// from the result.
		if (toIntersect instanceof GlobalNoAccessCubeFilter) {
			return toIntersect;
		} else if (toIntersect instanceof UnionedNoAccessCubeFilter) {
			// A union is one more member of the intersection.
			final Set<INoAccessCubeFilter> filters = new HashSet<>(this.underlyings);
			// A union equal to a member already present is not added twice, because the HashSet
			// keeps a single copy.
			filters.add(toIntersect);
			return new IntersectedNoAccessCubeFilter(filters);
		}
		// A plain filter joins the members, the members of an intersection are merged.
		return new IntersectedNoAccessCubeFilter(mergeUnderlyings(toIntersect));
	}
}
