package com.ixdaro.activepivot.postgre.internal;

import static com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants.SQL_BRIDGE_PROTOCOL_LOGGER;

import com.ixdaro.activepivot.postgre.internal.messages.CancelRequest;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Manages the context of concurrent PostgreSQL sessions */
public final class SessionContextManager {

  /** The map of connection id in internal id */
  private final Map<String, InternalSessionId> connectionIdToInternalId = new ConcurrentHashMap<>();

  /** The map of state key id in internal id */
  private final Map<Object, InternalSessionId> stateKeyToInternalId = new ConcurrentHashMap<>();

  /** The map of internal id in session state */
  private final Map<InternalSessionId, SessionState> sessions = new ConcurrentHashMap<>();

  /** The secret key generator */
  private final SecureRandom secretKeyGenerator = new SecureRandom();

  /**
   * The state of a session contains its context, its connection id, and its state key
   *
   * @param sessionContext the context of the session
   * @param connectionId the connection id of the session
   * @param stateKey the state key of the session
   */
  private record SessionState(
      SessionContext sessionContext, String connectionId, Object stateKey) {}

  /**
   * The id used internally in this class to identify sessions. Used to aggregate records into all
   * the maps of the class. It is initialized only when the session is created.
   *
   * @param id the unique increasing id
   */
  private record InternalSessionId(int id) {
    /** The counter of internal ids. */
    private static final AtomicInteger INTERNAL_ID = new AtomicInteger(0);

    /**
     * Builds the next internal id
     *
     * @return the next internal id
     */
    private static InternalSessionId create() {
      // Ids start at 1 and are shared across all managers in the JVM; they also serve as the
      // process id that cancel requests send back.
      return new InternalSessionId(INTERNAL_ID.incrementAndGet());
    }
  }

  /**
   * Gets the context of a session using its state key
   *
   * @param stateKey the state key
   * @return the session context
   */
  public synchronized SessionContext getContextFromStateKey(Object stateKey) {
    if (!stateKeyToInternalId.containsKey(stateKey)) {
      throw new IllegalStateException("Connection could not be found.");
    }
    var internalId = stateKeyToInternalId.get(stateKey);
    return sessions.get(internalId).sessionContext();
  }

  /**
   * Gets the context of a session using the connection id of the protocol
   *
   * @param connectionId the connection id
   * @return the session context
   */
  public synchronized SessionContext getContextFromConnectionId(String connectionId) {
    if (!connectionIdToInternalId.containsKey(connectionId)) {
      throw new IllegalStateException("Connection could not be found.");
    }
    var internalId = connectionIdToInternalId.get(connectionId);
    return sessions.get(internalId).sessionContext();
  }

  /**
   * Gets the context of a session from the interrupt request
   *
   * @param cancelRequest the interrupt request
   * @return the session context
   */
  public synchronized SessionContext getContextFromCancelRequest(CancelRequest cancelRequest) {
    // Records compare by value, so a freshly built id finds the stored session when the process id
    // matches.
    var internalId = new InternalSessionId(cancelRequest.getProcessId());
    var sessionState = sessions.get(internalId);
    if (sessionState == null) {
      throw new IllegalStateException("Connection could not be found.");
    }
    var sessionContext = sessionState.sessionContext();
    // The secret key must also match, and a mismatch raises the same error as an unknown id, so
    // the two cases look alike to the caller.
    if (cancelRequest.getSecretKey() == sessionContext.getSecretKey()) {
      return sessionContext;
    }
    throw new IllegalStateException("Connection could not be found.");
  }

  /**
   * Gets the number of sessions
   *
   * @return the number of sessions
   */
  public synchronized int getSessionsNumber() {
    return sessions.size();
  }

  /**
   * Creates a new context from the connection id and the state key
   *
   * @param connectionId the connection id
   * @param stateKey the state key
   */
  public synchronized void createNewSessionContext(String connectionId, Object stateKey) {

    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Creating a new context.");

    // Both duplicate checks happen before anything is stored, so a rejected call leaves all three
    // maps untouched.
    if (connectionIdToInternalId.containsKey(connectionId)) {
      throw new IllegalStateException("Connection already exists in the connection id map");
    }
    if (stateKeyToInternalId.containsKey(stateKey)) {
      throw new IllegalStateException("Connection already exists in the state key map");
    }
    var newInternalId = InternalSessionId.create();
    // The secret key is a random int and may take any value, including zero or a negative number.
    var newSessionContext =
        new SessionContext(newInternalId.id(), secretKeyGenerator.nextInt());
    connectionIdToInternalId.put(connectionId, newInternalId);
    stateKeyToInternalId.put(stateKey, newInternalId);
    sessions.put(newInternalId, new SessionState(newSessionContext, connectionId, stateKey));
  }

  /**
   * Updates a state key with the new one
   *
   * @param oldStateKey the old state key
   * @param newStateKey the new state key
   */
  public synchronized void updateStateKey(Object oldStateKey, Object newStateKey) {

    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Updating the state key of a context.");

    if (!stateKeyToInternalId.containsKey(oldStateKey)) {
      throw new IllegalStateException("Connection does not exist in the state key map");
    }
    var internalId = stateKeyToInternalId.remove(oldStateKey);
    // The state key map and the SessionState record both take the new key, so a later
    // removeSessionContext removes the new entry.
    stateKeyToInternalId.put(newStateKey, internalId);
    var state = sessions.get(internalId);
    sessions.put(
        internalId, new SessionState(state.sessionContext(), state.connectionId(), newStateKey));
  }

  /**
   * Removes a session given its connection id
   *
   * @param connectionId the connection id
   */
  public synchronized void removeSessionContext(String connectionId) {

    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Removing an existing context.");

    // Removal goes by connection id only; an unknown id is just logged, not treated as an error.
    var internalId = connectionIdToInternalId.remove(connectionId);
    if (internalId == null) {
      SQL_BRIDGE_PROTOCOL_LOGGER.info("Could not remove an existing context.");
    } else {
      var state = sessions.remove(internalId);
      if (state != null) {
        stateKeyToInternalId.remove(state.stateKey());
      }
    }
  }
}
