package com.ixdaro.activepivot.sql.internal.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.calcite.DataContext;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.jspecify.annotations.Nullable;

/**
 * A {@link ScannableTable} that retrieves data from memory.
 *
 * <p>Data is loaded using {@link #addRow(Object[])} and may be retrieved using {@link
 * #scan(DataContext)}.
 */
@RequiredArgsConstructor
public class InMemoryTable extends AbstractTable implements ScannableTable {

  private final SqlTableDescription tableDescription;

  /**
   * Mutable and unsynchronized; scan without a filter exposes this list live, so rows added or
   * cleared later show up in an enumeration.
   */
  private final List<Object[]> data = new ArrayList<>();

  @Setter private @Nullable Function<DataContext, Predicate<Object[]>> rowFilter;

  /** Returns the content of the table. */
  @Override
  public Enumerable<Object[]> scan(DataContext root) {
    // Without a filter every row is returned.
    if (rowFilter == null) {
      return Linq4j.asEnumerable(data);
    }
    // The filter is built for each query from its data context, so the rows returned can depend on
    // the querying user.
    Predicate<Object[]> filter = rowFilter.apply(root);
    // A factory that returns null means no filtering for this context.
    if (filter == null) {
      return Linq4j.asEnumerable(data);
    }
    // The filtered rows are copied into a snapshot list, unlike the unfiltered path.
    return Linq4j.asEnumerable(data.stream().filter(filter).toList());
  }

  @Override
  public RelDataType getRowType(RelDataTypeFactory typeFactory) {
    final RelDataTypeFactory.Builder builder = typeFactory.builder();
    tableDescription
        .columnDescriptions()
        .forEach(
            fieldDescription ->
                builder.add(fieldDescription.fieldName(), fieldDescription.dataType()));
    return builder.build();
  }

  /** Clears the table. */
  public void clear() {
    data.clear();
  }

  /**
   * Add a row to the data of this table.
   *
   * @param row data for this row
   * @throws IllegalArgumentException if the size of the row is different than the number of column
   *     descriptions
   */
  public void addRow(Object... row) {
    // Only the column count is checked, not value types; for example, a 3-column table rejects a
    // row of length 2.
    if (row.length != tableDescription.columnDescriptions().size()) {
      throw new IllegalArgumentException(
          String.format(
              "The row %s should have the same size as the column description %s.",
              Arrays.toString(row), tableDescription.columnDescriptions()));
    }
    data.add(row);
  }

  /** Is this table using a row filter linked to the user of the query? */
  public boolean isUserDependent() {
    // Any filter marks the table as user dependent, even one whose factory returns null.
    return rowFilter != null;
  }
}
