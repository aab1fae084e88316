/*
 * Builds a PostgreSQL error response packet. The packet is a type byte and a four-byte length,
 * then the severity, message and error-code fields. Each field is a one-byte tag, its encoded text
 * and a zero terminator, and a final zero byte closes the message. The static factories fix the
 * severity and code for common failures, and fromMaybeCalciteException maps a caught exception
 * onto one of them. serialize sizes the buffer from the three encoded arrays, so the computed
 * length and the bytes written must stay in step.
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

@AllArgsConstructor
@EqualsAndHashCode
public class ErrorResponse implements IPgServerMessage {

	private static final byte TYPE = 'E';
	private static final byte SEVERITY_FIELD = 'S';
	private static final byte MESSAGE_FIELD = 'M';
	private static final byte ERROR_CODE_FIELD = 'C';

	private final Severity severity;
	private final String message;
	private final ErrorCode errorCode;

	@Override
	public byte[] serialize() {
		// The severity text on the wire is the enum constant's name.
		final byte[] serializedSeverity = VarCharType.serialize(this.severity.name());
		final byte[] serializedMessage = VarCharType.serialize(this.message);
		final byte[] serializedErrorCode = VarCharType.serialize(this.errorCode.getCode());

		// payload = 4 (length bytes) + size of serialized severity, message and error code
		// + 3 (field type bytes) + 3 (string terminators) + termination zero byte
		final int payloadLength = IPgMessage.LONG_LENGTH / 2
				+ serializedSeverity.length + serializedMessage.length + serializedErrorCode.length + 3 + 3 + 1;

		// write into packet
		final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + payloadLength);
		// LONG_LENGTH / 2 is 8 / 2 = 4, the width of the length field. The length counts itself
		// but not the type byte, which is why one extra byte is allocated. For example, encoded
		// fields of 5, 10 and 5 bytes give 4 + 20 + 3 + 3 + 1 = 31, and a 32-byte array.
		response.put(TYPE)
				.putInt(payloadLength)
				.put(SEVERITY_FIELD)
				.put(serializedSeverity)
				.put(IPgMessage.NULL_BYTE) // Terminate string
				.put(MESSAGE_FIELD)
				.put(serializedMessage)
				.put(IPgMessage.NULL_BYTE) // Terminate string
				.put(ERROR_CODE_FIELD)
				.put(serializedErrorCode)
				.put(IPgMessage.NULL_BYTE) // Terminate string
				.put(IPgMessage.NULL_BYTE) // Terminate message
		;

		// The allocation matches the bytes written exactly, so the backing array is returned
		// whole.
		return response.array();
	}

	/**
	 * Every factory here reports FATAL and differs only in the error code.
	 */
	public static ErrorResponse assertFailure(final String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.ASSERT_FAILURE);
	}

	public static ErrorResponse authenticationError(final String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.INVALID_AUTHORIZATION_SPECIFICATION);
	}

	public static ErrorResponse connectionDoesNotExist(final String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.CONNECTION_DOES_NOT_EXIST);
	}

	public static ErrorResponse sqlStatementNameError(final String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.INVALID_SQL_STATEMENT_NAME);
	}

	public static ErrorResponse internalError(final String message) {
		return new ErrorResponse(Severity.FATAL, message, ErrorCode.INTERNAL_ERROR);
	}

	/**
	 * An UnsupportedSqlQueryException keeps its own message and code at FATAL. A
	 * CancellationException becomes a non-fatal ERROR with QUERY_CANCELED. Anything else becomes
	 * an internal error carrying the exception's message.
	 */
	public static ErrorResponse fromMaybeCalciteException(final Exception exception) {
		if (exception instanceof UnsupportedSqlQueryException calciteException) {
			return new ErrorResponse(Severity.FATAL, calciteException.getMessage(), calciteException.getErrorCode());
		} else if (exception instanceof CancellationException) {
			return new ErrorResponse(Severity.ERROR, "Canceling statement due to user request", ErrorCode.QUERY_CANCELED);
		}
		return internalError(exception.getMessage());
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("severity", this.severity.name())
				.append("message", this.message)
				.append("error-code", this.errorCode.getCode())
				.toString();
	}
}
