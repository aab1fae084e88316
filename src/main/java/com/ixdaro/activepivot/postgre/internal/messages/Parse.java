/*
 * Decodes a Parse client message into an immutable value. Its fields come in this order: the
 * statement name and SQL text as zero-terminated strings, then a two-byte count and that many
 * four-byte parameter type identifiers. toString leaves out the parameter types.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Parse a query (message type: <operator>P</operator>)
 *
 */
@AllArgsConstructor
@Getter
public final class Parse implements IPgClientMessage {

	static final byte TYPE = 'P';

	/** Statement (prepared) name */
	private final String name;

	/** SQL statement to be parsed */
	private final String sqlQuery;

	/** Array of parameter types */
	private final int[] parameterTypes;

	static Parse fromPayload(byte[] payload) {
		final ByteBuffer buffer = ByteBuffer.wrap(payload);

		final String statementName = IPgClientMessage.readString(buffer);
		final String sqlQuery = IPgClientMessage.readString(buffer);

		// A count of 0 gives an empty array. A count with its high bit set is negative as a short,
		// so the array allocation throws NegativeArraySizeException.
		final short numberOfParameterTypes = buffer.getShort();
		final int[] parameterTypes = new int[numberOfParameterTypes];
		for (int i = 0; i < numberOfParameterTypes; i++) {
			parameterTypes[i] = buffer.getInt();
		}

		return new Parse(statementName, sqlQuery, parameterTypes);
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("name", this.name)
				.append("query", this.sqlQuery)
				.toString();
	}
}
