/*
 * Receives text frames from Spring WebSocket connections, joins partial frames per connection,
 * reads each complete payload as a JSON topic message and dispatches it by topic name and action
 * to registered topics. Each connection is tracked under its Spring session id in a multiplexer
 * map, in the statistics and in a per-connection message buffer. afterConnectionEstablished
 * creates these entries and afterConnectionClosed removes them, telling every topic about each
 * closed sub-session. Messages that carry an identifier are routed to a sub-session that the
 * connection's multiplexer returns for that identifier. Topic names, connection counts and
 * statistics are exposed for monitoring.
 */
package com.ixdaro.web.spring.internal.websocket.endpoint;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;
import com.ixdaro.web.core.api.websocket.JsonError;
import com.ixdaro.web.core.internal.rest.RestServiceUtils;

import jakarta.websocket.SessionException;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Abstract single web socket end point.
 *
 * <p>Based on Spring Boot, it derives from {@link TextWebSocketHandler} for WebSocket management.
 *
 */
public abstract class ASingleEndpoint extends TextWebSocketHandler implements IMonitoredComponent {
  /** Logging object. */
  protected static final Logger logger = Logger.getLogger(ASingleEndpoint.class.getName());

  /** Connect action name. */
  public static final String CONNECT_ACTION = "connect";

  /** Disconnect action name. */
  public static final String DISCONNECT_ACTION = "disconnect";

  /** Message action name. */
  public static final String MESSAGE_ACTION = "message";

  /** Error action name. */
  public static final String ERROR_ACTION = "error";

  /** Registered topics. */
  protected Map<String, IWSTopic> endPoints = new ConcurrentHashMap<>();

  /** The registered sessions. */
  protected final Map<String, IWsSessionMultiplexer> sessionHolder = new ConcurrentHashMap<>();

  /** The statistics. */
  protected EndPointStatistics endPointStatistics =
      new EndPointStatistics(ASingleEndpoint.class.getName());

  /** Used to reconstruct messages that have been split by the browser. */
  protected final ConcurrentMap<String, StringBuilder> currentMessageBySession =
      new ConcurrentHashMap<>();

  /** Constructor. */
  protected ASingleEndpoint() {}

  /**
   * Returning true lets Spring deliver one large message as several frames, with isLast true only
   * on the final frame; handleTextMessage depends on this to buffer them.
   */
  @Override
  public boolean supportsPartialMessages() {
    return true;
  }

