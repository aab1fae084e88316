/*
 * Encodes the five-byte PortalSuspended message, type 's' with length 4. The private constructor
 * leaves INSTANCE as the only instance, yet serialize allocates a new array on each call.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public class PortalSuspended implements IPgServerMessage {

	public static final PortalSuspended INSTANCE = new PortalSuspended();

	private static final byte TYPE = 's';
	private static final int LENGTH = 4;

	@Override
	public byte[] serialize() {
		final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);
		response.put(TYPE)
				.putInt(LENGTH);
		return response.array();
	}
}
