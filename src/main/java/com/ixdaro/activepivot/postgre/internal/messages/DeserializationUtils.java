/*
 * Routes a raw client payload to the matching message decoder. Startup-phase messages are matched
 * by an int code. Normal messages are matched by their type byte and also by the session state, so
 * a type byte is only accepted in the state that allows it. Any unmatched code is logged and then
 * rejected with IllegalStateException.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.internal.SessionContext;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Util class wrapping logic related to {@link IPgClientMessage} deserialization. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DeserializationUtils {

  public static final String UNKNOWN_MESSAGE = "Unknown message type received ";

  /**
   * The SslRequest arm returns the shared instance and ignores the payload.
   */
  public static IPgClientMessage deserializeStartupMessage(int type, byte[] payload) {
    return switch (type) {
      case StartupMessage.TYPE -> StartupMessage.fromPayload(payload);
      case CancelRequest.TYPE -> CancelRequest.fromPayload(payload);
      case SslRequest.TYPE -> SslRequest.INSTANCE;
      default -> DeserializationUtils.unknownMessage(type);
    };
  }

  public static IPgClientMessage deserializeNormalMessage(
      byte type, byte[] payload, SessionContext.State sessionState) {
    // In INITIALIZING no normal message is expected, so the method throws directly and nothing is
    // logged.
    return switch (sessionState) {
      case INITIALIZING -> throw new IllegalStateException("Unexpected state " + sessionState);
      // While authenticating, only a password message is decoded; any other type byte, such as a
      // query, is rejected as unknown.
      case AUTHENTICATING -> switch (type) {
        case PasswordMessage.TYPE -> PasswordMessage.fromPayload(payload);
        default -> DeserializationUtils.unknownMessage(type);
      };
      case AUTHENTICATED -> switch (type) {
        case Bind.TYPE -> Bind.fromPayload(payload);
        case Close.TYPE -> Close.fromPayload(payload);
        case Describe.TYPE -> Describe.fromPayload(payload);
        case Execute.TYPE -> Execute.fromPayload(payload);
        case Parse.TYPE -> Parse.fromPayload(payload);
        case Query.TYPE -> Query.fromPayload(payload);
        case Sync.TYPE -> Sync.INSTANCE;
        // Sync and Terminate are returned as shared instances without reading the payload.
        case Terminate.TYPE -> Terminate.INSTANCE;
        default -> DeserializationUtils.unknownMessage(type);
      };
    };
  }

  /**
   * The declared return type lets this be used as a switch arm value, but the method always
   * throws. A byte type is widened to int, so the logged text shows its numeric value rather than
   * the character.
   */
  private static IPgClientMessage unknownMessage(int type) {
    SqlBridgeLoggerConstants.SQL_BRIDGE_PROTOCOL_LOGGER
        .atError()
        .log(() -> UNKNOWN_MESSAGE + type);
    throw new IllegalStateException(UNKNOWN_MESSAGE + type);
  }
}
