/*
 * Encodes the five-byte NoData message: type 'n' and a length of 4 that counts only the length
 * field itself. The bytes are built once when the class loads.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Describes a statement does not return rows. (message type: <operator>n</operator>)
 */
@NoArgsConstructor
@EqualsAndHashCode
public class NoData implements IPgServerMessage {
	private static final byte TYPE = 'n';
	private static final int LENGTH = 4;

	private static final byte[] SERIALIZED_MESSAGE = staticSerialize();

	/**
	 * Each call returns the same shared array, so writing into it would alter every later NoData
	 * packet.
	 */
	@Override
	public byte[] serialize() {
		// length = 4 (length bytes)
		return SERIALIZED_MESSAGE;
	}

	private static byte[] staticSerialize() {
		final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);

		response.put(TYPE)
				.putInt(LENGTH);

		return response.array();
	}
}
