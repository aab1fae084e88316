package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import lombok.Getter;

/**
 * An exception thrown when a point aggregation fails.
 */
@Getter
final class PointAggregationException extends IxdaRoRuntimeException {

  /** Row of the point in the aggregate provider point index. */
  private final int rowInAggregateProviderPointIndex;

  /** Row in the contributed values. */
  private final int rowInContributedValues;

  /** Row in the currently aggregated points. */
  private final int previousRowInAggregateProvider;

  /** Row in the newly aggregated points. */
  private final int newRowInAggregateProvider;

  /**
   * The four row indices are kept on the exception so a handler can tell which point, contributed
   * row and old and new provider rows the failure concerns; the message and cause go to the parent
   * unchanged.
   */
  PointAggregationException(
      final int rowInAggregateProviderPointIndex,
      final int rowInContributedValues,
      final int previousRowInAggregateProvider,
      final int newRowInAggregateProvider,
      final String message,
      final Throwable cause) {
    // The parent constructor must run first, so the fields are assigned only after the message and
    // cause are recorded.
    super(message, cause);
    this.rowInAggregateProviderPointIndex = rowInAggregateProviderPointIndex;
    this.rowInContributedValues = rowInContributedValues;
    this.previousRowInAggregateProvider = previousRowInAggregateProvider;
    this.newRowInAggregateProvider = newRowInAggregateProvider;
  }
}
