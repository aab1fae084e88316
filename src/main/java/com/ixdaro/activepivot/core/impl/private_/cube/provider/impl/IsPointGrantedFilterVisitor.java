/*
 * Turns a dictionarized filter into a predicate over int[] points, where each point holds
 * dictionary ids by mapping coordinate. Leaf visits (equals, in, match) read one slot of the point
 * and test its id, and and, or and not combine the child predicates. The two shared constants are
 * always returned by identity, so the list forms of and/or, and IsPointGrantedCompiledFilter, can
 * spot constant filters with ==.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IDictionarizedFilterVisitor;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.function.Predicate;

/**
 * An implementation of {@link IDictionarizedFilterVisitor} to check whether a dictionarized point
 * matches a filter.
 */
public class IsPointGrantedFilterVisitor
    implements IDictionarizedFilterVisitor<Predicate<int[]>> {

  /** Predicate that is always false. */
  public static final Predicate<int[]> ALWAYS_FALSE = point -> false;

  /** Predicate that is always true. */
  public static final Predicate<int[]> ALWAYS_TRUE = point -> true;

  @Override
  public Predicate<int[]> alwaysFalse() {
    // Returns the shared instance rather than a new lambda, because the identity checks in
    // and(List) and isAlwaysFalse depend on it.
    return ALWAYS_FALSE;
  }

  @Override
  public Predicate<int[]> alwaysTrue() {
    return ALWAYS_TRUE;
  }

  @Override
  public Predicate<int[]> equals(int mappingCoord, int value) {
    return point -> point[mappingCoord] == value;
  }

  @Override
  public Predicate<int[]> in(int mappingCoord, TIntArrayList values) {
    // TIntArrayList.contains is a linear scan, so each test costs time in proportion to the number
    // of values.
    return point -> {
      int value = point[mappingCoord];
      return values.contains(value);
    };
  }

  @Override
  public Predicate<int[]> and(Predicate<int[]> v1, Predicate<int[]> v2) {
    // The combined predicate is a new object, so even and(ALWAYS_TRUE, ALWAYS_TRUE) is no longer
    // seen as the constant.
    return v1.and(v2);
  }

  @Override
  public Predicate<int[]> and(List<Predicate<int[]>> values) {
    // List.contains uses equals, which for these lambdas is identity: [equalsPred, ALWAYS_FALSE]
    // collapses to ALWAYS_FALSE, while an empty list yields a predicate true for every point.
    if (values.contains(alwaysFalse())) {
      return alwaysFalse();
    }

    return point -> {
      for (Predicate<int[]> p : values) {
        if (!p.test(point)) {
          return false;
        }
      }
      return true;
    };
  }

  @Override
  public Predicate<int[]> or(Predicate<int[]> v1, Predicate<int[]> v2) {
    return v1.or(v2);
  }

  @Override
  public Predicate<int[]> or(List<Predicate<int[]>> values) {
    // Mirrors and(List): any ALWAYS_TRUE entry wins outright, and an empty list yields a predicate
    // false for every point.
    if (values.contains(alwaysTrue())) {
      return alwaysTrue();
    }
    return point -> {
      for (Predicate<int[]> p : values) {
        if (p.test(point)) {
          return true;
        }
      }
      return false;
    };
  }

  @Override
  public Predicate<int[]> not(Predicate<int[]> v1) {
    return v1.negate();
  }

  @Override
  public Predicate<int[]> match(
      int mappingCoord, MatchingIntPredicate predicate, int dictionarySize) {
    // Tests only the id read at mappingCoord.
    return point -> {
      int value = point[mappingCoord];
      return predicate.test(value);
    };
  }
}