  /**
   * Register a new topic.
   *
   * @param endPoint - the topic
   * @see IWSTopic#getTopic()
   */
  public void registerEndPoint(IWSTopic endPoint) {
    // Topics are keyed by getTopic(), so registering a second topic with the same name replaces
    // the first, and the warning logs both instances.
    IWSTopic previousEndpoint = endPoints.put(endPoint.getTopic(), endPoint);
    if (previousEndpoint == null) {
      if (logger.isLoggable(Level.INFO)) {
        logger.info(String.format("Topic '%s' listened", endPoint.getTopic()));
      }
    } else {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(
            String.format(
                "Topic '%s' was previously defined. %s -> %s",
                endPoint.getTopic(), previousEndpoint, endPoint));
      }
    }
  }

  @Override
  public void afterConnectionEstablished(WebSocketSession session) throws Exception {
    if (logger.isLoggable(Level.INFO)) {
      logger.info(
          () ->
              "Session "
                  + session.getId()
                  + " for user "
                  + Optional.ofNullable(session.getPrincipal())
                      .map(Principal::getName)
                      .orElse("anonymous")
                  + " is open");
    }
    // The empty buffer put here is required, because handleTextMessage silently drops frames for a
    // session id that has no buffer.
    sessionHolder.put(session.getId(), createConnectionEstablishedSession(session));
    endPointStatistics.onSessionOpened(session.getId());
    currentMessageBySession.put(session.getId(), new StringBuilder());
  }

  /**
   * Factory method for {@link IWsSessionMultiplexer}.
   *
   * @param session the web socket session
   * @return the {@link IWsSessionMultiplexer}
   */
  protected abstract IWsSessionMultiplexer createConnectionEstablishedSession(
      WebSocketSession session);

  @Override
  public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus)
      throws Exception {
    if (logger.isLoggable(Level.INFO)) {
      logger.info("Session " + session.getId() + " closed because " + toString(closeStatus));
    }
    // cleanup the session
    IWsSessionMultiplexer multiplexer = sessionHolder.remove(session.getId());
    // closeQuietly returns the closed sub-sessions, and each one is passed to onDisconnect on
    // every registered topic, including topics it never connected to.
    Set<IWsSession> closedSessions = multiplexer.closeQuietly(closeStatus);
    for (IWSTopic endPoint : endPoints.values()) {
      for (IWsSession closedSession : closedSessions) {
        endPoint.onDisconnect(closedSession);
      }
    }
    endPointStatistics.onSessionClosed(session.getId());
    currentMessageBySession.remove(session.getId());
  }

  @Override
  public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
    if (logger.isLoggable(Level.INFO)) {
      logger.log(
          Level.INFO,
          exception,
          () ->
              "Session " + session.getId() + " on error because of " + exception.getMessage());
    }

    // Only a SessionException causes cleanup; any other transport error is only logged. The maps
    // are cleared before session.close, so cleanup happens even if closing then fails, and that
    // IOException is rethrown wrapped.
    if (exception instanceof SessionException) {
      // if something goes wrong at this level, close and clean the session
      CloseStatus closeStatus =
          new CloseStatus(
              CloseStatus.PROTOCOL_ERROR.getCode(), "Unrecoverable error in session " + session.getId());
      afterConnectionClosed(session, closeStatus);
      try {
        session.close(closeStatus);
      } catch (IOException ioe) {
        logger.log(Level.SEVERE, "Failed to close failing session", exception);
        throw new IxdaRoRuntimeException("Failed to close failing session", ioe);
      }
    }
  }

  /**
   * Special message handling that can reconstruct split messages. Uses a map to keep track of the
   * messages parts as they arrive and assembles them properly in order to build a final JSON object
   * that will then be handled by {@link #handleFullMessage(WebSocketSession, TextMessage)}.
   */
  @Override
  protected void handleTextMessage(WebSocketSession session, TextMessage wsMessage)
      throws SerializerException {
    String message = wsMessage.getPayload();
    StringBuilder wholeMessageBuilder = currentMessageBySession.get(session.getId());
    // A missing buffer means the connection is not registered or is already closed, so the frame
    // is ignored.
    if (wholeMessageBuilder != null) {
      // A message growing past the in-memory codec limit closes the session instead of being
      // buffered further.
      if (wholeMessageBuilder.length() + message.length() > RestServiceUtils.MAX_SIZE_CODEC) {
        // The check uses the combined length, so an oversized frame is never appended; the buffer
        // itself stays until afterConnectionClosed removes it.
        try {
          session.close(CloseStatus.TOO_BIG_TO_PROCESS);
        } catch (IOException ioe) {
          throw new IxdaRoRuntimeException("Failed to close session " + session.getId(), ioe);
        }
        return;
      }
      wholeMessageBuilder.append(message);
      if (wsMessage.isLast()) {
        // Frames with isLast false only append. For example, frames {"a" and then :1} produce a
        // single call with {"a":1}. The replace that follows swaps in a new builder only if the
        // map still holds this one, so a buffer already removed by afterConnectionClosed is not
        // put back.
        handleFullMessage(session, new TextMessage(wholeMessageBuilder.toString()));
        // start a fresh buffer for the next message of this session
        currentMessageBySession.replace(session.getId(), wholeMessageBuilder, new StringBuilder());
      }
    }
  }

  protected void handleFullMessage(WebSocketSession session, TextMessage fullMessage)
      throws SerializerException {
    // A payload that cannot be deserialized throws SerializerException, which passes up through
    // handleTextMessage.
    JsonTopicMessageDto dto =
        JacksonSerializer.deserialize(JsonTopicMessageDto.class, fullMessage.getPayload());
    var multiplexer = sessionHolder.get(session.getId());
    // Without an identifier, an error is sent for the whole connection; otherwise the multiplexer
    // supplies the sub-session for that identifier.
    if (dto.getIdentifier() == null) {
      handleUnIdentifiedMessage(multiplexer, dto);
    } else {
      var textSession = multiplexer.getOrCreateSession(dto.getIdentifier());
      handleMessage(textSession, dto);
    }
  }

  protected void handleUnIdentifiedMessage(IWsSessionMultiplexer multiplexer, JsonTopicMessageDto message) {
    logger.log(Level.WARNING, () -> "Cannot handle message, identifier is missing: " + message);
    // The error text is prefixed with the multiplexer id in brackets and is sent with a null
    // second argument.
    JsonError error = new JsonError("[" + multiplexer.getId() + "] Cannot handle message, identifier is missing: " + message);
    multiplexer.sendError(ERROR_ACTION, null, error);
  }

  /**
   * Handle received message.
   *
   * @param dto DTO
   */
  public void handleMessage(IWsSession session, JsonTopicMessageDto dto) {
    // A null topic and an unregistered topic both end in the Non-existing topic branch, which
    // sends the error on the same sub-session under the requested, possibly null, topic name.
    IWSTopic endPoint = Optional.ofNullable(dto.getTopic()).map(it -> endPoints.get(dto.getTopic())).orElse(null);

    if (endPoint != null) {
      String action = dto.getAction();
      // Actions must match the constants exactly, case included. Only the message action updates
      // statistics, under the sub-session id, and it does so after onMessage returns.
      if (CONNECT_ACTION.equals(action)) {
        endPoint.onConnect(session, dto.getData());
      } else if (DISCONNECT_ACTION.equals(action)) {
        endPoint.onDisconnect(session);
      } else if (MESSAGE_ACTION.equals(action)) {
        endPoint.onMessage(dto.getData(), session);
        endPointStatistics.onSessionMessage(session.getId());
      } else {
        final JsonError error = new JsonError("Invalid action: " + action);
        session.sendError(dto.getTopic(), error);
      }
    } else {
      final JsonError error = new JsonError("Non-existing topic: " + dto.getTopic());
      session.sendError(dto.getTopic(), error);
    }
  }

  /** Clears all registered topics. */
  public void clearTopics() {
    endPoints.clear();
  }

  public Map<String, IWsSessionMultiplexer> getSessionHolder() {
    return sessionHolder;
  }

  /**
   * Returns the status text followed by a space and its reason when it has one; a null status
   * gives "<no reason>".
   */
  protected static String toString(CloseStatus closeStatus) {
    if (closeStatus != null) {
      final StringBuilder sb = new StringBuilder(closeStatus.toString());
      if (closeStatus.getReason() != null) {
        sb.append(" ");
        sb.append(closeStatus.getReason());
      }
      return sb.toString();
    } else {
      return "<no reason>";
    }
  }

  /**
   * The second value of each property matches a getter below without its get prefix:
   * registeredTopics, nbRegisteredSessions and statisticsEnabled.
   */
  @Override
  public List<IProperty> getAvailableAttributes() {
    return List.of(
        new Property("Registered Topics", "registeredTopics"),
        new Property("Nb Registered sessions", "nbRegisteredSessions"),
        new Property("Statistics Enabled", "statisticsEnabled"));
  }

  /**
   * Returns the key view of the concurrent map rather than a snapshot, so later registrations and
   * clearTopics show through.
   */
  public Set<String> getRegisteredTopics() {
    return endPoints.keySet();
  }

  /**
   * Counts connections, one multiplexer each, not the sub-sessions inside them.
   */
  public int getNbRegisteredSessions() {
    return sessionHolder.size();
  }

  /** @return if the statistics are enable or not */
  public boolean getStatisticsEnabled() {
    return endPointStatistics.isEnabled(ASingleEndpoint.class.getName());
  }

  /**
   * No operations and no child components are exposed, only the attributes and statistics above.
   */
  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return List.of();
  }

  @Override
  public IStatistics getStatistics() {
    return endPointStatistics;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    return Map.of();
  }
}
