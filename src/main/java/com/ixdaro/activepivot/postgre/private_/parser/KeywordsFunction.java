/*
 * Exposes Keywords.KEYWORDS to Calcite as a table with no parameters. eval builds a KeywordTable.
 * Its row type comes from Keyword's column names and types, and its rows are each keyword's
 * toArray result, gathered once when the table is built. asQueryable serves that fixed list, and
 * getStatistic reports its size.
 */
package com.ixdaro.activepivot.postgre.private_.parser;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;

import org.apache.calcite.adapter.java.AbstractQueryableTable;
import org.apache.calcite.linq4j.AbstractQueryable;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.linq4j.Queryable;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Statistics;

/**
 * A parameter-less table function that returns the list of keywords as a table with the columns
 * of {@link Keyword#COLUMN_NAMES}.
 */
public class KeywordsFunction {

  private KeywordsFunction() {}

  @SuppressWarnings("unused")
  public static KeywordTable eval() {
    // Each call builds a new table, so the keyword list is converted again on every call.
    return new KeywordTable();
  }

  public static class KeywordTable extends AbstractQueryableTable {

    /**
     * The row type is built from whichever type factory getRowType receives.
     */
    private final RelProtoDataType protoRowType =
        typeFactory ->
            typeFactory.createStructType(
                Keyword.COLUMN_TYPES.stream().map(typeFactory::createSqlType).toList(),
                Keyword.COLUMN_NAMES);

    /**
     * Fixed list of row arrays, all taken when the table is constructed.
     */
    private final List<Object[]> list = Keywords.KEYWORDS.stream().map(Keyword::toArray).toList();

    private KeywordTable() {
      super(Object[].class);
    }

    @Override
    public RelDataType getRowType(final RelDataTypeFactory typeFactory) {
      return this.protoRowType.apply(typeFactory);
    }

    @Override
    public Statistic getStatistic() {
      // The row count is exact because the list never changes. No keys are declared.
      return Statistics.of(this.list.size(), List.of());
    }

    @Override
    public Queryable<Object[]> asQueryable(
        QueryProvider queryProvider, SchemaPlus schema, String tableName) {
      return new AbstractQueryable<>() {

        @Override
        public Type getElementType() {
          return elementType;
        }

        @Override
        public Expression getExpression() {
          // No expression tree is given. Rows come straight from the in-memory list.
          return null;
        }

        @Override
        public QueryProvider getProvider() {
          return queryProvider;
        }

        @Override
        public Iterator<Object[]> iterator() {
          return list.iterator();
        }

        @Override
        public Enumerator<Object[]> enumerator() {
          // Reads the same list that iterator() returns.
          return Linq4j.enumerator(list);
        }
      };
    }
  }
}
