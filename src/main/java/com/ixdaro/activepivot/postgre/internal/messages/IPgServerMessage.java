/*
 * Base type for messages the server sends. serialize returns an empty array unless overridden, and
 * writeString appends zero-terminated UTF-8 text.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public interface IPgServerMessage extends IPgMessage {

	default byte[] serialize() {
		return new byte[]{};
	}

	/**
	 * Write string to buffer, terminated by a byte 0.
	 */
	static void writeString(final ByteBuffer response, final String string) {
		// The caller must size the buffer for the UTF-8 byte count plus one, not the character
		// count.
		response.put(string.getBytes(StandardCharsets.UTF_8));
		response.put(IPgMessage.NULL_BYTE);
	}

}
