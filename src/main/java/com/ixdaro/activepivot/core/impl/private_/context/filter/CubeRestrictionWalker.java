/*
 * Converts a cube restriction tree into the result type T of an ISubCubeVisitor, replacing
 * hierarchy paths with the flat level coordinates of an IInternalHierarchicalMapping. convert
 * handles a null root as always-true and otherwise calls visitRestriction, which recurses through
 * And, Or and Not and hands each leaf to a visit overload. Every leaf asks getLevels for the
 * hierarchy's levels, cached per walker, and getCoordinate for each level's coordinate before
 * calling the visitor. All calls go to an OptimizingSubCubeVisitor wrapping the one supplied.
 */
package com.ixdaro.activepivot.core.impl.private_.context.filter;

import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.OptimizingSubCubeVisitor;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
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
import com.ixdaro.activepivot.core.intf.internal.context.filter.LikeCubeRestrictionUtil;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.ISubCubeVisitor;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.ToString;

/**
 * Visitor that can transforms a directed {@link ICubeRestriction cube restriction} into a
 * restriction that can be directly used by the in-memory engine.
 * <p>
 * The {@link ICubeRestriction cube restriction} has to be converted so the
 * {@link ISubCubeVisitor sub-cube visitor} can handle it.
 */
@ToString
public final class CubeRestrictionWalker<T> {

  private final ISubCubeVisitor<T> visitor;
  private final IInternalHierarchicalMapping mapping;
  /**
   * Level lists per hierarchy, filled lazily by getLevels and never cleared; the mapping is final,
   * so entries stay valid for the walker's lifetime.
   */
  private final Map<HierarchyIdentifier, List<? extends ILevelInfo>> levelsCache = new HashMap<>();

  public CubeRestrictionWalker(
      ISubCubeVisitor<T> visitor,
      IInternalHierarchicalMapping mapping
  ) {
    // The optimizing sub cube visitor is applied to all CubeRestrictionVisitors
    this.visitor = new OptimizingSubCubeVisitor<>(visitor);
    this.mapping = mapping;
  }

  public T convert(final ICubeRestriction restriction) {
    return restriction != null ? visitRestriction(restriction) : visitor.alwaysTrue();
  }

  public T visitRestriction(final ICubeRestriction restriction) {
    return switch (restriction) {
      case TrueCubeRestriction ignored -> visitor.alwaysTrue();
      case FalseCubeRestriction ignored -> visitor.alwaysFalse();
      case EqualHierarchyRestriction r -> visit(r);
      case InHierarchyRestriction r -> visit(r);
      // Children are converted first, in list order, and the visitor then combines the finished
      // results.
      case AndCubeRestriction r -> visitor.and(accept(r.getSubRestrictions()));
      case OrCubeRestriction r -> visitor.or(accept(r.getSubRestrictions()));
      case NotCubeRestriction r -> visitor.not(visitRestriction(r.getSubRestriction()));
      case LikeHierarchyRestriction r -> visit(r);
      case LessHierarchyRestriction r -> visit(r);
      case LessOrEqualHierarchyRestriction r -> visit(r);
      case GreaterHierarchyRestriction r -> visit(r);
      case GreaterOrEqualHierarchyRestriction r -> visit(r);
    };
  }

  private T visit(final EqualHierarchyRestriction restriction) {
    final Object[] path = restriction.getPath();
    // Levels are cut to the path length, leading levels not classified STANDARD are skipped, and
    // each remaining level becomes an equality on its coordinate using path[ordinal], so a level's
    // ordinal must equal its index in the path. dropWhile only skips leading levels; a
    // non-STANDARD level after a STANDARD one is kept. Example: levels [L0 (ALL), L1, L2] with
    // path {a, b}: limit keeps L0 and L1, dropWhile removes L0, giving equals(coord(L1), b).
    final List<T> list = getLevels(restriction.getHierarchy()).stream()
        .limit(path.length)
        .dropWhile(level -> level.getClassificationType() != ILevelInfo.ClassificationType.STANDARD)
        .map(levelInfo -> {
          final int coordinate = getCoordinate(levelInfo);
          final Object discriminator = path[levelInfo.getOrdinal()];
          return visitor.equals(coordinate, discriminator);
        })
        .toList();
    return visitor.and(list);
  }

  private T visit(final InHierarchyRestriction restriction) {
    final Object[] path = restriction.getPath();
    final List<T> list = getLevels(restriction.getHierarchy()).stream()
        .limit(path.length)
        .dropWhile(level -> level.getClassificationType() != ILevelInfo.ClassificationType.STANDARD)
        .<T>mapMulti((levelInfo, mapper) -> {
          final Object discriminator = path[levelInfo.getOrdinal()];
          // Null entries are skipped rather than matched, so a null puts no condition on its
          // level; if every entry is null, visitor.and receives an empty list.
          if (discriminator == null) {
            return; // we continue
          }
          final int coordinate = getCoordinate(levelInfo);
          // A collection entry becomes an Or of one equality per value; for example {a, [x, y]} on
          // levels [ALL, L1] gives or(equals(c, x), equals(c, y)), where c is L1's coordinate.
          if (discriminator instanceof Collection<?> collection) {
            final List<T> orValues = collection.stream()
                .map(value -> visitor.equals(coordinate, value))
                .toList();
            mapper.accept(visitor.or(orValues));
          } else {
            mapper.accept(visitor.equals(coordinate, discriminator));
          }
        })
        .toList();
    return visitor.and(list);
  }

