/*
 * Holds the per-connection state: identity and cancellation key, connection state, parameters, a
 * nested-transaction counter, and the prepared statements and portals built on it. Statements and
 * portals are keyed by name, with the empty name reserved for one unnamed slot each. A portal can
 * only be added once its statement exists, and closing a statement also closes the portals bound
 * to it. Session parameters are restored from the startup parameters on reset.
 */
package com.ixdaro.activepivot.postgre.internal;

import com.ixdaro.activepivot.postgre.private_.query.Portal;
import com.ixdaro.activepivot.postgre.private_.query.PreparedStatement;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Context used to store data concerning the connection.
 */
@Getter
public final class SessionContext {
	/**
	 * Identifier of the session, used for cancellation
	 */
	private final int id;
	/**
	 * Secret key of the session, used for cancellation
	 */
	private final int secretKey;

	private final QueryInterrupter interrupter;

	public SessionContext(int id, int secretKey) {
		this.id = id;
		this.secretKey = secretKey;
		this.interrupter = new QueryInterrupter();
	}

	public enum State {
		INITIALIZING,
		AUTHENTICATING,
		AUTHENTICATED
	}

	public enum ErrorStatus {
		NO_ERROR,
		RECOVERABLE_ERROR,
		FATAL_ERROR
	}

	/**
	 * State of the connection.
	 */
	@Setter
	private State state = State.INITIALIZING;
	/**
	 * Error status of the connection.
	 */
	@Setter
	private ErrorStatus errorStatus = ErrorStatus.NO_ERROR;

	/**
	 * Mapping used to keep startup parameters, restored when the session is reset.
	 */
	@Getter
	private final Map<String, String> startupParameters = new HashMap<>();

	/**
	 * Mapping used to keep the session parameters.
	 */
	@Getter
	private final Map<String, String> parameters = new ConcurrentHashMap<>();

	/**
	 * Removing a name that is not set has no effect.
	 */
	public void unsetParameter(String parameterName) {
		parameters.remove(parameterName);
	}

	public void setParameter(String parameterName, String parameterValue) {
		parameters.put(parameterName, parameterValue);
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters.putAll(parameters);
	}

	/**
	 * Only the first call with a non-empty map takes effect, so later calls cannot change what
	 * resetSession restores; an empty map leaves the slot open.
	 */
	public void setStartupParameters(Map<String, String> parameters) {
		if (startupParameters.isEmpty()) {
			startupParameters.putAll(parameters);
		}
	}

	/**
	 * Reset the session parameters.
	 */
	public void resetSession() {
		// Clearing first drops anything set after startup; e.g. startup {user=a} plus a later
		// database=b leaves only user=a.
		parameters.clear();
		parameters.putAll(startupParameters);
	}

	/**
	 * Useful parameters.
	 */
	public static final String DATABASE = "database";

	public static final String USER = "user";

	/**
	 * Both read the live parameters, so they return null once the key has been unset or reset
	 * away.
	 */
	public String getDatabase() {
		return parameters.get(DATABASE);
	}

	public String getUser() {
		return parameters.get(USER);
	}

	/**
	 * Number of currently opened nested transactions.
	 * This is used to manage transactions.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final AtomicInteger numTransactions = new AtomicInteger(0);

	/**
	 * Nesting is counted: begin, begin, commit leaves 1, so isWithinTransaction still returns
	 * true.
	 */
	public void beginTransaction() {
		numTransactions.incrementAndGet();
	}

	/**
	 * Commit a transaction, should only be called whenever a transaction exists.
	 */
	public void commitTransaction() {
		numTransactions.decrementAndGet();
	}

	/**
	 * Discards every nesting level at once instead of one, the same as closeTransaction.
	 */
	public void rollbackTransaction() {
		numTransactions.set(0);
	}

	public boolean isWithinTransaction() {
		return numTransactions.get() > 0;
	}

	public void closeTransaction() {
		numTransactions.set(0);
	}

