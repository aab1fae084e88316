/*
 * Encodes the five-byte ParseComplete message: type '1' and a length of 4 covering only the length
 * field. The bytes are built once at class load.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Statement has been parsed. (message type: <operator>1</operator>)
 */
@NoArgsConstructor
@EqualsAndHashCode
public class ParseComplete implements IPgServerMessage {
	private static final byte TYPE = '1';
	private static final int LENGTH = 4;

	private static final byte[] SERIALIZED_MESSAGE = staticSerialize();

	/**
	 * The same shared array is returned on each call, so callers must not modify it.
	 */
	@Override
	public byte[] serialize() {
		// length = 4 (length bytes)
		return SERIALIZED_MESSAGE;
	}

	private static byte[] staticSerialize() {
		final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);

		response.put(TYPE).putInt(LENGTH);

		return response.array();
	}
}
