package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.internal.SessionContext;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;

import java.util.logging.Level;

import lombok.experimental.UtilityClass;

/**
 * Utility class for deserializing client messages depending on the current connection state
 */
@UtilityClass
public class DeserializationUtils {

	public static final String UNKNOWN_MESSAGE = "Unknown message type received ";

	/**
	 * Startup-phase messages carry no type byte, so the leading int (protocol version or request
	 * code) selects the message.
	 */
	public static IPgClientMessage deserializeStartupMessage(int type, byte[] payload) {
		return switch (type) {
			case 196608 -> StartupMessage.fromPayload(payload); // protocol version 3.0
			case 80877102 -> CancelRequest.fromPayload(payload);
			case 80877103 -> SslRequest.INSTANCE;
			default -> unknownMessage(type);
		};
	}

	/**
	 * Deserializes the provided bytes to a client message according to the current session state
	 *
	 * @param type         the type of message to deserialize
	 * @param sessionState the current state of the session
	 * @return the deserialized client message
	 */
	public static IPgClientMessage deserializeNormalMessage(byte type, byte[] payload,
			SessionContext.State sessionState) {
		// The same type byte means different messages in different states, so the state must be
		// checked before the byte.
		return switch (sessionState) {
			case AUTHENTICATING -> switch (type) {
				case 'p' -> PasswordMessage.fromPayload(payload);
				default -> unknownMessage(type);
			};
			case AUTHENTICATED -> switch (type) {
				case 'Q' -> Query.fromPayload(payload);
				// 'P' is kept in Parse.TYPE so the message class and this switch share one value.
				case Parse.TYPE -> Parse.fromPayload(payload);
				case 'B' -> Bind.fromPayload(payload);
				// Client 'D' is Describe here, while the server uses 'D' for DataRow; the two
				// directions are decoded separately.
				case 'D' -> Describe.fromPayload(payload);
				case 'E' -> Execute.fromPayload(payload);
				case 'S' -> Sync.INSTANCE;
				case 'C' -> Close.fromPayload(payload);
				case 'X' -> Terminate.INSTANCE;
				default -> unknownMessage(type);
			};
			// During initialization only startup messages are expected, so any normal message here
			// is rejected.
			case INITIALIZING ->
					throw new IllegalStateException(
							"Unexpected state " + sessionState);
		};
	}

	/**
	 * Logs and then always throws; the return type only lets it sit inside the switch expressions.
	 */
	private static IPgClientMessage unknownMessage(int type) {
		SqlBridgeLoggerConstants.SQL_SERVER_POSTGRES_LOGGER.log(Level.SEVERE, () -> UNKNOWN_MESSAGE + type);
		throw new IllegalStateException(UNKNOWN_MESSAGE + type);
	}

}
