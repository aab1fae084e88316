/*
 * Bundles what condition translation needs: the levels the query targets, a subquery evaluator,
 * and callbacks for level members, dynamic parameter values and whether a level belongs to a
 * slicing hierarchy. Each lookup is a function supplied by the creator and run on demand. The
 * context stores these references and computes nothing itself.
 */
package com.ixdaro.activepivot.sql.private_.calcite.condition;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * Context data for translating Calcite conditions into ActivePivot targets.
 *
 * <p>It provides shared services for SQL subqueries, dynamic parameters and explicit IN clauses.
 */
public class ConditionTranslationContext {

  /** The list of levels that are currently targeted by the translated query. */
  @Getter
  private final List<ILevelInfo> currentLevels;

  /**
   * Run anew on each retrieveLevelMembers call. A Stream can be consumed only once, so a caller
   * that needs the members twice must call again.
   */
  private final Function<ILevelInfo, Stream<Object>> levelMemberRetriever;
  @Getter
  private final SubQueryEvaluator subQueryEvaluator;
  private final Function<String, Object> dynamicParameterRetriever;
  /**
   * The translator uses this predicate both to build its set of slicing hierarchies and to decide
   * when to put AllMember into paths.
   */
  private final Predicate<ILevelInfo> slicingHierarchyPredicate;

  public ConditionTranslationContext(
      final List<ILevelInfo> currentLevels,
      final Function<ILevelInfo, Stream<Object>> levelMemberRetriever,
      final SubQueryEvaluator subQueryEvaluator,
      final Function<String, Object> dynamicParameterRetriever,
      final Predicate<ILevelInfo> slicingHierarchyPredicate) {
    // The level list is stored as given, not copied.
    this.currentLevels = currentLevels;
    this.levelMemberRetriever = levelMemberRetriever;
    this.subQueryEvaluator = subQueryEvaluator;
    this.dynamicParameterRetriever = dynamicParameterRetriever;
    this.slicingHierarchyPredicate = slicingHierarchyPredicate;
  }

  public Stream<Object> retrieveLevelMembers(final ILevelInfo level) {
    return levelMemberRetriever.apply(level);
  }

  public Object getDynamicParameterValue(final String dynamicParameter) {
    return dynamicParameterRetriever.apply(dynamicParameter);
  }

  public boolean isLevelFromSlicingHierarchy(final ILevelInfo level) {
    return slicingHierarchyPredicate.test(level);
  }

}
