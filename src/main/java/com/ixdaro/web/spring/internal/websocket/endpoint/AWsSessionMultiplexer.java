/*
 * Keeps the logical sessions opened over one physical websocket session, keyed by identifier, and
 * guards creation and sending with a shared closed flag. Subclasses supply how a logical session
 * is built, what is returned once closed, and how messages and errors are written, while this
 * class decides when those hooks run. After close sets the flag, getOrCreateSession returns closed
 * sessions, send and sendError throw, and closeQuietly reports a closed session per registered
 * identifier.
 */
package com.ixdaro.web.spring.internal.websocket.endpoint;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

/**
 * Abstract implementation of a {@link IWsSessionMultiplexer}
 */
public abstract class AWsSessionMultiplexer implements IWsSessionMultiplexer {
    protected static final Logger logger = Logger.getLogger(AWsSessionMultiplexer.class.getName());

    protected final WebSocketSession session;

    /**
     * Entries are added by getOrCreateSession and removed only by closeSession, which is how send
     * tells registered identifiers apart.
     */
    protected final ConcurrentMap<String, IWsSession> sessionsByIdentifier;

    /**
     * Set only by close and never reset; read on every creation and send path, so it is atomic to
     * be seen across threads without locking.
     */
    protected final AtomicBoolean isClosed = new AtomicBoolean(false);

    protected AWsSessionMultiplexer(WebSocketSession session) {
        super();
        this.session = session;
        this.sessionsByIdentifier = new ConcurrentHashMap<>();
    }

    @Override
    public String getId() {
        return session.getId();
    }

    @Override
    public WebSocketSession getSession() {
        return session;
    }

    @Override
    public String getUser() {
        final Principal user = session.getPrincipal();
        return user != null ? user.getName() : null;
    }

    @Override
    public void close(CloseStatus status) {
        // The flag is set before the physical close so that, even if Spring's close throws, later
        // calls already treat the multiplexer as closed.
        isClosed.set(true);
        try {
            session.close(status);
        } catch (IOException ioe) {
            throw new IxdaRoRuntimeException("Failed to close session " + getId(), ioe);
        }
    }

    @Override
    public Set<IWsSession> closeQuietly(CloseStatus status) {
        try {
            this.close(status);
        } catch (Exception e) {
            logger.log(Level.FINE, "An exception occurred while closing the session", e);
        }
        // The map is not cleared here; one closed session is built per registered identifier, so
        // identifiers a and b give a set of two.
        Set<IWsSession> result = new HashSet<>();
        for (String identifier : sessionsByIdentifier.keySet()) {
            result.add(createClosedSession(identifier));
        }
        return result;
    }

    @Override
    public IWsSession getOrCreateSession(String identifier) {
        IWsSession result;
        if (isClosed.get()) {
            result = createClosedSession(identifier);
        } else {
            result = sessionsByIdentifier.get(identifier);
            if (result == null) {
                // Two threads may both get here for one identifier; putIfAbsent keeps the first
                // stored session and the other thread's new one is dropped, so both callers
                // receive the same instance.
                result = doCreateSession(identifier);
                final IWsSession previous = sessionsByIdentifier.putIfAbsent(identifier, result);
                result = previous != null ? previous : result;
            }
            // Re-checked because close may run after the first check; a session stored in that
            // window stays in the map, but the caller gets a closed session instead.
            if (isClosed.get()) {
                result = createClosedSession(identifier);
            }
        }
        return result;
    }

    protected abstract IWsSession doCreateSession(String identifier);

    protected abstract IWsSession createClosedSession(String identifier);

    @Override
    public void closeSession(String identifier) {
        sessionsByIdentifier.remove(identifier);
    }

    @Override
    public void send(String topic, String identifier, Object data) {
        // Registration is checked before the closed flag, so an unknown identifier reports a
        // missing session even on a closed multiplexer.
        if (sessionsByIdentifier.get(identifier) != null) {
            if (!isClosed.get()) {
                doSend(topic, identifier, data);
            } else {
                throw new IxdaRoRuntimeException("Session " + getId() + " is closed. Cannot send data [topic: " + topic + ", identifier: " + identifier + ", data: " + data);
            }
        } else {
            throw new IxdaRoRuntimeException("Session " + identifier + " does not exists or has been closed");
        }
    }

    protected abstract void doSend(String topic, String identifier, Object data);

    @Override
    public void sendError(String topic, String identifier, Object data) {
        // Unlike send, no registration check is made, so errors can go out for identifiers that
        // never opened a session.
        if (!isClosed.get()) {
            doSendError(topic, identifier, data);
        } else {
            throw new IxdaRoRuntimeException("Session " + getId() + " is closed. Cannot send error [topic: " + topic + ", identifier: " + identifier + ", data: " + data);
        }
    }

    protected abstract void doSendError(String topic, String identifier, Object data);

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + isClosed.hashCode();
        result = prime * result + ((session == null) ? 0 : session.hashCode());
        result = prime * result + sessionsByIdentifier.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AWsSessionMultiplexer other = (AWsSessionMultiplexer) obj;
        if (isClosed.get() != other.isClosed.get()) {
            return false;
        }
        if (session == null) {
            if (other.session != null) {
                return false;
            }
        } else if (!session.equals(other.session)) {
            return false;
        }
        if (!sessionsByIdentifier.equals(other.sessionsByIdentifier)) {
            return false;
        }
        return true;
    }
}