	/**
	 * Mapping of the prepared statements that have been built.
	 */
	@Getter(AccessLevel.NONE)
	private final Map<String, PreparedStatement> preparedStatements = new ConcurrentHashMap<>();

	@Getter(AccessLevel.NONE)
	private PreparedStatement unnamedStatement = null;

	public void addPreparedStatement(PreparedStatement preparedStatement) {
		// An empty name replaces the single unnamed statement without any check, whereas a second
		// statement with an existing name is rejected.
		if (preparedStatement.getName().isEmpty()) {
			unnamedStatement = preparedStatement;
		} else if (preparedStatements.containsKey(preparedStatement.getName())) {
			throw new IllegalStateException(
					"A prepared statement with the name " +
							preparedStatement.getName() +
							" already exists in the context"
			);
		} else {
			preparedStatements.put(preparedStatement.getName(), preparedStatement);
		}
	}

	/**
	 * A missing statement throws IllegalStateException instead of returning null.
	 */
	public PreparedStatement getPreparedStatement(String name) {
		if (name.isEmpty()) {
			if (unnamedStatement == null) {
				throw new IllegalStateException("No unnamed prepared statement");
			}
			return unnamedStatement;
		} else {
			var statement = preparedStatements.get(name);
			if (statement == null) {
				throw new IllegalStateException("No prepared statement with the name " + name);
			}
			return statement;
		}
	}

	/**
	 * Mapping of the portals that have been built.
	 */
	@Getter(AccessLevel.NONE)
	private final Map<String, Portal> namedPortals = new ConcurrentHashMap<>();

	@Getter(AccessLevel.NONE)
	private Portal unnamedPortal = null;

	public void addPortal(Portal portal) {
		// The portal's statement, named or unnamed, must already exist; otherwise
		// IllegalStateException is thrown before anything is stored.
		checkStatement(portal.getStatementName());
		if (portal.getPortalName().isEmpty()) {
			unnamedPortal = portal;
		} else if (namedPortals.containsKey(portal.getPortalName())) {
			throw new IllegalStateException(
					"A portal with the name " +
							portal.getPortalName() +
							" already exists in the context"
			);
		} else {
			namedPortals.put(portal.getPortalName(), portal);
		}
	}

	/**
	 * Same lookup rule as getPreparedStatement: the empty name selects the unnamed portal, and a
	 * missing portal throws.
	 */
	public Portal getPortal(String name) {
		if (name.isEmpty()) {
			if (unnamedPortal == null) {
				throw new IllegalStateException("No unnamed portal");
			}
			return unnamedPortal;
		} else {
			var portal = namedPortals.get(name);
			if (portal == null) {
				throw new IllegalStateException("No portal with the name " + name);
			}
			return namedPortals.get(name);
		}
	}

	public void closeStatement(String name) {
		if (name.isEmpty()) {
			unnamedStatement = null;
		} else {
			preparedStatements.remove(name);
		}
		// Portals bound to the closed statement are closed too; e.g. closing s1 with portals p1 on
		// s1 and p2 on s2 removes p1 and keeps p2. An empty name matches portals on the unnamed
		// statement.
		if (unnamedPortal != null && unnamedPortal.getStatementName().equals(name)) {
			closePortal(unnamedPortal.getPortalName());
		}
		namedPortals
				.values()
				.forEach(portal -> {
					if (portal.getStatementName().equals(name)) {
						closePortal(portal.getPortalName());
					}
				});
	}

	public void closePortal(String name) {
		if (name.isEmpty()) {
			unnamedPortal = null;
		} else {
			namedPortals.remove(name);
		}
	}

	private void checkStatement(String statementName) {
		if (statementName.isEmpty()) {
			if (unnamedStatement == null) {
				throw new IllegalStateException("No unnamed statement");
			}
		} else if (!preparedStatements.containsKey(statementName)) {
			throw new IllegalStateException("No prepared statement with the name " + statementName);
		}
	}
}
