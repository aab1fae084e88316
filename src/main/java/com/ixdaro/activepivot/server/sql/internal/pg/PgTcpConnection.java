/*
 * A Spring Integration TCP connection for a PostgreSQL wire-protocol server. It keeps one buffered
 * data stream for reading and one buffered socket stream for writing, and it filters outgoing
 * messages by the session's error status. send looks up the SessionContext by connectionId and
 * routes the message to one of three handlers: normal status serializes any IPgServerMessage,
 * recoverable status passes only ReadyForQuery and ErrorResponse, and fatal status passes only an
 * ErrorResponse and then closes. Every write goes through doSend under a lock shared with
 * changeSocketToSsl, so a socket switch cannot interleave with a write.
 */
package com.ixdaro.activepivot.server.sql.internal.pg;

import static com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants.SQL_BRIDGE_PROTOCOL_LOGGER;

import com.ixdaro.activepivot.postgre.internal.SessionContext;
import com.ixdaro.activepivot.postgre.internal.SessionContextManager;
import com.ixdaro.activepivot.postgre.internal.messages.ErrorResponse;
import com.ixdaro.activepivot.postgre.internal.messages.IPgServerMessage;
import com.ixdaro.activepivot.postgre.internal.messages.ReadyForQuery;
import com.ixdaro.activepivot.server.sql.internal.AtotiSqlPostgresService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.connection.TcpNetConnection;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.scheduling.SchedulingAwareRunnable;

public class PgTcpConnection extends TcpNetConnection implements SchedulingAwareRunnable {
	/**
	 * Guards socketOutputStream and the socket switch; doSend and changeSocketToSsl both take it.
	 */
	private final Lock lock = new ReentrantLock();

	@Getter
	private final String connectionId;
	private final Socket socket;
	/**
	 * The stream fields are volatile so that a stream replaced by one thread is seen by any other
	 * thread that reads it.
	 */
	private volatile DataInputStream dataInputStream;
	/**
	 * Last wrapped stream used to create the `dataInputStream` instance
	 */
	private volatile InputStream wrapped;
	/**
	 * Created lazily in doSend and reset to null by changeSocketToSsl, so the next write wraps the
	 * switched socket's stream rather than the old one.
	 */
	private volatile OutputStream socketOutputStream;
	private final SessionContextManager sessionContextManager;

	public PgTcpConnection(
			final Socket socket,
			final boolean server,
			final boolean lookupHost,
			@Nullable final ApplicationEventPublisher applicationEventPublisher,
			final String connectionFactoryName,
			final SessionContextManager sessionContextManager) {
		super(socket, server, lookupHost, applicationEventPublisher, connectionFactoryName);
		this.sessionContextManager = sessionContextManager;
		// send looks up the session by this prefixed id, so the session context must be registered
		// under the prefixed form.
		this.connectionId = "buffered:" + super.getConnectionId(); // To be able to distinguish from other connection ids
		this.socket = socket;
	}

	@Override
	protected InputStream inputStream() throws IOException {
		final var wrappedStream = super.inputStream();
		// This method can be called several times, so it's better that the dataInputStream is not recreated every time
		// We create only once the data input stream used to read the socket, and store it in the object
		if (dataInputStream == null || !wrappedStream.equals(this.wrapped)) {
			// Kept so the session manager can move any state keyed by the old stream.
			final var oldInputStream = this.dataInputStream;
			this.dataInputStream = new DataInputStream(new BufferedInputStream(wrappedStream));
			this.wrapped = wrappedStream;
			if (oldInputStream != null) {
				// Session state keyed by the previous stream is re-keyed to the new wrapper. On
				// the first creation there is nothing to move.
				sessionContextManager.updateStateKey(oldInputStream, dataInputStream);
			}
		}
		return dataInputStream;
	}

	@Override
	public void send(final Message<?> message) {
		final SessionContext sessionContext;
		// A failed lookup logs, closes the connection and drops the message instead of throwing to
		// the caller.
		try {
			sessionContext = sessionContextManager.getContextFromConnectionId(connectionId);
		} catch (final Exception e) {
			SQL_BRIDGE_PROTOCOL_LOGGER.error("Unable to find session context for connection {}", connectionId);
			closeConnection(true);
			return;
		}
		switch (sessionContext.getErrorStatus()) {
			case NO_ERROR -> sendMessageInNormalStatus(message, sessionContext);
			case RECOVERABLE_ERROR -> sendMessageInRecoverableStatus(message, sessionContext);
			case FATAL_ERROR -> sendMessageInFatalStatus(message);
			default -> throw new IllegalStateException("Unknown error status: " + sessionContext.getErrorStatus());
		}
	}

