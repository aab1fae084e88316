/*
 * Holds the password from a password client message, whose payload is one zero-terminated string.
 * fromPayload drops the last byte and decodes the rest as UTF-8.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public final class PasswordMessage implements IPgClientMessage {

	static final byte TYPE = 'p';

	private final String password;

	static PasswordMessage fromPayload(byte[] payload) {
		return new PasswordMessage(IPgClientMessage.readString(payload));
	}
}
