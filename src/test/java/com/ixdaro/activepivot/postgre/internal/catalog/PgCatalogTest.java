package com.ixdaro.activepivot.postgre.internal.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.sql.internal.DefaultStrategy;
import com.ixdaro.activepivot.sql.internal.StrategyRunner;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The pg_catalog tables, queried as BI tools query them when they list the columns of a table. */
class PgCatalogTest {

	@Test
	void answersTheColumnsOfATable() throws Exception {
		final StrategyRunner runner = new StrategyRunner(mock(IInternalActivePivotManager.class), new DefaultStrategy());

		assertThat(runner.query(
				"SELECT a.attname, t.typname"
						+ " FROM pg_catalog.pg_attribute a"
						+ " JOIN pg_catalog.pg_class c ON a.attrelid = c.oid"
						+ " JOIN pg_catalog.pg_namespace n ON c.relnamespace = n.oid"
						+ " JOIN pg_catalog.pg_type t ON a.atttypid = t.oid"
						+ " WHERE n.nspname = 'pg_catalog' AND c.relname = 'pg_namespace' AND a.attnum > 0"
						+ " ORDER BY a.attnum",
				"alice"))
				.containsExactly(List.of("oid", "oid"), List.of("nspname", "name"), List.of("nspowner", "oid"));
	}
}
