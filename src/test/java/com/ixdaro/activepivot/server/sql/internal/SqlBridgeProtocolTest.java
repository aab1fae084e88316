package com.ixdaro.activepivot.server.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.impl.SmallCube;
import com.ixdaro.activepivot.core.impl.internal.security.impl.ContextValueManager;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.server.sql.private_.ssl.PgListenerSsl;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.ISqlExecutorManager;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.activepivot.sql.internal.SqlBridgeBelowLicence;
import com.ixdaro.tech.core.api.filtering.impl.GreaterCondition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;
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
 * authentication, the simple and extended query protocols and the catalog on a small cube, errors
 * and cancellation.
 *
 * <p>No licence is valid here. The cube server answers with the SQL bridge over a {@link SmallCube},
 * below the licence checks ({@link SqlBridgeBelowLicence}); the program's own service refuses every
 * query, its executor checking the licence; the third server's executor waits to be interrupted,
 * where a long query on a cube would run (no query of a small cube lasts long enough to be cancelled).
 */
class SqlBridgeProtocolTest {

	private static final CountDownLatch QUERY_STARTED = new CountDownLatch(1);

	private static AnnotationConfigApplicationContext cubeServer;
	private static AnnotationConfigApplicationContext licensedServer;
	private static AnnotationConfigApplicationContext waitingServer;

	@BeforeAll
	static void startServers() throws Exception {
		final IActivePivotManager manager = SqlBridgeBelowLicence.manager(
				SmallCube.start(SmallCube.class.getResource("/data/trades.csv"), UnaryOperator.identity()));
		cubeServer = startServer(manager, SqlBridgeBelowLicence.executorManager(manager));
		licensedServer = startServer(manager, null);
		waitingServer = startServer(manager, waitingExecutorManager());
	}

	@AfterAll
	static void stopServers() {
		cubeServer.close();
		licensedServer.close();
		waitingServer.close();
	}

	@Test
	void startupChecksThePasswordWithTheAuthenticationManager() throws Exception {
		try (Connection connection = connect(cubeServer, "alice", "secret", false)) {
			// Answered from the parameters the server sent after AuthenticationOk.
			assertThat(connection.getMetaData().getDatabaseProductVersion()).isEqualTo("17.2");
		}

		assertThatThrownBy(() -> connect(cubeServer, "alice", "wrong", false))
				.isInstanceOfSatisfying(SQLException.class, e -> {
					assertThat(e.getSQLState()).isEqualTo(ErrorCode.INVALID_AUTHORIZATION_SPECIFICATION.getCode());
					assertThat(e.getMessage()).contains("Authentication failed");
				});
	}

	@Test
	void startupChecksThePasswordWithTheUsersWhenThereIsNoAuthenticationManager() throws Exception {
		try (AnnotationConfigApplicationContext server = startServer(
				cubeServer.getBean(IActivePivotManager.class), cubeServer.getBean(Engine.class).executorManager(), false)) {
			connect(server, "alice", "secret", false).close();

			assertThatThrownBy(() -> connect(server, "alice", "wrong", false))
					.isInstanceOfSatisfying(SQLException.class, e -> assertThat(e.getMessage()).contains("Authentication failed"));
		}
	}

	@Test
	void answersSimpleAndExtendedQueriesOnTheCube() throws Exception {
		try (Connection connection = connect(cubeServer, "alice", "secret", true);
				Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(
						"SELECT \"Desk\", SUM(\"Quantity.SUM\") AS quantity FROM \"Trades\" GROUP BY \"Desk\" ORDER BY \"Desk\"")) {
			assertThat(result.getMetaData().getColumnName(2)).isEqualTo("quantity");
			assertThat(rows(result)).containsExactly(List.of("Equity", 380.0), List.of("FX", 33200.0), List.of("Rates", 2250.0));
		}

		// Parse, Bind with a parameter, Describe, Execute and Sync.
		try (Connection connection = connect(cubeServer, "alice", "secret", false);
				PreparedStatement statement = connection.prepareStatement(
						"SELECT \"Book\", SUM(\"contributors.COUNT\") AS trades FROM \"Trades\" WHERE \"Desk\" = ?"
								+ " GROUP BY \"Book\" ORDER BY \"Book\"")) {
			statement.setString(1, "Rates");
			try (ResultSet result = statement.executeQuery()) {
				assertThat(result.getMetaData().getColumnName(2)).isEqualTo("trades");
				assertThat(rows(result)).containsExactly(List.of("RT-1", 2L), List.of("RT-2", 1L));
			}
		}
	}

	@Test
	void aBeginAfterACommitOutsideATransactionOpensOne() throws Exception {
		try (Connection connection = connect(cubeServer, "alice", "secret", false);
				Statement statement = connection.createStatement()) {
			statement.execute("COMMIT");
			statement.execute("BEGIN");
			// As the last ReadyForQuery told it.
			assertThat(connection.unwrap(BaseConnection.class).getTransactionState()).isEqualTo(TransactionState.OPEN);
		}
	}

