/*
 * Receives decoded PostgreSQL client messages from Spring Integration and dispatches each one by
 * type to the matching PgServer handler. Before dispatching, it uses the ip_connectionId header to
 * find the TCP connection the message came in on. Each handler gets the connection id and a
 * callback that wraps a server message in a Spring message and sends it on that same connection.
 * Terminate and CancelRequest close the connection here, and an unrecognised payload is logged and
 * rejected. If no connection matches the header, a failed-correlation event is published and a
 * MessageHandlingException is thrown before any dispatch.
 */
package com.ixdaro.activepivot.server.sql.internal.pg;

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
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.AbstractConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedCorrelationEvent;
import org.springframework.integration.ip.tcp.outbound.TcpSendingMessageHandler;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandlingException;

/**
 * Handle incoming client messages to the Postgres bridge.
 *
 * <p>Each message is decoded and forwarded to the {@link PgServer server} along with a callback to use
 * when sending messages to the client.
 */
@AllArgsConstructor
public class PgMessageHandler extends TcpSendingMessageHandler {

  private final PgServer pgServer;

  @Override
  public void handleMessageInternal(Message<?> message) {
    Object payload = message.getPayload();

    final TcpConnection connection = this.retrieveConnection(message);
    // The callback captures this connection, so anything a handler sends goes back to the client
    // that sent the request.
    final Consumer<IPgServerMessage> messageSender =
        pgMessage -> {
          final Message<IPgServerMessage> responseMessage =
              MessageBuilder.withPayload(pgMessage).build();
          connection.send(responseMessage);
        };

    final String connectionId = connection.getConnectionId();

    if (payload instanceof Bind bindMessage) {
      this.pgServer.handleBind(bindMessage, connectionId, messageSender);
    } else if (payload instanceof Close closeMessage) {
      this.pgServer.handleClose(closeMessage, connectionId, messageSender);
    } else if (payload instanceof Describe describeMessage) {
      this.pgServer.handleDescribe(describeMessage, connectionId, messageSender);
    } else if (payload instanceof Execute executeMessage) {
      this.pgServer.handleExecute(executeMessage, connectionId, messageSender);
    } else if (payload instanceof Parse parseMessage) {
      this.pgServer.handleParse(parseMessage, connectionId, messageSender);
    } else if (payload instanceof PasswordMessage passwordMessage) {
      this.pgServer.handlePasswordMessage(passwordMessage, connectionId, messageSender);
    } else if (payload instanceof Query queryMessage) {
      this.pgServer.handleSimpleQuery(queryMessage, connectionId, messageSender);
    } else if (payload instanceof SslRequest) {
      // Unlike the other handlers, this one receives the connection object itself. The cast fails
      // with ClassCastException unless the connection factory produces PgTcpConnection instances.
      this.pgServer.handleSsl((PgTcpConnection) connection, messageSender);
    } else if (payload instanceof StartupMessage startupMessage) {
      this.pgServer.handleStartup(startupMessage, connectionId, messageSender);
    } else if (payload instanceof Sync syncMessage) {
      this.pgServer.handleSync(syncMessage, connectionId, messageSender);
    } else if (payload instanceof Terminate) {
      // The client ends the session by sending a Terminate
      // We need to close the corresponding connection
      connection.close();
    } else if (payload instanceof CancelRequest cancelRequest) {
      // This specific message is sent by a client to cancel an ongoing process on its connection.
      // The request is handled, then the connection is closed.
      this.pgServer.handleCancelRequest(cancelRequest);
      // A cancel request carries no session of its own, so the server gets neither an id nor a
      // sender, and the connection is closed once the request is handled.
      connection.close();
    } else {
      SqlBridgeLoggerConstants.SQL_BRIDGE_PROTOCOL_LOGGER.error(
          "Message of type {} is not handled", payload.getClass().getSimpleName());
      // Throwing makes the failure visible to the Spring Integration flow instead of silently
      // dropping the message.
      throw new IllegalStateException("Unknown message type " + payload);
    }
  }

  private TcpConnection retrieveConnection(Message<?> message) {
    String connectionId = extractConnectionId(message);
    TcpConnection connection = null;
    if (connectionId != null) {
      // The connections map, inherited from TcpSendingMessageHandler, is keyed by connection id.
      connection = getConnections().get(connectionId);
    }

    if (connection == null) {
      // Log and throw a MessageHandlingException
      SqlBridgeLoggerConstants.SQL_BRIDGE_PROTOCOL_LOGGER.warn("Unable to find outbound socket for {}", message);
      MessageHandlingException messageHandlingException =
              new MessageHandlingException(message, "Unable to find outbound socket");
      // The event is published before the throw, so listeners learn which connection id failed
      // even though the caller only sees the exception.
      publishFailedCorrelationEvent(messageHandlingException, connectionId);
      throw messageHandlingException;
    }

    return connection;
  }

  private void publishFailedCorrelationEvent(MessageHandlingException messageHandlingException, String connectionId) {
    // The cast requires the server connection factory to be an AbstractConnectionFactory. When
    // that factory has no event publisher, no event is sent and only the exception remains.
    AbstractConnectionFactory cf = (AbstractConnectionFactory) this.getServerConnectionFactory();
    ApplicationEventPublisher applicationEventPublisher = cf.getApplicationEventPublisher();
    if (applicationEventPublisher != null) {
      applicationEventPublisher.publishEvent(new TcpConnectionFailedCorrelationEvent(this, connectionId,
              messageHandlingException));
    }
  }

  /** Reads the connection id from the {@code ip_connectionId} header of the message. */
  private static String extractConnectionId(Message<?> message) {
    // Returns null when the header is absent. That null reaches retrieveConnection, which then
    // fails the message.
    return message.getHeaders().get("ip_connectionId", String.class);
  }
}
