package com.ixdaro.activepivot.sql.private_.calcite.runner;

import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlQueryException;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiQueryParameters;
import com.ixdaro.activepivot.sql.private_.calcite.SqlLevelTypes;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;

/** Responsible for running level and member queries. */
class LevelValuesQueryRunner extends AQueryRunner {

  /**
   * Name of the post-processed measure that stands in for the member list; the same string is
   * requested in the query and read back from the cell set, so the two uses must stay equal.
   */
  private static final String MEMBER_LIST_MEASURE =
      "__atoti_sqlbridge_level_values__";

  private final SlicingHierarchiesResolver slicingHierarchiesResolver;

  LevelValuesQueryRunner(
      AtotiQueryParameters queryParameters,
      SlicingHierarchiesResolver slicingHierarchiesResolver,
      IActivePivotVersion pivotVersion,
      Function<String, ILevelInfo> levelInfoRetriever) {
    super(queryParameters, pivotVersion, levelInfoRetriever);
    this.slicingHierarchiesResolver = slicingHierarchiesResolver;
  }

  @Override
  PendingSubQuery submitQuery(ActivePivotQueryRunner runner) {
    // One entry per query field, in field order, so a level asked for twice appears twice and each
    // output row gets one column per requested field.
    List<ILevelInfo> levelsWithDuplicates =
        this.queryParameters.getQueryFields()
            .stream()
            .map(this.levelInfoRetriever)
            .toList();

    // Built before the query so the post-processor can replace the dummy measure with the member
    // list of the queried hierarchy.
    PostProcessorDescription ppDescription = buildPostProcessor(runner, levelsWithDuplicates);

    ILocation queryLocation =
        pivotVersion
            .getLocationConverter()
            .convert(
                runner.getFullIdentifierCoordinates(),
                true);
    // A single location built from the filtered coordinates; the post-processor expands the
    // remaining hierarchies rather than the query using wildcards.
    GetAggregatesQuery query =
        GetAggregatesQuery.builder()
            .locations(Collections.singleton(queryLocation))
            .additionalMeasures(List.of(ppDescription))
            .measureSelections(List.of(MEMBER_LIST_MEASURE))
            .contextValues(new ArrayList<>(runner.getContextValues().values()))
            .build();

    try {
      // Only submission happens here; waiting is deferred to the returned PendingSubQuery so
      // several sub-queries can run concurrently.
      CompletionStage<ICellSet> future = pivotVersion.executeAsync(query);
      return () -> awaitLevelValues(future, levelsWithDuplicates);
    } catch (QueryException e) {
      // Failures raised while submitting are reported against the SQL query; failures during
      // execution surface later from awaitLevelValues.
      throw new UnsupportedSqlQueryException(
          queryParameters.getSqlQuery(),
          ErrorCode.EXTERNAL_ERROR,
          "Failed to execute SQL query on pivot " + pivotVersion.getId(),
          e);
    }
  }

  private Enumerable<Object[]> awaitLevelValues(
      CompletionStage<ICellSet> future, List<ILevelInfo> levelsWithDuplicates) {
    try {
      // Blocks until the cell set has been computed.
      ICellSet cellSet = future.toCompletableFuture().get();
      return extractLevelValues(cellSet, levelsWithDuplicates, queryParameters.isPhysicalPlanWithEnumerableNodes());
    } catch (ExecutionException e) {
      throw new IxdaRoRuntimeException(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag cleared by get() so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException(e);
    }
  }

  /**
   * Builds the post-processor describing the requested level-values query: the "dummy" measure the
   * post-processor will replace with a member list, the hierarchies it must expand (because they
   * are not filtered) and the hierarchy holding the levels to list.
   *
   * @param runner the query runner, to extract the hierarchies it queries.
   * @param levels the queried levels.
   * @return the {@link PostProcessorDescription}.
   */
  private PostProcessorDescription buildPostProcessor(
      ActivePivotQueryRunner runner, List<ILevelInfo> levels) {

    // Hierarchies that are filtered in WHERE clause
    Set<HierarchyIdentifier> hierarchiesWithLevelInFilter =
        runner.getFullIdentifierCoordinates()
            .keySet()
            .stream()
            .map(LevelIdentifier::getHierarchy)
            .collect(Collectors.toSet());

    // Hierarchies not filtered in WHERE clause should be expanded in the post-processor
    String hierarchiesToExpand =
        this.slicingHierarchiesResolver.visibleSlicingHierarchies()
            .filter(h -> !hierarchiesWithLevelInFilter.contains(h.getIdentifier()))
            .map(h -> h.getIdentifier().toDescription())
            .collect(Collectors.joining(";"));

    // The filtered hierarchy is taken from the first level only; the resolver picks this runner
    // only when all levels share one hierarchy.
    Properties properties = new Properties();
    properties.setProperty(
        "filteredHierarchy", levels.getFirst().getHierarchyInfo().getIdentifier().toDescription());
    if (!this.queryParameters.getConditionTranslations().isEmpty()) {
      // If more complex conditions part of the WHERE clause were translated to filters in the
      // MDX query they must be enforced by the post-processor so we ask for measures that are
      // guaranteed to exist to be able to call the aggregates provider.
      // We assume that all pivots will always have the 'contributors.COUNT' measure.
      properties.setProperty("measure", "contributors.COUNT");
    }
    // The property is left out when every visible slicing hierarchy is already filtered, since
    // joining an empty stream gives an empty string.
    if (!hierarchiesToExpand.isEmpty()) {
      properties.setProperty("hierarchiesToExpand", hierarchiesToExpand);
    }

    return new PostProcessorDescription(MEMBER_LIST_MEASURE, "MEMBER-LIST-SEARCH", properties);
  }

  /**
   * Produces one row per location in the cell set, with values converted to their SQL
   * representation for the requested levels.
   */
  private static Enumerable<Object[]> extractLevelValues(
      ICellSet cellSet, List<ILevelInfo> levels, boolean hasEnumerableNodes) {
    List<Object[]> results = new ArrayList<>();
    cellSet.forEachLocationWithReader(
        (location, i, reader) -> {
          Object[] row = new Object[levels.size()];
          for (int levelIdx = 0; levelIdx < levels.size(); levelIdx++) {
            // Reads the coordinate at each level's depth, so duplicated levels yield identical
            // columns.
            Object value = LocationUtil.getCoordinate(location, levels.get(levelIdx));
            row[levelIdx] = SqlLevelTypes.toSqlValue(value, levels.get(levelIdx), hasEnumerableNodes);
          }
          results.add(row);
          // Returning true keeps the iteration going over every location.
          return true;
        },
        new String[] {MEMBER_LIST_MEASURE});
    return Linq4j.asEnumerable(results);
  }
}
