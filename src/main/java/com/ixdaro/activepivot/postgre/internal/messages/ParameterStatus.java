package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Sends the value of a runtime parameter to the frontend. (message type: <operator>S</operator>)
 */
@AllArgsConstructor
@EqualsAndHashCode
public class ParameterStatus implements IPgServerMessage {
	private static final byte TYPE = 'S';

	private final String parameterName;
	private final String parameterValue;

	@Override
	public byte[] serialize() {
		// parameter name and value converted to bytes
		final byte[] name = this.parameterName.getBytes(StandardCharsets.UTF_8);
		final byte[] value = this.parameterValue.getBytes(StandardCharsets.UTF_8);

		// payload = 4 (length bytes) + parameter name + 1 byte (zero - terminating string) + parameter value + 1
		// (zero - terminating string)
		final int payloadLength = INT_LENGTH + name.length + BYTE_LENGTH + value.length + BYTE_LENGTH;

		// write into buffer
		final ByteBuffer response = ByteBuffer.allocate(BYTE_LENGTH + payloadLength);
		response.put(TYPE).putInt(payloadLength);

		// The name must be written before the value, since this order is the message layout.
		IPgServerMessage.writeString(response, this.parameterName);
		IPgServerMessage.writeString(response, this.parameterValue);

		return response.array();
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("parameter-name", this.parameterName)
				.append("parameter-value", this.parameterValue)
				.toString();
	}
}
