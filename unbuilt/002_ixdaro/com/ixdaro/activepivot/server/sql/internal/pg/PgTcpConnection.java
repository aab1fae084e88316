/*
 * Adapts a Spring Integration TCP connection to the Postgres wire protocol. Reads go through one
 * buffered DataInputStream, which is rebuilt only when the parent returns a different stream.
 * Writes serialize IPgServerMessage payloads to bytes before the configured serializer writes
 * them. Each outgoing message is filtered by the error status of the SessionContext found under
 * connectionId: normal status sends everything, recoverable status sends only ReadyForQuery and
 * error responses, and fatal status sends at most one error response and then closes. The lock
 * guards the output stream, which changeSocketToSsl clears so that the next doSend builds a new
 * one.
 */
package com.ixdaro.activepivot.server.sql.internal.pg;

import static com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants.SQL_SERVER_POSTGRES_LOGGER;

import com.ixdaro.activepivot.postgre.internal.SessionContext;
import com.ixdaro.activepivot.postgre.internal.SessionContext.ErrorStatus;
import com.ixdaro.activepivot.postgre.internal.SessionContextManager;
import com.ixdaro.activepivot.postgre.internal.messages.ErrorResponse;
import com.ixdaro.activepivot.postgre.internal.messages.IPgServerMessage;
import com.ixdaro.activepivot.postgre.internal.messages.ReadyForQuery;
import com.ixdaro.activepivot.server.sql.internal.AtotiSqlPostgresService.PgSocket;

import jakarta.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import lombok.Getter;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.connection.TcpNetConnection;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.scheduling.SchedulingAwareRunnable;

/**
 * Extends {@link TcpNetConnection} to allow subsequent calls to {@link #inputStream()} to return
 * the same (wrapped) input stream.
 *
 */
public class PgTcpConnection extends TcpNetConnection implements SchedulingAwareRunnable {

  /** The {@link Lock} for synchronizing access. */
  private final Lock lock = new ReentrantLock();

  /**
   * Prefixed form of the parent's id; send looks up the session context under this value rather
   * than the parent's id.
   */
  @Getter
  private final String connectionId;

  /**
   * Kept so changeSocketToSsl can check its type and doSend can read its send buffer size and
   * output stream.
   */
  private final Socket socket;

  /**
   * Wrapper returned by inputStream, built around the stream held in wrapped.
   */
  private volatile DataInputStream dataInputStream;

  private volatile InputStream wrapped;

  /**
   * Created lazily in doSend and set back to null by changeSocketToSsl, both under the lock, so
   * after the switch writes go through a stream taken from the socket again.
   */
  private volatile OutputStream socketOutputStream;

  private final SessionContextManager sessionContextManager;

  /**
   * Constructs a {@link PgTcpConnection} with the given arguments.
   *
   * @param socket the {@link Socket}
   * @param server {@code true} if this is a server connection
   * @param lookupHost whether to lookup host hostName for the inbound channel adapter
   * @param applicationEventPublisher for publishing {@link TcpConnectionEvent}s (may be null).
   * @param connectionFactoryName the connection factory bean name.
   * @param sessionContextManager the {@link SessionContextManager}
   */
  public PgTcpConnection(
      final Socket socket,
      final boolean server,
      final boolean lookupHost,
      @Nullable final ApplicationEventPublisher applicationEventPublisher,
      final String connectionFactoryName,
      final SessionContextManager sessionContextManager
  ) {
    super(socket, server, lookupHost, applicationEventPublisher, connectionFactoryName);
    this.sessionContextManager = sessionContextManager;
    this.socket = socket;
    this.connectionId = "buffered:" + super.getConnectionId();
  }

  @Override
  protected InputStream inputStream() throws IOException {
    var is = super.inputStream();
    // The wrapper is rebuilt on the first call or when the parent returns a different stream.
    // Otherwise the same wrapper is returned, so bytes already buffered in it are not lost between
    // calls.
    if (dataInputStream == null || !is.equals(wrapped)) {
      var previous = dataInputStream;
      dataInputStream = new DataInputStream(new BufferedInputStream(is));
      wrapped = is;
      if (previous != null) {
        // The old and new wrappers are passed to the session manager so state tied to the previous
        // stream object follows the replacement; on the first call there is no previous wrapper.
        sessionContextManager.updateStateKey(previous, dataInputStream);
      }
    }
    return dataInputStream;
  }

  @Override
  public void send(final Message<?> message) {
    final SessionContext serverSessionState;
    try {
      // If the lookup throws, the connection is closed and the message is dropped without being
      // sent.
      serverSessionState = sessionContextManager.getContextFromConnectionId(this.connectionId);
    } catch (final Exception e) {
      SQL_SERVER_POSTGRES_LOGGER.log(
              Level.SEVERE,
              "Unable to find session context for connection {0}",
              this.connectionId
      );
      closeConnection(true);
      return;
    }

    switch (serverSessionState.getErrorStatus()) {
      case NO_ERROR -> sendMessageInNormalStatus(message, serverSessionState);
      case RECOVERABLE_ERROR -> sendMessageInRecoverableStatus(message, serverSessionState);
      case FATAL_ERROR -> sendMessageInFatalStatus(message);
      default ->
          throw new IllegalStateException(
              "Unknown error status: " + serverSessionState.getErrorStatus());
    }
  }

