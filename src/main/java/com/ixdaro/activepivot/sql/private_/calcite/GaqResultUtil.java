package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.tech.core.internal.util.SingleThreadedLongAdder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;

/**
 * Converts GAQ results ({@link ICellSet}) to the SQL format expected by Calcite, and provides
 * helper methods on such results.
 *
 * @see ICellSet
 */
public final class GaqResultUtil {

  private GaqResultUtil() {}

  /**
   * Counts the locations of the result that have contributors and no data member.
   *
   * @param result the cellset result
   * @return the actual number of distinct coordinates in the Gaq result */
  public static long countDistinct(ICellSet result) {
    SingleThreadedLongAdder count = new SingleThreadedLongAdder();
    result.forEachLocationWithReader(
        (location, i, values) -> {
          // Reads index 0 because the only measure requested below is the contributors count;
          // locations holding a data member coordinate are not counted as distinct coordinates.
          if (values.readLong(0) > 0 && !containsDataMember(location)) {
            count.increment();
          }
          return true;
        },
        new String[] {"contributors.COUNT"});
    return count.getCount();
  }

  /**
   * Write all encountered locations to {@code seenLocations}.
   *
   * @param result the cellset result
   * @param seenLocations the set to which seen locations are added
   */
  public static void collectDistinctLocations(ICellSet result, Set<ILocation> seenLocations) {
    result.forEachLocationWithReader(
        (location, i, values) -> {
          // Uses the same filter as countDistinct, so the set ends up with exactly the locations
          // that method counts.
          if (values.readLong(0) > 0 && !containsDataMember(location)) {
            seenLocations.add(location);
          }

          return true;
        },
        new String[] {"contributors.COUNT"});
  }

  /**
   * Generic method to generate a calcite result (a list of rows) from a ICellSet implementation. It
   * will convert the GAQ's result to a format that will be understandable by calcite
   *
   * @param result The GAQ's result
   * @param queryParameters query description
   * @param levelInfoRetriever the retriever used to get the levels infos
   * @return the rows of the calcite result
   */
  public static Enumerable<Object[]> generateCalciteResultFromGaq(
      ICellSet result,
      AtotiQueryParameters queryParameters,
      Function<String, ILevelInfo> levelInfoRetriever) {

    List<LevelTransferInfo> levelsInfos = getLevelsInfos(queryParameters, levelInfoRetriever);

    MeasureInfos measuresInfos = new MeasureInfos(queryParameters);

    List<Object[]> gaqResult = new ArrayList<>();
    result.forEachLocation(
        (location, i, aggregates) -> {
          // The contributors count is always fetched, even when the query did not ask for it, so
          // that empty locations can be dropped; the cast assumes the value is a Long.
          long contributorsCount = (long) aggregates[measuresInfos.getContributorsCountMeasureIndex()];
          // Rows are only built for locations with at least one contributor and without a data
          // member coordinate.
          if (contributorsCount > 0 && !containsDataMember(location)) {
            gaqResult.add(
                materializeRow(
                    location, aggregates, queryParameters, levelsInfos, measuresInfos));
          }
          return true;
        },
        measuresInfos.getRequestedMeasuresNamesWithContributorsCount());

    return Linq4j.asEnumerable(gaqResult);
  }

  private static Object[] materializeRow(
      ILocation location,
      Object[] aggregates,
      AtotiQueryParameters queryParameters,
      List<LevelTransferInfo> levelsInfos,
      MeasureInfos measureInfos) {
    // The row is as wide as the query fields; a slot with neither a level nor a measure mapped to
    // it stays null.
    Object[] row = new Object[queryParameters.getQueryFields().size()];

    transferLevelValues(
        location, row, levelsInfos, queryParameters.isPhysicalPlanWithEnumerableNodes());
    transferMeasuresValues(aggregates, row, measureInfos);

    return row;
  }

  private static List<LevelTransferInfo> getLevelsInfos(
      AtotiQueryParameters queryParameters, Function<String, ILevelInfo> levelInfoRetriever) {
    List<String> queryFields = queryParameters.getQueryFields();
    List<LevelTransferInfo> result = new ArrayList<>();
    // The position in the query fields is kept, because it is the column of the level in each SQL
    // row.
    for (int i = 0; i < queryFields.size(); i++) {
      ILevelInfo levelInfo = levelInfoRetriever.apply(queryFields.get(i));
      // Fields for which the retriever returns null, such as measures, get no level transfer.
      if (levelInfo != null) {
        result.add(new LevelTransferInfo(levelInfo, i));
      }
    }
    return result;
  }

