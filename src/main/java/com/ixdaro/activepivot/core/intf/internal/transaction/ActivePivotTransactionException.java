package com.ixdaro.activepivot.core.intf.internal.transaction;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * A transaction has not been committed properly.
 *
 */
public class ActivePivotTransactionException extends IxdaRoException {

	/**
	 * Defines a unique identifier for a serializable class.
	 */
	private static final long serialVersionUID = 60109L;

	/**
	 * Constructs a new exception with {@code null} as its detail message.
	 */
	public ActivePivotTransactionException() {
		// Both message and cause stay null; use the message-key constructors when the text should
		// come from the resource bundle.
		super();
	}

	/**
	 * Constructs a new exception, filling in the messageFormat from {@code messageKey}. If {@code
	 * parameters} are provided, the message of this exception will be {@code messageFormat}
	 * completed with {@code parameters}.
	 *
	 * @param messageKey the key to identify the messageFormat in the Ressource Bundle
	 * @param parameters the parameters to complete the messageFormat
	 */
	public ActivePivotTransactionException(String messageKey, Object... parameters) {
		// The message key is looked up in the resource bundle and the parameters fill its
		// placeholders, so their order must match the format.
		super(messageKey, parameters);
	}

	/**
	 * Constructs a new exception with the specified detail message. The cause is not initialised,
	 * and may subsequently be initialised by a call to {@link #initCause}.
	 *
	 * @param message the detail message. The detail message is saved for later retrieval by the
	 *     {@link #getMessage()} method.
	 */
	public ActivePivotTransactionException(String message) {
		// The message is used as given, with no resource bundle lookup, unlike the key-based
		// constructors.
		super(message);
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message of <tt>(cause==null
	 * ? null : cause.toString())</tt> (which typically contains the class and detail message of
	 * <tt>cause</tt>). This constructor is useful for exceptions that are little more than wrappers
	 * for other throwables (for example, {@link PrivilegedActionException}).
	 *
	 * @param cause the cause (which is saved for later retrieval by the {@link #getCause()}
	 *     method). (A <tt>null</tt> value is permitted, and indicates that the cause is
	 *     nonexistent or unknown.)
	 */
	public ActivePivotTransactionException(Throwable cause) {
		// The detail message is derived from the cause, so wrapping another exception keeps its
		// description visible.
		super(cause);
	}

	/**
	 * Constructs a new exception with the specified detail message, filling in the messageFormat
	 * from {@code messageKey}. If {@code parameters} are provided, the message of this exception
	 * will be {@code messageFormat} completed with {@code parameters}. The exception is set as the
	 * cause of this one.
	 *
	 * @param exception the exception to use
	 * @param messageKey the key to identify the messageFormat in the Ressource Bundle
	 * @param parameters the parameters to complete the messageFormat
	 */
	public ActivePivotTransactionException(
			Throwable exception,
			String messageKey,
			Object... parameters) {
		// Use this when a resource bundle message is wanted and the underlying failure must stay
		// reachable through getCause().
		super(exception, messageKey, parameters);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause. <p>Note that the
	 * detail message associated with <code>cause</code> is <i>not</i> automatically incorporated
	 * into this exception's detail message.
	 *
	 * @param message the detail message (which is saved for later retrieval by the {@link
	 *     #getMessage()} method).
	 * @param cause the cause (which is saved for later retrieval by the {@link #getCause()}
	 *     method). (A <tt>null</tt> value is permitted, and indicates that the cause is
	 *     nonexistent or unknown.)
	 */
	public ActivePivotTransactionException(String message, Throwable cause) {
		// The cause's own message is not merged into this one, so include any needed detail in the
		// message argument.
		super(message, cause);
	}

}
