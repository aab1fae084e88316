package com.ixdaro.tech.core.api.query;

import java.util.List;

/**
 * List query.
 * <p>
 * Stores as a field the rows range of the query and if no skipped rows are specified the queried
 * items will be returned from the first one.
 * </p>
 * <p>
 * <b>Attention:</b> the start point does not have a defined order then an ordering criteria should
 * be associated to the query that extends this interface.
 * </p>
 *
 * @param <T> Type of the items retrieved by the query
 */
public interface IListQuery<T> extends IQuery<List<T>> {

  /**
   * Skipped rows value used by default and when such a value is not specified.
   * <p>
   * The default is zero, meaning no row is skipped.
   */
  int FIRST_RESULT_UNDEFINED = 0;

  /**
   * Max rows number value used by default and when such a value is not specified
   * <p>
   * Number of rows is not limited
   */
  int MAX_RESULTS_UNDEFINED = -1;

  /**
   * Sets the first result of the pagination.
   * <p>
   * If a negative value is provided, an exception is thrown.
   *
   * @param firstResult the first result of the pagination.
   */
  void setFirstResult(final int firstResult);

  /**
   * Gets the first result of the pagination.
   *
   * @return the first result of the pagination.
   */
  int getFirstResult();

  /**
   * Sets the maximum results of the pagination.
   * <p>
   * If you want all the results you can pass {@link #MAX_RESULTS_UNDEFINED}.
   *
   * @param maxResults the maximum results of the pagination.
   */
  void setMaxResults(final int maxResults);

  /**
   * Gets the maximum results of the pagination.
   * <p>
   * If there is no limit then it returns {@link #MAX_RESULTS_UNDEFINED}.
   *
   * @return the maximum results of the pagination.
   */
  int getMaxResults();
}