	@Test
	void castsAColumnThatCanBeNull() throws Exception {
		// The left join makes the namespace name nullable, as in the catalog queries of the clients.
		try (Connection connection = connect(cubeServer, "alice", "secret", true);
				Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(
						"SELECT n.nspname::varchar AS nsp FROM pg_catalog.pg_class c"
								+ " LEFT JOIN pg_catalog.pg_namespace n ON c.relnamespace = n.oid WHERE c.relname = 'pg_class'")) {
			assertThat(rows(result)).containsExactly(List.of("pg_catalog"));
		}
	}

	@Test
	void answersALikeFilterOnALevel() throws Exception {
		try (Connection connection = connect(cubeServer, "alice", "secret", true);
				Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(
						"SELECT \"Desk\", SUM(\"Quantity.SUM\") AS quantity FROM \"Trades\" WHERE \"Desk\" LIKE '%t%'"
								+ " GROUP BY \"Desk\" ORDER BY \"Desk\"")) {
			assertThat(rows(result)).containsExactly(List.of("Equity", 380.0), List.of("Rates", 2250.0));
		}
	}

	@Test
	void answersTheCatalogQueriesOfABiTool() throws Exception {
		// The driver lists the columns with a query on pg_catalog, whose patterns are parameters.
		try (Connection connection = connect(cubeServer, "alice", "secret", false);
				ResultSet columns = connection.getMetaData().getColumns(null, "atoti", "Trades", "%")) {
			assertThat(rows(columns)).extracting(row -> row.get(3))
					.containsExactly("Desk", "Book", "Currency", "contributors.COUNT", "Price.SUM", "Quantity.SUM");
		}
	}

	@Test
	void errorsAreAnsweredAsErrorResponses() throws Exception {
		try (Connection connection = connect(licensedServer, "alice", "secret", true);
				Statement statement = connection.createStatement()) {
			assertThatThrownBy(() -> statement.executeQuery("SELECT 1"))
					.isInstanceOfSatisfying(SQLException.class, e -> {
						assertThat(e.getSQLState()).isEqualTo(ErrorCode.INTERNAL_ERROR.getCode());
						assertThat(e.getMessage()).containsIgnoringCase("licen");
					});
		}

		try (Connection connection = connect(cubeServer, "alice", "secret", true);
				Statement statement = connection.createStatement()) {
			assertThatThrownBy(() -> statement.executeQuery("DELETE FROM \"Trades\""))
					.isInstanceOfSatisfying(SQLException.class, e ->
							assertThat(e.getSQLState()).isEqualTo(ErrorCode.PROHIBITED_SQL_STATEMENT_ATTEMPTED.getCode()));
			// The session is ready for the next query.
			try (ResultSet result = statement.executeQuery("SELECT DISTINCT \"Currency\" FROM \"Trades\" ORDER BY \"Currency\"")) {
				assertThat(rows(result)).extracting(List::getFirst).containsExactly("EUR", "GBP", "JPY", "USD");
			}
		}
	}

	@Test
	void aResetIsCompletedLikeASet() throws Exception {
		try (Connection connection = connect(cubeServer, "alice", "secret", false);
				Statement statement = connection.createStatement()) {
			statement.execute("SET application_name = 'bi'");
			assertThat(statement.getUpdateCount()).isZero();
			// Execute answers with CommandComplete "SET", as for a SET with a value.
			statement.execute("RESET application_name");
			assertThat(statement.getUpdateCount()).isZero();
		}
	}

