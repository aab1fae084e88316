package com.ixdaro.activepivot.postgre.internal;

import com.ixdaro.activepivot.postgre.internal.messages.CancelRequest;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Manager used to keep mapping between sessions and contexts.
 * <pre>
 * {@code
 * ------------------                                                                     ----- SessionContext
 * State Keys                                                                           /
 *     +--+--+	Map<Object, InternalSessionId> stateKeyToInternalId                     /
 *     |  |  |                                   |     |                                /
 * +----------------------------- InternalSessionId ---------------- Map<InternalSessionId, SessionState> sessions
 *     |  |  |                                               |     |                   \
 *     +--+--+	Map<String, InternalSessionId> connectionIdToInternalId                 \
 * ------------------                                                                     ----- connectionId
 * Connection IDs
 * }
 * </pre>
 */
public final class SessionContextManager {
	/**
	 * Creates a new {@link InternalSessionId} for each new connection ID.
	 */
	private record InternalSessionId(int id) {
		/**
		 * Shared by every manager instance, so ids keep increasing across managers and the first
		 * one issued is 1.
		 */
		private static final AtomicInteger INTERNAL_ID = new AtomicInteger(0);

		private static InternalSessionId create() {
			return new InternalSessionId(INTERNAL_ID.incrementAndGet());
		}
	}

	/**
	 * Keeps the connection id and state key next to the context so that removal by connection id
	 * can also drop the state key entry.
	 */
	private record SessionState(SessionContext sessionContext, String connectionId, Object stateKey) {
	}

	private final Map<String, InternalSessionId> connectionIdToInternalId = new ConcurrentHashMap<>();
	private final Map<Object, InternalSessionId> stateKeyToInternalId = new ConcurrentHashMap<>();
	/**
	 * Mapping between the internal session id and the session context.
	 */
	private final Map<InternalSessionId, SessionState> sessions = new ConcurrentHashMap<>();

	private final SecureRandom secretKeyGenerator = new SecureRandom();

	public synchronized SessionContext getContextFromStateKey(Object stateKey) {
		if (stateKeyToInternalId.containsKey(stateKey)) {
			InternalSessionId internalId = stateKeyToInternalId.get(stateKey);
			return sessions.get(internalId).sessionContext();
		} else {
			throw new IllegalStateException("Connection could not be found.");
		}
	}

	public synchronized SessionContext getContextFromConnectionId(String connectionId) {
		if (connectionIdToInternalId.containsKey(connectionId)) {
			InternalSessionId internalId = connectionIdToInternalId.get(connectionId);
			return sessions.get(internalId).sessionContext();
		} else {
			throw new IllegalStateException("Connection could not be found.");
		}
	}

	public synchronized SessionContext getContextFromCancelRequest(CancelRequest cancelRequest) {
		// The process id from the request is rebuilt into a record key, which works because
		// records compare by their components.
		SessionState sessionState = sessions.get(new InternalSessionId(cancelRequest.getProcessId()));
		// Both the process id and the secret key must match; otherwise the request is rejected the
		// same way as an unknown session.
		if (sessionState != null && cancelRequest.getSecretKey() == sessionState.sessionContext().getSecretKey()) {
			return sessionState.sessionContext();
		} else {
			throw new IllegalStateException("Connection could not be found.");
		}
	}

	public synchronized int getSessionsNumber() {
		return sessions.size();
	}

	/**
	 * Create a new context and add it to the session manager.
	 *
	 * @param connectionId identifier of the connection, used to remove the session context
	 * @param stateKey     key used to keep track of the connection state
	 */
	public synchronized void createNewSessionContext(final String connectionId, final Object stateKey) {
		SqlBridgeLoggerConstants.SQL_SERVER_POSTGRES_LOGGER.log(Level.FINE, "Creating a new context.");
		// Both keys are checked before anything is inserted, so a rejected call leaves all three
		// maps unchanged.
		if (connectionIdToInternalId.containsKey(connectionId)) {
			throw new IllegalStateException("Connection already exists in the connection id map");
		} else if (stateKeyToInternalId.containsKey(stateKey)) {
			throw new IllegalStateException("Connection already exists in the state key map");
		} else {
			InternalSessionId newInternalId = InternalSessionId.create();
			// The public session id is the internal id, which lets a cancel request carrying only
			// the process id and secret key be matched back to its session.
			SessionContext newSessionContext = new SessionContext(
					newInternalId.id,
					secretKeyGenerator.nextInt()
			);
			connectionIdToInternalId.put(connectionId, newInternalId);
			stateKeyToInternalId.put(stateKey, newInternalId);
			sessions.put(newInternalId, new SessionState(newSessionContext, connectionId, stateKey));
		}
	}

	/**
	 * Update the state key of the connection.
	 *
	 * @param oldStateKey previous state key used for the connection
	 * @param newStateKey new state key used for the connection
	 */
	public synchronized void updateStateKey(
			final Object oldStateKey,
			final Object newStateKey
	) {
		SqlBridgeLoggerConstants.SQL_SERVER_POSTGRES_LOGGER.log(Level.FINE, "Updating the state key of a context.");
		if (!stateKeyToInternalId.containsKey(oldStateKey)) {
			throw new IllegalStateException("Connection does not exist in the state key map");
		} else {
			// The previous key is removed before the new one is added, so each session stays
			// reachable through exactly one state key. A new key that is already in use is
			// overwritten without any check.
			final InternalSessionId internalId = stateKeyToInternalId.remove(oldStateKey);
			// The SessionState record is replaced so that removing the session later also removes
			// the new key.
			stateKeyToInternalId.put(newStateKey, internalId);
			final SessionState state = sessions.get(internalId);
			sessions.put(internalId, new SessionState(state.sessionContext(), state.connectionId(), newStateKey));
		}
	}

	/**
	 * Remove a session context from the manager using its connection id.
	 *
	 * @param connectionId identifier of the connection used to track it
	 */
	public synchronized void removeSessionContext(final String connectionId) {
		SqlBridgeLoggerConstants.SQL_SERVER_POSTGRES_LOGGER.log(Level.FINE, "Removing an existing context.");
		// Removing by connection id is idempotent: an unknown id is only logged at INFO level and
		// nothing is thrown.
		InternalSessionId internalId = connectionIdToInternalId.remove(connectionId);

		if (internalId == null) {
			SqlBridgeLoggerConstants.SQL_SERVER_POSTGRES_LOGGER.log(Level.INFO, "Could not remove an existing context.");
		} else {
			final SessionState state = sessions.remove(internalId);
			if (state != null) {
				stateKeyToInternalId.remove(state.stateKey());
			}
		}
	}
}
