package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Representation of the single-byte SSL response, which is sent before the SSL connection is
 * established.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
public class SslReply implements IPgServerMessage {

	/**
	 * These arrays are shared by every instance and returned as is, so callers must not modify the
	 * returned bytes.
	 */
	private static final byte[] ENABLED = {'S'};
	private static final byte[] DISABLED = {'N'};

	private final boolean sslEnabled;

	@Override
	public byte[] serialize() {
		return sslEnabled ? ENABLED : DISABLED;
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this).append("ssl-enabled", sslEnabled).toString();
	}
}
