/*
 * Gathers the message patterns for transaction failures and warnings in one place, plus a helper
 * that returns a java.util.logging Logger named after a class. Most patterns begin with a
 * bracketed transaction manager label at {0}. The private constructor keeps the class from being
 * instantiated.
 */
package com.ixdaro.activepivot.core.intf.internal.logging;

import java.util.logging.Logger;

/** Class to centralize strings to be put in different Logger */
public class MessagesTransactions {

  // LOGGER
  public static final String EXC_COMMIT_TRANSACTION =
      "The commit of transaction #{0} has failed.";
  /**
   * {0} is the state in which the operation was refused.
   */
  public static final String EXC_TRANSACTION_STATE =
      "The transaction operation cannot be performed in the " + "current state: {0}.";
  public static final String EXC_TRANSACTION =
      "[Transaction manager: {0}]" + " The transaction manager has encountered an unexpected "
          + "behavior while processing the transaction: {1}.";
  /**
   * Only {0} is filled; the rest is fixed text.
   */
  public static final String EXC_TRANSACTION_NOT_STARTED =
      "[Transaction manager: {0}] ERROR:" + " You must start a transaction " + " before doing any action.";
  public static final String EXC_TRANSACTION_UNSUCCESSFULLY_STARTED =
      "[Transaction manager: {0}]" + " The transaction couldn't be started because of an underlying "
          + "exception.";
  /**
   * The pattern takes only {0}; it states that the running transaction must be committed or rolled
   * back before another starts.
   */
  public static final String EXC_TRANSACTION_ALREADY_EXISTS =
      "[Transaction manager: {0}] "
          + "Cannot start transaction because a transaction already exists. "
          + "You must first commit or rollback the current transaction.";
  /**
   * The message tells the caller that rollback is the required next step after a failed prepare.
   */
  public static final String EXC_TRANSACTION_PREPARE =
      "[Transaction manager: {0}]"
          + " Prepare commit operation failed because an exception has been raised.\\n "
          + "You must now rollback the transaction.";
  public static final String EXC_TRANSACTION_COMMIT_NO_DATABASE =
      "[Transaction manager: {0}]" + " The ActivePivot Schema transaction is being committed without "
          + "a database version being provided.";
  /**
   * This pattern and EXC_TRANSACTION_ROLLBACK take only {0} and state that the component may now
   * be inconsistent.
   */
  public static final String EXC_TRANSACTION_COMMIT =
      "[Transaction " + "manager: {0}]" + " FATAL ERROR raised ->"
          + " An exception was raised " + "during the commit.\\n "
          + "The component was possibly left in an inconsistent state.";
  public static final String EXC_TRANSACTION_ROLLBACK =
      "[Transaction " + "manager: {0}]" + " FATAL ERROR raised -> An exception was raised " + "during the rollback.\\n "
          + "The component was possibly left in an " + "inconsistent state.";
  /**
   * Three arguments: the schema at {0}, the transaction number at {1} and the epoch at {2}.
   */
  public static final String WARN_NO_PIVOT =
      "[Schema {0}]:"
          + " Found 0 ActivePivot when committing transaction"
          + " #{1} for epoch {2}";

  /** Extract the logger for the given class. */
  public static Logger getLogger(final Class<?> clazz) {
    // A null class throws NullPointerException from getName.
    return Logger.getLogger(clazz.getName());
  }

  private MessagesTransactions() {
    // Not instantiable
  }
}
