package com.ixdaro.database.api.query;

import java.util.Map;

public class ListQueryOptionsBuilders {

  /**
   * Holds only nested builder interfaces and is never instantiated.
   */
  private ListQueryOptionsBuilders() {}

  /**
   * Interface for builders of objects of type {@code R} which include an option to set limit on
   * the number of returned records.
   *
   * @param <R> Type of resulting object
   */
  public interface IBuilderWithResultLimit<R> {

    /**
     * Adds a limit to the number of records returned by the generated query.
     * By default, this limit is {@link ListQuery#NO_SIZE_LIMIT}.
     *
     * @param limit Limit set to the number of returned records (if positive).
     * @return Reference to current builder
     */
    R withResultsLimit(int limit);
  }

  /**
   * Interface for builders of objects of type {@code R} which include an option to set tags.
   *
   * @param <R> Type of resulting object
   */
  public interface IBuilderForTags<R> {

    /**
     * Set query tags, to describe the query and be able
     * to easily link its execution to specific events or processes.
     *
     * @param queryTags Input tags
     * @return Reference to current builder
     */
    R withQueryTags(Map<String, String> queryTags);
  }

  /**
   * Interface for builders of objects of type {@code R} which include an option to get dictionarized values.
   *
   * @param <R> Type of resulting object
   */
  public interface IBuilderWithDictionarizedValues<R> {
    /**
     * Asks for dictionarized values, read with the dictionarized record format, instead of plain
     * values.
     */
    R withDictionarizedValues();
  }
}
