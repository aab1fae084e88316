package com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.IStandardMemberResolver;
import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ITransientContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Filter restricting access to cube cells depending on coordinates in hierarchies.
 *
 * <p>For now it is a restriction only on the axis of dimensions, not on the
 * measures as well.
 */
public sealed interface INoAccessCubeFilter extends ITransientContextValue, IIntersectable<INoAccessCubeFilter>
		permits NoAccessCubeFilter, ACompositeNoAccessCubeFilter, GlobalNoAccessCubeFilter {

	/**
	 * Utility function to get the {@link INoAccessCubeFilter} from a context and handles null
	 * contexts.
	 *
	 * @param context the IContextValueStore from which we want to retrieve the contextValue (can be
	 * null).
	 * @return the restriction or null if the filter is not set in the context
	 */
	static INoAccessCubeFilter getFromContext(final IContextValueStore context) {
		// A null context counts the same as a context that has no filter set.
		if (context == null) {
			return null;
		} else {
			return context.get(INoAccessCubeFilter.class);
		}
	}

	/**
	 * Indicates if the restriction filter grants access to the member at coordinate.
	 *
	 * @param hierarchyId the id of the hierarchy containing the access management information
	 * @param basePath the coordinates of the member
	 * @param memberResolver the member resolver for the hierarchy
	 * @return {@code true} if the member is granted access, {@code false} otherwise
	 */
	boolean isGranted(
			HierarchyIdentifier hierarchyId,
			List<?> basePath,
			IStandardMemberResolver memberResolver);

	/**
	 * Indicates if the restriction filter grants access to the cell at coordinate.
	 *
	 * @param rawPath the map of paths targeted by the query
	 * @param memberResolver the object used to resolve members in the hierarchy
	 * @return {@code true} if the member is granted access, {@code false} otherwise
	 */
	boolean isGranted(Map<HierarchyIdentifier, List<?>> rawPath, IStandardMemberResolver memberResolver);

	boolean isRestricted(HierarchyIdentifier hierarchyInfo);

	@Override
	default Class<? extends IContextValue> getContextInterface() {
		return INoAccessCubeFilter.class;
	}

	/**
	 * Tries to reduce the filter to be able to get a target when the {@link
	 * INoAccessCubeFilter#isRestricted(HierarchyIdentifier)} returns {@code false} for some hierarchies when
	 * creating the target
	 *
	 * <p>The fully authorized path will help give harder cut to the filter
	 *
	 * @param noAccessCubeFilter the filter to reduce
	 * @param fullyAuthorizedPath the full authorized path to then reduce the filter
	 * @return a reduced filter or {@code null} if there are no restriction
	 */
	static INoAccessCubeFilter reduceAgainstTemplate(
			INoAccessCubeFilter noAccessCubeFilter,
			Map<HierarchyIdentifier, List<?>> fullyAuthorizedPath) {
		final var reducer = new ReduceAgainstTemplateVisitor(fullyAuthorizedPath);
		return INoAccessCubeFilterVisitor.visitNoAccessFilter(reducer, noAccessCubeFilter);
	}

	@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
	final class ReduceAgainstTemplateVisitor implements INoAccessCubeFilterVisitor<INoAccessCubeFilter> {
		private final Map<HierarchyIdentifier, List<?>> templatePaths;

		@Override
		public INoAccessCubeFilter visit(NoAccessCubeFilter noAccessFilter) {
			// With no template constraints nothing can be simplified, so the filter is returned
			// unchanged.
			if (templatePaths.isEmpty()) {
				return noAccessFilter;
			}
			final Map<HierarchyIdentifier, NoAccessHierarchyFilter> optimizedFilterRules = new HashMap<>();
			for (Map.Entry<HierarchyIdentifier, NoAccessHierarchyFilter> rule : noAccessFilter.getRules()
					.entrySet()) {
				HierarchyIdentifier hierarchyIdentifier = rule.getKey();
				NoAccessHierarchyFilter hierarchyFilter = rule.getValue();
				// A rule whose hierarchy is fixed by the template either blocks everything or is
				// always satisfied. When satisfied, it is dropped from the reduced filter.
				List<?> templatePath = templatePaths.get(hierarchyIdentifier);
				if (templatePath == null) {
					// if there is no constraint in template path, don't change the rule
					optimizedFilterRules.put(hierarchyIdentifier, hierarchyFilter);
				} else if (!hierarchyFilter.isGranted(templatePath)) {
					// if the template path if forbidden by the filter, filter will restrict everything
					return GlobalNoAccessCubeFilter.create();
				}
			}

			// Every rule was satisfied by the template, so the reduced filter restricts nothing.
			// Null means no restriction.
			if (optimizedFilterRules.isEmpty()) {
				return null;
			}
			return new NoAccessCubeFilter(optimizedFilterRules);
		}

		@Override
		public INoAccessCubeFilter visit(IntersectedNoAccessCubeFilter noAccessFilter) {
			final Set<INoAccessCubeFilter> optimizedUnderlyings = new HashSet<>();
			for (INoAccessCubeFilter underlying : noAccessFilter.getUnderlyings()) {
				INoAccessCubeFilter optimizedUnderlying =
						INoAccessCubeFilterVisitor.visitNoAccessFilter(this, underlying);
				// Intersection: a global filter wins outright, and a null filter (no restriction)
				// is left out.
				if (optimizedUnderlying instanceof GlobalNoAccessCubeFilter) {
					// if any of the underlying filters restrict everything , the intersection does too
					return GlobalNoAccessCubeFilter.create();
				} else if (optimizedUnderlying != null) {
					// a null underlying does not restrict anything, we just ignore it and don't add it to
					// underlyings
					optimizedUnderlyings.add(optimizedUnderlying);
				}
			}
			if (optimizedUnderlyings.isEmpty()) {
				return null;
			}
			return new IntersectedNoAccessCubeFilter(optimizedUnderlyings);
		}

		@Override
		public INoAccessCubeFilter visit(UnionedNoAccessCubeFilter noAccessFilter) {
			final Set<INoAccessCubeFilter> optimizedUnderlyings = new HashSet<>();
			for (INoAccessCubeFilter underlying : noAccessFilter.getUnderlyings()) {
				INoAccessCubeFilter optimizedUnderlying =
						INoAccessCubeFilterVisitor.visitNoAccessFilter(this, underlying);
				// Union: a null filter (no restriction) wins outright, and a global filter is left
				// out.
				if (optimizedUnderlying == null) {
					// if any of the underlying filters doesn't restrict anything, the union doesn't restrict
					// anything
					return null;
				} else if (!(optimizedUnderlying instanceof GlobalNoAccessCubeFilter)) {
					// a globalNoAccessFilter does not have any effect on union: we ignore it
					optimizedUnderlyings.add(optimizedUnderlying);
				}
			}
			// Every member was global or the union was empty, so the whole union denies
			// everything.
			if (optimizedUnderlyings.isEmpty()) {
				return GlobalNoAccessCubeFilter.create();
			}
			return new UnionedNoAccessCubeFilter(optimizedUnderlyings);
		}

		@Override
		public INoAccessCubeFilter visit(GlobalNoAccessCubeFilter noAccessFilter) {
			return GlobalNoAccessCubeFilter.create();
		}
	}

	/**
	 * Reduces a list of {@link INoAccessCubeFilter} by performing a union between all the filters
	 *
	 * @param toMerge the filter to reduce into a union
	 * @return the union
	 */
	@Nullable
	static INoAccessCubeFilter union(Collection<INoAccessCubeFilter> toMerge) {
		// An empty collection gives null, meaning no restriction, not a filter that denies all.
		if (toMerge.isEmpty()) {
			return null;
		}
		final Set<INoAccessCubeFilter> underlyings = new HashSet<>();
		for (INoAccessCubeFilter filter : toMerge) {
			if (filter instanceof GlobalNoAccessCubeFilter) {
				// a global filter has no effect on a union: it is ignored
				continue;
			} else if (filter instanceof UnionedNoAccessCubeFilter unionedFilter) {
				// Nested unions are flattened into one level. Duplicates collapse because the
				// members are kept in a set.
				underlyings.addAll(unionedFilter.getUnderlyings());
			} else {
				underlyings.add(filter);
			}
		}
		// Every member was global, so the whole union denies everything.
		if (underlyings.isEmpty()) {
			return GlobalNoAccessCubeFilter.create();
		}
		// A single distinct member is returned as it is, without a union wrapper.
		if (underlyings.size() == 1) {
			return underlyings.iterator().next();
		}
		return new UnionedNoAccessCubeFilter(underlyings);
	}
}
