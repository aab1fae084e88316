/*
 * Translates a cube restriction tree into an ICubeFilter by recursive descent from
 * visitRestriction, which dispatches on the restriction kind; NO_FILTER stands for a kind that is
 * not translated or not narrowed, NO_ACCESS for a false restriction. Equal and In leaves become
 * member includes through the two append helpers, And branches are intersected and Or branches are
 * merged into one filter over their shared hierarchies. The filteredHierarchies set is state
 * shared across the whole walk: In restrictions are only translated for hierarchies it holds, and
 * visiting a Not over an Equal or In removes that hierarchy from it, so sibling order changes the
 * outcome.
 */
package com.ixdaro.activepivot.core.impl.private_.context.filter;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.AndCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.EqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.FalseCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterOrEqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.InHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessOrEqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.OrCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.TrueCubeRestriction;
import com.ixdaro.activepivot.core.intf.internal.context.filter.CubeRestrictionUtil;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

/** Transform a cube restriction into a cube filter. */
@RequiredArgsConstructor
public final class CompanionCubeFilterVisitor {

  /**
   * Hierarchies for which In restrictions may be turned into filters; kept by reference from the
   * constructor and shrunk by visit(NotCubeRestriction).
   */
  private final Set<HierarchyIdentifier> filteredHierarchies;

  private boolean hasRestrictionFor(HierarchyIdentifier hierarchy) {
    return filteredHierarchies.contains(hierarchy);
  }

  /**
   * Transform a cube restriction into a cube filter. In some cases, the cube restriction cannot be
   * translated and can return {@link CubeFilter#NO_FILTER}. In some other cases, we could be more
   * precise but use heuristics.
   */
  public ICubeFilter visitRestriction(ICubeRestriction restriction) {
    // Equal leaves are translated whatever filteredHierarchies holds, whereas In leaves go through
    // the membership check in visit(InHierarchyRestriction).
    return switch (restriction) {
      case TrueCubeRestriction ignored -> CubeFilter.NO_FILTER; // no restriction
      case FalseCubeRestriction ignored -> CubeFilter.NO_ACCESS;
      case EqualHierarchyRestriction r -> append(r, CubeFilter.builder()).build();
      case InHierarchyRestriction r -> visit(r);
      case AndCubeRestriction r -> visit(r);
      case OrCubeRestriction r -> visit(r);
      case LikeHierarchyRestriction ignored -> CubeFilter.NO_FILTER; // TODO Not implemented yet
      case LessHierarchyRestriction ignored -> CubeFilter.NO_FILTER;
      case LessOrEqualHierarchyRestriction ignored -> CubeFilter.NO_FILTER;
      case GreaterHierarchyRestriction ignored -> CubeFilter.NO_FILTER;
      case GreaterOrEqualHierarchyRestriction ignored -> CubeFilter.NO_FILTER;
      case NotCubeRestriction r -> visit(r);
    };
  }

  private ICubeFilter visit(InHierarchyRestriction restriction) {
    if (hasRestrictionFor(restriction.getHierarchy())) {
      return append(restriction, CubeFilter.builder()).build();
    } else {
      // We have no information for this hierarchy
      return CubeFilter.NO_FILTER;
    }
  }

  private ICubeFilter visit(AndCubeRestriction restriction) {
    // Branch results are combined pairwise with intersect, left to right, and an And with no
    // sub-restrictions yields NO_FILTER. Because children are visited in list order, a Not placed
    // before an In on the same hierarchy removes that hierarchy first, and the In then yields
    // NO_FILTER.
    return restriction.getSubRestrictions().stream()
        .map(this::visitRestriction)
        .filter(Objects::nonNull)
        .reduce(IIntersectable::intersect)
        .orElse(CubeFilter.NO_FILTER);
  }

  private ICubeFilter visit(OrCubeRestriction restriction) {
    // allMatch is true for an empty list, so an Or with no sub-restrictions takes this path; the
    // complex branch below therefore always has at least one sub-restriction, which replaces the
    // null seed of the reduce.
    if (restriction.getSubRestrictions().stream()
        .allMatch(
            subRestriction ->
                subRestriction instanceof EqualHierarchyRestriction
                    || subRestriction instanceof InHierarchyRestriction)) {
      return buildCubeFilterForSimpleRestriction(restriction);
    } else {
      // Compute the list of restricted hierarchies
      final Set<HierarchyIdentifier> commonHierarchies =
          // Compute the intersection of all hierarchies in inner restrictions
          restriction.getSubRestrictions().stream()
              .map(r -> CubeRestrictionUtil.getExpressedHierarchies(r))
              .reduce(
                  null,
                  (result, element) -> {
                    // The first branch's hierarchy set is copied into a new HashSet so retainAll
                    // never changes a set returned by getExpressedHierarchies; later branches only
                    // narrow it. Example: {H1, H2} then {H2, H3} leaves {H2}.
                    if (result == null) {
                      result = new HashSet<>();
                      result.addAll(element);
                    } else {
                      result.retainAll(element);
                    }
                    return result;
                  });

      // With no hierarchy common to all branches, the union could hold any member somewhere, so no
      // filter can be built.
      if (commonHierarchies.isEmpty()) {
        return CubeFilter.NO_FILTER;
      }
      // The nested visitor only translates In leaves on the common hierarchies, and any Not it
      // meets removes hierarchies from commonHierarchies itself, which also shrinks the set used
      // to build the result below.
      final CompanionCubeFilterVisitor nestedVisitor =
          new CompanionCubeFilterVisitor(commonHierarchies);
      final List<ISubCubeProperties> nestedResultingFilters =
          restriction.getSubRestrictions().stream()
              .map(nestedVisitor::visitRestriction)
              .filter(Objects::nonNull)
              .map(CubeFilter::getUnderlyingSubCube)
              .toList();
      if (nestedResultingFilters.isEmpty()) {
        return CubeFilter.NO_FILTER;
      }
      // Branches without access add nothing to the union; only when all lack access is it NO_ACCESS.
      if (nestedResultingFilters.stream().noneMatch(ISubCubeProperties::isAccessGranted)) {
        return CubeFilter.NO_ACCESS;
      } else {
        return buildCubeFilterForComplexRestrictions(
            nestedResultingFilters.stream().filter(ISubCubeProperties::isAccessGranted).toList(),
            commonHierarchies);
      }
    }
  }

