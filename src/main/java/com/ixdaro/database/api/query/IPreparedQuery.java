package com.ixdaro.database.api.query;

import java.util.List;

/**
 * Executable query.
 */
public interface IPreparedQuery {
  /**
   * @return Ordered list of query parameters (can be empty)
   */
  List<String> getParameterNames();

  /**
   * @return An object describing the format of the records returned by this query execution.
   */
  IQueryResultFormat getQueryResultFormat();

  /**
   * @return A description of the query information.
   */
  String describe();
}
