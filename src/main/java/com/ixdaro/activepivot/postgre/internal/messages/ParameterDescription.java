/*
 * Encodes a ParameterDescription message for a prepared statement. The message is type 't', a
 * four-byte length and a two-byte parameter count. After these come one four-byte type identifier
 * per entry of getParameterTypes, in order. The buffer is sized exactly from the count, so the
 * returned array is completely filled.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.private_.query.PreparedStatement;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Describes a prepared statement. (message type: <operator>t</operator>)
 */
@AllArgsConstructor
@EqualsAndHashCode
public class ParameterDescription implements IPgServerMessage {
	private static final byte TYPE = 't';

	private final PreparedStatement preparedStatement;

	@Override
	public byte[] serialize() {
		final int[] parameterTypes = this.preparedStatement.getParameterTypes();

		// The count goes out as a two-byte field, and the cast keeps only the low 16 bits of the
		// array length.
		final short numParams = (short) parameterTypes.length;

		// payload = 4 (length bytes) + 2 (parameter count) + (4 (length per type) * num params)
		final int payloadLength = IPgMessage.INT_LENGTH + IPgMessage.SHORT_LENGTH + (IPgMessage.INT_LENGTH * numParams);

		// write into packet
		final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + payloadLength);
		// For two parameters, the payload is 4 + 2 + 4 * 2 = 14, and the array is 15 bytes
		// including the type.
		response.put(TYPE)
				.putInt(payloadLength)
				.putShort(numParams);

		// write one int per param type
		for (final int parameterType : parameterTypes) {
			response.putInt(parameterType);
		}

		return response.array();
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("prepared-statement", this.preparedStatement)
				.toString();
	}
}
