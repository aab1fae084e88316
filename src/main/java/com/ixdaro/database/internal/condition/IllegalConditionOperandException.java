package com.ixdaro.database.internal.condition;

/** Exception thrown when trying to pass an incorrect type of operand to a {@link ICondition}. */
public class IllegalConditionOperandException extends IllegalArgumentException {

  /**
   * This is fixed so that serialized instances stay compatible as long as the class shape does not
   * change.
   */
  private static final long serialVersionUID = -5205741263112644058L;

  /**
   * Constructs the {@link IllegalConditionOperandException}.
   *
   * @param message message to send
   */
  public IllegalConditionOperandException(final String message) {
    super(message);
  }

  /**
   * Constructs a {@link IllegalConditionOperandException}.
   *
   * @param message message to send
   * @param cause Throwable to source the message
   */
  public IllegalConditionOperandException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs a {@link IllegalConditionOperandException}.
   *
   * @param operand the illegal operand
   * @param expectedClass the expected class
   */
  public IllegalConditionOperandException(
      final Object operand, final Class<?> expectedClass) {
    this(createMessage(operand, expectedClass));
  }

  /**
   * Constructs a {@link IllegalConditionOperandException}.
   *
   * @param operand the illegal operand
   * @param expectedClass the expected class
   * @param cause Throwable to source the message
   */
  public IllegalConditionOperandException(
      final Object operand, final Class<?> expectedClass, final Throwable cause) {
    this(createMessage(operand, expectedClass), cause);
  }

  /**
   * Create a message for an {@link IllegalConditionOperandException}.
   *
   * @param operand the illegal operand
   * @param expectedClass the expected class
   * @return The generated message
   */
  private static String createMessage(final Object operand, final Class<?> expectedClass) {
    // A null operand gets its own message because it has no class to report; expectedClass must
    // not be null in either branch.
    if (operand == null) {
      return "Query condition operand is null, should not be null and of type "
          + expectedClass.getSimpleName()
          + ".";
    } else {
      // The operand is concatenated through toString, so a large operand produces a message of the
      // same size.
      return "Query condition operand '"
          + operand
          + "' is of the wrong type, is "
          + operand.getClass().getSimpleName()
          + " but should be "
          + expectedClass.getSimpleName()
          + ".";
    }
  }
}
