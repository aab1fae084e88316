package com.ixdaro.activepivot.server.sql.private_.health;

import com.ixdaro.activepivot.server.sql.internal.AtotiSqlPostgresService;
import com.ixdaro.activepivot.server.sql.internal.SqlBridgeConfig;
import com.ixdaro.activepivot.server.sql.private_.ssl.PgListenerSsl;

import java.util.Optional;
import java.util.OptionalInt;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

/** Reports whether the SQL Bridge listener is bound, surfacing any bind failure. */
public class SqlBridgeHealthIndicator implements HealthIndicator {
	private final AtotiSqlPostgresService service;
	private final SqlBridgeConfig.SqlBridgeProperties properties;
	private final PgListenerSsl ssl;

	/**
	 * Constructs a new {@link SqlBridgeHealthIndicator}.
	 */
	public SqlBridgeHealthIndicator(
			final AtotiSqlPostgresService service,
			final SqlBridgeConfig.SqlBridgeProperties properties,
			final PgListenerSsl ssl) {
		this.service = service;
		this.properties = properties;
		this.ssl = ssl;
	}

	@Override
	public Health health() {
		// A bound port wins over any recorded failure, so a listener that bound after an earlier
		// failure reports up.
		final OptionalInt port = service.listeningPort();
		if (port.isPresent()) {
			return Health.up()
					.withDetail("port", port.getAsInt())
					.withDetail("ssl", this.ssl.isEnabled())
					.build();
		}

		final Optional<Throwable> failure = service.listenerFailure();
		final Health.Builder health =
				failure
						.map(Health::down)
						.orElseGet(
								// Until the listener is bound, it is neither up nor down, unless its bind has
								// failed.
								() ->
										Health.unknown()
												.withDetail("reason", "The listener has not bound its port yet."));
		// Without a bound port, the configured port is reported instead, so a down or unknown
		// state still shows which port the listener tried.
		return health
				.withDetail("configuredPort", this.properties.getPort())
				.withDetail("ssl", this.ssl.isEnabled())
				.build();
	}
}
