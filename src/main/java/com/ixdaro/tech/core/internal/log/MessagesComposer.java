/*
 * Collects message templates for logging and exception messages, plus a helper that fetches a JDK
 * logger by class name. The templates are java.text.MessageFormat patterns whose {0}, {1} and {2}
 * placeholders are filled in argument order, for instance by MessageUtil.formMessage, which
 * returns the raw template if formatting throws. None of these templates contains a single quote;
 * adding one would need it doubled, because MessageFormat treats a lone apostrophe as an escape
 * and would print any placeholder after it literally.
 */
package com.ixdaro.tech.core.internal.log;

import java.util.logging.Logger;

/**
 * Messages composer for logging and exception message.
 *
 * <p>Holds message templates shared by several classes.
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public final class MessagesComposer {

  /** Name of the composer logger. */
  @Deprecated(forRemoval = true, since = "6.1.11")
  public static final String LOGGER_NAME = "atoti.composer";

  /**
   * Private so the class is never instantiated.
   */
  private MessagesComposer() {
    // Private constructor, this class only holds constants and static methods.
  }

  /**
   * Has no placeholder, so any arguments passed when formatting it are ignored and the text is
   * used as is.
   */
  public static final String CONST_SETUP_ERR = "Could not setup factory constructors.";

  /**
   * Has two placeholders; if only one argument is supplied, MessageFormat leaves {1} in the output
   * as literal text.
   */
  public static final String DEF_CONST_ERR =
      "An error occurred retrieving the default constructor for {0}, params={1}";

  public static final String TYPE_INST_ERR = "Factory instantiation error for {0} with params {1}";

  public static final String NO_CONST_MATCHING_PARAMS =
      "No constructor found for {0} with params {1}";

  public static final String CLASSPATH_PROVIDER_ERROR =
      "The classpath annotation provider failed to initialize scanning packages {0}";

  public static final String CLASS_NO_CONTRIBUTION =
      "The following class did not bring any contribution to the Registry: {0}";

  public static final String CLASS_INTROSPECT_ERROR = "Could not introspect classes from {0}";

  public static final String CLASS_JAR_INTROSPECT_ERROR =
      "Could not introspect class {0} from {1}.";

  /**
   * A one-placeholder template: formatting it with the argument "com.example" gives "Error
   * scanning classes in package: com.example".
   */
  public static final String PACKAGE_SCAN_ERROR = "Error scanning classes in package: {0}";

  public static final String FILE_SCAN_ERROR = "Error scanning file: {0}";

  public static final String REPLACE_CONTRIB = "Replacing {0} with {1}";

  public static final String UNSUPPORTED_CONTRIB = "Unsupported contribution: {0}";

  public static final String IMPL_CLASS_NOT_FOUND =
      "Could not determine AtotiType implementation class for {0}";

  public static final String PLUGIN_IMPL_CLASS_NOT_FOUND =
      "Could not determine AtotiPlugin implementation class for {0}";

  public static final String EXT_PLUGIN_IMPL_CLASS_NOT_FOUND =
      "Could not determine AtotiExtendedPlugin implementation class for {0}";

  public static final String EXC_PROP_EXPRESSION = "Illegal property expression: {0}.";

  public static final String EXC_INT_EXPRESSION = "Cannot parse integer expression: {0}.";

  public static final String RO_PROPERTY = "Property does not define a setter and is read-only: {0}.";

  public static final String EXC_RECOMPILE_PROP = "Compiled properties cannot be recompiled.";

  public static final String EXC_UNSUPPORTED_QUERY =
      "WRONG QUERY: The query of type {0} is unsupported. Queries supported are contained in: {1}.";

  public static final String EXC_CONTINUOUS_QUERY_STOP =
      "An exception has been raised when stopping the continuous query {0}.";

  public static final String EXC_UNSUPPORTED_ATTACHED_QUERY =
      "The attached query of type {0} is not supported. You must register the corresponding extended plugin value of interface: {1}.";

  public static final String EXC_UNSUPPORTED_CONTINUOUS_QUERY =
      "The continuous query of type {0} is not implemented. You must register the corresponding extended plugin value of interface: {1}.";

  public static final String EXC_CONTINUOUS_QUERY_SAME_NAME =
      "The continuous query with the name {0} is already registered.";

  public static final String EXC_CONTINUOUS_QUERY_REGISTRATION =
      "Unable to register the continuous query {0} because an exception was raised.";

  public static final String UNKNOWN_STATISTIC_ENABLE =
      "Cannot enable statistic, the following statistic is unknown: {0}.";

  public static final String UNKNOWN_STATISTIC_DISABLE =
      "Cannot disable statistic, the following statistic is unknown: {0}.";

  public static final String UNKNOWN_STATISTIC_RETRIEVAL =
      "Cannot retrieve statistic, the following statistic is unknown: {0}.";

  public static final String EXC_STATISTIC_RETRIEVAL =
      "An exception occurred when retrieving the following statistic: {0}.";

  public static final String SAME_NAME_EXC_JMX_REGISTER =
      "A MBean with the same name {0} already exist in server {1}";

  public static final String EXC_JMX_REGISTER = "Issue while registering MBean {0} in server {1}";

  public static final String EXC_JMX_UNREGISTER =
      "Issue while unregistering MBean {0} from server {1}";

  public static final String EXC_JMX_INVOKE =
      "An exception occurred when invoking {0} with parameters {1} on MBean {2}.";

  public static final String EXC_EMPTY_PLUGIN =
      "The extended plugin associated with {0} does not exist or is empty.";

  public static final String EXC_NO_FACTORY_FOUND =
      "Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.";

  /**
   * Numeric arguments go through locale number formatting, so a usage count of 1234 renders as
   * "1,234 times" in an English locale.
   */
  public static final String EXC_INJECT_EP_FACTORY_USED =
      "Extended plugin {0} for {1} is being injected with properties, but the underlying factory has already been used {2} times.";

  public static final String EXC_FILTER_ACCESSOR_FAILED =
      "An error occurred when applying the accessor {0} to the input object {1}.";

  public static final String EXC_FILTER_NOT_COMPARABLE =
      "Cannot use comparison condition {0} with non comparable input object {1}.";

  public static final String EXC_FILTER_FAILED_COMPARISON =
      "Failed comparison of input {0} in condition {1}.";

  public static final String EXC_NOT_SINGLE_CONDITION =
      "A NOT condition must contain exactly one sub-condition.";

  public static final String EXC_WRONG_STATE_AGENT =
      "Invalid agent state: expected {0} but actually is {1}.";

  public static final String EXC_AGENT_ILLEGAL_STATE = "Agent illegal state : {0}.";

  /**
   * Takes three arguments; {2} receives whatever is passed as the authorized previous states,
   * shown through its toString unless it is a number or date.
   */
  public static final String EXC_AGENT_ILLEGAL_TRANSITION =
      "Agent illegal state transition detected: trying to change from {0} to {1} but the authorized previous states are {2}.";

  public static final String EXC_AGENT_TRANSITION =
      "State transition {0} => {1} failed because of an internal exception.";

  public static final String EXC_FORMATTING = "Error formatting {0} with {1} on measure {2}";

  public static final String EXC_PARSING = "Parsing of char sequence failed: {0}";

  public static final String EXC_DATE_PARSING =
      "Date parsing of char sequence {0} failed. Date pattern was {1}.";

  public static final String EXC_NOT_EXPECTED_DATE =
      "Not expected date type ({0}). The value is {1}.";

  /**
   * Integer lengths pass through number formatting, so expected 3 and actual 4 give "Expected 3
   * but actually is 4".
   */
  public static final String EXC_PARSE_VECTOR_LENGTH =
      "Parsing error: unexpected vector length. Expected {0} but actually is {1}";

  /**
   * The backslash-escaped double quotes are Java string escapes only; MessageFormat treats double
   * quotes as ordinary characters, so the sequence appears in quotes in the final text.
   */
  public static final String EXC_PARSE_VECTOR_AT_INDEX =
      "Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.";

  /**
   * This message and the next take no arguments and read the same whether or not they are passed
   * through formatting.
   */
  public static final String MAPPED_TUPLE_NULL_TUPLE = "The tuple in a mapped tuple cannot be null.";

  public static final String MAPPED_TUPLE_NULL_FACTORY =
      "The factory in a mapped tuple cannot be null.";

  /**
   * Utility sugar to have a {@link Logger} instance.
   *
   * @param klass the class whose name is used as logger name
   * @return the logger
   */
  public static Logger getLogger(final Class<?> klass) {
    // Resolves the logger registered under the class's fully qualified name, so calls for the same
    // class reach the logger configured under that name; a null class throws NullPointerException.
    return Logger.getLogger(klass.getName());
  }
}
