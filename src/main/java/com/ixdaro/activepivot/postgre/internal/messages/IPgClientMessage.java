/*
 * Shared string decoding for client messages. One form drops a single trailing byte from a whole
 * payload; the other reads a zero-terminated string at the buffer's position.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public interface IPgClientMessage extends IPgMessage {
	/**
	 * The payload must end with its terminator; an empty array gives length -1 and the String
	 * constructor throws.
	 */
	static String readString(byte[] payload) {
		return new String(payload, 0, payload.length - 1, StandardCharsets.UTF_8);
	}

	/**
	 * Counts bytes up to the zero using mark and reset, then copies them. This overwrites the
	 * caller's mark, and a missing terminator throws BufferUnderflowException.
	 */
	static String readString(ByteBuffer buffer) {
		buffer.mark();
		int n = 0;
		while (buffer.get() != IPgMessage.NULL_BYTE) {
			n++;
		}
		buffer.reset();
		final var bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			bytes[i] = buffer.get();
		}
		buffer.get(); // consume null byte
		return new String(bytes, 0, n, StandardCharsets.UTF_8);
	}
}
