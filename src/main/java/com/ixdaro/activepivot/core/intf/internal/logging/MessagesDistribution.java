/*
 * Holds the message patterns used for logging and exceptions in the distributed-cube protocol:
 * dimension merge checks, distributed pivot description checks, initial discovery, remote commits,
 * preserialization, messenger lifecycle and distributed transactions. Each pattern takes
 * positional arguments {0}, {1} and so on, whose order and count a caller must match. Most timed
 * steps come as START/END pairs around one operation, where the END pattern adds a duration
 * argument. The class keeps no state, and getLogger only builds a java.util.logging Logger named
 * after a class.
 */
package com.ixdaro.activepivot.core.intf.internal.logging;

import java.util.logging.Logger;

/**
 * All members are static constants or a static helper, so nothing here depends on an instance.
 */
public class MessagesDistribution {
  // Check dimension
  public static final String EXC_COMMIT_TRANSACTION =
      "[Distributed transaction for dimension {0}, hierarchy {1} ]:"
          + " Unexpected exception while performing commit {2}.";
  /**
   * {0} is the dimension and {1} the member that the stream carried but should not have.
   */
  public static final String EXC_INVALID_INPUT_STREAM =
      "[Dimension {0} ]: " + "invalid input stream, member {1} should not have existed";
  /**
   * Three arguments, in the order dimension, local type, remote type; swapping the last two would
   * invert the report.
   */
  public static final String WARN_INCOMPATIBLE_DIM_TYPES =
      "[Dimension {0}]: incompatible "
          + "remote dimension type. Local is {1} but remote is {2}";
  /**
   * This pattern and the next take dimension, hierarchy and level in that order, and carry no slot
   * for the conflicting values themselves.
   */
  public static final String WARN_INCOMPATIBLE_LEVEL_TYPE =
      "[Dimension {0}, hierarchy {1}, level {2}]: "
          + "incompatible level type during merge";
  public static final String WARN_INCOMPATIBLE_LEVEL_COMPARATOR =
      "[Dimension {0}, hierarchy {1}, "
          + "level {2}]: incompatible level comparator during merge";

  // Check Pivot Description
  public static final String INVALID_MEASURES =
      "[Distributed pivot {0}]: "
          + "description of the distributed pivot cannot add measures.";
  /**
   * Like INVALID_MEASURES, this pattern and the next take only the pivot at {0};
   * HORIZONTAL_INVALID_POSTPROCESSORS adds the offending post-processors at {1}.
   */
  public static final String POLYMORPHIC_INVALID_KPIS =
      "[Distributed pivot {0}]: "
          + "description of the distributed pivot cannot add kpi descriptions.";
  public static final String POLYMORPHIC_INVALID_POSTPROCESSORS =
      "[Distributed pivot {0}]: description of the distributed pivot cannot add "
          + "post-processors descriptions.";
  public static final String HORIZONTAL_INVALID_POSTPROCESSORS =
      "[Distributed pivot {0}]: invalid post-processors {1}. Cannot override local measures.";

  /**
   * {0} names the method the caller should use instead.
   */
  public static final String INVALID_DISTRIBUTION_DESCRIPTION_METHOD_CALL =
      "Method not supported by the distribution description. Use {0} instead";

  // INITIAL MESSAGE
  public static final String BUILD_INITIAL_MESSAGE =
      "[{0}]: built initial message for {1} in {2} ms";
  public static final String START_SERIALIZATION_INITIAL_MESSAGE =
      "[{0}]: " + "start serializing an initial message ";
  /**
   * The pattern adds no unit after the duration at {1}, so any unit must come with the argument;
   * BUILD_INITIAL_MESSAGE and END_APPLY_INITIAL_MESSAGE append "ms" themselves.
   */
  public static final String END_SERIALIZATION_INITIAL_MESSAGE =
      "[{0}]: finished serializing initial message in {1}";
  /**
   * Unlike the serialization patterns, neither deserialization pattern has the bracketed {0}
   * prefix; the START one takes no arguments.
   */
  public static final String START_DESERIALIZATION_INITIAL_MESSAGE =
      "Start deserializing an initial message";
  public static final String END_DESERIALIZATION_INITIAL_MESSAGE =
      "Finished deserializing initial message from {0} in {1}";
  public static final String EXTRACT_DIMENSIONS_INFOS_DONE =
      "[{0}]: initial discovery finished extracting all dimensions info in {1}";
  public static final String START_APPLY_INITIAL_MESSAGE =
      "[{0}]: start merging initial message from {1}";
  public static final String END_APPLY_INITIAL_MESSAGE =
      "[{0}]: finished merging initial message from {1} in {2} ms";

  // TRANSACTION COMMITTED MESSAGE
  public static final String START_APPLY_REMOTE_COMMIT =
      "[{0}]: start merging remote commit message " + "from {1} for remote epoch {2}";
  /**
   * Four arguments: {0} the bracketed prefix, {1} the sender, {2} the remote epoch and {3} the
   * duration in ms.
   */
  public static final String END_APPLY_REMOTE_COMMIT =
      "[{0}]: finished merging remote commit message from {1}"
          + " for remote epoch {2} in {3} ms";
  public static final String START_REMOVE_MEMBERS =
      "[{0}]: start removing contributions from members {1}";
  public static final String END_REMOVE_MEMBERS =
      "[{0}]:  removed contributions from members {1} in {2} ms";
  public static final String START_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT =
      "[{0}]: start cloning contributions for remote commit";
  public static final String END_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT =
      "[{0}]: finished cloning contributions for remote commit in {1} ms";
  public static final String START_SERIALIZATION_TCM =
      "[{0}]: Start serializing transaction committed message for epoch {1}";
  public static final String END_SERIALIZATION_TCM =
      "[{0}]: Finished serializing transaction committed"
          + " message for epoch {1} in {2} ms";
  public static final String START_DESERIALIZATION_TCM =
      "Start deserializing a transaction committed message";
  /**
   * {0} is the sender, {1} the epoch and {2} the duration, while START_DESERIALIZATION_TCM takes
   * none.
   */
  public static final String END_DESERIALIZATION_TCM =
      "Finished deserializing  transaction committed message from"
          + " {0} for epoch {1} in {2} ms";

