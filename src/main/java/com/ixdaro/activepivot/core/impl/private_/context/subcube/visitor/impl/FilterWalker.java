package com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.private_.context.filter.CubeRestrictionWalker;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.ISubCubeVisitor;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;

import java.util.List;

/**
 * Class interpreting an {@link AllFilters} for a {@link IFilterVisitor}.
 *
 */
public class FilterWalker<T> {

	private final ISubCubeVisitor<T> visitor;
	protected final SubCubeWalker<T> subCubeWalker;
	protected final CubeRestrictionWalker<T> restrictionWalker;

	/**
	 * Constructor.
	 *
	 * @param visitor the underlying visitor
	 * @param hierarchies the hierarchies to consider
	 * @param mapping mapping
	 */
	public FilterWalker(
		IFilterVisitor<T> visitor,
		List<? extends IHierarchy> hierarchies,
		IInternalHierarchicalMapping mapping
	) {
		// Only the final and() and complete() go through the optimizing wrapper; the two walkers
		// receive the raw visitor and so get no constant folding while walking.
		this.visitor = new OptimizingSubCubeVisitor<>(visitor);
		this.subCubeWalker = new SubCubeWalker<>(visitor, hierarchies, mapping);
		this.restrictionWalker = new CubeRestrictionWalker<>(visitor, mapping);
	}

	/**
	 * Applies an {@link AllFilters} on the underlying {@link ISubCubeVisitor}.
	 *
	 * @param filter the subcube to apply
	 * @return the resulting value
	 */
	public T walkFilter(final AllFilters filter) {
		final ISubCubeProperties sc = CubeFilter.getUnderlyingSubCube(filter.getSecurityAndFilter());
		// The subcube part and the OR restriction are built separately and then intersected, so a
		// row must satisfy both.
		final T v1 = this.subCubeWalker.walkSubCube(sc);
		final T v2 = this.restrictionWalker.convert(filter.getOr());
		final T result = this.visitor.and(v1, v2);
		// complete() is applied once, to the combined result, after the intersection.
		return this.visitor.complete(result);
	}

}
