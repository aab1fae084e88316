package com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.SubCubeProperties;
import com.ixdaro.activepivot.core.impl.api.experimental.context.filter.QueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.IntersectedSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ISecurityCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.filter.CubeRestrictionUtil;
import com.ixdaro.activepivot.core.intf.internal.context.filter.QueryFilters;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;

import jakarta.annotation.Nullable;

import java.util.Optional;

/**
 * Class responsible to manage {@link AllFilters}, its properties and the way of storing them in the {@link IContext}.
 */
public class CubeFilterUtil {

	/** Constructor */
	CubeFilterUtil() {}

	/**
	 * Method to get all {@link ICubeFilter} and the {@link ICubeRestriction} from the query and the {@link IContext}.
	 * It may contain either the sub cube from the query and/or the security sub cube.
	 *
	 * @param context   the context to get views from
	 * @return the filters
	 */
	public static AllFilters getAll(IContext context) {
		// Query sub-cube filter and security properties are combined into one filter, while the
		// cube restriction is stored alongside it.
		final ICubeFilter filter = CubeFilter.getFromContext(context);
		// With a null context no security applies.
		final ISubCubeProperties security = context == null ? null : ISubCubeProperties.getFromContext(context);
		// Get the restriction from the context
		final ICubeRestriction restriction = CubeRestrictionUtil.getRestriction(context);
		return new AllFilters(CubeFilter.computeSecurityAndFilter(security, filter), restriction);
	}

	public static QueryFilters getQueryFilters(IContextValueStore context) {
		final ICubeFilter filter = CubeFilter.getFromContext(context);
		final ICubeRestriction restriction = IQueryBasedCubeRestriction.getRestrictionFromContext(context);
		return new QueryFilters(filter, restriction);
	}

	/**
	 * Compute the intersection between the current sub-cube
	 * and the given properties.
	 * THIS METHOD HAS SIDE EFFECTS! The context's sub-cube filter is modified.
	 *
	 * @param filters  the filters of the query
	 * @param context the context to edit
	 */
	public static void intersectWithContext(QueryFilters filters, IContext context) {
		// The sub-cube filter is intersected first; a null filter leaves the context filter
		// unchanged.
		CubeFilterUtil.intersectWithContext(filters.getFilter(), context);
		final ICubeRestriction restrictionToIntersect = filters.getOr();
		// Intersect with the context
		if (restrictionToIntersect == ICubeRestriction.trueRestriction()) {
			return;
		}
		// A missing query restriction counts as true, so the first intersection stores the given
		// restriction unchanged.
		ICubeRestriction oldQueryRestriction = Optional.ofNullable(IQueryBasedCubeRestriction.getFromContext(context))
				.map(IQueryBasedCubeRestriction::getRestriction)
				.orElse(ICubeRestriction.trueRestriction());
		ICubeRestriction newRestriction = ICubeRestriction.and(oldQueryRestriction, restrictionToIntersect);
		IQueryBasedCubeRestriction.setInContext(context, QueryBasedCubeRestriction.create(newRestriction));
	}

	/**
	 * Compute the intersection between the current sub-cube
	 * and the given properties.
	 * THIS METHOD HAS SIDE EFFECTS! The context's sub-cube filter is modified.
	 *
	 * @param cubeFilterToIntersect sub-cube to intersect with
	 * @param context               the context to edit
	 */
	private static void intersectWithContext(@Nullable ICubeFilter cubeFilterToIntersect, IContext context) {
		if (cubeFilterToIntersect == null) {
			return;
		}
		final ICubeFilter oldCubeFilter = CubeFilter.getFromContext(context);
		final ICubeFilter newCubeFilter;

		// Without an existing filter the given one is stored as is, not intersected.
		if (oldCubeFilter != null) {
			newCubeFilter = oldCubeFilter.intersect(cubeFilterToIntersect);
		} else {
			newCubeFilter = cubeFilterToIntersect;
		}

		CubeFilter.setInContext(context, newCubeFilter);
	}

	/**
	 * Method to get the subCube from the query and the security subCube intersected.
	 * It may contain either the subCube from the query and/or the security subCube or null.
	 *
	 * @param context   the context to get views from
	 * @return the filters
	 */
	public static ISubCubeProperties getSubCubeFromContext(IContext context) {
		if (context == null) {
			return null;
		}
		// Result may be null when neither part is present in the context.
		return CubeFilter.intersect(ISubCubeProperties.getFromContext(context), CubeFilter.getFromContext(context));
	}

	/**
	 * Intersect the given sub-cube with the security one.
	 *
	 * @param filter The filter to intersect with the security sub-cube
	 * @param context the context that defines the security restrictions
	 */
	public static AllFilters intersectWithSecurity(ICubeFilter filter, IContextValueStore context) {
		if (context == null) {
			// With no context there is no security restriction, so the filter is kept and the
			// restriction is null.
			return new AllFilters(filter, null);
		}
		final ICubeRestriction restriction = CubeRestrictionUtil.getRestriction(context);
		return new AllFilters(CubeFilter.intersect(filter, ISubCubeProperties.getFromContext(context)), restriction);
	}

