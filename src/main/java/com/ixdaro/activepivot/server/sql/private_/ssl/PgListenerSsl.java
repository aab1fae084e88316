package com.ixdaro.activepivot.server.sql.private_.ssl;

import static com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.boot.ssl.SslOptions;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerSslBundle;
import org.springframework.util.StringUtils;

/**
 * The TLS configuration of the SQL Bridge listener.
 *
 * <p>{@link #resolve(Ssl, Ssl, SslBundles)} returns {@link Encrypted} when the configuration
 * enables SSL and {@link Plain} when it does not. When the enabled configuration cannot be used, it
 * throws rather than fall back to {@link Plain}.
 */
public sealed interface PgListenerSsl {
	/** The properties from which the listener reads its own SSL configuration. */
	String PREFIX = "atoti.server.sql-bridge.ssl";

	/**
	 * The web server's SSL configuration, which acts as a fallback when the listener has no
	 * {@link #PREFIX} of its own.
	 */
	String WEB_SERVER_PREFIX = "server.ssl";

	/**
	 * @return {@code true} if clients must ask for an encrypted connection with the SQL Bridge
	 *     PostgreSQL-compatible listener.
	 */
	boolean isEnabled();

	/**
	 * @param own the SSL configuration of the listener, or {@code null} if it configures none on its
	 *     own.
	 * @param webServer the SSL configuration of the web server, or {@code null} if it serves over
	 *     clear HTTP.
	 * @param sslBundles the SSL bundles to resolve the configuration against, or {@code null} if
	 *     there are none.
	 * @return the configuration the listener encrypts with.
	 * @throws IllegalStateException if the configuration enables SSL but cannot be used.
	 */
	static PgListenerSsl resolve(
			final @Nullable Ssl own, final @Nullable Ssl webServer, final @Nullable SslBundles sslBundles) {
		// The listener's own configuration replaces the web server's as a whole; the two are never
		// merged field by field.
		final Ssl ssl = own != null ? own : webServer;
		final String prefix =
				own != null ? PgListenerSsl.PREFIX : PgListenerSsl.WEB_SERVER_PREFIX;
		// A present but disabled configuration also yields Plain, and does not fall back to the
		// web server's.
		if (ssl == null || !ssl.isEnabled()) {
			SQL_BRIDGE_LOGGER
					.atInfo()
					.log(
							() ->
									"The SQL Bridge listener serves the PostgreSQL wire protocol in clear: '"
											+ prefix
											+ "' does not enable SSL.");
			return new Plain();
		}

		// Resolved once and kept: the material changes only on a bundle rotation.
		try {
			final SslBundle bundle =
					sslBundles == null
							? WebServerSslBundle.get(ssl)
							: WebServerSslBundle.get(ssl, sslBundles);
			// The material is built before the update handler is registered, so a rotation never
			// reaches a half-built Encrypted.
			final Encrypted encrypted = new Encrypted(bundle, ssl.getClientAuth());
			final String bundleName = ssl.getBundle();
			// Without a named bundle there is nothing to follow, so the material stays fixed for
			// the listener's lifetime.
			if (sslBundles != null && StringUtils.hasText(bundleName)) {
				// The listener rotates with the bundle: new connections negotiate with the renewed
				// material, while the connections established earlier keep theirs.
				sslBundles.addBundleUpdateHandler(
						bundleName, renewed -> encrypted.renew(bundleName, renewed));
			}
			SQL_BRIDGE_LOGGER
					.atInfo()
					.log(
							() ->
									"The SQL Bridge listener encrypts the PostgreSQL wire protocol with the SSL configuration under '"
											+ prefix
											+ "'.");
			return encrypted;
		} catch (final RuntimeException e) {
			throw new IllegalStateException(
					"The SQL Bridge listener cannot use the SSL configuration under '%s': %s%s"
							.formatted(
									prefix,
									e.getMessage(),
									own == null
											? " The listener follows the web server's SSL configuration when it has none of its"
													+ " own; give it one under '%s' to configure the two separately."
															.formatted(PgListenerSsl.PREFIX)
											: ""),
					e);
		}
	}

	/** The listener serves the PostgreSQL wire protocol in clear. */
	record Plain() implements PgListenerSsl {
		@Override
		public boolean isEnabled() {
			return false;
		}
	}

	/** The listener encrypts the PostgreSQL wire protocol. */
	final class Encrypted implements PgListenerSsl {
		/**
		 * Held atomically so a handshake reads one consistent context and options pair while a
		 * rotation may replace it concurrently.
		 */
		private final AtomicReference<Material> material;
		private final Ssl.ClientAuth clientAuth;

		/** The material that the new connections negotiate with. It is replaced as a whole on a rotation. */
		private record Material(SSLContext sslContext, SslOptions options) {
			static Material of(final SslBundle bundle) {
				return new Material(bundle.createSslContext(), bundle.getOptions());
			}
		}

		Encrypted(final SslBundle bundle, final Ssl.@Nullable ClientAuth clientAuth) {
			this.material = new AtomicReference<>(Material.of(bundle));
			// A missing client-auth setting means no client certificate is requested.
			this.clientAuth = clientAuth == null ? Ssl.ClientAuth.NONE : clientAuth;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		/**
		 * Switches the listener onto the renewed material of the bundle. A failure keeps the previous
		 * material in place.
		 */
		void renew(final String bundleName, final SslBundle bundle) {
			try {
				// Material.of runs before set, so an exception leaves the previous material
				// untouched.
				this.material.set(Material.of(bundle));
				SQL_BRIDGE_LOGGER
						.atInfo()
						.log(
								() ->
										"The SQL Bridge listener now encrypts new connections with the renewed material"
												+ " of the SSL bundle '"
												+ bundleName
												+ "'.");
			} catch (final RuntimeException e) {
				SQL_BRIDGE_LOGGER
						.atError()
						.setCause(e)
						.log(
								() ->
										"The renewed material of the SSL bundle '"
												+ bundleName
												+ "' cannot be used; the SQL Bridge listener keeps encrypting new"
												+ " connections with the previous material.");
			}
		}

		/**
		 * Upgrades an accepted socket to TLS, blocking until the handshake completes.
		 *
		 * @param socket the socket that the client connected to.
		 * @return the encrypted channel.
		 * @throws IOException if the handshake fails.
		 */
		public SSLSocket upgrade(final Socket socket) throws IOException {
			// Read once so the context and the options below come from the same rotation.
			final Material current = this.material.get();
			final SSLSocket sslSocket =
					(SSLSocket)
							current
									.sslContext()
									.getSocketFactory()
									.createSocket(
											socket, socket.getInetAddress().getHostAddress(), socket.getPort(), false);
			// The listener is always the server side of the handshake.
			sslSocket.setUseClientMode(false);
			// Null options leave the context's default cipher suites and protocols in place.
			if (current.options().getCiphers() != null) {
				sslSocket.setEnabledCipherSuites(current.options().getCiphers());
			}
			if (current.options().getEnabledProtocols() != null) {
				sslSocket.setEnabledProtocols(current.options().getEnabledProtocols());
			}
			switch (this.clientAuth) {
				case NEED -> sslSocket.setNeedClientAuth(true);
				case WANT -> sslSocket.setWantClientAuth(true);
				default -> {}
			}
			// Blocks until the handshake completes, so a failed negotiation surfaces here as an
			// IOException rather than on the first read.
			sslSocket.startHandshake();
			return sslSocket;
		}
	}
}
