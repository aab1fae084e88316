package com.ixdaro.activepivot.sql.internal;

import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.internal.impl.SmallCube;
import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.postgre.internal.catalog.PgCatalog;
import com.ixdaro.activepivot.postgre.internal.information.InformationSchema;
import com.ixdaro.activepivot.postgre.private_.parser.PostgreSqlEngine;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.tech.core.api.query.IQuery;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;

import org.objenesis.ObjenesisStd;

/**
 * For tests: the SQL bridge over a {@link SmallCube}, below the two licence checks that its queries
 * cross (no licence is valid here); nothing else differs from the program:
 * <ul>
 * <li>the executor is the program's {@link AtotiSqlExecutor} with what {@link SqlExecutorManager}
 * gives it (the PostgreSQL engine, the schema built by its {@code buildSchema} with the pg_catalog and
 * information_schema), allocated without running its constructor, whose first line is the licence
 * check; its strategy is the default one (a negative decimal precision);
 * <li>the cube versions that the bridge queries run each query as the cube's query manager does after
 * its licence check ({@link SmallCube#execute}).
 * </ul>
 */
public final class SqlBridgeBelowLicence {

	private SqlBridgeBelowLicence() {}

	/**
	 * @return the manager of the cube, whose head version runs its queries below the licence check
	 */
	public static IInternalActivePivotManager manager(final SmallCube cube) throws Exception {
		final ActivePivotVersion head = cube.pivot().getHead();
		final IInternalActivePivotVersion version = mock(IInternalActivePivotVersion.class, delegatesTo(head));
		doAnswer(call -> SmallCube.execute(head, call.<IQuery<?>>getArgument(0))).when(version).execute(any());
		doAnswer(call -> CompletableFuture.completedFuture(SmallCube.execute(head, call.<IQuery<?>>getArgument(0))))
				.when(version).executeAsync(any(IQuery.class));
		doAnswer(call -> done(SmallCube.execute(head, call.<IQuery<?>>getArgument(1))))
				.when(version).executeAsync(any(CountedCompleter.class), any(IQuery.class));
		final IInternalMultiVersionActivePivot pivot = mock(IInternalMultiVersionActivePivot.class, delegatesTo(cube.pivot()));
		doReturn(version).when(pivot).getHead();
		final IInternalActivePivotManager manager = mock(IInternalActivePivotManager.class, delegatesTo(cube.manager));
		doReturn(Map.of(SmallCube.CUBE, pivot)).when(manager).getActivePivots();
		doReturn(pivot).when(manager).getActivePivot(SmallCube.CUBE);
		return manager;
	}

	private static IFutureQueryResult<Object> done(final Object result) throws Exception {
		@SuppressWarnings("unchecked")
		final IFutureQueryResult<Object> future = mock(IFutureQueryResult.class);
		when(future.isDone()).thenReturn(true);
		when(future.get()).thenReturn(result);
		when(future.getWithQueriesTimeLimit()).thenReturn(result);
		return future;
	}

	/**
	 * @return the executor manager of the SQL bridge over a cube manager, giving the executor described above
	 */
	public static ISqlExecutorManager executorManager(final IActivePivotManager manager) throws ReflectiveOperationException {
		final Method buildSchema = SqlExecutorManager.class.getDeclaredMethod(
				"buildSchema", IActivePivotManager.class, List.class, IAtotiSqlExecutor.LevelNameMode.class);
		buildSchema.setAccessible(true);
		final SqlBridgeSchema schema = (SqlBridgeSchema) buildSchema.invoke(null,
				manager, List.of(PgCatalog.buildSchema(), InformationSchema.buildSchema()), IAtotiSqlExecutor.LevelNameMode.SHORTEST);
		final AtotiSqlExecutor executor = new ObjenesisStd().newInstance(AtotiSqlExecutor.class);
		set(executor, "sqlEngine", new PostgreSqlEngine());
		set(executor, "strategy", new DefaultStrategy());
		set(executor, "schema", schema);
		return new ISqlExecutorManager() {
			@Override
			public IAtotiSqlExecutor getSqlExecutor() {
				return executor;
			}

			@Override
			public void setCatalogCacheInvalidator(final Runnable catalogCacheInvalidator) {
				schema.setCatalogCacheInvalidator(catalogCacheInvalidator);
			}
		};
	}

	private static void set(final AtotiSqlExecutor executor, final String field, final Object value)
			throws ReflectiveOperationException {
		final Field declared = AtotiSqlExecutor.class.getDeclaredField(field);
		declared.setAccessible(true);
		declared.set(executor, value);
	}
}
