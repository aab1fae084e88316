/*
 * Builds the PostgreSQL ErrorResponse message, always with exactly three fields: the severity
 * name, the message text and the error code. Static factories fix the severity and code for common
 * failures. fromMaybeCalciteException maps a caught exception onto one of these before serialize
 * runs. serialize writes each field as an identifier byte, its bytes and a zero terminator, and
 * closes the list with one more zero.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.internal.errors.Severity;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlQueryException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Error message sent to the client.
 */
@EqualsAndHashCode
@AllArgsConstructor
public class ErrorResponse implements IPgServerMessage {
	private static final byte TYPE = 'E';

	/**
	 * These are the protocol's single-byte identifiers for the severity, message and code fields.
	 */
	private static final byte SEVERITY_FIELD = 'S';
	private static final byte MESSAGE_FIELD = 'M';
	private static final byte ERROR_CODE_FIELD = 'C';

	private final Severity severity;
	private final String message;
	private final ErrorCode errorCode;

	@Override
	public byte[] serialize() {
		var serializedSeverity = VarCharType.serialize(severity.name());
		var serializedMessage = VarCharType.serialize(message);
		var serializedErrorCode = VarCharType.serialize(errorCode.getCode());
		// The length counts itself but not the type byte; with 5 severity bytes, 10 message bytes
		// and 5 code bytes it is 4 + 20 + 3 + 3 + 1 = 31, giving a 32-byte buffer.
		var payloadLength = Integer.BYTES // length
				+ serializedSeverity.length
				+ serializedMessage.length
				+ serializedErrorCode.length
				+ 1 // severity field identifier
				+ 1 // message field identifier
				+ 1 // error code field identifier
				+ 3 // null terminators
				+ 1 // field list terminator
				;

		var response = ByteBuffer.allocate(Byte.BYTES + payloadLength);
		response.put(TYPE)
				.putInt(payloadLength)
				.put(SEVERITY_FIELD)
				.put(serializedSeverity)
				.put((byte) 0) // null field terminator
				.put(MESSAGE_FIELD)
				.put(serializedMessage)
				.put((byte) 0) // null field terminator
				.put(ERROR_CODE_FIELD)
				.put(serializedErrorCode)
				.put((byte) 0) // null field terminator
				.put((byte) 0); // field list terminator
		return response.array();
	}

	public static ErrorResponse assertFailure(String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.ASSERT_FAILURE);
	}

	public static ErrorResponse authenticationError(String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.INVALID_AUTHORIZATION_SPECIFICATION);
	}

	public static ErrorResponse connectionDoesNotExist(String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.CONNECTION_DOES_NOT_EXIST);
	}

	public static ErrorResponse sqlStatementNameError(String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.INVALID_SQL_STATEMENT_NAME);
	}

	public static ErrorResponse internalError(String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.INTERNAL_ERROR);
	}

	/**
	 * Only an UnsupportedSqlQueryException keeps its own message and code. A CancellationException
	 * becomes the sole non-FATAL case, an ERROR with the query-canceled code. Any other exception
	 * becomes a FATAL internal error carrying the exception's message.
	 */
	public static ErrorResponse fromMaybeCalciteException(Exception exception) {
		if (exception instanceof UnsupportedSqlQueryException calciteException) {
			return new ErrorResponse(Severity.FATAL, calciteException.getMessage(), calciteException.getErrorCode());
		} else if (exception instanceof CancellationException) {
			return new ErrorResponse(Severity.ERROR, "Canceling statement due to user request", ErrorCode.QUERY_CANCELED);
		} else {
			return ErrorResponse.internalError(exception.getMessage());
		}
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("severity", severity.name())
				.append("message", message)
				.append("error-code", errorCode.getCode())
				.toString();
	}
}
