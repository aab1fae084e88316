package com.ixdaro.web.spring.internal.websocket.endpoint;

import java.util.Set;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

/**
 * Aims to manage multiple {@link IWsSession} (logical sessions) which are handled only when messages are receptions/sent.
 *
 * @see IWsSession
 *
 */
public interface IWsSessionMultiplexer {
    /**
     * Method that returns a unique identifier for this WebSocket.
     *
     * @return a unique identifier for the current WebSocket
     * 
     * @see WebSocketSession#getId()
     */
    String getId();

    /**
     * Returns the user name for the current WebSocket.
     *
     * @return the user name
     * 
     * @see WebSocketSession#getPrincipal()
     */
    String getUser();

    /**
     * Send a message to the client situated at the other end of this session.
     *
     * @param topic Topic to send
     * @param identifier Identifier of the related session in the context of the topic. Must be consistent with the passed topic.
     * @param data Message to send
     */
    void send(String topic, String identifier, Object data);

    /**
     * Send an error to the client situated at the other end of this session.
     *
     * @param topic Topic to send
     * @param identifier Identifier of the related session in the context of the topic. Must be consistent with the passed topic
     * @param error Error to send
     */
    void sendError(String topic, String identifier, Object error);

    /**
     * Close physical websocket session.
     *
     * @param status Closing necessity, whether or not it's in error.
     *
     * @throws IxdaRoRuntimeException if an {@link IOException} is raised by Spring to close the session.
     */
    void close(CloseStatus status);

    /**
     * Close physical websocket session and all attached logical sessions and quietly if any exception occurs.
     *
     * @param status Closing necessity, whether or not it's in error.
     * @return All linked logical sessions
     */
    Set<IWsSession> closeQuietly(CloseStatus status);

    /**
     * Get or create a logical session for the current physical websocket session. In case where a {@link #close(CloseStatus)} has been launched, a {@link ClosingSession} will be
     * returned.
     *
     * @param identifier Identifier of the logical session. Must be consistent with the potential passed topic.
     * @return The linked session, whether a new one or not.
     * @throws IxdaRoRuntimeException if logical session cannot be created.
     */
    IWsSession getOrCreateSession(String identifier);

    /**
     * Close logical session associated to the passed identifier.
     *
     * @param identifier Identifier of the session to close.
     */
    void closeSession(String identifier);

    /**
     * Get the related physical websocket session.
     * 
     * @return Physical websocket session.
     */
    WebSocketSession getSession();

}
