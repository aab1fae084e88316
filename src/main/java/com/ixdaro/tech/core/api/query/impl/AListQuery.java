package com.ixdaro.tech.core.api.query.impl;

import com.ixdaro.tech.core.api.query.IListQuery;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Base implementation for list queries.
 *
 * @param <T> The type of the results of this query : if you want to execute a query returning integers use Integer
 *            instead of int even if the underlying records contain primitive ints. Use generalized types : if you have
 *            records storing Integers, store them directly as such. With autoboxing, you can still query for int values
 *            whenever this makes sense.
 */
@Getter
@EqualsAndHashCode
public abstract class AListQuery<T> implements IListQuery<T> {

  private static final long serialVersionUID = 6165452500117419457L;

  protected int firstResult;
  @Setter
  protected int maxResults;

  /**
   * Constructor.
   */
  protected AListQuery() {
    this.firstResult = FIRST_RESULT_UNDEFINED;
    this.maxResults = MAX_RESULTS_UNDEFINED;
  }

  /**
   * Constructor.
   *
   * @param firstResult the first result of the query.
   * @param maxResults the maximum results of the query.
   */
  protected AListQuery(final int firstResult, final int maxResults) {
    // Validated before any field is assigned; maxResults is stored without a check, so any
    // negative value passes.
    AListQuery.checkFirstResult(firstResult);
    this.firstResult = firstResult;
    this.maxResults = maxResults;
  }

  @Override
  public void setFirstResult(final int skippedRowCount) {
    // Same rule as the constructor, so firstResult stays zero or greater through every path.
    AListQuery.checkFirstResult(skippedRowCount);
    firstResult = skippedRowCount;
  }

  private static void checkFirstResult(final int firstResult) {
    // Zero is allowed and means no row is skipped.
    if (firstResult < 0) {
      throw new IllegalArgumentException("firstResult cannot be negative.");
    }
  }
}
