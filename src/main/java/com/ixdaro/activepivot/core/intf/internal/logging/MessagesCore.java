/*
 * Supplies loggers named after classes and a flat set of message patterns for logging and
 * exceptions in the core engine. The patterns cover ranges, schemas, managers, post-processors,
 * aggregation functions, storage, classification, formulas, continuous queries, factless
 * hierarchies and drillthrough columns. Each pattern is a public static final String, and many
 * carry indexed placeholders such as {0} and {1} that a caller fills with arguments at use time,
 * in the MessageFormat style that java.util.logging formatters also understand. The class keeps no
 * state of its own and needs no call order: loggers come from the JDK logger registry and the
 * patterns are constants.
 */
package com.ixdaro.activepivot.core.intf.internal.logging;

import java.util.logging.Logger;

/**
 * ActivePivot-wide log messages and logger
 */
public class MessagesCore {

  /**
   * Provides the appropriate {@link Logger} depending on the class it is provided.
   *
   * @param clazz The calling class of this method.
   *
   * @return The logger named after the given class.
   */
  public static Logger getLogger(Class<?> clazz) {
    // Passes the binary class name to the JDK registry, which returns the same logger for the same
    // class while something still references it. Levels and handlers therefore inherit along the
    // dot-separated package path. A nested class gives a name such as Outer$Inner, which sits
    // under the package rather than under the outer class's logger. A null class fails with
    // NullPointerException on getName. Holding the result in a field keeps any level set on it
    // from being lost when the registry drops unreferenced loggers.
    return Logger.getLogger(clazz.getName());
  }

  /**
   * Being the only constructor and private, it also stops any class outside this one from
   * subclassing it, so only the static members are usable.
   */
  private MessagesCore() {
    //Ensure non-instantiability.
  }

  /**
   * Argument 0 is the expected size and argument 1 the actual one, so (3, 2) gives "Parameters
   * size should be 3, but now is 2." Every field here is a compile-time constant, so the compiler
   * copies its text into each class that reads it, and an edited pattern reaches only classes
   * compiled again afterwards.
   */
  public static final String EXC_WRONG_PARAMETER_COUNT = "Parameters size should be {0}, but now is {1}.";

  public static final String ERROR_RANGE_LOCATION_EXPAND = "The expand array must be at least of length {0} to be properly processed.";

  public static final String EXC_RANGE_LOCATION_EXPAND_NO_WILDCARD = "Invalid input location {0}. Wildcards are not allowed";

  public static final String EXC_WRONG_TYPE_RANGE_COORDINATE = "Invalid class for range coordinate {0}. Actual class {1} is not a Collection";

  public static final String ERROR_RANGE_LOCATION_HIERARCHIES = "The hierarchies parameters must be of same size than the range location.";

  public static final String UNEXPECTED_EXC = "Unexpected exception";

  /**
   * Together with the paused, stopped, resumed and initialized patterns below, this one formats as
   * a bracketed name followed by a state, so the argument "cube" gives "[cube]: Started".
   */
  public static final String INFO_STARTED = "[{0}]: Started";

  public static final String INFO_PAUSED = "[{0}]: Paused";

  public static final String INFO_STOPPED = "[{0}]: Stopped";

  public static final String INFO_RESUMED = "[{0}]: Resumed";

  public static final String INFO_INITIALIZED = "[{0}]: Initialized";

  public static final String EXC_NULL_ID = "The id given as constructor parameter is null.";

  public static final String EXC_NULL_DESCRIPTION = "The description given as constructor parameter is null.";

  /**
   * Takes three arguments: the field, the current state and the allowed states. When MessageFormat
   * receives a collection as argument 2, it prints the collection's toString, such as "[A, B]".
   */
  public static final String EXC_DYNAMIC_CHANGE = "Impossible to dynamically change the description {0} field at state {1} the allowed states are: {2}.";

  public static final String EXC_STATIC_CHANGE = "Impossible to dynamically change static the description {0}.";

  /**
   * Has no placeholder, yet it still passes unchanged through MessageFormat. That holds only while
   * it contains no single quote and no brace, since MessageFormat reads a single quote as an
   * escape and a brace as the start of a placeholder. The same rule applies to every pattern in
   * this class.
   */
  public static final String CONFIG_CONDITION_RECOMMANDATION = "The only supported pattern is AND(Condition1OnOneHierarchy, Condition2OnOneHierarchy, ...). Try to update your condition accordingly.";