  // PRESERIALIZATION
  public static final String PRESERIALIZED_HIERARCHY_SIZE =
      "[{0}]: preserialized hierarchy size is {1} bytes";
  public static final String PRESERIALIZING_HIERARCHY_DURATION =
      "[Hierarchy {0}] preserialization took {1} ms";
  /**
   * Unlike the hierarchy pattern above, no "ms" follows {1} here.
   */
  public static final String PRESERIALIZING_DIMENSION_DURATION =
      "[Dimension {0}] preserialization took {1}";

  /**
   * {0} describes the data input actually received.
   */
  public static final String EXC_DESERIALIZATION =
      "Incorrect dataInput. " + "Expected an InputStream but was {0}";

  /**
   * The five lifecycle patterns from here on share the single bracketed {0} argument.
   */
  public static final String INFO_STARTED = "[{0}]: Started";
  /** Info log when the protocol is paused */
  public static final String INFO_PAUSED = "[{0}]: Paused";
  /** Info log when the protocol is stopped */
  public static final String INFO_STOPPED = "[{0}]: Stopped";
  /** Info log when the protocol is resumed */
  public static final String INFO_RESUMED = "[{0}]: Resumed";
  /** Info log when the protocol is initialized */
  public static final String INFO_INITIALIZED = "[{0}]: Initialized";
  public static final String EXC_UNEXPECTED_MESSENGER_STATUS =
      "[Messenger {0}]:" + " Unexpected status: {1}";
  /**
   * Only the messenger at {0} is filled; the PAUSED state is fixed text.
   */
  public static final String WARN_MESSENGER_PAUSED =
      "[Messenger {0}]:" + " switching to PAUSED state.";

  // DISTRIBUTED TRANSACTION MANAGER
  public static final String NEW_VERSION_CREATED =
      "[{0}]: transaction created new version with epoch = {1} and viewId = {2}";
  public static final String NEW_TRANSACTION_INITIAL_COMMIT =
      "[{0}]: start transaction for initial commit with viewId = {1}";
  public static final String NEW_TRANSACTION_REMOTE_COMMIT =
      "[{0}]: start transaction for remote commit with viewId = {1}";
  /**
   * The members take {1} here, which pushes viewId to {2}, unlike the two patterns above where it
   * sits at {1}.
   */
  public static final String NEW_TRANSACTION_REMOVE_MEMBERS =
      "[{0}]: start transaction to remove members {1} with viewId = {2}";

  public static final String EXC_INITIAL_DISCOVERY =
      "[{0}]: An exception occurred while processing the initial discovery "
          + "from {1} ({2})";
  /**
   * The epoch at {1} moves the sender to {2} and the parenthesised detail to {3}, one slot later
   * than in EXC_INITIAL_DISCOVERY.
   */
  public static final String EXC_REMOTE_COMMIT =
      "[{0}]: An exception occurred while processing the transaction for epoch = {1} "
          + "from {2} ({3})";
  public static final String EXC_REMOVE_MEMBERS =
      "[{0}]: An exception occurred while removing "
          + "contributions from {1} ";
  public static final String EXC_TRANSACTION_REMOVE_MEMBERS =
      "[{0}]: could not " + "remove members {1}";

  /**
   * The text ends with a colon and has no slot for the exception itself.
   */
  public static final String SHUTDOWN_ON_FAILURE =
      "[{0}]: switching to PAUSED state because of " + "the following exception:";
  public static final String ACKNOWLEDGE_APPLIED_TRANSACTION =
      "[{0}]: Acknowledge applied transaction. Send notification "
          + "message to {1}";

  // region TRANSACTION MANAGER
  public static final String EXC_MERGE_DIMENSIONS =
      "[{0}]: Could not merge dimensions for" + " epoch = {1} from {2} ({3}) in {4}";
  public static final String SUCCESS_MERGE_DIMENSIONS =
      "[{0}]:" + " merged contributions for epoch = {1} from {2} in {3}";
  public static final String MERGE_DIMENSION =
      "Merging main " + "dimension {0} with {1} from {2}";

  /**
   * {0} is the type received and {1} the list of accepted ones.
   */
  public static final String EXC_UNKNOWN_INFO_TYPE =
      "Unexpected info type {0}." + " Available types are {1}";
  public static final String EXC_INVALID_MEMBER_TYPE =
      "Invalid member type. Expected ITransactionAxisMember but was {0}";
  // endregion

  /** Extract the logger for the given class. */
  public static Logger getLogger(final Class<?> clazz) {
    // The logger is named by the class's fully qualified name, so configuration set for its
    // package applies; a null class throws NullPointerException from getName.
    return Logger.getLogger(clazz.getName());
  }
}