	@Test
	void aCancelRequestInterruptsTheRunningQuery() throws Exception {
		try (Connection connection = connect(waitingServer, "alice", "secret", true);
				Statement statement = connection.createStatement()) {
			final CompletableFuture<ResultSet> query = CompletableFuture.supplyAsync(() -> {
				try {
					return statement.executeQuery("SELECT \"Desk\" FROM \"Trades\"");
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			});
			assertThat(QUERY_STARTED.await(10, TimeUnit.SECONDS)).isTrue();

			// Sends a CancelRequest with the key of BackendKeyData, on a connection of its own.
			statement.cancel();

			assertThatThrownBy(() -> query.get(10, TimeUnit.SECONDS))
					.rootCause()
					.isInstanceOfSatisfying(SQLException.class,
							e -> assertThat(e.getSQLState()).isEqualTo(ErrorCode.QUERY_CANCELED.getCode()));
		}
	}

	@Test
	void aFailureOfTheDatabaseQueryAnswersAnErrorAndTheSessionGoesOn() {
		// A filter on the cube that the database refuses: a number for the String field of the level Desk.
		final IContextValueManager contextValues = cubeServer.getBean(IContextValueManager.class);
		contextValues.setGlobalContextValue(CubeFilter.builder()
				.includeMembersWithConditions(new HierarchyIdentifier("Desk", "Desk"), "AllMember", new GreaterCondition(1))
				.build());
		final String query = "SELECT SUM(\"Quantity.SUM\") AS quantity FROM \"Trades\"";
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				try (Connection connection = connect(cubeServer, "alice", "secret", true);
						Statement statement = connection.createStatement()) {
					assertThatThrownBy(() -> statement.executeQuery(query))
							.isInstanceOfSatisfying(SQLException.class, e ->
									assertThat(e.getSQLState()).isEqualTo(ErrorCode.EXTERNAL_ERROR.getCode()));
					contextValues.removeGlobalContextValue(ICubeFilter.class);
					// The session is ready for the next query.
					try (ResultSet result = statement.executeQuery(query)) {
						assertThat(rows(result)).containsExactly(List.of(35830.0));
					}
				}
			});
		} finally {
			contextValues.removeGlobalContextValue(ICubeFilter.class);
		}
	}

	private static List<List<Object>> rows(ResultSet result) throws SQLException {
		final List<List<Object>> rows = new ArrayList<>();
		while (result.next()) {
			final List<Object> row = new ArrayList<>();
			for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
				row.add(result.getObject(i));
			}
			rows.add(row);
		}
		return rows;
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

	/** Starts the program's service, or one answering with the given executor manager. */
	private static AnnotationConfigApplicationContext startServer(
			IActivePivotManager manager, @Nullable ISqlExecutorManager executorManager) throws InterruptedException {
		return startServer(manager, executorManager, true);
	}

	/** As above, with or without an authentication manager beside the users. */
	private static AnnotationConfigApplicationContext startServer(
			IActivePivotManager manager, @Nullable ISqlExecutorManager executorManager, boolean authenticationManager)
			throws InterruptedException {
		final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		final InMemoryUserDetailsManager users =
				new InMemoryUserDetailsManager(User.withUsername("alice").password("{noop}secret").roles("USER").build());
		final SqlBridgeConfig.SqlBridgeProperties properties = new SqlBridgeConfig.SqlBridgeProperties();
		properties.setPort(0);
		context.registerBean(IActivePivotManager.class, () -> manager);
		context.registerBean(IContextValueManager.class, () -> new ContextValueManager());
		context.registerBean(UserDetailsService.class, () -> users);
		if (authenticationManager) {
			context.registerBean(AuthenticationManager.class, () -> new ProviderManager(new DaoAuthenticationProvider(users)));
		}
		context.registerBean(SqlBridgeConfig.SqlBridgeProperties.class, () -> properties);
		context.registerBean(PgListenerSsl.class, PgListenerSsl.Plain::new);
		if (executorManager == null) {
			context.register(AtotiSqlPostgresService.class);
		} else {
			context.registerBean(Engine.class, () -> new Engine(executorManager));
			context.register(EngineService.class);
		}
		context.refresh();
		final AtotiSqlPostgresService server = context.getBean(AtotiSqlPostgresService.class);
		for (int i = 0; i < 100 && server.listeningPort().isEmpty(); i++) {
			Thread.sleep(100);
		}
		return context;
	}

	/** The executor manager that a service answers with. */
	record Engine(ISqlExecutorManager executorManager) {}

	/** The service, answering with the executor manager of its {@link Engine}. */
	@Configuration
	static class EngineService extends AtotiSqlPostgresService {

		private final Engine engine;

		EngineService(
				IActivePivotManager activePivotManager,
				@Nullable AuthenticationManager authenticationManager,
				@Nullable UserDetailsService userDetailsService,
				IContextValueManager contextValueManager,
				SqlBridgeConfig.SqlBridgeProperties sqlBridgeProperties,
				PgListenerSsl ssl,
				Engine engine) {
			super(activePivotManager, authenticationManager, userDetailsService, contextValueManager, sqlBridgeProperties, ssl);
			this.engine = engine;
		}

		@Bean
		@Override
		ISqlExecutorManager sqlExecutorManager() {
			return this.engine.executorManager();
		}
	}

	/** An executor whose queries run until they are interrupted. */
	private static ISqlExecutorManager waitingExecutorManager() {
		final IAtotiSqlExecutor executor = mock(IAtotiSqlExecutor.class);
		when(executor.execSql(anyString(), anyMap(), anyList(), anyMap(), any())).thenAnswer(invocation -> {
			final QueryInterrupter interrupter = invocation.getArgument(4);
			QUERY_STARTED.countDown();
			for (int i = 0; i < 600 && !interrupter.isInterrupted(); i++) {
				Thread.sleep(100);
			}
			interrupter.checkInterruption();
			throw new IllegalStateException("not interrupted");
		});
		final ISqlExecutorManager manager = mock(ISqlExecutorManager.class);
		when(manager.getSqlExecutor()).thenReturn(executor);
		return manager;
	}
}