  public static final String CONFIG_UNKNOWN_COMPARATOR = "The pluginKey {0} does not define a valid comparator. Available comparators: {1}";

  public static final String CONFIG_UNKNOWN_CALCULATEDDRILLTHROUGHCOLUMN =
      "The pluginKey {0} does not define a valid calculated drillthrough column. Available calculated drillthrough columns: {1}";

  public static final String CONFIG_UNKNOWN_CALCULATEDDRILLTHROUGHCOLUMNSET =
      "The pluginKey {0} does not define a valid calculated drillthrough column set. Available calculated drillthrough column sets: {1}";

  public static final String CONFIG_CALCULATED_MEMBER_INT = "Expected an int for the property {0} of the calculated member {1} but was {2}";

  public static final String EXC_SCHEMA_NULL_KEY = "Cannot insert/remove an object with null key.";

  public static final String EXC_SCHEMA_DUPLICATED_PROPERTY = "Duplicated property found during init: {0}.";

  public static final String EXC_SCHEMA_DUPLICATED_PIVOT_INSTANCE = "At least 2 pivot instances inside schema {0} have the same id {1}.";

  public static final String EXC_SCHEMA_INVALID_FILTER = "Impossible to initialize filtering of the pivot instance {0}. The filter definition is invalid.";

  /**
   * The doubled backslash in the source leaves a backslash followed by the letter n in the string,
   * so the output shows those two characters rather than starting a new line. The classification
   * patterns further down are built the same way.
   */
  public static final String EXC_SCHEMA_UNAVAILABLE_PROPERTY = "The property {0} is not define in the current ActivePivot schema.\\nAvailable properties: {1}";

  /**
   * The placeholders appear out of order: argument 0 is the schema and argument 1 the exception
   * count. So ("main", 2) gives "A total of 2 exception(s) were thrown during initialization of
   * ActivePivot Schema main." The start, pause and stop patterns below take their arguments in the
   * same order.
   */
  public static final String EXC_INIT_SCHEMA = "A total of {1} exception(s) were thrown during initialization of ActivePivot Schema {0}.";

  public static final String EXC_START_SCHEMA = "A total of {1} exception(s) were thrown while starting ActivePivot Schema {0}.";

  public static final String EXC_PAUSE_SCHEMA = "A total of {1} exception(s) were thrown while pausing ActivePivot Schema {0}.";

  public static final String EXC_STOP_SCHEMA = "A total of {1} exception(s) were thrown while stopping ActivePivot Schema {0}.";

  public static final String EXC_SCHEMA_PIVOT_AGENT = "Agent exception raised by activepivot instance {0} when schema {1} changed its state.";

  public static final String EXC_CACHE_CLEAR = "Issue while clearing the schema cache";

  public static final String INFO_SCHEMA_CLEAR = "The Schema [{0}] is cleared.";

  public static final String WARNING_SCHEMA_REGISTERED_ON_DATASTORE_WITH_DATA = "Trying to register an activepivot schema on a datastore that already has data, this can lead to performance issues. Please start and initialize your manager before feeding the datastore with data. Only ignore this warning if you are aware of the consequences.";

  public static final String EXC_DEF_UNKNOWN_AGGFUN = "ERROR on measure {0}: the aggregation function {1} is not defined in the Registry.";

  /**
   * The escaped double quotes become plain quote characters that MessageFormat leaves alone. The
   * arguments ("m", "SUM", "double") therefore end in: does not support the type "double".
   */
  public static final String EXC_DEF_AGGFUN_INCOMPATIBLE_TYPE = "ERROR on measure {0}: the aggregation function {1} does not support the type \"{2}\".";

  public static final String EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER_BASE = "ERROR the aggregate provider base {0} is unknown.";

  public static final String EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER = "ERROR the aggregate provider {0} is unknown.";

  public static final String EXC_DEF_UNKNOWN_POSTPROC = "ERROR on measure {0}: the post-processor with key {1} is not defined in the Registry.";

  public static final String EXC_DEF_MISSING_EVALUATOR = "An evaluator must be defined in the properties of the post processor \"{0}\" with the key \"{1}\"";

  /**
   * The + joins literals only, so the compiler folds the pieces into one constant. The trailing
   * space in the middle piece keeps "evaluator" and "can" apart in the joined text.
   */
  public static final String EXC_DEF_NO_EVALUATOR_AND_NOT_ONE_UNDERLYING =
      "The post processor \"{0}\" with the key \"{1}\" must define an evaluator. The default evaluator "
          + "can only be applied if there is exactly one underlying measure, but underlyingMeasures = {2}";