  private T visit(final LikeHierarchyRestriction restriction) {
    final List<Pattern> path = LikeCubeRestrictionUtil.getPath(restriction);
    final List<T> list = getLevels(restriction.getHierarchy()).stream()
        .limit(path.size())
        .dropWhile(level -> level.getClassificationType() != ILevelInfo.ClassificationType.STANDARD)
        .filter(levelInfo -> path.get(levelInfo.getOrdinal()) != null)
        .map(levelInfo -> {
          final int coordinate = getCoordinate(levelInfo);
          final Pattern pattern = path.get(levelInfo.getOrdinal());
          return visitor.like(coordinate, pattern);
        })
        .toList();
    // Unlike the Equal and In cases, an empty list gives alwaysTrue explicitly rather than an And
    // over nothing; null patterns were filtered out above, so they add no condition.
    return list.isEmpty() ? visitor.alwaysTrue() : visitor.and(list);
  }

  /**
   * Comparisons apply to one level only: the level at the last path index, whose value
   * path[ordinal] is passed to visitor.less. Example: on levels [ALL, L1], the path {a, 10} passes
   * checkPathLength and yields less(coord(L1), 10).
   */
  private T visit(final LessHierarchyRestriction restriction) {
    final Object[] path = restriction.getPath();
    final List<? extends ILevelInfo> levels = getLevels(restriction.getHierarchy());
    checkPathLength(path, levels);
    final ILevelInfo levelInfo = levels.get(path.length - 1);
    final int coordinate = getCoordinate(levelInfo);
    final Object discriminator = path[levelInfo.getOrdinal()];
    return visitor.less(coordinate, discriminator);
  }

  /**
   * Uses the same level selection as the Less case, comparing with lessOrEqual.
   */
  private T visit(final LessOrEqualHierarchyRestriction restriction) {
    final Object[] path = restriction.getPath();
    final List<? extends ILevelInfo> levels = getLevels(restriction.getHierarchy());
    checkPathLength(path, levels);
    final ILevelInfo levelInfo = levels.get(path.length - 1);
    final int coordinate = getCoordinate(levelInfo);
    final Object discriminator = path[levelInfo.getOrdinal()];
    return visitor.lessOrEqual(coordinate, discriminator);
  }

  /**
   * Uses the same level selection as the Less case, comparing with greater.
   */
  private T visit(final GreaterHierarchyRestriction restriction) {
    final Object[] path = restriction.getPath();
    final List<? extends ILevelInfo> levels = getLevels(restriction.getHierarchy());
    checkPathLength(path, levels);
    final ILevelInfo levelInfo = levels.get(path.length - 1);
    final int coordinate = getCoordinate(levelInfo);
    final Object discriminator = path[levelInfo.getOrdinal()];
    return visitor.greater(coordinate, discriminator);
  }

  /**
   * Uses the same level selection as the Less case, comparing with greaterOrEqual.
   */
  private T visit(final GreaterOrEqualHierarchyRestriction restriction) {
    final Object[] path = restriction.getPath();
    final List<? extends ILevelInfo> levels = getLevels(restriction.getHierarchy());
    checkPathLength(path, levels);
    final ILevelInfo levelInfo = levels.get(path.length - 1);
    final int coordinate = getCoordinate(levelInfo);
    final Object discriminator = path[levelInfo.getOrdinal()];
    return visitor.greaterOrEqual(coordinate, discriminator);
  }

  /**
   * Resolves the flat coordinate from the hierarchy's ordinal in the mapping plus the level's
   * ordinal within that hierarchy.
   */
  private int getCoordinate(final ILevelInfo level) {
    return mapping.getCoordinate(
        mapping.getHierarchyOrdinal(
            level.getHierarchyInfo()),
        level.getOrdinal());
  }

  private List<? extends ILevelInfo> getLevels(final HierarchyIdentifier hierarchy) {
    // The hierarchy is found by identifier with a linear scan of the mapping's hierarchies, only
    // on the first request. An unknown identifier throws IxdaRoRuntimeException, and
    // computeIfAbsent then records nothing.
    return levelsCache.computeIfAbsent(hierarchy, __ -> {
      final IHierarchyInfo info = mapping.getHierarchies()
          .stream()
          .filter(h -> h.getIdentifier().equals(hierarchy))
          .findFirst()
          .orElseThrow(() -> new IxdaRoRuntimeException("Could not find hierarchy: " + hierarchy));
      return mapping.getLevels(mapping.getHierarchyOrdinal(info));
    });
  }

  private static void checkPathLength(final Object[] path, final List<? extends ILevelInfo> levels) {
    // Accepts a one-entry path, or a two-entry path when the first level is classified ALL. A path
    // with more entries, or two entries under a non-ALL first level, throws
    // IllegalArgumentException.
    if (path.length > 2 || path.length == 2 && levels.getFirst().getClassificationType() != ILevelInfo.ClassificationType.ALL) {
      throw new IllegalArgumentException("The restriction should have a path with only one level");
    }
  }

  private List<T> accept(final List<? extends ICubeRestriction> restrictions) {
    // Converts each child in list order; the walker keeps no state between calls apart from the
    // level cache.
    return restrictions.stream()
        .map(this::visitRestriction)
        .toList();
  }

}
