package com.ixdaro.activepivot.postgre.internal;

import com.ixdaro.activepivot.postgre.private_.query.Portal;
import com.ixdaro.activepivot.postgre.private_.query.PreparedStatement;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/** The context of a PostgreSQL session */
public final class SessionContext {
  /** The id of the session */
  @Getter private final int id;
  /** The secret key on the session */
  @Getter private final int secretKey;
  /** The interrupter of the session */
  @Getter private final QueryInterrupter interrupter;
  /** The name of the database parameter */
  public static final String DATABASE = "database";
  /** The name of the user parameter */
  public static final String USER = "user";
  /** The name of the timeZone parameter */
  public static final String TIME_ZONE = "TimeZone";
  /** The name of the DateStyle parameter */
  public static final String DATE_STYLE = "DateStyle";
  /** The name of the client_encoding parameter */
  public static final String CLIENT_ENCODING = "client_encoding";
  /** The only date style this bridge reports: {@code ISO, MDY}. */
  private static final String DEFAULT_DATE_STYLE = "ISO, MDY";

  /**
   * The tokens the bridge understands in a {@code DateStyle} value, uppercase: {@code ISO} selects
   * the only supported output format, the others only (re)select its input interpretation, which is
   * ignored.
   */
  private static final Set<String> SUPPORTED_DATE_STYLE_TOKENS =
      Set.of(
          "ISO", "MDY", "DMY", "YMD", "EURO", "EUROPEAN", "US", "NONEURO", "NONEUROPEAN");
  /**
   * The only {@code client_encoding} this bridge supports: {@code UTF8}. Any other encoding is
   * rejected.
   */
  private static final String DEFAULT_CLIENT_ENCODING = "UTF8";

  /**
   * The encodings the bridge accepts, compared in a normalized form ({@code UTF8}, {@code UTF-8}
   * and {@code unicode} all mean {@code UTF8}, case-insensitively).
   */
  private static final Set<String> SUPPORTED_CLIENT_ENCODINGS = Set.of("utf8", "unicode");
  /** The state of the communication with the client */
  @Getter @Setter private State state = State.INITIALIZING;
  /** The status of the error if any occurs on the server */
  @Getter @Setter private ErrorStatus errorStatus = ErrorStatus.NO_ERROR;
  /**
   * The timezone. Initialized to the timezone of the server, and reset to it when the session
   * parameter is unset.
   */
  @Getter private ZoneId timeZone = ZoneId.systemDefault();
  /** Parameters set by the client at session startup */
  @Getter private final Map<String, String> startupParameters = new HashMap<>();
  /** Parameters set by the client at any time */
  @Getter private final Map<String, String> parameters = new ConcurrentHashMap<>();
  /** All prepared statement */
  private final Map<String, PreparedStatement> preparedStatements = new ConcurrentHashMap<>();
  /** The unnamed prepared statement */
  private PreparedStatement unnamedStatement = null;
  /** All portals */
  private final Map<String, Portal> namedPortals = new ConcurrentHashMap<>();
  /** The unnamed portal */
  private Portal unnamedPortal = null;
  /** The number of current transactions, 0 if outside a transaction */
  @Getter(AccessLevel.MODULE)
  private final AtomicInteger numTransactions = new AtomicInteger(0);

  /**
   * Constructor of {@link SessionContext}
   *
   * @param id the id of the session
   * @param secretKey the secret key of the session
   */
  public SessionContext(int id, int secretKey) {
    this.id = id;
    this.secretKey = secretKey;
    this.interrupter = new QueryInterrupter();
  }

  /**
   * Resets a parameter
   *
   * @param parameterName the name of the parameter
   */
  public void unsetParameter(String parameterName) {
    parameters.remove(parameterName);
    // Only the cached zone is reset here; the date style and encoding need nothing, as their
    // getters always return fixed values.
    if (parameterName.equalsIgnoreCase(TIME_ZONE)) {
      timeZone = ZoneId.systemDefault();
    }
  }

  /**
   * Sets a parameter
   *
   * @param parameterName the name of the parameter
   * @param parameterValue the value of the parameter
   */
  public void setParameter(String parameterName, String parameterValue) {
    if (parameterName.equalsIgnoreCase(TIME_ZONE)) {
      try {
        // The zone is parsed before the parameter is stored, so an invalid value throws and leaves
        // both the zone and the parameters map unchanged.
        timeZone = ZoneId.of(parameterValue);
      } catch (DateTimeException e) {
        throw new IxdaRoRuntimeException("Unsupported timezone: " + parameterValue);
      }
    } else if (parameterName.equalsIgnoreCase(DATE_STYLE)) {
      checkDateStyle(parameterValue);
    } else if (parameterName.equalsIgnoreCase(CLIENT_ENCODING)) {
      checkClientEncoding(parameterValue);
    }
    // Names are matched case-insensitively above, but stored under the exact spelling the client
    // sent, so "timezone" and "TimeZone" can coexist as separate entries.
    parameters.put(parameterName, parameterValue);
  }

