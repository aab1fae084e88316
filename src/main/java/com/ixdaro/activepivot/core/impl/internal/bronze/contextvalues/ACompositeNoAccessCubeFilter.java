package com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.IStandardMemberResolver;
import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Encapsulates a composition of several underlying {@link INoAccessCubeFilter}.
 *
 * <p>This is an abstract class because the behavior of the "match" method is different for
 * intersected vs unioned filters.
 */
@EqualsAndHashCode(callSuper = false)
abstract sealed class ACompositeNoAccessCubeFilter extends AContextValue implements INoAccessCubeFilter
		permits IntersectedNoAccessCubeFilter, UnionedNoAccessCubeFilter {

	private static final long serialVersionUID = 60101L;

	/** The underlying filters. */
	@Getter(AccessLevel.PROTECTED)
	protected Set<INoAccessCubeFilter> underlyings;

	protected ACompositeNoAccessCubeFilter(final Set<INoAccessCubeFilter> underlyings) {
		this.underlyings = underlyings;
	}

	@Override
	public final boolean isRestricted(HierarchyIdentifier hierarchyId) {
		// A hierarchy counts as restricted when any underlying filter restricts it, whether the
		// composite is an intersection or a union.
		return underlyings.stream().anyMatch(p -> p.isRestricted(hierarchyId));
	}

	/**
	 * Merge all the underlying filters of this one and the one in parameter into a new set of
	 * filters.
	 *
	 * @param toMerge the filter to merge
	 * @return the merged underlying filters
	 */
	protected Set<INoAccessCubeFilter> mergeUnderlyings(INoAccessCubeFilter toMerge) {
		final Set<INoAccessCubeFilter> filters;
		// A plain filter joins the new set as a single member, while a composite contributes its
		// own members, so the nesting stays one level deep.
		if (toMerge instanceof NoAccessCubeFilter noAccessFilter) {
			filters = new HashSet<>();
			filters.add(noAccessFilter);
		} else {
			// Any other filter is assumed to be composite; passing a GlobalNoAccessCubeFilter here
			// throws a ClassCastException.
			filters = new HashSet<>(((ACompositeNoAccessCubeFilter) toMerge).getUnderlyings());
		}
		// The result is a new set, so neither this filter's set nor the merged filter's set is
		// modified.
		filters.addAll(underlyings);
		return filters;
	}

	/**
	 * Whether the provided predicate on the {@link INoAccessCubeFilter} returns true or respectively
	 * false for every underlying filter or any underlying filter. (based on the filter type of this
	 * instance)
	 *
	 * @param condition the conditional predicate
	 * @return the match result
	 */
	abstract boolean match(Predicate<INoAccessCubeFilter> condition);

	@Override
	public boolean isGranted(
			HierarchyIdentifier hierarchyId,
			List<?> basePaths,
			IStandardMemberResolver memberResolver) {
		return match(p -> p.isGranted(hierarchyId, basePaths, memberResolver));
	}

	@Override
	public boolean isGranted(
			Map<HierarchyIdentifier, List<?>> path,
			IStandardMemberResolver memberResolver) {
		return match(p -> p.isGranted(path, memberResolver));
	}

	@Override
	public ACompositeNoAccessCubeFilter clone() {
		final ACompositeNoAccessCubeFilter clone = (ACompositeNoAccessCubeFilter) super.clone();
		// Deep copy: the underlyings are cloned into a new set so the clone and the original share
		// no mutable filters.
		clone.underlyings = underlyings.stream()
				.map(IIntersectable::clone)
				.collect(Collectors.toSet());
		return clone;
	}
}
