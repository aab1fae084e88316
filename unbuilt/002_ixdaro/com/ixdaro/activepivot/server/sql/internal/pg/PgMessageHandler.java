/*
 * Receives decoded PostgreSQL client messages from a Spring Integration TCP flow and hands each
 * one to PgServer according to its payload type. The handler first finds the live TcpConnection
 * named by the message's connection id header. It builds a sender that writes replies back on that
 * same connection and passes the connection id so PgServer can find the session. Terminate and
 * CancelRequest close the connection here. A connection that cannot be found, or an unknown
 * payload type, ends in an exception.
 */
package com.ixdaro.activepivot.server.sql.internal.pg;

import static com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants.SQL_SERVER_POSTGRES_LOGGER;

import com.ixdaro.activepivot.postgre.internal.messages.Bind;
import com.ixdaro.activepivot.postgre.internal.messages.CancelRequest;
import com.ixdaro.activepivot.postgre.internal.messages.Close;
import com.ixdaro.activepivot.postgre.internal.messages.Describe;
import com.ixdaro.activepivot.postgre.internal.messages.Execute;
import com.ixdaro.activepivot.postgre.internal.messages.IPgServerMessage;
import com.ixdaro.activepivot.postgre.internal.messages.Parse;
import com.ixdaro.activepivot.postgre.internal.messages.PasswordMessage;
import com.ixdaro.activepivot.postgre.internal.messages.Query;
import com.ixdaro.activepivot.postgre.internal.messages.SslRequest;
import com.ixdaro.activepivot.postgre.internal.messages.StartupMessage;
import com.ixdaro.activepivot.postgre.internal.messages.Sync;
import com.ixdaro.activepivot.postgre.internal.messages.Terminate;

import java.util.function.Consumer;
import java.util.logging.Level;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.IpHeaders;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.AbstractConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedCorrelationEvent;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandlingException;

/**
 * The generated constructor takes only pgServer, the one final field.
 */
@RequiredArgsConstructor
public class PgMessageHandler extends TcpSendingMessageHandler {

	/**
	 * One server instance handles messages for every connection, so it is given the connection id
	 * to tell clients apart.
	 */
	private final PgServer pgServer;

	@Override
	public void handleMessageInternal(final Message<?> message) {
		final Object payload = message.getPayload();
		// The connection is resolved before any dispatch, so a missing connection fails before
		// PgServer sees the message. retrieveConnection never returns null.
		final TcpConnection connection = retrieveConnection(message);
		// Each reply is wrapped in a Spring message and written directly to this connection
		// instead of going through the handler's usual outbound lookup.
		final Consumer<IPgServerMessage> messageSender = m -> connection.send(
				MessageBuilder.withPayload(m).build()
		);
		final String connectionId = connection.getConnectionId();
		if (payload instanceof final Bind bind) {
			pgServer.handleBind(bind, connectionId, messageSender);
		} else if (payload instanceof final Close close) {
			pgServer.handleClose(close, connectionId, messageSender);
		} else if (payload instanceof final Describe describe) {
			pgServer.handleDescribe(describe, connectionId, messageSender);
		} else if (payload instanceof final Execute execute) {
			pgServer.handleExecute(execute, connectionId, messageSender);
		} else if (payload instanceof final Parse parse) {
			pgServer.handleParse(parse, connectionId, messageSender);
		} else if (payload instanceof final PasswordMessage passwordMessage) {
			pgServer.handlePasswordMessage(passwordMessage, connectionId, messageSender);
		} else if (payload instanceof final Query query) {
			pgServer.handleSimpleQuery(query, connectionId, messageSender);
		} else if (payload instanceof SslRequest) {
			pgServer.handleSsl((PgTcpConnection) connection, messageSender);
		} else if (payload instanceof final StartupMessage startupMessage) {
			pgServer.handleStartup(startupMessage, connectionId, messageSender);
		} else if (payload instanceof final Sync sync) {
			pgServer.handleSync(sync, connectionId, messageSender);
		} else if (payload instanceof Terminate) {
			connection.close();
		} else if (payload instanceof final CancelRequest cancelRequest) {
			pgServer.handleCancelRequest(cancelRequest);
			connection.close();
		} else {
			// The payload's class is logged before the IllegalStateException is thrown.
			SQL_SERVER_POSTGRES_LOGGER.log(
					Level.SEVERE,
					"Message of type {0} is not handled",
					payload.getClass().getSimpleName()
			);
			throw new IllegalStateException("Unknown message type " + payload);
		}
	}

	/**
	 * Looks up the id in the handler's map of open connections. A missing header or an id that is
	 * not in the map both take the failure path: a warning is logged, a
	 * TcpConnectionFailedCorrelationEvent is published, and then the MessageHandlingException is
	 * thrown.
	 */
	private TcpConnection retrieveConnection(final Message<?> message) {
		final String connectionId = extractConnectionId(message);
		TcpConnection connection = null;
		if (connectionId != null) {
			connection = (TcpConnection) getConnections().get(connectionId);
		}
		if (connection != null) {
			return connection;
		}
		SQL_SERVER_POSTGRES_LOGGER.log(
				Level.WARNING,
				"Unable to find outbound socket for {0}",
				message
		);
		final MessageHandlingException messageHandlingException = new MessageHandlingException(
				message,
				"Unable to find outbound socket"
		);

		publishFailedCorrelationEvent(messageHandlingException, connectionId);

		throw messageHandlingException;
	}

	/**
	 * Requires the server connection factory to be an AbstractConnectionFactory. The event is
	 * skipped when that factory has no event publisher. connectionId is null here when the header
	 * was absent.
	 */
	private void publishFailedCorrelationEvent(
			MessageHandlingException messageHandlingException,
			String connectionId
	) {
		var cf = (AbstractConnectionFactory) getServerConnectionFactory();
		ApplicationEventPublisher applicationEventPublisher = cf.getApplicationEventPublisher();
		if (applicationEventPublisher != null) {
			applicationEventPublisher.publishEvent(
					new TcpConnectionFailedCorrelationEvent(
							this, connectionId,
							messageHandlingException
					));
		}
	}

	/**
	 * Returns null when the header is missing; a header value that is not a String makes get throw
	 * instead.
	 */
	private static String extractConnectionId(final Message<?> message) {
		return message.getHeaders().get(IpHeaders.CONNECTION_ID, String.class);
	}

}
