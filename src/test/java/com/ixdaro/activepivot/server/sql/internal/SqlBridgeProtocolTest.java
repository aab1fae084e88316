package com.ixdaro.activepivot.server.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.server.sql.private_.ssl.PgListenerSsl;
import com.ixdaro.activepivot.sql.internal.BasicPreparedSql;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.FieldDescription;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.ISqlExecutorManager;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.activepivot.sql.internal.QueryResult;
import com.ixdaro.activepivot.sql.internal.QueryResultWithPlans;
import com.ixdaro.activepivot.sql.internal.SetSql;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlQueryException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeName;
import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * The PostgreSQL server of the SQL bridge, as the PostgreSQL JDBC driver sees it: startup and
 * authentication, the simple and extended query protocols, cancellation and errors.
 *
 * <p>The licence is not there, so the queries of one server reach the real executor manager and are
 * refused; the other server answers its queries with a scripted executor, which stands where the
 * licensed engine would.
 */
class SqlBridgeProtocolTest {

	private static final RelDataType INTEGER = new JavaTypeFactoryImpl().createSqlType(SqlTypeName.INTEGER);

	private static final CountDownLatch SLEEP_STARTED = new CountDownLatch(1);

	private static final ISqlExecutorManager SCRIPTED_EXECUTOR_MANAGER = scriptedExecutorManager();

	private static AnnotationConfigApplicationContext licensedEngineServer;
	private static AnnotationConfigApplicationContext scriptedEngineServer;

	@BeforeAll
	static void startServers() throws Exception {
		licensedEngineServer = startServer(AtotiSqlPostgresService.class);
		scriptedEngineServer = startServer(ScriptedEngineService.class);
	}

	@AfterAll
	static void stopServers() {
		licensedEngineServer.close();
		scriptedEngineServer.close();
	}

	@Test
	void startupChecksThePasswordWithTheAuthenticationManager() throws Exception {
		try (Connection connection = connect(scriptedEngineServer, "alice", "secret", false)) {
			// Answered from the parameters the server sent after AuthenticationOk.
			assertThat(connection.getMetaData().getDatabaseProductVersion()).isEqualTo("17.2");
		}

		assertThatThrownBy(() -> connect(scriptedEngineServer, "alice", "wrong", false))
				.isInstanceOfSatisfying(SQLException.class, e -> {
					assertThat(e.getSQLState()).isEqualTo(ErrorCode.INVALID_AUTHORIZATION_SPECIFICATION.getCode());
					assertThat(e.getMessage()).contains("Authentication failed");
				});
	}

	@Test
	void queriesAreRefusedWithoutALicence() throws Exception {
		try (Connection connection = connect(licensedEngineServer, "alice", "secret", true);
				Statement statement = connection.createStatement()) {
			assertThatThrownBy(() -> statement.executeQuery("SELECT 1"))
					.isInstanceOfSatisfying(SQLException.class, e -> {
						assertThat(e.getSQLState()).isEqualTo(ErrorCode.INTERNAL_ERROR.getCode());
						assertThat(e.getMessage()).containsIgnoringCase("licen");
					});
		}
	}

	@Test
	void answersSimpleAndExtendedQueries() throws Exception {
		try (Connection connection = connect(scriptedEngineServer, "alice", "secret", true);
				Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery("SELECT 42 AS answer")) {
			assertThat(result.getMetaData().getColumnName(1)).isEqualTo("answer");
			assertThat(result.next()).isTrue();
			assertThat(result.getInt(1)).isEqualTo(42);
			assertThat(result.next()).isFalse();
		}

		// Parse, Bind with a parameter, Describe, Execute and Sync.
		try (Connection connection = connect(scriptedEngineServer, "alice", "secret", false);
				PreparedStatement statement = connection.prepareStatement("SELECT ? AS echo")) {
			statement.setInt(1, 7);
			try (ResultSet result = statement.executeQuery()) {
				assertThat(result.getMetaData().getColumnName(1)).isEqualTo("echo");
				assertThat(result.next()).isTrue();
				assertThat(result.getInt(1)).isEqualTo(7);
				assertThat(result.next()).isFalse();
			}
		}
	}

	@Test
	void errorsOfTheEngineAreAnsweredWithTheirCode() throws Exception {
		try (Connection connection = connect(scriptedEngineServer, "alice", "secret", true);
				Statement statement = connection.createStatement()) {
			assertThatThrownBy(() -> statement.executeQuery("SELECT * FROM nowhere"))
					.isInstanceOfSatisfying(SQLException.class, e -> {
						assertThat(e.getSQLState()).isEqualTo(ErrorCode.FEATURE_NOT_SUPPORTED.getCode());
						assertThat(e.getMessage()).contains("no such table");
					});
		}
	}