  private static boolean containsDataMember(ILocation location) {
    for (int h = 0; h < location.getHierarchyCount(); h++) {
      final int hierarchySize = location.getLevelDepth(h);
      for (int l = 0; l < hierarchySize; l++) {
        // A location is rejected as soon as any hierarchy has this coordinate at any depth.
        if ("_DATAMEMBER_".equals(location.getCoordinate(h, l))) {
          return true;
        }
      }
    }
    return false;
  }

  private static void transferLevelValues(
      ILocation location,
      Object[] values,
      List<LevelTransferInfo> levels,
      boolean hasEnumerableNodes) {
    for (LevelTransferInfo level : levels) {
      Object atotiValue = LocationUtil.getCoordinate(location, level.level());
      values[level.levelIndexInResult()] =
          SqlLevelTypes.toSqlValue(atotiValue, level.level(), hasEnumerableNodes);
    }
  }

  private static void transferMeasuresValues(
      Object[] aggregates, Object[] values, MeasureInfos measureInfos) {
    // An unrequested contributors count has no entry in this map, so it is never copied into the
    // row.
    for (IndexTransferInfo transferInfo : measureInfos.measures.values()) {
      Object measureValue = aggregates[transferInfo.indexInGaqResult()];
      values[transferInfo.indexInSqlResult()] = measureValue;
    }
  }

  /**
   * Throws instead of returning -1, so a measure that is not among the query fields fails while
   * the mapping is built, before any row is filled.
   */
  private static int getFieldIndexInResult(String field, List<String> gaqFields) {
    int fieldIndex = gaqFields.indexOf(field);
    if (fieldIndex == -1)
      throw new IllegalStateException(
          "The given field " + field + " is not part of the fields queried : " + gaqFields);
    else return fieldIndex;
  }

  private record IndexTransferInfo(int indexInGaqResult, int indexInSqlResult) {}

  private record LevelTransferInfo(ILevelInfo level, int levelIndexInResult) {}

  @NoArgsConstructor(access = AccessLevel.PRIVATE)
  public static class AtotiDateAndTimeResultUtil {
    /**
     * Utility method that gets a {@link LocalDate} as a unix date
     *
     * @param localDate the date value
     * @return the number of days since Unix epoch
     */
    static int localDateToUnixDate(LocalDate localDate) {
      // The cast to int is exact for any date within about 5.8 million years of the epoch; for
      // example, 1970-01-11 gives 10.
      return (int) localDate.toEpochDay();
    }

    /**
     * Utility method that gets a unix date as a {@link LocalDate}
     *
     * @param unixDate the number of days since Unix epoch
     * @return the date value
     */
    public static LocalDate unixDateToLocalDate(int unixDate) {
      return LocalDate.ofEpochDay(unixDate);
    }
  }

  /**
   * Keep in memory the real measures indexes from both the query result and the queried parameters
   */
  private static class MeasureInfos {
    private final Map<String, IndexTransferInfo> measures;
    @Getter private final int contributorsCountMeasureIndex;

    private MeasureInfos(AtotiQueryParameters queryParameters) {
      // Keys are the measure names, so a measure listed twice makes Collectors.toMap throw
      // IllegalStateException.
      this.measures =
          IntStream.range(0, queryParameters.getQueryMeasures().size())
              .boxed()
              .collect(
                  Collectors.toMap(
                      queryParameters.getQueryMeasures()::get,
                      indexInGaqResult -> {
                        int indexInSqlResult =
                            getFieldIndexInResult(
                                queryParameters.getQueryMeasures().get(indexInGaqResult),
                                queryParameters.getQueryFields());
                        return new IndexTransferInfo(indexInGaqResult, indexInSqlResult);
                      }));

      // When not requested, the contributors count is queried after all requested measures
      if (queryParameters.getQueryMeasures().contains("contributors.COUNT") == false) {
        this.contributorsCountMeasureIndex = queryParameters.getQueryMeasures().size();
      } else {
        this.contributorsCountMeasureIndex =
            this.measures.get("contributors.COUNT").indexInGaqResult();
      }
    }

    private boolean isContributorsCountRequested() {
      // The index equals the map size only when the count was appended after the requested
      // measures, which assumes the measure names are distinct.
      return measures.size() != contributorsCountMeasureIndex;
    }

    private int getGaqMeasuresCount() {
      // One extra slot is reserved for the appended contributors count.
      return isContributorsCountRequested() ? measures.size() : measures.size() + 1;
    }

    private String[] getRequestedMeasuresNamesWithContributorsCount() {
      String[] allMeasures = new String[getGaqMeasuresCount()];

      for (Map.Entry<String, IndexTransferInfo> entry : measures.entrySet()) {
        allMeasures[entry.getValue().indexInGaqResult()] = entry.getKey();
      }

      // When the count was requested this overwrites its own slot with the same name; otherwise it
      // fills the extra last slot.
      allMeasures[contributorsCountMeasureIndex] = "contributors.COUNT";

      return allMeasures;
    }
  }
}