  /**
   * Argument 2 is the registry key of the default evaluator. Here the joining space sits at the
   * start of the second piece, not at the end of the first.
   */
  public static final String EXC_DEF_NO_EVALUATOR_AND_DEFAULT_KEY_NOT_PRESENT = "The post processor \"{0}\" with the key \"{1}\" defines no evaluator."
      + " The default evaluator key \"{2}\" is not present in the Registry.";

  public static final String EXC_DEF_NO_UNDERLYING_MEASURE = "The post processor \"{0}\" with the key \"{1}\" defines no underlying measure.";

  public static final String EXC_DEF_UNKNOWN_COMP = "ERROR, the comparator with key {0} is not defined in the Registry.";

  public static final String EXC_LEVEL_PROPERTY = "The level {0} can not find its property {1} from the owning schema. The schema fields are: {2}";

  public static final String EXC_MEASURE_PROPERTY = "The measure {0} can not find its property {1} from the owning schema. The schema fields are: {2}";

  public static final String EXC_DEF_UNKNOWN_HIERARCHY = "ERROR, the hierarchy with key {0} is not defined in the Registry.";

  public static final String UNKNOWN_LEVEL_IN_HIER = "Unkown level {0} within hierarchy {1}";

  /**
   * Argument 0 is the slicer hierarchy. The text states that its first level is kept in the
   * partial storage rather than dropped.
   */
  public static final String SLICER_CANNOT_BE_OMITTED = "Hierarchy {0} is a slicer hierarchy and cannot be omitted from a partial storage scope. The first level will be included into the partial storage.";

  public static final String EXC_INSTANCIATING_FORMATTER = "Exception while instantiating the formatter {0} with the optional pattern {1}.";

  public static final String EXC_FORMATTING = "Exception while applying the formatter {0} on the value {1}.";

  public static final String EXC_UNKNOWN_HIERARCHY_TYPE = "Unknown hierarchy type : {0}. Supported values are : {1}.";

  public static final String EXC_UNKNOWN_LEVEL_TYPE = "Unknown level type : {0}. Supported values are : {1}.";

  /**
   * Argument 0 is the query being registered. The quoted context name is literal text and is not a
   * placeholder.
   */
  public static final String EXC_CONTINUOUS_QUERY_ON_FIXED_EPOCH =
      "Cannot register a continuous query when \"As of epoch\" context value is set. You must either remove it or not execute the query in real time : {0}.";

  public static final String EXC_CONTINUOUS_QUERY_NOT_REGISTERED = "Continuous query {0} cannot unregister from stream {1} since it was never registered";

  public static final String EXC_CONTINUOUS_QUERY_TRANSFORM = "Exception during transform in the continuous query: {0}";

  /**
   * Argument 0 is the query that could not be attached. The attempt limit it refers to is not part
   * of the text.
   */
  public static final String EXC_FAIL_REGISTRATION_ATTEMPT_LIMIT = "Failed to attach the continuous query after too many attempts. You should try to refresh the query: {0}";

  public static final String EXC_MANAGER_SCHEMA_ID = "There are 2 schemas with same id={0}. Only one is managed.";

  public static final String EXC_MANAGER_SCHEMA_AGENT = "Agent exception raised by schema {0} when manager changed its state.";

  public static final String EXC_MANAGER_STOP_SCHEMA = "Agent exception raised when schema {0} was closed by the manager.";

  public static final String EXC_MANAGER_DUPLICATED_PIVOT = "There are more than one activepivot instance with the same id {0}. Undesired configuration.";

  public static final String EXC_MANAGER_DUPLICATED_CATALOG = "There are at least 2 catalogs with same id {0}. Only one is managed.";

  public static final String EXC_MANAGER_MISSING_PIVOT = "Catalog {0}: The activepivot instance {1} is not contained is the manager.";

  public static final String INFO_MANAGER_CLEAR = "The ActivePivotManager is cleared.";

  public static final String EXC_SCHEMA_INIT = "The Schema s instance {0} was unable to properly initialize itself with the given parameters.";

  public static final String EXC_NULL_SCHEMA = "The schema instance is null";

  public static final String EXC_MISSING_PARTITIONING = "Unable to find partitioning for store {0}";

  public static final String EXC_MISSING_SELECTION_PARTITIONING = "Unable to find partitioning for selection {0}. Available selections are {1}.";

