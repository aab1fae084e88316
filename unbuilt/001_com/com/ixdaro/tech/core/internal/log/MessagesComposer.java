/*
 * Holds shared message texts as constants. Those with numbered placeholders such as {0} are
 * patterns for MessageFormat, as used by MessageUtil.formMessage, which fills each index from the
 * argument at that position. The private constructor keeps the class from being instantiated.
 */
package com.ixdaro.tech.core.internal.log;

/**
 * Static message constants for creating dynamic formatted strings with proper substitutions.
 *
 */
public final class MessagesComposer {

  /********************
   * Factory messages *
   *******************/

  public static final String CONST_SETUP_ERR = "Could not setup factory constructors.";
  /**
   * Placeholder indexes start at zero: the first argument fills {0}, the class, and the second
   * fills {1}.
   */
  public static final String DEF_CONST_ERR = "An error occurred retrieving the default constructor for {0}, params={1}";
  public static final String TYPE_INST_ERR = "Factory instantiation error for {0} with params {1}";
  public static final String NO_CONST_MATCHING_PARAMS = "No constructor found for {0} with params {1}";

  /*************************
   * AbstractStringPlugins *
   ************************/

  public static final String CLASS_NO_CONTRIBUTION = "The following class did not bring any contribution to the Registry: {0}";
  /**
   * Argument order matters here: {0} is the item replaced and {1} the one taking its place.
   */
  public static final String REPLACE_CONTRIB = "Replacing {0} with {1}";
  public static final String UNSUPPORTED_CONTRIB = "Unsupported contribution: {0}";


  /****************
   * JAVA MESSAGE *
   ****************/

  public static final String EXC_PROP_EXPRESSION = "Illegal property expression: {0}.";
  public static final String EXC_INT_EXPRESSION = "Cannot parse integer expression: {0}.";
  public static final String EXC_CONTINUOUS_QUERY_STOP = "An exception has been raised when stopping the continuous query {0}.";
  /**
   * MessageFormat treats a single quote as a quoting mark, so an apostrophe added to any of these
   * patterns must be doubled to print.
   */
  public static final String EXC_UNSUPPORTED_CONTINUOUS_QUERY = "The continuous query of type {0} is not implemented. You must register the corresponding extended plugin value of interface: {1}.";
  public static final String EXC_CONTINUOUS_QUERY_SAME_NAME = "The continuous query with the name {0} is already registered.";
  public static final String EXC_CONTINUOUS_QUERY_REGISTRATION = "Unable to register the continuous query {0} because an exception was raised.";
  public static final String EXC_EMPTY_PLUGIN = "The extended plugin associated with {0} does not exist or is empty.";
  /**
   * Takes three arguments: the unknown type, its owner, then the known types.
   */
  public static final String EXC_NO_FACTORY_FOUND = "Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.";
  /**
   * {2} is a count, and MessageFormat formats numbers with locale grouping, so 1200 may print as
   * 1,200.
   */
  public static final String EXC_INJECT_EP_FACTORY_USED = "Extended plugin {0} for {1} is being injected with properties, but the underlying factory has already been used {2} times.";
  public static final String EXC_FILTER_NOT_COMPARABLE = "Cannot use comparison condition {0} with non comparable input object {1}.";
  public static final String EXC_FILTER_FAILED_COMPARISON = "Failed comparison of input {0} in condition {1}.";
  public static final String EXC_NOT_SINGLE_CONDITION = "A NOT condition must contain exactly one sub-condition.";

  // AGENT
  public static final String EXC_WRONG_STATE_AGENT = "Invalid agent state: expected {0} but actually is {1}.";
  /**
   * {2} receives the states the transition is allowed to start from.
   */
  public static final String EXC_AGENT_ILLEGAL_TRANSITION = "Agent illegal state transition detected: trying to change from {0} to {1} but the authorized previous states are {2}.";
  public static final String EXC_AGENT_TRANSITION = "State transition {0} => {1} failed because of an internal exception.";

  // FORMATTING
  public static final String EXC_FORMATTING = "Error formatting {0} with {1} on measure {2}";

  // DATA STREAM/ PARSING EXCEPTIONS
  public static final String EXC_PARSING = "Parsing of char sequence failed: {0}";
  /**
   * {0} is the text that failed and {1} the date pattern that was tried.
   */
  public static final String EXC_DATE_PARSING = "Date parsing of char sequence {0} failed. Date pattern was {1}.";
  public static final String EXC_NOT_EXPECTED_DATE = "Not expected date type ({0}). The value is {1}.";
  public static final String EXC_PARSE_VECTOR_LENGTH = "Parsing error: unexpected vector length. Expected {0} but actually is {1}";
  /**
   * The escaped double quotes put literal quote marks around the sequence, and MessageFormat
   * leaves them as they are, unlike apostrophes.
   */
  public static final String EXC_PARSE_VECTOR_AT_INDEX = "Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.";

  public static final String MAPPED_TUPLE_NULL_TUPLE = "The tuple in a mapped tuple cannot be null.";
  public static final String MAPPED_TUPLE_NULL_FACTORY = "The factory in a mapped tuple cannot be null.";


  private MessagesComposer() {
    // Utility class
  }

}
