/*
 * Keeps rows in memory behind a Calcite ScannableTable. The row type is built from the table
 * description's column list, and addRow only accepts arrays whose length equals that column count.
 */
package com.ixdaro.activepivot.sql.internal.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.calcite.DataContext;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Store data in memory to create a {@link ScannableTable}. */
@RequiredArgsConstructor
public class InMemoryTable extends AbstractTable implements ScannableTable {
	/** Description of the SQL table. */
	private final SqlTableDescription tableDescription;

	/**
	 * Rows are kept in insertion order, and scan hands back this list.
	 */
	private final List<Object[]> data = new ArrayList<>();

	@Override
	public Enumerable<@Nullable Object[]> scan(final DataContext root) {
		return Linq4j.asEnumerable(this.data);
	}

	@Override
	public RelDataType getRowType(final RelDataTypeFactory typeFactory) {
		// Fields follow the order of the description's column list, so position i in every row
		// array must hold column i.
		final RelDataTypeFactory.Builder builder = typeFactory.builder();
		this.tableDescription
				.columnDescriptions()
				.forEach(fieldDescription -> builder.add(fieldDescription.fieldName(), fieldDescription.dataType()));
		return builder.build();
	}

	/**
	 * Add a row to the current table.
	 *
	 * @param row the row to stock in the table.
	 */
	public void addRow(final Object[] row) {
		// Only the length is checked, not the value types: with three columns, a two-element row
		// throws here and is not stored.
		if (row.length != this.tableDescription.columnDescriptions().size()) {
			throw new IllegalArgumentException(
					String.format(
							"The row %s should have the same size as the column description %s.",
							Arrays.toString(row),
							this.tableDescription.columnDescriptions()));
		}
		this.data.add(row);
	}
}