  /**
   * Has no placeholder. It reports adding values after the result iterator has been created.
   */
  public static final String EXC_CANNOT_ADD_VALUES = "Cannot add new values: result iterator already instantiated";

  public static final String EXC_PIVOT_ILLEGAL_STATE = "This action is forbidden at state -> {0}.";

  public static final String EXC_PIVOT_INIT = "The ActivePivot s instance {0} was unable to properly initialize itself with the given parameters.";

  public static final String INFO_PIVOT_CLEAR = "The ActivePivot instance [{0}] is cleared.";

  public static final String EXC_CLASSIFICATION_CALCULATOR_EXCEPTION = "The calculator has thrown an exception during the evaluation of the object: {0}";

  public static final String EXC_CLASSIFICATION_NULL_RESULTS = "The list of results at the exit of the calculator is NULL. Impossible to classify the object {0}.";

  /**
   * Arguments 0 to 3 are the field, the property, the contribution key and the contribution value.
   * The two result variants below add argument 4 for the calculator result.
   */
  public static final String EXC_CLASSIF_BASE_FAILED_INTROSPECTION =
      "Classification failure for field \"{0}\": the property \"{1}\" failed introspecting the contribution value."
          + "\\nContribution key: \"{2}\", Contribution value: \"{3}\".";

  public static final String EXC_CLASSIF_BASE_NULL_VALUE = "Classification failure for field \"{0}\": the mandatory property \"{1}\" is not found."
      + "\\nContribution key: \"{2}\", Contribution value: \"{3}\".";

  public static final String EXC_CLASSIF_RESULT_FAILED_INTROSPECTION = "Classification failure for field \"{0}\": the property \"{1}\" failed introspecting "
      + "the contribution value.\\nContribution key: \"{2}\", Contribution value: \"{3}\", Calculator result: \"{4}\".";

  public static final String EXC_CLASSIF_RESULT_NULL_VALUE = "Classification failure for field \"{0}\": the mandatory property \"{1}\" is not found."
      + "\\nContribution key: \"{2}\", Contribution value: \"{3}\", Calculator result -> {4}.";

  /**
   * The object variants name a level rather than a field and take only three arguments, with the
   * contribution value as argument 2.
   */
  public static final String EXC_CLASSIF_OBJECT_FAILED_INTROSPECTION =
      "Classification failure for level \"{0}\": the property \"{1}\" failed introspecting the contribution value"
          + ".\\nContribution value: \"{2}\".";

  public static final String EXC_CLASSIF_OBJECT_NULL_VALUE = "Classification failure for level \"{0}\": the property \"{1}\" returns a null instance."
      + "\\nContribution value: \"{2}\".";

  public static final String EXC_AXIS_TYPE_MISMATCH = "Type does not match.";

  /**
   * Arguments run member, parent axis member, then hierarchy. So ("2024", "AllMember", "Time")
   * reads: The member 2024 was not found in the children of the axis member AllMember in hierarchy
   * Time.
   */
  public static final String EXC_AXIS_NO_SUCH_MEMBER = "The member {0} was not found in the children of the axis member {1} in hierarchy {2}.";

  public static final String EXC_INIT_PP = "PostProcessor {0}: an exception occurred during initialization with the following properties {1}";

  public static final String EXC_PP_EVALUATION = "An exception occurred during evaluation of post-processed measure {0} on location {1}";

  public static final String EXC_PP_DUPLICATE_NAME = "Trying to add a new post-processed measure but measure name already exists : {0}";

  public static final String EXC_ADDITIONAL_MEASURE_POLYMORPHIC = "Additional measures are not supported on polymorphic cubes : {0}";

  public static final String EXC_AGGFUN_ILLEGAL_ARG = "Illegal argument in aggregation function : {0}.";

  public static final String EXC_AGGFUN_NULL_ARG = "Null argument in aggregation function : {0}.";

  /**
   * Arguments 0 and 1 are the two vector lengths, and the square brackets are plain text. So (4,
   * 3) gives "Vectors must be same length - current: [4] input: [3]."
   */
  public static final String EXC_AGGFUN_VECTOR_SIZE_MISMATCH = "Vectors must be same length - current: [{0}] input: [{1}].";

  public static final String EXC_AGGFUN_UNEXPECTED_INCONSISTENCY = "Unexpected inconsistency in aggregation function: {0}.";

  public static final String EXC_STORAGE_CONTRIBUTION = "An exception has been raised during a contribution task.";

  public static final String EXC_STORAGE_MERGE = "An exception has been raised during a merge task.";

