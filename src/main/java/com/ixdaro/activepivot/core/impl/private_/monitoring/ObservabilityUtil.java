package com.ixdaro.activepivot.core.impl.private_.monitoring;

/**
 * Util class to declare constants re-used all over the codebase.
 */
public class ObservabilityUtil {

  /** Span name for a transaction commit. */
  public static final String COMMIT_TRANSACTION = "commit-transaction";
  /** Span name for an exception. */
  public static final String EXCEPTION = "exception";
  /** Span name for a maintenance operation. */
  public static final String MAINTENANCE_OPERATION = "maintenance-operation";
  /** Span name for a transaction rollback. */
  public static final String ROLLBACK_TRANSACTION = "rollback-transaction";
  /** Span name for a global transaction. */
  public static final String ACTIVE_PIVOT_SCHEMA_TRANSACTION = "active-pivot-schema-transaction";

  /**
   * Span name for an ActivePivot maintenance transaction.
   */
  public static final String SPAN_AP_MAINTENANCE_TRANSACTION = "active-pivot-maintenance-transaction";

  /**
   * Tag for the cube names of a span.
   */
  public static final String TAG_CUBE_NAMES = "cube-names";
  /**
   * Tag for the epoch id of a span.
   */
  public static final String TAG_EPOCH_ID = "epoch-id";
  /**
   * The action tag, to describe for example if the epoch id was moved up or down (or cancelled) in
   * a maintenance transaction.
   */
  public static final String TAG_ACTION = "action";
  /**
   * The tag for the name of the epoch manager.
   */
  public static final String TAG_MANAGER_NAME = "manager-name";

  /**
   * Private so the class is never instantiated; it only holds span and tag name constants, about a
   * dozen strings shared across the codebase for observability.
   */
  private ObservabilityUtil() {}
}
