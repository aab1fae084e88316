package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Queries or statements received by server (message type: <operator>Q</operator>)
 * type byte and a string containing the query (the query string itself is terminated by
 * a NUL byte) (such as create, update)
 */
@AllArgsConstructor
@Getter
public final class Query implements IPgClientMessage {

	static final byte TYPE = 'Q';

	private final String sqlQuery;

	static Query fromPayload(byte[] payload) {
		// The trailing NUL byte of the payload is dropped; the rest is decoded as UTF-8.
		return new Query(IPgClientMessage.readString(payload));
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("query", this.sqlQuery)
				.toString();
	}
}
