package com.ixdaro.activepivot.sql.private_.calcite.runner;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiQueryParameters;

import java.util.List;
import java.util.function.Function;

import lombok.AllArgsConstructor;

/**
 * Resolves the runner based on the query parameters.
 */
@AllArgsConstructor
public class QueryTypeResolver {

  private final SlicingHierarchiesResolver slicingHierarchiesResolver;
  private final IActivePivotVersion pivotVersion;
  private final Function<String, ILevelInfo> levelInfoRetriever;

  /**
   * @param queryParameters {@link AtotiQueryParameters} to resolve the query type from
   * @return {@link AQueryRunner} representing the runner resolved for the query parameters
   */
  public AQueryRunner resolveQueryType(AtotiQueryParameters queryParameters) {
    // The checks run in priority order: any non-zero limit selects drillthrough, even when
    // count-distinct calls or level-values conditions also apply.
    if (queryParameters.getLimit() != 0) {
      return new DrillthroughQueryRunner(queryParameters, pivotVersion, levelInfoRetriever);
    }

    // Count-distinct calls take precedence over the level-values and aggregate paths.
    if (!queryParameters.getCountDistinctCalls().isEmpty()) {
      return new DistinctValuesQueryRunner(queryParameters, pivotVersion, levelInfoRetriever);
    }

    if (isLevelValuesQuery(queryParameters)) {
      return new LevelValuesQueryRunner(
          queryParameters, slicingHierarchiesResolver, pivotVersion, levelInfoRetriever);
    }

    // Fallback for all remaining queries, including those with measures or levels spread over
    // several hierarchies.
    return new GaqQueryRunner(queryParameters, pivotVersion, levelInfoRetriever);
  }

  private boolean isLevelValuesQuery(AtotiQueryParameters queryParameters) {
    List<String> levelNames = queryParameters.getQueryLevels();
    // Level values is run only if there is no measures and all group by fields are from the same
    // hierarchy.
    return (queryParameters.isDistinctLevelValues || hasAnalysisLevel(levelNames))
        && queryParameters.getQueryMeasures().isEmpty()
        && allLevelsFromSameHierarchy(levelNames);
  }

  private boolean allLevelsFromSameHierarchy(List<String> levelNames) {
    // With no levels there is no hierarchy to list members from, so the query falls back to the
    // aggregate runner.
    if (levelNames.isEmpty()) {
      return false;
    }
    // Hierarchies are compared by ordinal; exactly one distinct ordinal means all levels belong to
    // the same hierarchy.
    return levelNames.stream()
            .map(levelInfoRetriever)
            .map(l -> l.getHierarchyInfo().getOrdinal())
            .distinct()
            .count()
        == 1;
  }

  private boolean hasAnalysisLevel(List<String> levelNames) {
    return levelNames.stream()
        .map(levelInfoRetriever)
        .anyMatch(l -> l.getClassificationType().isAnalysis());
  }
}
