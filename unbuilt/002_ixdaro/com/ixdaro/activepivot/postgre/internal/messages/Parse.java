/*
 * Reads a client Parse message into a PreparedStatement holding the statement name, the SQL text
 * and the declared parameter type ids, in the order the payload lays them out.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.private_.query.PreparedStatement;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * This class is used to store the information extracted from a client Parse message.
 */
@RequiredArgsConstructor
@Getter
public final class Parse implements IPgClientMessage {
	/**
	 * Package-visible so that the message dispatcher can switch on it.
	 */
	static final byte TYPE = 'P';

	private final PreparedStatement preparedStatement;

	static Parse fromPayload(byte[] payload) {
		var buffer = ByteBuffer.wrap(payload);
		var statementName = IPgClientMessage.readString(buffer);
		var sqlQuery = IPgClientMessage.readString(buffer);
		// The count is a signed 16-bit value, so a negative count makes the array allocation
		// throw. A payload shorter than four bytes per declared type makes getInt throw
		// BufferUnderflowException.
		var numberOfParameterTypes = buffer.getShort();
		var parameterTypes = new int[numberOfParameterTypes];
		for (int i = 0; i < numberOfParameterTypes; i++) {
			parameterTypes[i] = buffer.getInt();
		}
		var preparedStatement = new PreparedStatement(statementName, sqlQuery, parameterTypes);
		return new Parse(preparedStatement);
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("statement", preparedStatement)
				.toString();
	}

}