  /**
   * The current (always {@code ISO, MDY}, the bridge's only supported style) date style.
   *
   * @return the current date style
   */
  public String getDateStyle() {
    return DEFAULT_DATE_STYLE;
  }

  /**
   * Validates a {@code DateStyle} value: each of its non-empty comma-separated tokens must be one of
   * the supported date style tokens.
   */
  private static void checkDateStyle(String dateStyle) {
    // Empty tokens are skipped, so a value such as "ISO," or an empty string passes; any unknown
    // token rejects the whole value.
    for (String token : dateStyle.split(",")) {
      String trimmedToken = token.strip();
      if (!trimmedToken.isEmpty()
          && !SUPPORTED_DATE_STYLE_TOKENS.contains(trimmedToken.toUpperCase(Locale.ROOT))) {
        throw new IxdaRoRuntimeException(
            "Unsupported DateStyle: " + dateStyle + " (only the ISO output format is supported)");
      }
    }
  }

  /**
   * The current (always {@code UTF8}, the bridge's only supported encoding) client encoding.
   *
   * @return the current client encoding
   */
  public String getClientEncoding() {
    return DEFAULT_CLIENT_ENCODING;
  }

  /**
   * Validates a {@code client_encoding} value: it must be {@code UTF8} (or a spelling of it, as
   * clients send {@code UTF8}, {@code UTF-8}, ...), the only encoding the bridge supports.
   */
  private static void checkClientEncoding(String clientEncoding) {
    if (!SUPPORTED_CLIENT_ENCODINGS.contains(cleanEncodingName(clientEncoding))) {
      throw new IxdaRoRuntimeException(
          "Unsupported client_encoding: "
              + clientEncoding
              + " (only UTF8 is supported)");
    }
  }

  /** Normalizes an encoding name for comparison ({@code "UTF-8"} and {@code "utf8"} both give {@code "utf8"}). */
  private static String cleanEncodingName(String name) {
    // Stripping every non-alphanumeric character turns "UTF-8", "utf_8" and "UTF8" all into
    // "utf8".
    return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
  }

  /**
   * Sets a list of parameters
   *
   * @param parameters the list of parameters
   */
  public void setParameters(Map<String, String> parameters) {
    // Parameters are applied one at a time, so if one fails validation, the entries processed
    // before it have already been stored.
    parameters.forEach(this::setParameter);
  }

  /**
   * Stores the parameters set by the client when the session was created
   *
   * @param parameters the startup parameters
   */
  public void setStartupParameters(Map<String, String> parameters) {
    // Only the first call takes effect, so later calls cannot replace the values used by
    // resetSession.
    if (startupParameters.isEmpty()) {
      startupParameters.putAll(parameters);
    }
  }

  /** Resets the parameters to their startup values and the other elements to their default */
  public void resetSession() {
    parameters.clear();
    // The zone is reset explicitly, because clearing the map does not touch it and the startup
    // parameters may not set a time zone.
    timeZone = ZoneId.systemDefault();
    // Startup values are validated again through setParameter, so one that was accepted earlier
    // could still throw here.
    setParameters(startupParameters);
  }

  /**
   * Gets the value of the database parameter
   *
   * @return the value of the database parameter
   */
  public String getDatabase() {
    return parameters.get(DATABASE);
  }

  /**
   * Gets the value of the user parameter
   *
   * @return the value of the user parameter
   */
  public String getUser() {
    return parameters.get(USER);
  }

  /** Begins a new transaction. */
  public void beginTransaction() {
    numTransactions.incrementAndGet();
  }

  /** Commits the current transaction. */
  public void commitTransaction() {
    // Nested begins are counted, so each commit closes one level; the counter is floored at zero,
    // so a commit outside a transaction has no effect.
    numTransactions.updateAndGet(n -> Math.max(n - 1, 0));
  }

  /** Rollbacks the current transaction. */
  public void rollbackTransaction() {
    // A rollback leaves every nesting level at once, unlike commit.
    numTransactions.set(0);
  }

  /** Indicates whether the session is within a transaction. */
  public boolean isWithinTransaction() {
    return numTransactions.get() > 0;
  }

  /** Closes the transaction */
  public void closeTransaction() {
    numTransactions.set(0);
  }

