/*
 * Reads PostgreSQL wire-protocol client messages off a TCP stream and writes already-encoded
 * server bytes back unchanged. For each read, the framing depends on the session state that the
 * SessionContextManager returns for the stream. While the session is initializing, a frame is a
 * length followed by a numeric code. After that, a frame is a type byte followed by a length.
 * Payloads are capped at MAX_STARTUP_MESSAGE_SIZE until the session is authenticated, and decoding
 * the payload itself is left to DeserializationUtils.
 */
package com.ixdaro.activepivot.server.sql.internal.pg;

import com.ixdaro.activepivot.postgre.internal.SessionContext;
import com.ixdaro.activepivot.postgre.internal.SessionContextManager;
import com.ixdaro.activepivot.postgre.internal.messages.DeserializationUtils;
import com.ixdaro.activepivot.postgre.internal.messages.IPgClientMessage;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.AllArgsConstructor;

import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;

/**
 * Helper class to exchange {@link IPgClientMessage} as {@code byte[]} over TCP connections.
 *
 * @see DeserializationUtils
 */
@AllArgsConstructor
public final class MessageSerializer
    implements Serializer<byte[]>, Deserializer<IPgClientMessage> {

  /**
   * Applies to startup payloads and to every payload before authentication; authenticated sessions
   * have no upper bound here.
   */
  private static final int MAX_STARTUP_MESSAGE_SIZE = 15_000;

  private final SessionContextManager sessionContextManager;

  @Override
  public IPgClientMessage deserialize(InputStream inputStream) throws IOException {
    // The input stream is expected to be a DataInputStream, so this cast works
    final DataInputStream input = (DataInputStream) inputStream;

    // The state is looked up per stream, so one serializer instance can serve every connection.
    final SessionContext sessionContext = this.sessionContextManager.getContextFromStateKey(inputStream);
    return switch (sessionContext.getState()) {
      case INITIALIZING -> this.deserializeStartupMessage(input);
      case AUTHENTICATING, AUTHENTICATED -> this.deserializeMessage(input, sessionContext.getState());
    };
  }

  private IPgClientMessage deserializeStartupMessage(DataInputStream input) throws IOException {
    final int payloadLength;
    try {
      // the payload contains the length and the Startup Message number
      payloadLength = input.readInt() - 2 * Integer.BYTES;
    } catch (EOFException eofException) {
      // End of stream before any header byte is reported as a soft end, which Spring Integration
      // treats as a normal close rather than an error.
      throw new  SoftEndOfStreamException("Input stream was closed.");
    }

    // A declared length below 8 gives a negative payload length and is rejected here.
    if (payloadLength < 0 || payloadLength > MAX_STARTUP_MESSAGE_SIZE) {
      throw new IOException("Invalid payload length: %d".formatted(payloadLength));
    }

    final int type = input.readInt();
    final byte[] payload = input.readNBytes(payloadLength);

    return DeserializationUtils.deserializeStartupMessage(type, payload);
  }

  private IPgClientMessage deserializeMessage(DataInputStream input, SessionContext.State sessionState) throws IOException {
    // read() returns -1 at end of stream, and the cast keeps it at -1, so the check below catches
    // it.
    final byte messageType = (byte)input.read();

    if (messageType < 0) {
      throw new SoftEndOfStreamException("Input stream was closed.");
    }

    // the payload contains the length
    final int payloadLength = input.readInt() - Integer.BYTES;
    if (payloadLength < 0
        || (sessionState != SessionContext.State.AUTHENTICATED
            && payloadLength > MAX_STARTUP_MESSAGE_SIZE)) {
      throw new IOException("Invalid payload length: %d".formatted(payloadLength));
    }
    final byte[] payload = input.readNBytes(payloadLength);

    return DeserializationUtils.deserializeNormalMessage(messageType, payload, sessionState);
  }

  @Override
  public void serialize(byte[] message, OutputStream outputStream) throws IOException {
    // Server messages arrive already encoded, so they are written as they are, with no framing
    // added.
    outputStream.write(message);
  }
}
