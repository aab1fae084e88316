/*
 * Implements the PostgreSQL start-up phase for the SQL bridge on top of BasicPgServer: SSL
 * negotiation, startup parameters, authentication and the messages that open a ready session. Each
 * handler fetches the SessionContext for the given connection id and writes its replies through
 * the consumer it is given. startup chooses one of three paths: anonymous, a user-details lookup
 * without a password, or a clear-text password checked later by the AuthenticationManager. Each
 * successful path stores security details in the ISecurityFacade, marks the session AUTHENTICATED
 * and sends the same post-authentication sequence. Failures on a found session set FATAL_ERROR and
 * send an ErrorResponse.
 */
package com.ixdaro.activepivot.server.sql.internal.pg;

import static com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants.SQL_SERVER_POSTGRES_LOGGER;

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

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public final class PgServer extends BasicPgServer {

	/**
	 * Shared identity for anonymous mode: no user name, no roles, and the anonymous flag set, the
	 * same flag setSecurityDetails derives from SpringSecurityFacade.isAnonymous.
	 */
	private static final ISecurityDetails ANONYMOUS = new SecurityDetails(
			null,
			Collections.emptySet(),
			true
	);
	/**
	 * When this is null there is no password exchange, and a non-anonymous startup loads the user
	 * through userDetailsService alone.
	 */
	@Nullable
	private final AuthenticationManager authenticationManager;
	/**
	 * When this is null, every startup takes the anonymous path regardless of sqlBridgeProperties.
	 */
	@Nullable
	private final UserDetailsService userDetailsService;
	private final ISecurityFacade securityFacade;
	private final SqlBridgeProperties sqlBridgeProperties;
	/**
	 * Fixed for the life of the server; it decides both the SslReply answer and whether the socket
	 * is upgraded.
	 */
	private final boolean sslEnabled;

	/**
	 * Instances come only from PgServerBuilder, which passes null for any dependency that was
	 * never set.
	 */
	private PgServer(
			final SessionContextManager sessionContextManager,
			final IActivePivotManager activePivotManager,
			final ISqlExecutorManager sqlExecutorManager,
			final IContextValueManager contextValueManager,
			@Nullable final AuthenticationManager authenticationManager,
			@Nullable final UserDetailsService userDetailsService,
			final ISecurityFacade securityFacade,
			final SqlBridgeProperties sqlBridgeProperties,
			final boolean sslEnabled
	) {
		super(
				sessionContextManager,
				activePivotManager,
				sqlExecutorManager,
				contextValueManager
		);
		this.authenticationManager = authenticationManager;
		this.userDetailsService = userDetailsService;
		this.securityFacade = securityFacade;
		this.sqlBridgeProperties = sqlBridgeProperties;
		// This only logs: with no UserDetailsService, handleStartup still takes the anonymous
		// branch, so this configuration runs anonymously.
		if (userDetailsService == null && !this.sqlBridgeProperties.isAnonymous()) {
			SQL_SERVER_POSTGRES_LOGGER.log(
					Level.SEVERE,
					"UserDetailsService is null and anonymous mode is not enabled; please check your configuration");
		}
		this.sslEnabled = sslEnabled;
	}

	public static PgServerBuilder builder() {
		return new PgServerBuilder();
	}

	/**
	 * Answers a client's SSL request. The reply must go out on the plain socket before the
	 * upgrade, because the client starts the TLS handshake only after reading it. When SSL is off,
	 * the client receives a refusal and the connection stays plain.
	 */
	void handleSsl(
			final PgTcpConnection connection,
			final Consumer<IPgServerMessage> messageConsumer
	) {
		SQL_SERVER_POSTGRES_LOGGER.fine("Received SSL request");

		messageConsumer.accept(new SslReply(sslEnabled));

		if (sslEnabled) {
			try {
				connection.changeSocketToSsl();
			} catch (IOException e) {
				// If no SessionContext is found, the failure is only logged and no error reply is
				// sent.
				SessionContext sessionContext = getSessionContext(
						connection.getConnectionId(),
						messageConsumer
				);
				SQL_SERVER_POSTGRES_LOGGER.log(Level.WARNING, "Error while doing SSL protocol", e);
				if (sessionContext != null) {
					sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
					messageConsumer.accept(
							ErrorResponse.internalError(e.getMessage())
					);
				}
			}
		}
	}

	/**
	 * Any earlier error status, even a non-fatal one, is raised to FATAL_ERROR and the startup is
	 * refused. Otherwise the path is chosen like this: with userDetailsService set and anonymous
	 * off, it is a user lookup when authenticationManager is null and a password request when it
	 * is not; every other case is anonymous. For example, userDetailsService set with anonymous
	 * true takes the anonymous path.
	 */
	void handleStartup(
			final StartupMessage message,
			final String connectionId,
			final Consumer<IPgServerMessage> messageConsumer
	) {
		SQL_SERVER_POSTGRES_LOGGER.log(Level.FINE, "Received Startup message {0}", message);

		final SessionContext sessionContext = getSessionContext(connectionId, messageConsumer);
		if (sessionContext == null) {
			return;
		}
		if (sessionContext.getErrorStatus() != SessionContext.ErrorStatus.NO_ERROR) {
			SQL_SERVER_POSTGRES_LOGGER.log(
					Level.WARNING,
					"Session is in error status: {0}",
					sessionContext.getErrorStatus()
			);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
			messageConsumer.accept(
					ErrorResponse.authenticationError("Session in error status")
			);
			return;
		}

		try {
			// The same startup map is stored both as the session's parameters and as its startup
			// parameters.
			sessionContext.setParameters(message.getParameters());
			sessionContext.setStartupParameters(message.getParameters());

			if (userDetailsService != null && !sqlBridgeProperties.isAnonymous()) {
				if (authenticationManager == null) {
					handleStartupWithNoAuthentication(sessionContext, messageConsumer);
				} else {
					// No AuthenticationOk is sent yet: the session waits in AUTHENTICATING until
					// handlePasswordMessage checks the client's answer to this password request.
					sessionContext.setState(SessionContext.State.AUTHENTICATING);
					messageConsumer.accept(
							new AuthenticationClearTextPassword()
					);
				}
			} else {
				handleStartupInAnonymousMode(sessionContext, messageConsumer);
			}
		} catch (final Exception e) {
			SQL_SERVER_POSTGRES_LOGGER.log(Level.WARNING, "Error during startup", e);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
			messageConsumer.accept(
					ErrorResponse.authenticationError(e.getMessage())
			);
		}
	}

	/**
	 * Grants the ANONYMOUS identity without checking any credential and completes the handshake at
	 * once.
	 */
	private void handleStartupInAnonymousMode(
			final SessionContext sessionContext,
			final Consumer<IPgServerMessage> messageConsumer
	) {
		SQL_SERVER_POSTGRES_LOGGER.log(
				Level.SEVERE,
				"User was not authenticated and connection is in anonymous mode; do not use this in production"
		);
		securityFacade.setSecurityDetails(ANONYMOUS);
		sessionContext.setState(SessionContext.State.AUTHENTICATED);
		handlePostAuthenticationMessages(messageConsumer, sessionContext);
	}

	private void handleStartupWithNoAuthentication(
			final SessionContext sessionContext,
			final Consumer<IPgServerMessage> messageConsumer
	) {
		// No authentication manager: the startup user is trusted and only its details are loaded
		final UserDetails userDetails;
		try {
			// Builds an already-authenticated token from the loaded name, stored password and
			// authorities; no credential from the client is compared.
			userDetails = userDetailsService.loadUserByUsername(sessionContext.getUser());
			setSecurityDetails(UsernamePasswordAuthenticationToken.authenticated(
					userDetails.getUsername(),
					userDetails.getPassword(),
					userDetails.getAuthorities()
			));
		} catch (final UsernameNotFoundException | IxdaRoSecurityException e) {
			SQL_SERVER_POSTGRES_LOGGER.log(Level.WARNING, "User and its details could not be found", e);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
			messageConsumer.accept(
					ErrorResponse.authenticationError(e.getMessage())
			);
			return;
		}
		sessionContext.setState(SessionContext.State.AUTHENTICATED);
		handlePostAuthenticationMessages(messageConsumer, sessionContext);
	}

	/**
	 * Second step of password authentication: pairs the session's user with the password the
	 * client sent. Error-status handling matches handleStartup.
	 */
	void handlePasswordMessage(
			final PasswordMessage message,
			final String connectionId,
			final Consumer<IPgServerMessage> messageConsumer
	) {
		SQL_SERVER_POSTGRES_LOGGER.log(Level.FINE, "Received Password message");
		final SessionContext sessionContext = getSessionContext(connectionId, messageConsumer);
		if (sessionContext == null) {
			return;
		}
		if (sessionContext.getErrorStatus() != SessionContext.ErrorStatus.NO_ERROR) {
			SQL_SERVER_POSTGRES_LOGGER.log(
					Level.WARNING,
					"Session is in error status: {0}",
					sessionContext.getErrorStatus()
			);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
			messageConsumer.accept(
					ErrorResponse.authenticationError("Session in error status")
			);
			return;
		}

		try {
			final Authentication authentication = UsernamePasswordAuthenticationToken.unauthenticated(sessionContext.getUser(), message.getPassword());
			// A PasswordMessage that arrives while no authenticationManager is configured is
			// refused as fatal; the lookup path never requests a password.
			if (authenticationManager == null) {
				SQL_SERVER_POSTGRES_LOGGER.log(Level.SEVERE, "Authentication manager is null");
				sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
				messageConsumer.accept(
						ErrorResponse.authenticationError("Authentication failed")
				);
				return;
			}
			final Authentication verifiedAuthentication = authenticationManager.authenticate(
					authentication
			);
			// A null result from authenticate is treated as a failed check, not as an error.
			if (verifiedAuthentication == null) {
				SQL_SERVER_POSTGRES_LOGGER.log(Level.WARNING, "Authentication failed");
				sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
				messageConsumer.accept(
						ErrorResponse.authenticationError("Authentication failed")
				);
			} else {
				setSecurityDetails(verifiedAuthentication);
				sessionContext.setState(SessionContext.State.AUTHENTICATED);
				handlePostAuthenticationMessages(messageConsumer, sessionContext);
			}
		} catch (final AuthenticationException | IxdaRoSecurityException e) {
			SQL_SERVER_POSTGRES_LOGGER.log(Level.WARNING, "Authentication failed");
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
			messageConsumer.accept(
					ErrorResponse.authenticationError(e.getMessage())
			);
		} catch (final Exception e) {
			SQL_SERVER_POSTGRES_LOGGER.log(Level.SEVERE, "Error during authentication", e);
			sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
			messageConsumer.accept(
					ErrorResponse.authenticationError(e.getMessage())
			);
		}
	}

	/**
	 * Sends the post-authentication sequence in the order the PostgreSQL protocol expects:
	 * AuthenticationOk, the ParameterStatus reports, BackendKeyData, then ReadyForQuery in the
	 * idle state.
	 */
	private void handlePostAuthenticationMessages(
			final Consumer<IPgServerMessage> messageConsumer,
			final SessionContext sessionContext
	) {
		// server_version is a fixed string. TimeZone reports the JVM default zone ID, for example
		// UTC when the JVM runs in UTC. BackendKeyData is built from the session and carries the
		// key a client sends back in a CancelRequest.
		List.of(
				new AuthenticationOk(),
				new ParameterStatus(
						"server_version",
						"17.2"
				),
				new ParameterStatus("server_encoding", "UTF8"),
				new ParameterStatus("client_encoding", "UTF8"),
				new ParameterStatus("integer_datetimes", "on"),
				new ParameterStatus(
						"TimeZone",
						TimeZone.getDefault().getID()
				),
				new BackendKeyData(sessionContext),
				ReadyForQuery.idle()
		).forEach(messageConsumer);
	}

	/**
	 * Copies the name, granted roles and anonymous flag of a verified Authentication into the
	 * ISecurityFacade; both authenticated paths use this.
	 */
	private void setSecurityDetails(final Authentication verifiedAuthentication) {
		final ISecurityDetails securityDetails = new SecurityDetails(
				verifiedAuthentication.getName(),
				SecurityUtil.getGrantedRoles(verifiedAuthentication.getAuthorities()),
				SpringSecurityFacade.isAnonymous(verifiedAuthentication)
		);
		securityFacade.setSecurityDetails(securityDetails);
	}

	/**
	 * Every unset field stays null, except sqlBridgeProperties, which defaults to a fresh
	 * SqlBridgeProperties, and sslEnabled, which defaults to false. Setters may be called in any
	 * order and repeated; the last value wins.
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

		/**
		 * Package-private, so callers outside the package obtain a builder through
		 * PgServer.builder().
		 */
		PgServerBuilder() {
		}

		public PgServerBuilder sessionContextManager(SessionContextManager sessionContextManager) {
			this.sessionContextManager = sessionContextManager;
			return this;
		}

		public PgServerBuilder activePivotManager(IActivePivotManager activePivotManager) {
			this.activePivotManager = activePivotManager;
			return this;
		}

		public PgServerBuilder sqlExecutorManager(ISqlExecutorManager sqlExecutorManager) {
			this.sqlExecutorManager = sqlExecutorManager;
			return this;
		}

		public PgServerBuilder contextValueManager(IContextValueManager contextValueManager) {
			this.contextValueManager = contextValueManager;
			return this;
		}

		public PgServerBuilder authenticationManager(
				final AuthenticationManager authenticationManager
		) {
			this.authenticationManager = authenticationManager;
			return this;
		}

		public PgServerBuilder userDetailsService(
				UserDetailsService userDetailsService
		) {
			this.userDetailsService = userDetailsService;
			return this;
		}

		public PgServerBuilder securityFacade(final ISecurityFacade securityFacade) {
			this.securityFacade = securityFacade;
			return this;
		}

		public PgServerBuilder sqlBridgeProperties(
				final SqlBridgeProperties sqlBridgeProperties
		) {
			this.sqlBridgeProperties = sqlBridgeProperties;
			return this;
		}

		public PgServerBuilder sslEnabled(final boolean sslEnabled) {
			this.sslEnabled = sslEnabled;
			return this;
		}

		/**
		 * No validation is done and nulls pass straight through. The constructor reads
		 * sqlBridgeProperties when userDetailsService is null, so setting both to null makes build
		 * fail.
		 */
		public PgServer build() {
			return new PgServer(
					sessionContextManager,
					activePivotManager,
					sqlExecutorManager,
					contextValueManager,
					authenticationManager,
					userDetailsService,
					securityFacade,
					sqlBridgeProperties,
					sslEnabled
			);
		}

	}

}
