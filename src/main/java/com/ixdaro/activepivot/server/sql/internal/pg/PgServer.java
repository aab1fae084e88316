/*
 * Handles the connection-setup part of the PostgreSQL wire protocol for the SQL bridge: SSL
 * negotiation, the startup message and cleartext password authentication, ending with the
 * parameter statuses and the ready signal. The handlers run in protocol order: handleSsl may
 * upgrade the socket, handleStartup stores the client parameters and picks anonymous, no-password
 * or password mode, and handlePasswordMessage verifies the password. Each handler looks up the
 * per-connection SessionContext, whose error status and state carry over between messages; a
 * failure marks it FATAL_ERROR and sends an authentication error. Verified identities are pushed
 * into the shared ISecurityFacade, and instances come from PgServerBuilder.
 */
package com.ixdaro.activepivot.server.sql.internal.pg;

import static com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants.SQL_BRIDGE_PROTOCOL_LOGGER;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.postgre.internal.BasicPgServer;
import com.ixdaro.activepivot.postgre.internal.SessionContext;
import com.ixdaro.activepivot.postgre.internal.SessionContextManager;
import com.ixdaro.activepivot.postgre.internal.messages.AuthenticationClearTextPassword;
import com.ixdaro.activepivot.postgre.internal.messages.AuthenticationOk;
import com.ixdaro.activepivot.postgre.internal.messages.BackendKeyData;
import com.ixdaro.activepivot.postgre.internal.messages.ErrorResponse;
import com.ixdaro.activepivot.postgre.internal.messages.IPgServerMessage;
import com.ixdaro.activepivot.postgre.internal.messages.ParameterStatus;
import com.ixdaro.activepivot.postgre.internal.messages.PasswordMessage;
import com.ixdaro.activepivot.postgre.internal.messages.ReadyForQuery;
import com.ixdaro.activepivot.postgre.internal.messages.SslReply;
import com.ixdaro.activepivot.postgre.internal.messages.StartupMessage;
import com.ixdaro.activepivot.server.sql.internal.SqlBridgeConfig.SqlBridgeProperties;
import com.ixdaro.activepivot.sql.internal.ISqlExecutorManager;
import com.ixdaro.tech.core.api.exceptions.IxdaRoSecurityException;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.api.security.SecurityDetails;
import com.ixdaro.web.spring.api.security.SpringSecurityFacade;
import com.ixdaro.web.spring.internal.security.SecurityUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public final class PgServer extends BasicPgServer {

	/** Security details given to all anonymous users. */
	private static final ISecurityDetails ANONYMOUS = new SecurityDetails(null, Collections.emptySet(), true);

	// We use the same error message for all authentication failure modes
	private static final String AUTHENTICATION_FAILED = "Authentication failed";

	/** The {@link Authentication} subtypes that the PgServer can actually emit. */
	private static final List<Class<? extends Authentication>> EMITTED_AUTHENTICATION_TYPES = List.of(UsernamePasswordAuthenticationToken.class);

	/**
	 * Logged once at construction when the ProviderManager check below finds no provider for
	 * UsernamePasswordAuthenticationToken, since every password check would then fail.
	 */
	private static final String MISCONFIGURED_AUTHENTICATION_MANAGER = "The authentication manager has no provider supporting any of the authentication types emitted by the PgServer: it rejects all clients. Check the AuthenticationManager wiring of the application";

	/**
	 * Null only when neither an AuthenticationManager nor a UserDetailsService was supplied,
	 * because the constructor otherwise derives one; that null case sends startup down the
	 * no-password path.
	 */
	private final @Nullable AuthenticationManager authenticationManager;

	private final @Nullable UserDetailsService userDetailsService;

	/**
	 * Receives the security details of each connection once it is authenticated, anonymously or
	 * otherwise.
	 */
	private final ISecurityFacade securityFacade;

	private final SqlBridgeProperties sqlBridgeProperties;

	/**
	 * Decides both the answer carried by SslReply and whether the socket is switched to SSL
	 * afterwards.
	 */
	private final boolean sslEnabled;

	private PgServer(
		final SessionContextManager sessionContextManager,
		final IActivePivotManager activePivotManager,
		final ISqlExecutorManager sqlExecutorManager,
		final IContextValueManager contextValueManager,
		@Nullable final AuthenticationManager authenticationManager,
		@Nullable final UserDetailsService userDetailsService,
		final ISecurityFacade securityFacade,
		final SqlBridgeProperties sqlBridgeProperties,
		final boolean sslEnabled) {
		super(sessionContextManager, activePivotManager, sqlExecutorManager, contextValueManager);
		// Without an AuthenticationManager, the password is checked against the users of the UserDetailsService
		this.authenticationManager = authenticationManager == null && userDetailsService != null
				? new ProviderManager(new DaoAuthenticationProvider(userDetailsService))
				: authenticationManager;
		this.userDetailsService = userDetailsService;
		this.securityFacade = securityFacade;
		this.sqlBridgeProperties = sqlBridgeProperties;
		// Only logs: the server is still built, and clients are then refused at startup unless an
		// AuthenticationManager was given.
		if (this.userDetailsService == null && !this.sqlBridgeProperties.isAnonymous()) {
			SQL_BRIDGE_PROTOCOL_LOGGER.error("UserDetailsService is null and anonymous mode is not enabled; please check your configuration");
		}
		// Only a ProviderManager can be inspected this way; other AuthenticationManager
		// implementations are accepted unchecked. For example, a ProviderManager whose single
		// provider supports only some other Authentication subtype makes noneMatch true and logs
		// the error.
		if (this.authenticationManager instanceof final ProviderManager providerManager) {
			final var noLoadableProviders = providerManager.getProviders()
					.stream()
					.noneMatch(p -> EMITTED_AUTHENTICATION_TYPES.stream().anyMatch(p::supports));
			if (noLoadableProviders) {
				SQL_BRIDGE_PROTOCOL_LOGGER.error(MISCONFIGURED_AUTHENTICATION_MANAGER);
			}
		}
		this.sslEnabled = sslEnabled;
	}

	public static PgServerBuilder builder() {
		return new PgServerBuilder();
	}

	/**
	 * The reply goes out before the socket is switched, because the client starts its SSL
	 * handshake only after reading it. With SSL disabled the client is told no and the connection
	 * stays plain.
	 */
	void handleSsl(final PgTcpConnection connection, final Consumer<IPgServerMessage> messageConsumer) {
		SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received SSL request");
		messageConsumer.accept(new SslReply(sslEnabled));
		if (sslEnabled) {
			try {
				connection.changeSocketToSsl();
			} catch (final IOException e) {
				final var sessionContext = getSessionContext(connection.getConnectionId(), messageConsumer);
				SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while doing SSL protocol", e);
				// Without a session context the failure is only logged; otherwise the session is
				// made fatal so that later messages on it are rejected.
				if (sessionContext != null) {
					sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
					messageConsumer.accept(ErrorResponse.internalError(e.getMessage()));
				}
			}
		}
	}

	void handleStartup(final StartupMessage message, final String connectionId, final Consumer<IPgServerMessage> messageConsumer) {
		SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Startup message {}", message);
		final var sessionContext = getSessionContext(connectionId, messageConsumer);
		if (sessionContext == null) {
			// No session context: forget this message.
			return;
		}
		// Any status other than NO_ERROR, even a non-fatal one, is raised to FATAL_ERROR and
		// startup is refused.
		if (sessionContext.getErrorStatus() != SessionContext.ErrorStatus.NO_ERROR) {
			SQL_BRIDGE_PROTOCOL_LOGGER.warn("Session is in error status: {}", sessionContext.getErrorStatus());
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR); // we consider entering the error status to be fatal
			messageConsumer.accept(ErrorResponse.authenticationError("Session in error status"));
			return;
		}
		try {
			// The same parameters are stored twice, as both the current and the startup parameters
			// of the session.
			sessionContext.setParameters(message.getParameters());
			sessionContext.setStartupParameters(message.getParameters());
			// Anonymous mode is checked first, so it wins even when an AuthenticationManager is
			// configured.
			if (sqlBridgeProperties.isAnonymous()) {
				handleStartupInAnonymousMode(sessionContext, messageConsumer);
			} else if (authenticationManager == null) {
					handleStartupWithNoAuthentication(sessionContext, messageConsumer);
				} else {
					// The state is set before the password request is sent, and the client's
					// answer is handled by handlePasswordMessage.
					sessionContext.setState(SessionContext.State.AUTHENTICATING);
					messageConsumer.accept(new AuthenticationClearTextPassword());
				}
		} catch (final Exception e) {
			SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error during startup", e);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR); // we consider entering the error status to be fatal
			messageConsumer.accept(ErrorResponse.authenticationError("Error during startup"));
		}
	}

	/**
	 * Grants the ANONYMOUS details (no name, no roles, anonymous flag set) without any credential
	 * check, then completes the handshake at once.
	 */
	private void handleStartupInAnonymousMode(
		final SessionContext sessionContext,
			final Consumer<IPgServerMessage> messageConsumer) {
		// Loud warning: the anonymous mode shouldn't be enabled in production
		SQL_BRIDGE_PROTOCOL_LOGGER.error("User was not authenticated and connection is in anonymous mode; do not use this in production");
		securityFacade.setSecurityDetails(ANONYMOUS);
		sessionContext.setState(SessionContext.State.AUTHENTICATED);
		handlePostAuthenticationMessages(messageConsumer, sessionContext);
	}

	private void handleStartupWithNoAuthentication(
		final SessionContext sessionContext,
			final Consumer<IPgServerMessage> messageConsumer) {
		try {
			// Reached only without a UserDetailsService either (the constructor builds an AuthenticationManager from one):
			// no user can be loaded, so the client is refused
			final var userDetails = userDetailsService.loadUserByUsername(sessionContext.getUser());
			// The token is marked authenticated directly from the loaded user details; no password
			// is requested or compared on this path.
			setSecurityDetails(
					UsernamePasswordAuthenticationToken.authenticated(userDetails.getUsername(),
							userDetails.getPassword(), userDetails.getAuthorities()));
		} catch (final UsernameNotFoundException | IxdaRoSecurityException e) {
			SQL_BRIDGE_PROTOCOL_LOGGER.warn("User and its details could not be found");
			SQL_BRIDGE_PROTOCOL_LOGGER.debug("User and its details could not be found", e);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
			messageConsumer.accept(ErrorResponse.authenticationError(AUTHENTICATION_FAILED));
			return;
		}
		sessionContext.setState(SessionContext.State.AUTHENTICATED);
		handlePostAuthenticationMessages(messageConsumer, sessionContext);
	}

	/**
	 * Completes password authentication: the user name stored at startup is paired with the
	 * supplied password and passed to the AuthenticationManager. On success, the security details
	 * are set and the handshake is finished.
	 */
	void handlePasswordMessage(
			final PasswordMessage message,
			final String connectionId,
			final Consumer<IPgServerMessage> messageConsumer) {
		SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Password message");
		final var sessionContext = getSessionContext(connectionId, messageConsumer);
		if (sessionContext == null) {
			// No session context: forget this message.
			return;
		}
		// Same gate as in handleStartup: a session already in any error status is refused and made
		// fatal.
		if (sessionContext.getErrorStatus() != SessionContext.ErrorStatus.NO_ERROR) {
			SQL_BRIDGE_PROTOCOL_LOGGER.warn("Session is in error status: {}", sessionContext.getErrorStatus());
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR); // we consider entering the error status to be fatal
			messageConsumer.accept(ErrorResponse.authenticationError("Session in error status"));
			return;
		}
		try {
			final var authentication = UsernamePasswordAuthenticationToken.unauthenticated(sessionContext.getUser(), message.getPassword());
			// Guard for the case where both the manager and the UserDetailsService are absent.
			if (authenticationManager == null) {
				SQL_BRIDGE_PROTOCOL_LOGGER.error("Authentication manager is null");
				sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR); // we consider entering the error status to be fatal
				messageConsumer.accept(ErrorResponse.authenticationError(AUTHENTICATION_FAILED));
				return;
			}
			final var verifiedAuthentication = authenticationManager.authenticate(authentication);
			// A null result is treated like a rejected password, so callers never see a
			// half-authenticated session.
			if (verifiedAuthentication == null) {
				SQL_BRIDGE_PROTOCOL_LOGGER.warn("Authentication failed");
				sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
				messageConsumer.accept(ErrorResponse.authenticationError(AUTHENTICATION_FAILED));
			} else {
				// Details are set before the state changes, so the session is marked AUTHENTICATED
				// only after the facade holds its identity.
				setSecurityDetails(verifiedAuthentication);
				sessionContext.setState(SessionContext.State.AUTHENTICATED);
				handlePostAuthenticationMessages(messageConsumer, sessionContext);
			}
		} catch (final AuthenticationException | IxdaRoSecurityException e) {
			SQL_BRIDGE_PROTOCOL_LOGGER.warn("Authentication failed");
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
			messageConsumer.accept(ErrorResponse.authenticationError(AUTHENTICATION_FAILED));
		} catch (final Exception e) {
			SQL_BRIDGE_PROTOCOL_LOGGER.error("Error during authentication", e);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR); // we consider entering the error status to be fatal
			messageConsumer.accept(ErrorResponse.authenticationError(AUTHENTICATION_FAILED));
		}
	}

	private void handlePostAuthenticationMessages(
			final Consumer<IPgServerMessage> messageConsumer, final SessionContext sessionContext) {
		// Sent in PostgreSQL startup order: AuthenticationOk, then the server parameters, then the
		// key data for the connection, and last ReadyForQuery in idle state, which lets the client
		// start sending queries. Encoding, time zone and DateStyle echo the session context, while
		// the other values are fixed.
		List.of(
				new AuthenticationOk(),
				new ParameterStatus("server_version", "17.2"),
				new ParameterStatus("server_encoding", "UTF8"),
				new ParameterStatus("client_encoding", sessionContext.getClientEncoding()),
				new ParameterStatus("integer_datetimes", "on"),
				new ParameterStatus("TimeZone", sessionContext.getTimeZone().getId()),
				new ParameterStatus("DateStyle", sessionContext.getDateStyle()),
				new BackendKeyData(sessionContext),
				ReadyForQuery.idle()
		).forEach(messageConsumer);
	}

	/**
	 * Converts a Spring Authentication into SecurityDetails: the name, roles from its granted
	 * authorities, and the anonymous flag as judged by SpringSecurityFacade. It then stores them
	 * in the facade.
	 */
	private void setSecurityDetails(final Authentication verifiedAuthentication) {
		final ISecurityDetails securityDetails =
				new SecurityDetails(
						verifiedAuthentication.getName(),
						SecurityUtil.getGrantedRoles(verifiedAuthentication.getAuthorities()),
						SpringSecurityFacade.isAnonymous(verifiedAuthentication));
		securityFacade.setSecurityDetails(securityDetails);
	}

	/**
	 * Collects the constructor arguments. Any setter left uncalled passes null, except
	 * sqlBridgeProperties and sslEnabled, which default to fresh properties and false; build()
	 * performs no validation.
	 */
	public static class PgServerBuilder {
		private SessionContextManager sessionContextManager;
		private IActivePivotManager activePivotManager;
		private ISqlExecutorManager sqlExecutorManager;
		private IContextValueManager contextValueManager;
		private AuthenticationManager authenticationManager;
		private UserDetailsService userDetailsService;
		private ISecurityFacade securityFacade;
		private SqlBridgeProperties sqlBridgeProperties = new SqlBridgeProperties();
		private boolean sslEnabled = false;

		PgServerBuilder() {
		}

		public PgServerBuilder sessionContextManager(final SessionContextManager sessionContextManager) {
			this.sessionContextManager = sessionContextManager;
			return this;
		}

		public PgServerBuilder activePivotManager(final IActivePivotManager activePivotManager) {
			this.activePivotManager = activePivotManager;
			return this;
		}

		public PgServerBuilder sqlExecutorManager(final ISqlExecutorManager sqlExecutorManager) {
			this.sqlExecutorManager = sqlExecutorManager;
			return this;
		}

		public PgServerBuilder contextValueManager(final IContextValueManager contextValueManager) {
			this.contextValueManager = contextValueManager;
			return this;
		}

		/**
		 * Optional: leaving it unset while setting a UserDetailsService makes the server check
		 * passwords against that service's users.
		 */
		public PgServerBuilder authenticationManager(final AuthenticationManager authenticationManager) {
			this.authenticationManager = authenticationManager;
			return this;
		}

		public PgServerBuilder userDetailsService(final UserDetailsService userDetailsService) {
			this.userDetailsService = userDetailsService;
			return this;
		}

		public PgServerBuilder securityFacade(final ISecurityFacade securityFacade) {
			this.securityFacade = securityFacade;
			return this;
		}

		public PgServerBuilder sqlBridgeProperties(final SqlBridgeProperties sqlBridgeProperties) {
			this.sqlBridgeProperties = sqlBridgeProperties;
			return this;
		}

		public PgServerBuilder sslEnabled(final boolean sslEnabled) {
			this.sslEnabled = sslEnabled;
			return this;
		}

		/**
		 * Each call creates a new server, so the constructor's configuration checks and logging
		 * run again.
		 */
		public PgServer build() {
			return new PgServer(sessionContextManager, activePivotManager, sqlExecutorManager, contextValueManager, authenticationManager, userDetailsService, securityFacade, sqlBridgeProperties, sslEnabled);
		}
	}
}