  /**
   * Switches the underlying {@link PgSocket} to SSL.
   *
   * @throws IOException if the underlying {@link Socket} is not a {@link PgSocket}
   */
  public void changeSocketToSsl() throws IOException {
    this.lock.lock();
    try {
      // Only a PgSocket can be upgraded in place. Any other socket throws IOException before the
      // output stream is cleared.
      if (this.socket instanceof PgSocket pgSocket) {
        pgSocket.changeToSsl();
      } else {
        throw new IOException("Underlying socket is not an SslChangeableSocket");
      }

      // Clearing the buffered stream makes the next doSend wrap the socket's output stream again
      // instead of writing through the stream created before the switch.
      this.socketOutputStream = null;
    } finally {
      this.lock.unlock();
    }
  }

  private void sendMessageInNormalStatus(
      final Message<?> message,
      final SessionContext serverSessionState
  ) {
    byte[] payload;
    try {
      // A failed cast or serialization is caught. An internal-error response goes out instead, and
      // the session moves to RECOVERABLE_ERROR, so later messages are filtered until a
      // ReadyForQuery.
      payload = ((IPgServerMessage) message.getPayload()).serialize();
      SQL_SERVER_POSTGRES_LOGGER.log(Level.FINE, "Sending back message {0}", message);
    } catch (final Exception e) {
      SQL_SERVER_POSTGRES_LOGGER.log(
              Level.SEVERE,
              e,
              () -> "Error serializing message " + message
      );
      serverSessionState.setErrorStatus(ErrorStatus.RECOVERABLE_ERROR);
      payload = ErrorResponse.internalError("Error serializing message").serialize();
    }

    // The headers of the original message are copied onto the serialized byte payload.
    final Message<?> messageToSend =
            MessageBuilder.withPayload(payload).copyHeaders(message.getHeaders()).build();
    doSend(messageToSend);
  }

  private void sendMessageInRecoverableStatus(
      final Message<?> message,
      final SessionContext serverSessionState
  ) {
    // ReadyForQuery ends recovery: it is sent first, then the status returns to NO_ERROR. Error
    // responses are still sent, and anything else is dropped with a warning.
    if (message.getPayload() instanceof ReadyForQuery readyForQuery) {
      doSend(createMessageWithSerializedPayload(message, readyForQuery));
      serverSessionState.setErrorStatus(ErrorStatus.NO_ERROR);
      SQL_SERVER_POSTGRES_LOGGER.log(Level.INFO, "Session reverting to normal status");
    } else if (message.getPayload() instanceof ErrorResponse errorResponse) {
      doSend(createMessageWithSerializedPayload(message, errorResponse));
    } else {
      SQL_SERVER_POSTGRES_LOGGER.log(Level.WARNING, "Skipping sending message {0}", message);
    }
  }

  private void sendMessageInFatalStatus(final Message<?> message) {
    if (message.getPayload() instanceof ErrorResponse errorResponse) {
      doSend(createMessageWithSerializedPayload(message, errorResponse));
    } else {
      SQL_SERVER_POSTGRES_LOGGER.log(Level.WARNING, "Skipping sending message {0}", message);
    }
    SQL_SERVER_POSTGRES_LOGGER.log(Level.SEVERE, "Closing the connection.");
    // The connection closes whatever the payload was, after at most one error response has been
    // written.
    closeConnection(true);
  }

  private Message<?> createMessageWithSerializedPayload(
      final Message<?> message, final IPgServerMessage pgMessage
  ) {
    return MessageBuilder.withPayload(pgMessage.serialize())
        .copyHeaders(message.getHeaders())
        .build();
  }

  /**
   * Writes the message to the socket, re-creating the buffered {@link OutputStream} if needed.
   *
   * @param message send message
   */
  private void doSend(final Message<?> message) {
    this.lock.lock();
    try {
      if (this.socketOutputStream == null) {
        // If the reported send buffer size is zero or less, an 8192-byte buffer is used instead.
        final int writeBufferSize = this.socket.getSendBufferSize();
        this.socketOutputStream =
            new BufferedOutputStream(
                this.socket.getOutputStream(), writeBufferSize > 0 ? writeBufferSize : 8192);
      }
      // The mapper turns the message into the object the serializer writes. Flushing sends it at
      // once rather than leaving it in the buffer.
      final Object objectToAppend = this.getMapper().fromMessage(message);
      ((Serializer) this.getSerializer()).serialize(objectToAppend, this.socketOutputStream);
      socketOutputStream.flush();
    } catch (final Exception ex) {
      // On any write failure the exception is published as a connection event, the connection is
      // closed, and a MessagingException is thrown to the caller; finally still releases the lock.
      final MessagingException mex = new MessagingException(message, "Send Failed", ex);
      this.publishConnectionExceptionEvent(mex);
      this.closeConnection(true);
      throw mex;
    } finally {
      this.lock.unlock();
    }
  }
}
