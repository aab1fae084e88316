/*
 * Encodes ReadyForQuery: type 'Z', then a length of 5 covering the four-byte length field and one
 * status byte, then the status itself. The private constructor limits the status to the values the
 * two factories supply.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Backend is ready to process another query. (message type: <operator>Z</operator>)
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public class ReadyForQuery implements IPgServerMessage {
	private static final byte TYPE = 'Z';
	private static final int LENGTH = 5;

	private static final byte IDLE = 'I';
	private static final byte WITHIN_TRANSACTION = 'T';

	private final byte status;

	@Override
	public byte[] serialize() {
		// payload = 4 (length bytes) + 1 (status byte)
		// write into buffer
		final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);
		// The result is always six bytes. For idle, the bytes are 'Z', 0, 0, 0, 5, 'I'.
		response.put(TYPE).putInt(LENGTH).put(this.status);

		return response.array();
	}

	public static ReadyForQuery idle() {
		return new ReadyForQuery(IDLE);
	}

	public static ReadyForQuery withinTransaction() {
		return new ReadyForQuery(WITHIN_TRANSACTION);
	}
}
