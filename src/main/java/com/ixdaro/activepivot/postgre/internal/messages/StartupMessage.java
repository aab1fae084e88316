package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Representation of the start up message, a message that is sent by a client when it tries to
 * connect to the server.
 *
 * <p>The protocol version number is followed by one or more pairs of parameter name and value
 * strings. A zero byte is required as a terminator after the last
 * name/value pair. Parameters can appear in any order. {@code user} is required, others are optional. Each parameter
 * is specified as:
 *
 * <ul>
 * <li>String: The parameter name. Currently recognized names are:
 *   <ul>
 *     <li>{@code user}: The database user name to connect as. Required; there is no default.
 *     <li>{@code database}: The database to connect to. Defaults to the user name.
 *   </ul>
 * <li>String: The parameter value.
 * </ul>
 */
@Getter
public final class StartupMessage implements IPgClientMessage {

	/** Type is 196608, which is protocol version 3.0 (major version in the upper 16 bits). */
	static final int TYPE = 196_608;

	/**
	 * A map of any configuration parameters which Postgres might use during the connection.
	 */
	private final Map<String, String> parameters;

	/**
	 * Create an instance of a startup message (client side).
	 *
	 * @param parameters the list of parameters
	 */
	public StartupMessage(Map<String, String> parameters) {
		// FIXME accept an extra parameter: user. And validate it is not null here.
		this.parameters = parameters;
	}

	/**
	 * Entries are read until an empty key or the end of the payload, whichever comes first; a
	 * later duplicate key overwrites the earlier value.
	 */
	static StartupMessage fromPayload(byte[] payload) {
		// Null-terminated key and value strings, ended by an empty key: key\0value\0...\0
		Map<String, String> keyValues = new HashMap<>();
		ByteBuffer buffer = ByteBuffer.wrap(payload);
		while (buffer.hasRemaining()) {
			String key = IPgClientMessage.readString(buffer);
			if (key.isEmpty()) {
				// Hit the 0 terminator
				break;
			}
			// If the payload ends right after a key, the value is read from an exhausted buffer.
			String value = IPgClientMessage.readString(buffer);
			keyValues.put(key, value);
		}
		// The map is copied into an unmodifiable one, so getParameters never exposes the mutable
		// HashMap.
		return new StartupMessage(Map.copyOf(keyValues));
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this).append("parameters", parameters).toString();
	}
}