  /**
   * Only an Equal or In sub-restriction removes its hierarchy from filteredHierarchies. The filter
   * itself is always NO_FILTER, so a Not never narrows the cube; its only effect is on how later
   * In restrictions on that hierarchy are handled.
   */
  private ICubeFilter visit(NotCubeRestriction restriction) {
    switch (restriction.getSubRestriction()) {
      case EqualHierarchyRestriction equalRestriction -> filteredHierarchies.remove(equalRestriction.getHierarchy());
      case InHierarchyRestriction inRestriction -> filteredHierarchies.remove(inRestriction.getHierarchy());
      default -> {
      }
    }
    return CubeFilter.NO_FILTER;
  }

  /**
   * Builds the union of the granted branches: every granted member of every common hierarchy in
   * every branch is added to one builder. Example: branch A grants [x] and branch B grants [y] on
   * hierarchy H, giving a filter that includes both x and y on H.
   */
  private ICubeFilter buildCubeFilterForComplexRestrictions(
      List<ISubCubeProperties> nestedResultingFilters,
      Set<HierarchyIdentifier> commonHierarchies) {
    final ICubeFilterBuilder builder = CubeFilter.builder();
    for (ISubCubeProperties subCube : nestedResultingFilters) {
      for (final HierarchyIdentifier hierarchy : commonHierarchies) {
        final Set<List<?>> grantedMembers = subCube.getGrantedMembers(hierarchy);
        // A null set means this branch puts no member limit on the hierarchy, so the union cannot
        // be limited either.
        if (grantedMembers == null) {
          return CubeFilter.NO_FILTER;
        }
        for (final List<?> grantedMember : grantedMembers) {
          builder.includeMembersWithConditions(hierarchy, grantedMember);
        }
      }
    }
    return builder.build();
  }

  private ICubeFilter buildCubeFilterForSimpleRestriction(OrCubeRestriction restriction) {
    // Tracks the single hierarchy that all branches must share; a second hierarchy returns
    // NO_FILTER. Unlike the In case in visitRestriction, filteredHierarchies is not consulted
    // here.
    HierarchyIdentifier hierarchy = null;
    ICubeFilterBuilder builder = CubeFilter.builder();
    for (ICubeRestriction subRestriction : restriction.getSubRestrictions()) {
      if (subRestriction instanceof EqualHierarchyRestriction r) {
        if (hierarchy == null) {
          hierarchy = r.getHierarchy();
        } else if (!hierarchy.equals(r.getHierarchy())) {
          return CubeFilter.NO_FILTER;
        }
        append(r, builder);
      } else if (subRestriction instanceof InHierarchyRestriction r) {
        if (hierarchy == null) {
          hierarchy = r.getHierarchy();
        } else if (!hierarchy.equals(r.getHierarchy())) {
          return CubeFilter.NO_FILTER;
        }
        append(r, builder);
      } else {
        // Not reached from visit(OrCubeRestriction), which only calls this method after checking
        // that every sub-restriction is Equal or In.
        throw new IllegalArgumentException(subRestriction.toString());
      }
    }
    return builder.build();
  }

  private static ICubeFilterBuilder append(
      EqualHierarchyRestriction restriction, ICubeFilterBuilder builder) {
    // Every path element is turned into a string with toString, so the member path passed to the
    // builder is a String array.
    builder.includeMembers(
        restriction.getHierarchy(),
        Stream.of(restriction.getPath()).map(Object::toString).toArray(String[]::new));
    return builder;
  }

  private static ICubeFilterBuilder append(
      InHierarchyRestriction restriction, ICubeFilterBuilder builder) {
    // Each path element maps to one entry: null stays null, a Collection becomes an InCondition
    // matching any of its values, and anything else becomes its string form. Example: path {"a",
    // ["x", "y"]} becomes {"a", InCondition([x, y])}.
    final Object[] memberPath =
        Stream.of(restriction.getPath())
            .map(
                v -> {
                  if (v == null) {
                    return null;
                  } else if (v instanceof Collection<?> collection) {
                    // Create a condition with multiple possible values
                    return new InCondition(collection);
                  } else {
                    return v.toString();
                  }
                })
            .toArray(Object[]::new);
    builder.includeMembersWithConditions(restriction.getHierarchy(), memberPath);
    return builder;
  }
}