  /**
   * Adds a prepared statement the context
   *
   * @param preparedStatement the prepared statement to add
   */
  public void addPreparedStatement(PreparedStatement preparedStatement) {
    if (preparedStatement.getName().isEmpty()) {
      // A new unnamed statement silently replaces the previous one, while reusing a named one is
      // an error.
      this.unnamedStatement = preparedStatement;
    } else {
      if (preparedStatements.containsKey(preparedStatement.getName())) {
        throw new IllegalStateException(
            "A prepared statement with the name "
                + preparedStatement.getName()
                + " already exists in the context");
      }
      this.preparedStatements.put(preparedStatement.getName(), preparedStatement);
    }
  }

  /**
   * Returns the prepared statement with the given name
   *
   * @param name the name of the statement
   * @return the prepared statement with the given name
   */
  public PreparedStatement getPreparedStatement(String name) {
    if (name.isEmpty()) {
      if (this.unnamedStatement == null) {
        throw new IllegalStateException("No unnamed prepared statement");
      }
      return this.unnamedStatement;
    }
    var statement = this.preparedStatements.get(name);
    if (statement == null) {
      throw new IllegalStateException("No prepared statement with the name " + name);
    }
    return statement;
  }

  /**
   * Adds a portal to the context
   *
   * @param portal the portal to add
   */
  public void addPortal(Portal portal) {
    // A portal may only bind to a statement that exists at this moment, and the check throws
    // before any portal is replaced.
    checkStatement(portal.getStatementName());
    if (portal.getPortalName().isEmpty()) {
      this.unnamedPortal = portal;
    } else {
      if (namedPortals.containsKey(portal.getPortalName())) {
        throw new IllegalStateException(
            "A portal with the name "
                + portal.getPortalName()
                + " already exists in the context");
      }
      this.namedPortals.put(portal.getPortalName(), portal);
    }
  }

  /**
   * Returns the portal with the given name
   *
   * @param name the name of the portal
   * @return the portal with the given name
   */
  public Portal getPortal(String name) {
    if (name.isEmpty()) {
      if (this.unnamedPortal == null) {
        throw new IllegalStateException("No unnamed portal");
      }
      return this.unnamedPortal;
    }
    var portal = this.namedPortals.get(name);
    if (portal == null) {
      throw new IllegalStateException("No portal with the name " + name);
    }
    // This reads the map a second time, so a concurrent closePortal could still make it return
    // null.
    return this.namedPortals.get(name);
  }

  /**
   * Closes the statement identified by the given name
   *
   * @param name the name of the statement
   */
  public void closeStatement(String name) {
    if (name.isEmpty()) {
      this.unnamedStatement = null;
    } else {
      this.preparedStatements.remove(name);
    }
    // Closing a statement also closes every portal bound to it, including the unnamed portal when
    // its statement name matches.
    if (unnamedPortal != null && unnamedPortal.getStatementName().equals(name)) {
      closePortal(unnamedPortal.getPortalName());
    }
    // Removing entries while iterating the values view is allowed, because ConcurrentHashMap
    // iterators are weakly consistent and never throw ConcurrentModificationException.
    namedPortals
        .values()
        .forEach(
            portal -> {
              if (portal.getStatementName().equals(name)) {
                closePortal(portal.getPortalName());
              }
            });
  }

  /**
   * Closes the portal identified by the given name
   *
   * @param name the name of the portal
   */
  public void closePortal(String name) {
    if (name.isEmpty()) {
      this.unnamedPortal = null;
    } else {
      namedPortals.remove(name);
    }
  }

  /**
   * Checks if the given name is a prepared statement
   *
   * @param statementName the name of the statement
   */
  private void checkStatement(String statementName) {
    if (statementName.isEmpty()) {
      if (this.unnamedStatement == null) {
        throw new IllegalStateException("No unnamed statement");
      }
    } else {
      if (!this.preparedStatements.containsKey(statementName)) {
        throw new IllegalStateException("No prepared statement with the name " + statementName);
      }
    }
  }

  /** Communication states. */
  public enum State {
    /** The bridge is waiting for startup messages */
    INITIALIZING,
    /** The bridge is waiting for authentication messages */
    AUTHENTICATING,
    /** The authentication is done, the bridge is ready to handle messages */
    AUTHENTICATED
  }

  /** Possible error status for a session. */
  public enum ErrorStatus {
    /** No error occurred since the last command sequence */
    NO_ERROR,
    /** The bridge has encountered a recoverable error since the last command sequence. */
    RECOVERABLE_ERROR,
    /**
     * The bridge has encountered a fatal error since the last command sequence. This kind of error
     * cannot be recovered, the connection must be reinitialized.
     */
    FATAL_ERROR
  }
}
