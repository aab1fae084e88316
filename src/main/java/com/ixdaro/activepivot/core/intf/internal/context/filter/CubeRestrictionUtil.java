package com.ixdaro.activepivot.core.intf.internal.context.filter;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.AndCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.EqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.FalseCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterOrEqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ISecurityCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.InHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessOrEqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.OrCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.TrueCubeRestriction;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Utility class to simplify cf algebra decoding.
 *
 */
public final class CubeRestrictionUtil {

  /**
   * Static helpers only; never instantiated.
   */
  private CubeRestrictionUtil() {}

  /**
   * Utility method for retrieving the non-AND cube restriction from the given context, it will
   * combine the query content and the security, it will discard the AND filters.
   *
   * @param context The context of the query
   * @return {@code null} if there is neither security nor query context, a combination of both if
   *     they are present, and only the query or the security restriction if the other is missiong.
   */
  @Nullable
  public static ICubeRestriction getRestriction(IContextValueStore context) {
    // Both sides may be absent; each one that is present is AND-ed into the result.
    IQueryBasedCubeRestriction queryRestriction = IQueryBasedCubeRestriction.getFromContext(context);
    ISecurityCubeRestriction securityRestriction = ISecurityCubeRestriction.getFromContext(context);
    if (queryRestriction != null) {
      if (securityRestriction != null) {
        return ICubeRestriction.and(
            queryRestriction.getRestriction(), securityRestriction.getRestriction());
      }
      return queryRestriction.getRestriction();
    } else if (securityRestriction != null) {
      return securityRestriction.getRestriction();
    } else {
      return null;
    }
  }

  /**
   * Returns a set of hierarchies {@link HierarchyIdentifier} which are used in the given
   * restriction with hierarchy restrictions.
   *
   * @param restriction the restriction to visit.
   * @return every hierarchy {@link ICubeRestriction} uses to selects cells.
   */
  public static Set<HierarchyIdentifier> getExpressedHierarchies(
      final @Nullable ICubeRestriction restriction) {
    // Null or the shared true restriction names no hierarchy, so an immutable empty set is
    // returned.
    if (restriction == null || restriction == ICubeRestriction.trueRestriction()) {
      return Set.of();
    }
    final Set<HierarchyIdentifier> result = new HashSet<>();
    visitHierarchies(
        restriction,
        (h, path) -> {
          // Never stops the visit, so every hierarchy leaf is collected, including those under NOT
          // and OR.
          result.add(h);
          return true;
        });
    return result;
  }

  /**
   * Throws an exception at the first restriction found on any of the given hierarchies in the given
   * restriction.
   *
   * @param restriction the restriction to examine.
   * @param hierarchies the hierarchies which should not be mentioned in the restriction.
   * @throws UnsupportedOperationException if any filter exists on a forbidden hierarchy.
   */
  public static void ensureNoOrOn(
      final @Nullable ICubeRestriction restriction, HierarchyIdentifier... hierarchies) {
    // Null or the true restriction mention no hierarchy, so no check could fail.
    if (restriction == null || restriction == ICubeRestriction.trueRestriction()) {
      // Nothing would ever throw
      return;
    }
    // A set gives constant-time lookup for each leaf; duplicate arguments collapse.
    final Set<HierarchyIdentifier> hierarchiesNotToExpress = new HashSet<>(List.of(hierarchies));
    visitHierarchies(
        restriction,
        (h, path) -> {
          // The first forbidden hierarchy throws and stops the visit. Leaves under AND count as
          // well, not only those under OR.
          if (hierarchiesNotToExpress.contains(h)) {
            // We just need to throw, anything is accepted as message since we are
            // going to have to identify the Xp that is at cause anyway.
            throwUnsupported("There is an OR filter on " + h.toString());
          }
          return true;
        });
  }

  /**
   * Visit a cube restriction and invoke a predicate for each hierarchy element.
   *
   * <p>If this visitor returns <code>false</code> or throws an exception, the visit will be
   * interrupted.
   *
   * @param restriction The restriction to examine.
   * @param hierarchyPredicate The visitor to call on each element to discover.
   * @return <code>true</code> if the visitor has been called on every element and always returned
   *     <code>true</code>, <code>false</code> if the visit was stopped.
   */
  public static boolean visitHierarchies(
      ICubeRestriction restriction,
      BiPredicate<HierarchyIdentifier, Object[]> hierarchyPredicate) {
    // A new visitor is made on every call, so the predicate may hold state for a single visit.
    return new ShortCircuitHierarchyVisitor(hierarchyPredicate).visitRestriction(restriction);
  }