	/**
	 * Changes the type of socket associated with this connection so that all its subsequent communications
	 * will go through an SSL socket
	 * @throws IOException if this socket was not meant to be changed to an SSL socket
	 */
	public void changeSocketToSsl() throws IOException {
		lock.lock();
		try {
			// Only PgSocket supports the switch; any other socket type makes this throw before any
			// state changes.
			if (!(socket instanceof final AtotiSqlPostgresService.PgSocket sslChangeableSocket)) {
				throw new IOException("Underlying socket is not an SslChangeableSocket");
			}
			sslChangeableSocket.changeToSsl();
			// The OutputStream is taken again from the socket on the next send
			socketOutputStream = null;
		} finally {
			lock.unlock();
		}
	}

	private void sendMessageInNormalStatus(final Message<?> message, final SessionContext sessionContext) {

		byte[] serialized;
		try {
			// A payload that is not an IPgServerMessage fails the cast and lands in the catch as
			// well. The session is then marked recoverable, and an internal-error response is sent
			// in place of the message.
			serialized = ((IPgServerMessage) message.getPayload()).serialize();
			SQL_BRIDGE_PROTOCOL_LOGGER.debug("Sending back message {}", message);
		} catch (final Exception e) {
			SQL_BRIDGE_PROTOCOL_LOGGER.atError().setCause(e).log(() -> "Error serializing message " + message);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
			serialized = ErrorResponse.internalError("Error serializing message").serialize();
		}
		doSend(MessageBuilder.withPayload(serialized).copyHeaders(message.getHeaders()).build());
	}

	private void sendMessageInRecoverableStatus(final Message<?> message, final SessionContext sessionContext) {
		// Only ReadyForQuery and ErrorResponse messages are sent until the session is back to normal
		if (message.getPayload() instanceof final ReadyForQuery readyForQuery) {
			doSend(createMessageWithSerializedPayload(message, readyForQuery));
			// The status is reset only after the send. If doSend throws, the session stays in
			// recoverable status.
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.NO_ERROR);
			SQL_BRIDGE_PROTOCOL_LOGGER.info("Session reverting to normal status");
		} else if (message.getPayload() instanceof final ErrorResponse errorResponse) {
			// Further errors are still delivered while recovering, and the status is left
			// unchanged.
			doSend(createMessageWithSerializedPayload(message, errorResponse));
		} else {
			SQL_BRIDGE_PROTOCOL_LOGGER.warn("Skipping sending message {}", message);
		}
	}

	private void sendMessageInFatalStatus(final Message<?> message) {
		// Only an ErrorResponse is sent, then the connection is closed.
		if (message.getPayload() instanceof final ErrorResponse errorResponse) {
			doSend(createMessageWithSerializedPayload(message, errorResponse));
		} else {
			SQL_BRIDGE_PROTOCOL_LOGGER.warn("Skipping sending message {}", message);
		}
		SQL_BRIDGE_PROTOCOL_LOGGER.error("Closing the connection.");
		// The close happens even when nothing was sent, so in fatal status any call to send ends
		// the connection.
		closeConnection(true);
	}

	private Message<?> createMessageWithSerializedPayload(Message<?> originalMessage, final IPgServerMessage serverMessage) {
		// The original headers are copied so that routing information survives the payload swap.
		return MessageBuilder.withPayload(serverMessage.serialize()).copyHeaders(originalMessage.getHeaders()).build();
	}

	private void doSend(final Message<?> message) {
		lock.lock();
		try {
			if (socketOutputStream == null) {
				// A send buffer size of 0 or less falls back to 8192 bytes; for example, 65536
				// gives a 64 KiB buffer.
				final int writeBufferSize = socket.getSendBufferSize();
				socketOutputStream = new BufferedOutputStream(socket.getOutputStream(), (writeBufferSize > 0) ? writeBufferSize : 8192);
			}
			final Object object = getMapper().fromMessage(message);
			((Serializer) getSerializer()).serialize(object, socketOutputStream);
			// The flush pushes out the buffered bytes so the client receives each message as soon
			// as it is sent.
			socketOutputStream.flush();
		} catch (final Exception e) {
			// On failure, a connection-exception event is published, the connection is closed and
			// the exception is rethrown; the finally block still releases the lock.
			final MessagingException mex = new MessagingException(message, "Send Failed", e);
			publishConnectionExceptionEvent(mex);
			closeConnection(true);
			throw mex;
		} finally {
			lock.unlock();
		}
	}
}