  public static final String EXC_STORAGE_AGGREGATORS_RETRIEVAL = "An exception has been raised when retrieving aggregators.";

  public static final String EXC_STORAGE_CLEARING = "An exception has been raised when clearing the aggregator storage";

  public static final String EXC_STORAGE_OBJECT_NOT_FOUND = "Can not find {0} in aggregatorMap.";

  public static final String EXC_STORAGE_MERGE_REMOVAL = "Removal issue during merging 2 cubes.";

  public static final String EXC_STORAGE_MERGE_NOT_SUPPORTED = "Could not merge a cube of type {0}.";

  public static final String EXC_STORAGE_UNCONSISTENCIES = "Inconsistencies have been encountered inside the aggregator storage.";

  public static final String EXC_STORAGE_CACHE_EXCEPTION = "An exception has been raised by the cache of aggregators.";

  public static final String EXC_STORAGE_AGGREGATORS_REMOVAL = "Trying to disaggregate from empty row: {0}";

  /**
   * Argument 0 is printed last, after arguments 1 and 2. So ("p", "c", "s") gives "Trying to
   * disaggregate an unknown point (contribution c on s): p".
   */
  public static final String EXC_STORAGE_AGGREGATORS_REMOVAL_UNKNOWN_POINT = "Trying to disaggregate an unknown point (contribution {1} on {2}): {0}";

  public static final String EXC_STORAGE_AGGREGATORS_REMOVAL_TOO_MANY = "Trying to disaggregate too many contributions: {0}";

  public static final String EXC_STORAGE_REGISTER_PARTIAL_PROVIDERS = "Partial providers must be registered on the base once and for all.";

  public static final String EXC_STORAGE_UNEXPECTED_PARTITIONING = "Unexpected partitioning {0}";

  public static final String WARN_STORAGE_NUMA_POOLS = "Incompatible transaction pools for bitmap partition {0} and datastore partition {1}.";

  public static final String EXC_INVALID_LICENSE_OPS = "Atoti cannot perform the operation because its license is not valid.";

  public static final String EXC_PARSING_STRING = "Unable to parse the string formula. Error found on the parameter: {0}.";

  public static final String EXC_MEMBER_VALIDATION = "Formula <{0}>: impossible to identify member: <{1}>";

  public static final String EXC_SUBFORMULA_EXPRESSION = "Formula <{0}> impossible to create sub-formula <{1}>";

  /**
   * Takes the operator, its operand count and the count actually accumulated. So ("+", 2, 1)
   * gives: the operator + takes 2 operands but the current number of evaluated operands
   * accumulated is 1.
   */
  public static final String EXC_WRONG_NO_OPERANDS = "Formula evaluation exception: "
      + "the operator {0} takes {1} operands but the current number of evaluated operands accumulated is {2}.";

  /**
   * Argument 0 is the number of results left and argument 1 the formula. So (3, "a+b") starts "3
   * results was found", and the joining spaces sit at the end of each piece.
   */
  public static final String EXC_WRONG_NO_RESULTS =
      "{0} results was found at the end of the dynamic formula evaluation it should be only one. "
          + "Please review your formula: {1}";

  /**
   * When MessageFormat formats a number argument, it applies locale grouping. An Integer limit of
   * 1000 therefore prints as "1,000" under an English locale, and the same applies to the queries
   * pattern below.
   */
  public static final String EXC_TRANSACTION_EXECUTORS_EXCEEDED = "The number of transaction executors exceed the allowed size of {0}";

  public static final String EXC_QUERIES_EXECUTORS_EXCEEDED = "The number of queries executors exceed the allowed size of {0}";

  public static final String EXC_CFG_NO_FIELD = "No input field identified.";

  public static final String EXC_CFG_MULT_FIELD_HIER = "Multiple fields on the same hierarchy are not supported.";

  public static final String EXC_NULL_DISCR_VALUE = "Null discriminator values are not supported.";

  public static final String EXC_COLLEC_DISCR_VALUE = "Collection<?> type discriminator values are not supported";

  public static final String EXC_DISCR_EXPAND = "An exception occurred while expanding the locations.";

  public static final String EXC_CFG_NOT_FOUND = "One of the fields from {0} was not found in the cube {1}";

  public static final String EXC_UNEXPECTED_COL_TYPE = "Unexpected column type {0}, expected {1}.";

  public static final String EXC_COLMGR_SETUP_FAILURE = "Failure when setting up the column manager.";