  /**
   * Throw an {@link UnsupportedOperationException} with a customizable message.
   *
   * <p>This function always throw, its body is just to spare the calling site from testing whether
   * the message is null or not.
   *
   * @param errorMessage The error message to throw or {@code null} if there is no message.
   * @throws UnsupportedOperationException always.
   */
  public static void throwUnsupported(@Nullable String errorMessage)
      throws UnsupportedOperationException {
    // Both branches throw; a caller's code after this call is never reached.
    if (errorMessage == null) {
      throw new UnsupportedOperationException();
    } else {
      throw new UnsupportedOperationException(errorMessage);
    }
  }

  /**
   * Try to optimize a restriction knowing that it will be applied on the union of two sets of
   * hierarchies.
   *
   * <p>The current goal is to reduce cross joins base on the hierarchy query cache.
   *
   * @param dimensionality1 A set of hierarchies.
   * @param dimensionality2 Another set of hierarchies.
   * @param restriction A restriction that will be applied on a cube activated by both these
   *     dimensionalities.
   * @return A modified restriction that represents the same selection on the given hierarchies. It
   *     may be a new restriction.
   */
  @Nullable
  public static ICubeRestriction optimizeRestrictionForCrossJoin(
      List<HierarchyIdentifier> dimensionality1,
      List<HierarchyIdentifier> dimensionality2,
      @Nullable ICubeRestriction restriction) {
    // Two dimensionalities, so the size check in the general overload always passes.
    return optimizeRestrictionForCrossJoin(List.of(dimensionality1, dimensionality2), restriction);
  }

  /**
   * Try to optimize a restriction knowing that it will be applied on the union of set of
   * hierarchies.
   *
   * <p>The current goal is to reduce cross joins base on the hierarchy query cache.
   *
   * @param dimensionalities A set of sets of hierarchies.
   * @param restriction A restriction that will be applied on a cube activated by all these
   *     dimensionalities.
   * @return A modified restriction that represents the same selection on the given hierarchies. It
   *     may be a new restriction.
   */
  @Nullable
  public static ICubeRestriction optimizeRestrictionForCrossJoin(
      Collection<List<HierarchyIdentifier>> dimensionalities, @Nullable ICubeRestriction restriction) {
    // With one dimensionality or fewer there is no cross join to reduce, so null is returned, the
    // same as for a null restriction.
    if (restriction != null && dimensionalities.size() > 1) {
      // A new visitor each time, because the optimizer tracks AND depth as mutable state.
      return new OptimizerVisitor(dimensionalities).visitRestriction(restriction);
    } else {
      return null;
    }
  }

  /**
   * Visitor used retrieve the expressed hierarchies.
   *
   * <p>It will return <code>false</code> if the predicate has returned <code>false</code> for any
   * visited element or <code>true</code> if is has visited every element and the predicate has
   * always returned <code>true</code>.
   */
  public static class ShortCircuitHierarchyVisitor {

    protected final BiPredicate<HierarchyIdentifier, Object[]> hierarchyPredicate;

    public Boolean visitRestriction(ICubeRestriction restriction) {
      // An exhaustive switch over every restriction type; a new restriction type must get a case
      // here.
      return switch (restriction) {
        // True and false name no hierarchy, so the visit goes on.
        case TrueCubeRestriction ignored -> true;
        case FalseCubeRestriction ignored -> true;
        case EqualHierarchyRestriction r ->
            hierarchyPredicate.test(r.getHierarchy(), r.getPath());
        case InHierarchyRestriction r -> hierarchyPredicate.test(r.getHierarchy(), r.getPath());
        case AndCubeRestriction r -> visit(r);
        case OrCubeRestriction r -> visit(r);
        // NOT is looked through: its leaves are reported as if the NOT were absent.
        case NotCubeRestriction r -> visitRestriction(r.getSubRestriction());
        case LikeHierarchyRestriction r ->
            hierarchyPredicate.test(r.getHierarchy(), r.getPath());
        case LessHierarchyRestriction r ->
            hierarchyPredicate.test(r.getHierarchy(), r.getPath());
        case LessOrEqualHierarchyRestriction r ->
            hierarchyPredicate.test(r.getHierarchy(), r.getPath());
        case GreaterHierarchyRestriction r ->
            hierarchyPredicate.test(r.getHierarchy(), r.getPath());
        case GreaterOrEqualHierarchyRestriction r ->
            hierarchyPredicate.test(r.getHierarchy(), r.getPath());
      };
    }

    private Boolean visit(AndCubeRestriction restriction) {
      for (ICubeRestriction subRestriction : restriction.getSubRestrictions()) {
        // Boolean.FALSE.equals is null-safe on the boxed result; the first false stops the loop.
        if (Boolean.FALSE.equals(visitRestriction(subRestriction))) {
          return false;
        }
      }
      return true;
    }

