package com.ixdaro.activepivot.core.intf.internal.logging;

import java.util.logging.Logger;

/**
 * Holds the message patterns used for query evaluation, continuous queries and epoch or branch
 * checks.
 */
public class MessagesQueries {
  public static final String EXC_PIVOT_NO_INDEXER =
      "There is no indexer attached to this ActivePivot " + "{0}.";
  /** POSTPROCESSOR */
  public static final String EXC_POST_PROCESSOR_EVALUATION =
      "An exception was thrown when evaluating a post-processed measure.";
  /**
   * Exception thrown when the number of rows to retrieve during a drillthrough is above the maximum
   * limit.
   */
  public static final String EXC_DRILLTHROUGH_MAX_REACHED =
      "The maximum number of authorized rows ({0}) has been exceeded by a drillthrough";
  /** Query asked measure that is not granted */
  public static final String NON_GRANTED_MEASURE = "Query {0} asked measure {1} which is not granted";
  /**
   * exception thrown when registering a continuous query to a stream that is not registered by any
   * indexer. it means there is no ActivePivot attached to this stream so the query is never able
   * to retrieve anything
   */
  public static final String EXC_CONTINUOUS_QUERY_NULL_INDEXER =
      "Continuous query {0} of type {1}. \\nImpossible to register to the indexer because not defined in the ActivePivot s session {2}.";

  /**
   * {0} is the query and {1} is the stream it tried to unregister from.
   */
  public static final String EXC_CONTINUOUS_QUERY_NOT_REGISTERED =
      "Continuous query {0} cannot unregister from stream {1} since it was never registered";
  public static final String EXC_CONTINUOUS_QUERY_TRANSFORM =
      "Exception during transform in the continuous query: {0}";
  /**
   * This reports an aggregate that was computed more than once in a single query, keyed by measure
   * {0} and location {1}.
   */
  public static final String EXC_ACACHE_MULTIPLE_CALC =
      "The aggregate for measure {0} and location " + "{1} is being computed multiple times in the same query";
  public static final String EXC_NEGATIVE_CELLSET_MISSING_HIERARCHIES =
      "Malformed negative cellSet: hierarchies are null.";
  public static final String EXC_NEGATIVE_CELLSET_INVALID_REMOVED_POINT_CANDIDATE =
      "Invalid removed " + "point candidate {0}. Wilcards are not allowed";
  /**
   * This has no placeholder; the more detailed text is only produced when assertions are enabled.
   */
  public static final String EXC_POINT_SCOPE =
      "A PointScope can be associated to only one Location. Enable assertions to get a more "
          + "detailed message.";
  /**
   * {0} is the number of epochs found, and any value other than one is rejected.
   */
  public static final String EXC_MULTIPLE_EPOCHS =
      "Invalid epoch coordinates. Only one epoch is allowed, but found {0}";
  public static final String EXC_MULTIPLE_BRANCHES =
      "Invalid What-If selections. Only one What-If selection is allowed, but found {0}";
  /**
   * A wildcard epoch coordinate is reported here, and {0} holds the coordinates as given.
   */
  public static final String EXC_NULL_EPOCH =
      "Invalid epoch coordinates {0}. " + "Wildcards are not allowed";
  public static final String EXC_NULL_BRANCH =
      "Invalid What-If selections {0}. " + "Wildcards are not allowed";
  public static final String EXC_EPOCH_NOT_GRANTED = "Invalid epoch coordinate {0}. This epoch is not granted";

  /** Extract the logger for the given class. */
  public static Logger getLogger(final Class<?> clazz) {
    // This has the same body as the other Messages classes, so every logger is keyed by class
    // name.
    return Logger.getLogger(clazz.getName());
  }

  /**
   * This class only holds constants, so it has no instances.
   */
  private MessagesQueries() {
    // Not instantiable
  }
}
