/*
 * A logical session returned after its multiplexer is closed: it keeps the multiplexer and
 * identifier but rejects every send, error and close with an IllegalStateException naming the
 * topic and identifier where given.
 */
package com.ixdaro.web.spring.internal.websocket.endpoint;

import org.springframework.web.socket.CloseStatus;

/**
 * Closing state of a managed session.
 */
public class ClosingSession extends MultiplexedJsonWsSession {

    public ClosingSession(IWsSessionMultiplexer multiplexer, String identifier) {
        super(multiplexer, identifier);
    }

    @Override
    public void send(String topic, Object data) throws IllegalStateException {
        throw new IllegalStateException(String.format("Cannot send message <%s> for [topic: %s, identifier: %s] on a closing session", data, topic, identifier));
    }

    @Override
    public void sendError(String topic, Object data) throws IllegalStateException {
        throw new IllegalStateException(String.format("Cannot send error <%s> for [topic: %s, identifier: %s] on a closing session", data, topic, identifier));
    }

    /**
     * Refused because the multiplexer has already started the physical close.
     */
    @Override
    public void close(CloseStatus status) throws IllegalStateException {
        throw new IllegalStateException("Cannot close an already closing session");
    }

}