    private Boolean visit(OrCubeRestriction restriction) {
      for (ICubeRestriction subRestriction : restriction.getSubRestrictions()) {
        if (Boolean.FALSE.equals(visitRestriction(subRestriction))) {
          return false;
        }
      }
      return true;
    }

    public ShortCircuitHierarchyVisitor(
        BiPredicate<HierarchyIdentifier, Object[]> hierarchyPredicate) {
      this.hierarchyPredicate = hierarchyPredicate;
    }
  }

  /** Optimizer used by {@link #optimizeRestrictionForCrossJoin(Collection, ICubeRestriction)}. */
  private static final class OptimizerVisitor {

    /**
     * Current nesting depth of AND clauses, raised and lowered around each visit of an AND.
     */
    private int depth = 0;
    private final Collection<List<HierarchyIdentifier>> dimensionalities;
    private final Set<HierarchyIdentifier> allHierarchies = new HashSet<>();

    private OptimizerVisitor(Collection<List<HierarchyIdentifier>> dimensionalities) {
      this.dimensionalities = dimensionalities;
      // Union of all dimensionalities; a leaf on any other hierarchy is dropped (null) because it
      // cannot affect the cross join.
      this.dimensionalities.forEach(allHierarchies::addAll);
    }

    public ICubeRestriction visitRestriction(ICubeRestriction restriction) {
      return switch (restriction) {
        // True and false are kept as is, with no hierarchy to test.
        case TrueCubeRestriction r -> r;
        case FalseCubeRestriction r -> r;
        // Null means the leaf is removed; AND drops null children, NOT turns into null.
        case EqualHierarchyRestriction r ->
            this.allHierarchies.contains(r.getHierarchy()) ? r : null;
        case InHierarchyRestriction r ->
            this.allHierarchies.contains(r.getHierarchy()) ? r : null;
        case AndCubeRestriction r -> visit(r);
        case OrCubeRestriction r -> visit(r);
        case NotCubeRestriction r -> visit(r);
        case LikeHierarchyRestriction r ->
            this.allHierarchies.contains(r.getHierarchy()) ? r : null;
        case LessHierarchyRestriction r ->
            this.allHierarchies.contains(r.getHierarchy()) ? r : null;
        case LessOrEqualHierarchyRestriction r ->
            this.allHierarchies.contains(r.getHierarchy()) ? r : null;
        case GreaterHierarchyRestriction r ->
            this.allHierarchies.contains(r.getHierarchy()) ? r : null;
        case GreaterOrEqualHierarchyRestriction r ->
            this.allHierarchies.contains(r.getHierarchy()) ? r : null;
      };
    }

    private ICubeRestriction visit(AndCubeRestriction and) {
      // Past three nested ANDs, the clause is kept whole without looking inside it.
      if (this.depth > 2) {
        // Because an AND clause will not constraint the value in a given dimensionality
        // but only the intersection of two of them, we can only look at three levels.
        return and;
      }
      // Depth is lowered again after mapping; if a child throws it is not restored, but the
      // visitor is discarded.
      this.depth++;
      // Null children are filtered out; with all removed, the result is whatever
      // ICubeRestriction.and gives for an empty list.
      ICubeRestriction result =
          ICubeRestriction.and(
              and.getSubRestrictions().stream()
                  .map(this::visitRestriction)
                  .filter(Objects::nonNull)
                  .toList());
      this.depth--;
      return result;
    }

    private ICubeRestriction visit(OrCubeRestriction or) {
      // As soon as there is an OR in the current restriction subtree
      // it there are two dimensionalities for which it can matter,
      // we will have to keep the restriction frome here.
      final Set<HierarchyIdentifier> orDimensionality =
          CubeRestrictionUtil.getExpressedHierarchies(or);
      // limit(2) stops counting once two dimensionalities match, which is enough to decide.
      final long matchingDimensionalityCount =
          this.dimensionalities.stream()
              .filter(dim -> !Collections.disjoint(dim, orDimensionality))
              .limit(2L)
              .count();
      // If the OR touches one dimensionality or fewer, it is dropped (null); if it touches two or
      // more, it is kept whole.
      return matchingDimensionalityCount > 1 ? or : null;
    }

    private ICubeRestriction visit(NotCubeRestriction restriction) {
      final ICubeRestriction visitedRestriction = visitRestriction(restriction.getSubRestriction());
      // A removed child removes the whole NOT, rather than becoming NOT of nothing.
      if (visitedRestriction == null) {
        return null;
      } else {
        return ICubeRestriction.not(visitedRestriction);
      }
    }
  }
}
