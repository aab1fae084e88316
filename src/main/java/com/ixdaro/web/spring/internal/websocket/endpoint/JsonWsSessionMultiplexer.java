/*
 * Writes the messages and errors of logical sessions as JSON text frames over one physical
 * session, building multiplexed sessions while open and ClosingSession instances once closed.
 */
package com.ixdaro.web.spring.internal.websocket.endpoint;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

import java.io.IOException;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * JSON implementation of {@link IWsSessionMultiplexer}.
 */
public class JsonWsSessionMultiplexer extends AWsSessionMultiplexer {
    public JsonWsSessionMultiplexer(WebSocketSession session) {
        super(session);
    }

    @Override
    protected IWsSession doCreateSession(String identifier) {
        return new MultiplexedJsonWsSession(this, identifier);
    }

    @Override
    protected IWsSession createClosedSession(String identifier) {
        return new ClosingSession(this, identifier);
    }

    @Override
    protected void doSend(String topic, String identifier, Object data) {
        // The envelope carries action, topic and identifier; the data is serialized on its own
        // first, that result is set as the envelope's data, then the whole envelope is serialized.
        final JsonTopicMessageDto dto = new JsonTopicMessageDto();
        dto.setAction("message");
        dto.setTopic(topic);
        dto.setIdentifier(identifier);
        String json;
        try {
            dto.setData(JacksonSerializer.serialize(data));
            json = JacksonSerializer.serialize(dto);
        } catch (SerializerException se) {
            throw new IxdaRoRuntimeException("Cannot serialize content to send: " + data, se);
        }
        try {
            // Frames from several logical sessions, and the heartbeat pongs, share one physical
            // session, so writes are serialized on its monitor to keep them from interleaving.
            synchronized (session) {
                session.sendMessage(new TextMessage(json));
            }
        } catch (IOException ioe) {
            throw new IxdaRoRuntimeException("Websocket " + getId() + " failed to send data", ioe);
        }
    }

    @Override
    protected void doSendError(String topic, String identifier, Object data) {
        final JsonTopicMessageDto dto = new JsonTopicMessageDto();
        // Same path as doSend except the action is error, letting the client tell errors from
        // messages for the same topic and identifier.
        dto.setAction("error");
        dto.setTopic(topic);
        dto.setIdentifier(identifier);
        String json;
        try {
            dto.setData(JacksonSerializer.serialize(data));
            json = JacksonSerializer.serialize(dto);
        } catch (SerializerException se) {
            throw new IxdaRoRuntimeException("Cannot serialize error to send: " + data, se);
        }
        try {
            synchronized (session) {
                session.sendMessage(new TextMessage(json));
            }
        } catch (IOException ioe) {
            throw new IxdaRoRuntimeException("Websocket " + getId() + " failed to send error", ioe);
        }
    }
}
