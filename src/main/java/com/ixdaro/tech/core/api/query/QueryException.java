package com.ixdaro.tech.core.api.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.log.MessageUtil;

/**
 * {@link Exception} to be thrown when an error occurs during a query execution.
 */
public class QueryException extends IxdaRoException {

  private static final long serialVersionUID = -8373509476258807047L;

  /**
   * Query at the source of the problem.
   */
  private final IQuery<?> query;

  /**
   * Constructor.
   *
   * @param query Query at the source of the problem
   */
  public QueryException(IQuery<?> query) {
    // The message is the query's own description, so a null query fails here with a
    // NullPointerException before any field is set.
    super(query.toString());
    this.query = query;
  }

  /**
   * Constructor.
   *
   * @param query Query at the source of the problem
   * @param message The detail message.
   */
  public QueryException(IQuery<?> query, String message) {
    // Delegates with appendQueryToMessage set to true, so the final message reads "message :
    // query".
    this(query, true, message);
  }

  /**
   * Constructor.
   *
   * @param query Query at the source of the problem
   * @param throwable The thrown exception
   */
  public QueryException(IQuery<?> query, Throwable throwable) {
    // With appendQueryToMessage true, the message is only the query description; the cause's
    // message is not used.
    this(query, true, throwable);
  }

  /**
   * Constructor.
   * 
   * @param query Query at the source of the problem
   * @param message Detail message
   * @param throwable Cause.
   */
  public QueryException(IQuery<?> query, final String message, final Throwable throwable) {
    this(query, true, message, throwable);
  }

  /**
   * Constructor.
   * <p>
   * Instantiates the message from the template and the parameters using
   * {@link MessageUtil#formMessage}
   *
   * @param query Query at the source of the problem
   * @param messageTemplate Template of the detail {@link String} message
   * @param messageParameters Message parameters that complete the detail message template
   */
  public QueryException(IQuery<?> query, final String messageTemplate,
      final Object... messageParameters) {
    // The template is formatted first, then the query description is appended after " : ".
    this(query, true, MessageUtil.formMessage(messageTemplate, messageParameters));
  }

  /**
   * Constructor.
   * <p>
   * Instantiates the message and the parameters using {@link MessageUtil#formMessage}
   *
   * @param query Query at the source of the problem
   * @param throwable Cause.
   * @param messageTemplate Template of the detail {@link String} message
   * @param messageParameters Message parameters that complete the detail message template
   */
  public QueryException(IQuery<?> query, final Throwable throwable, final String messageTemplate,
      final Object... messageParameters) {
    this(
        query,
        true,
        MessageUtil.formMessage(messageTemplate, messageParameters),
        throwable);
  }

  /**
   * Gets the query at the source of the problem
   * 
   * @return The query at the source of the problem
   */
  public IQuery<?> getQuery() {
    return query;
  }

  /**
   * Constructor whose message is the query description, or empty if the query is not appended.
   *
   * @param query Query at the source of the problem
   * @param appendQueryToMessage whether the query is added to the message
   * @param throwable Cause.
   */
  public QueryException(IQuery<?> query, final boolean appendQueryToMessage,
      final Throwable throwable) {
    // When the query is not appended, the message is an empty string rather than null.
    super(appendQueryToMessage ? query.toString() : "", throwable);
    this.query = query;
  }

  /**
   * Constructor.
   *
   * @param query Query at the source of the problem
   * @param appendQueryToMessage whether the query is added to the message
   * @param message Detail message
   */
  public QueryException(IQuery<?> query, final boolean appendQueryToMessage,
      final String message) {
    // The query is read only when it is appended, so a null query passes here when
    // appendQueryToMessage is false.
    super(appendQueryToMessage ? message + " : " + query.toString() : message);
    this.query = query;
  }

  /**
   * Constructor.
   *
   * @param query Query at the source of the problem
   * @param appendQueryToMessage whether the query is added to the message
   * @param message Detail message
   * @param throwable Cause.
   */
  public QueryException(IQuery<?> query, final boolean appendQueryToMessage,
      final String message, final Throwable throwable) {
    // For example, message "bad filter" with appending gives "bad filter : " followed by the
    // query's toString().
    super(appendQueryToMessage ? message + " : " + query.toString() : message, throwable);
    this.query = query;
  }

  /**
   * Constructor with a formatted message.
   *
   * @param query Query at the source of the problem
   * @param appendQueryToMessage whether the query is added to the message
   * @param messageTemplate Template of the detail {@link String} message
   * @param messageParameters Message parameters that complete the detail message template
   */
  public QueryException(IQuery<?> query, final boolean appendQueryToMessage,
      final String messageTemplate, final Object... messageParameters) {
    // Formatting happens before delegation, so the template and its parameters never reach the
    // appended-query logic separately.
    this(query, appendQueryToMessage, MessageUtil.formMessage(messageTemplate, messageParameters));
  }

  /**
   * Constructor with a formatted message and a cause.
   *
   * @param query Query at the source of the problem
   * @param appendQueryToMessage whether the query is added to the message
   * @param throwable Cause.
   * @param messageTemplate Template of the detail {@link String} message
   * @param messageParameters Message parameters that complete the detail message template
   */
  public QueryException(IQuery<?> query, final boolean appendQueryToMessage,
      final Throwable throwable, final String messageTemplate, final Object... messageParameters) {
    this(
        query,
        appendQueryToMessage,
        MessageUtil.formMessage(messageTemplate, messageParameters),
        throwable);
  }
}