	/**
	 * Intersect the given sub cube and cube restriction with the security ones.
	 *
	 * @param queryFilters The filters to intersect with the security filters
	 * @param context the context that defines the security restrictions
	 */
	public static AllFilters intersectWithSecurity(QueryFilters queryFilters, IContextValueStore context) {
		if (context == null) {
			return new AllFilters(queryFilters.getFilter(), queryFilters.getOr());
		}
		ISecurityCubeRestriction securityRestriction = ISecurityCubeRestriction.getFromContext(context);
		// Security restriction, when present, is combined by conjunction with the query one.
		ICubeRestriction restriction = securityRestriction == null
				? queryFilters.getOr()
				: ICubeRestriction.and(queryFilters.getOr(), securityRestriction.getRestriction());
		final ICubeFilter filter = CubeFilter.intersect(queryFilters.getFilter(), ISubCubeProperties.getFromContext(context));
		return new AllFilters(filter, restriction);
	}

	/**
	 * Set the CubeRestriction in the context, replacing the previous {@link IQueryBasedCubeRestriction}.
	 * A null or true restriction clears it.
	 *
	 * @param context
	 * 		To set the CubeRestriction associated to a query in.
	 * @param value
	 * 		to set
	 *
	 * @return the old CubeRestriction value for the same query
	 */
	public static IQueryBasedCubeRestriction setInContext(IContext context, ICubeRestriction value) {
		final IQueryBasedCubeRestriction prev = context.get(IQueryBasedCubeRestriction.class);
		// Clearing on true keeps the context free of a restriction that filters nothing; true is
		// detected by reference.
		if (value == null || value == ICubeRestriction.trueRestriction()) {
			context.set(IQueryBasedCubeRestriction.class, null);
		} else {
			context.set(IQueryBasedCubeRestriction.class, QueryBasedCubeRestriction.create(value));
		}
		return prev;
	}

	/**
	 * Returns a printed version of the filter that gives a nice short string when
	 * the filter is {@link CubeFilter#NO_FILTER} or {@link CubeFilter#NO_ACCESS}
	 * ({@link ICubeFilter#toString()} would return a huge string).
	 *
	 * @param filter The filter to get a string for.
	 */
	public static String getPrettyString(ICubeFilter filter) {
		// Compared with equals, so equivalent filters also get the short name.
		if (filter.equals(CubeFilter.NO_FILTER)) {
			return "NO_FILTER";
		} else if (filter.equals(CubeFilter.NO_ACCESS)) {
			return "NO_ACCESS";
		} else {
			return filter.toString();
		}
	}

	/**
	 * Gets the filter containing only the conditions on non-analysis hierarchies.
	 *
	 * @param filter The filter to cleanse of conditions on analysis hierarchies.
	 * @param mapping The mapping whose coordinates beyond the standard ones belong to analysis hierarchies.
	 * @return the cleansed filter
	 */
	public static ICubeFilter cleanseFilterOfAnalysisHierarchies(
			final ICubeFilter filter,
			final IHierarchicalMapping mapping) {
		final ICubeFilterBuilder underlyingFilterBuilder = filter.edit();
		// Coordinates from the standard count up to the total belong to analysis hierarchies; only
		// those are cleared.
		int i = mapping.getStandardCoordinateCount();
		final int maxHier = mapping.getCoordinateCount();
		while (i < maxHier) {
			final HierarchyIdentifier hierarchy = mapping.getLevelInfo(i).getHierarchyInfo().getIdentifier();
			// Several coordinates can share a hierarchy; clearing is repeated per coordinate but
			// only when the filter restricts it.
			if (filter.isHierarchyRestricted(hierarchy)) {
				underlyingFilterBuilder.clear(hierarchy);
			}
			i++;
		}
		return underlyingFilterBuilder.build();
	}

	public static ISubCubeTree getSubCubeTree(ISubCubeProperties subCubeProperties, String dimension, String hierarchy) {
		// Any properties that are neither intersected nor the standard implementation fail the
		// cast below.
		if (subCubeProperties instanceof IntersectedSubCubeProperties) {
			final IntersectedSubCubeProperties intersectedSubCube =
					(IntersectedSubCubeProperties) subCubeProperties;
			return intersectedSubCube.getSubCubeTree(dimension, hierarchy);
		}
		return ((SubCubeProperties) subCubeProperties).getSubCubeTree(dimension, hierarchy);
	}

	/**
	 * @return Visitor helper filters containing no standard restriction.
	 */
	public static AllFilters noFilter() {
		// Neutral filters: no sub-cube restriction and the true cube restriction.
		return new AllFilters(CubeFilter.NO_FILTER, ICubeRestriction.trueRestriction());
	}

}