	@Test
	void aCancelRequestInterruptsTheRunningQuery() throws Exception {
		try (Connection connection = connect(scriptedEngineServer, "alice", "secret", true);
				Statement statement = connection.createStatement()) {
			final CompletableFuture<ResultSet> query = CompletableFuture.supplyAsync(() -> {
				try {
					return statement.executeQuery("SELECT pg_sleep(60)");
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			});
			assertThat(SLEEP_STARTED.await(10, TimeUnit.SECONDS)).isTrue();

			// Sends a CancelRequest with the key of BackendKeyData, on a connection of its own.
			statement.cancel();

			assertThatThrownBy(() -> query.get(10, TimeUnit.SECONDS))
					.rootCause()
					.isInstanceOfSatisfying(SQLException.class,
							e -> assertThat(e.getSQLState()).isEqualTo(ErrorCode.QUERY_CANCELED.getCode()));
		}
	}

	private static Connection connect(
			AnnotationConfigApplicationContext server, String user, String password, boolean simpleProtocol)
			throws SQLException {
		final Properties properties = new Properties();
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		// The session parameters go in the startup message, so connecting runs no query.
		properties.setProperty("assumeMinServerVersion", "9.0");
		properties.setProperty("preferQueryMode", simpleProtocol ? "simple" : "extended");
		final int port = server.getBean(AtotiSqlPostgresService.class).listeningPort().orElseThrow();
		return DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/atoti", properties);
	}

	private static AnnotationConfigApplicationContext startServer(Class<? extends AtotiSqlPostgresService> service)
			throws InterruptedException {
		final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		final InMemoryUserDetailsManager users =
				new InMemoryUserDetailsManager(User.withUsername("alice").password("{noop}secret").roles("USER").build());
		final SqlBridgeConfig.SqlBridgeProperties properties = new SqlBridgeConfig.SqlBridgeProperties();
		properties.setPort(0);
		context.registerBean(IActivePivotManager.class, () -> mock(IInternalActivePivotManager.class));
		context.registerBean(IContextValueManager.class, () -> mock(IContextValueManager.class));
		context.registerBean(UserDetailsService.class, () -> users);
		context.registerBean(AuthenticationManager.class, () -> new ProviderManager(new DaoAuthenticationProvider(users)));
		context.registerBean(SqlBridgeConfig.SqlBridgeProperties.class, () -> properties);
		context.registerBean(PgListenerSsl.class, PgListenerSsl.Plain::new);
		context.register(service);
		context.refresh();
		final AtotiSqlPostgresService server = context.getBean(AtotiSqlPostgresService.class);
		for (int i = 0; i < 100 && server.listeningPort().isEmpty(); i++) {
			Thread.sleep(100);
		}
		return context;
	}

	/** The service, with an executor that answers the queries of these tests. */
	@Configuration
	static class ScriptedEngineService extends AtotiSqlPostgresService {

		ScriptedEngineService(
				IActivePivotManager activePivotManager,
				@Nullable AuthenticationManager authenticationManager,
				@Nullable UserDetailsService userDetailsService,
				IContextValueManager contextValueManager,
				SqlBridgeConfig.SqlBridgeProperties sqlBridgeProperties,
				PgListenerSsl ssl) {
			super(activePivotManager, authenticationManager, userDetailsService, contextValueManager, sqlBridgeProperties, ssl);
		}

		@Bean
		@Override
		ISqlExecutorManager sqlExecutorManager() {
			return SCRIPTED_EXECUTOR_MANAGER;
		}
	}

	private static ISqlExecutorManager scriptedExecutorManager() {
		final IAtotiSqlExecutor executor = mock(IAtotiSqlExecutor.class);
		when(executor.execSql(anyString(), anyMap(), anyList(), anyMap(), any())).thenAnswer(invocation -> {
			final String sql = invocation.getArgument(0);
			final QueryInterrupter interrupter = invocation.getArgument(4);
			return switch (sql) {
				case "SELECT 42 AS answer" -> result(sql, "answer", 42);
				case "SELECT pg_sleep(60)" -> {
					SLEEP_STARTED.countDown();
					for (int i = 0; i < 600 && !interrupter.isInterrupted(); i++) {
						Thread.sleep(100);
					}
					interrupter.checkInterruption();
					throw new IllegalStateException("not cancelled");
				}
				default -> throw new UnsupportedSqlQueryException(sql, ErrorCode.FEATURE_NOT_SUPPORTED, "no such table");
			};
		});
		final BasicPreparedSql echo = mock(BasicPreparedSql.class);
		when(echo.fieldDescriptions()).thenReturn(List.of(new FieldDescription("echo", INTEGER)));
		when(executor.buildPreparedSql(anyString(), anyMap(), anyMap()))
				.thenAnswer(invocation -> ((String) invocation.getArgument(0)).startsWith("SET") ? SetSql.INSTANCE : echo);
		when(executor.execPreparedSql(any(), anyList(), anyMap(), any()))
				.thenAnswer(invocation -> result("SELECT 1 AS echo", "echo", ((List<?>) invocation.getArgument(1)).getFirst()));
		final ISqlExecutorManager manager = mock(ISqlExecutorManager.class);
		when(manager.getSqlExecutor()).thenReturn(executor);
		return manager;
	}

	private static QueryResultWithPlans result(String sql, String column, Object value) throws Exception {
		return new QueryResultWithPlans(
				SqlParser.create(sql).parseQuery(),
				new QueryResult(List.of(new FieldDescription(column, INTEGER)), Linq4j.asEnumerable(List.<Object[]>of(new Object[] {value}))),
				null,
				null);
	}
}
