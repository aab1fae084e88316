/*
 * Describes a table as a name plus an ordered column list, from which it derives an SQL table
 * description, column lookups and a data feeder for a given level-name mode.
 */
package com.ixdaro.activepivot.postgre.internal;

import com.ixdaro.activepivot.postgre.internal.catalog.PgColumn;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.activepivot.sql.internal.FieldDescription;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.SqlTableDescription;

import java.util.List;

public interface IPgTable {
	default SqlTableDescription description() {
		return new SqlTableDescription(
				tableName(),
				columns().stream().map(c -> new FieldDescription(c.columnName(), c.pgDataType().getCalciteType()))
						.toList()
		);
	}

	/**
	 * Returns a one-based position: the first column gives 1, and an unknown name gives 0 because
	 * List.indexOf returns -1.
	 */
	default int indexOf(String columnName) {
		return columns().stream().map(PgColumn::columnName).toList().indexOf(columnName) + 1;
	}

	/**
	 * Indexes columns() directly, so 0 is the first column and an out-of-range index throws.
	 */
	default IPgDataType typeOf(int columnIndex) {
		return columns().get(columnIndex).pgDataType();
	}

	String tableName();

	List<PgColumn> columns();

	DataFeeder feeder(IAtotiSqlExecutor.LevelNameMode levelNameMode);
}
