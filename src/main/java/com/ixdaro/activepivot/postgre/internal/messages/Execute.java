/*
 * Decodes an Execute client message into an immutable value. The payload is a zero-terminated
 * portal name followed by a four-byte maximum row count, read big-endian since ByteBuffer.wrap
 * defaults to that order.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Execute a prepared statement (message type: <operator>E</operator>)
 *
 */
@AllArgsConstructor
@Getter
public final class Execute implements IPgClientMessage {

	static final byte TYPE = 'E';

	/** Portal name */
	private final String portalName;

	/** Max row count */
	private final int maxRowCount;

	/**
	 * The name must be read first, because readString leaves the position just past its
	 * terminator, where the int begins.
	 */
	static Execute fromPayload(byte[] payload) {
		final ByteBuffer buffer = ByteBuffer.wrap(payload);

		final String portalName = IPgClientMessage.readString(buffer);
		final int maxRowCount = buffer.getInt();
		return new Execute(portalName, maxRowCount);
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("portal-name", portalName)
				.append("max-row-count", maxRowCount)
				.toString();
	}
}