  public static final String EXC_SWAPMGR_INSTANTIATION = "Failure when instantiating swap manager with plugin key {0}.";

  public static final String EXC_NULL_DEFAULT_DISCRIMINATOR = "In analysis hierarchy {0} the levels must define a non null default discriminator.";

  public static final String EXC_RESERVED_DEFAULT_DISCRIMINATOR = "A default discriminator in Analysis Hierarchy {0} tried to reuse a reserved keyword: {1}.";

  /**
   * Argument 1 lists the dependencies of the component named by argument 0. A collection passed
   * there prints through its toString.
   */
  public static final String EXC_REBUILD_FAILED =
      "Rebuild of component {0} failed because previous transaction is not finished. Dependencies are: {1}.";

  public static final String S2P_TRANS_IMPACT_EXC = "Error while computing the impact of the following transaction on the Stream2Position measure: {0}";

  public static final String NO_DATASTORE = "[Schema {0}]: No datastore is defined. Create a generic datastore ";

  public static final String EXC_NO_UNDERLYING_PIVOT = "[{0}]: unable to retrieve the underlying pivot: {1}";

  public static final String EXC_HIERARCHY_CONTRIBUTION = "Error with hierarchy {0}";

  public static final String EXC_DIMENSION_CONTRIBUTION = "Error with dimension {0}";

  public static final String EXC_CUBE_CONTRIBUTION = "Error with cube {0}";

  /**
   * Arguments run hierarchy, cube, condition, then a detail placed after a colon. The warning
   * below takes the same four arguments but puts the detail after a sentence saying the hierarchy
   * stays not factless.
   */
  public static final String EXC_FACTLESS_HIERARCHY =
      "We were unable to make the hierarchy {0} of cube {1} factless because of condition {2}: {3}";

  public static final String WARNING_FACTLESS_HIERARCHY =
      "We were unable to make the hierarchy {0} of cube {1} factless because of condition {2}. This hierarchy will not be factless {3}";

  /**
   * Only argument 0 is filled, and it names the hierarchy. The rest of the joined text explains
   * where the schema's base store lies in the store tree.
   */
  public static final String EXC_FACTLESS_BASE_STORE = "The hierarchy {0} cannot be factless because it needs to have access to the base store of the schema: "
      + "in the stores tree, the base store of the schema is the highest common ancestor of the stores the levels are on.";

  /**
   * Arguments run hierarchy, plugin key, then cube, and the warning below uses the same order. The
   * space after "pluginKey=" is literal text.
   */
  public static final String EXC_FACTLESS_ANALYSIS_HIERARCHY = "Analysis hierarchy cannot be factless: {0} (pluginKey= {1}) cube {2}";

  public static final String WARNING_FACTLESS_ANALYSIS_HIERARCHY =
      "If the analysis hierarchy {0} (pluginKey= {1}) of cube {2} uses introspection and needs to be factless "
          + "then its levels have to be declared in the hierarchy description. Otherwise declare this hierarchy as not factless.";

  public static final String EXC_UNKNOWN_FIELD_FOR_LEVEL = "Cannot find selection field {0} for the level {1}. Available fields in the selection are {2}";

  /**
   * Argument 0 is the filtered cube condition. The text rejects a condition that spans several
   * listeners.
   */
  public static final String EXC_INVALID_CONDITION = "The filtered cube condition {0} is on multiple listeners. This is not supported.";

  public static final String EXC_CONTRIBUTION = "Interrupted contribution task";

  public static final String CONFIG_ALL_MEMBERS_ANALYSIS_HIERARCHY = "The Analysis Hierarchy {0} must have all member enabled";

  public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN = "Impossible to create calculated drillthrough columns because the plugin {0} is not defined.";

  public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN_VALUE = "Impossible to create a calculated drillthrough column because the plugin value {0} is not defined.";

  public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN = "Impossible to create calculated drillthrough column set because the plugin {0} is not defined.";

  public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN_VALUE = "Impossible to create a calculated drillthrough column set because the plugin value {0} is not defined.";

  /**
   * The three literal pieces fold into a single compile-time constant. Argument 0 is the class
   * name of the context value whose clone did not compare equal, and the parentheses after equals
   * and hashCode are plain text.
   */
  public static final String EXC_CONTEXT_VALUE_CLONE_NOT_EQUALS =
      "Non-compliant context value : the clone of a context value " +
      "should be equal to the value it was cloned from. " +
      "Please check equals() and hashCode() methods in the class {0}.";
}
