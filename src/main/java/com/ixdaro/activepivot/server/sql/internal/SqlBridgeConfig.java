package com.ixdaro.activepivot.server.sql.internal;

import com.ixdaro.activepivot.server.sql.internal.rest.PbitRestServiceController;
import com.ixdaro.activepivot.server.sql.internal.rest.TdsRestServiceController;
import com.ixdaro.activepivot.server.sql.private_.health.SqlBridgeHealthIndicator;
import com.ixdaro.activepivot.server.sql.private_.license.ConditionalOnBiAdapterLicense;
import com.ixdaro.activepivot.server.sql.private_.ssl.PgListenerSsl;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.PowerBiConstants.DecimalPrecision;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.boot.health.autoconfigure.contributor.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.autoconfigure.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration class to be imported with
 *
 * <pre>{@code
 * &Configuration
 * &Import(SqlBridgeConfig.class)
 * public class ConfigService {
 * }
 * }</pre>
 */
@Configuration
@Import({
  // The Postgres service and both REST controllers are registered only through this import, so
  // they share the license condition placed on this class.
  AtotiSqlPostgresService.class,
  PbitRestServiceController.class,
  TdsRestServiceController.class
})
@EnableConfigurationProperties(ServerProperties.class)
@ConditionalOnBiAdapterLicense
@NoArgsConstructor
public class SqlBridgeConfig {
  // Prefix for every SQL bridge property; the enabled flag and the nested pbit and ssl keys all
  // hang under it.
  public static final String SQL_BRIDGE_NAMESPACE = "atoti.server.sql-bridge";
  public static final String SQL_BRIDGE_ENABLED_PROPERTY = SQL_BRIDGE_NAMESPACE + ".enabled";

  @Bean
  @ConfigurationProperties(prefix = SQL_BRIDGE_NAMESPACE)
  protected SqlBridgeProperties sqlBridgeProperties() {
    return new SqlBridgeProperties();
  }

  // The SSL used by the Postgres listener is resolved once here from the bridge settings, the web
  // server settings and any available SSL bundles, and shared with the health indicator.
  @Bean
  protected PgListenerSsl pgListenerSsl(
      SqlBridgeProperties sqlBridgeProperties,
      ServerProperties serverProperties,
      ObjectProvider<SslBundles> sslBundles) {
    // getIfAvailable yields null when no SslBundles bean exists, so resolve must accept a missing
    // bundle registry.
    return PgListenerSsl.resolve(
        sqlBridgeProperties.getSsl(), serverProperties.getSsl(), sslBundles.getIfAvailable());
  }

  // Created only when the "sqlbridge" health indicator is enabled.
  @Bean
  @ConditionalOnEnabledHealthIndicator("sqlbridge")
  protected SqlBridgeHealthIndicator sqlBridgeHealthIndicator(
      AtotiSqlPostgresService service,
      SqlBridgeProperties sqlBridgeProperties,
      PgListenerSsl pgListenerSsl) {
    return new SqlBridgeHealthIndicator(service, sqlBridgeProperties, pgListenerSsl);
  }

  @Data
  @NoArgsConstructor
  @SuppressWarnings("squid:S1700")
  public static final class SqlBridgeProperties {

    /** Configures whether to start the SQL bridge. */
    private boolean enabled = false;

    /** Configures the port on which the PostgreSQL bridge connectivity is opened. */
    private int port = 5432;

    /** Configures the level names to use for queries to the PostgreSQL bridge. */
    private IAtotiSqlExecutor.LevelNameMode levelNameMode = IAtotiSqlExecutor.LevelNameMode.SHORTEST;

    /** Configures whether to allow anonymous access to the PostgreSQL bridge. */
    private boolean anonymous = false;

    /**
     * Nested SSL configuration for the SQL bridge. If not specified, falls back to the main web
     * server SSL configuration.
     */
    @NestedConfigurationProperty private @Nullable Ssl ssl;

    /**
     * Configures the PBIT-specific behavior in atoti SQL via the SQL Bridge, see {@link PbitProperties}.
     */
    @Valid private PbitProperties pbit = new PbitProperties();

    /**
     * Validated through the Valid annotation on the pbit field, so a precision outside -1 to 18
     * fails property binding.
     */
    @Data
    @NoArgsConstructor
    public static final class PbitProperties {
      /**
       * Maximum number of decimal digits to expose to the SQL Bridge clients, between -1 and 18.
       */
      @Min(DecimalPrecision.FULL_DECIMAL_PRECISION)
      @Max(DecimalPrecision.MAX_DECIMAL_PRECISION)
      private int decimalPrecision = DecimalPrecision.DEFAULT_DECIMAL_PRECISION;
    }
  }
}
