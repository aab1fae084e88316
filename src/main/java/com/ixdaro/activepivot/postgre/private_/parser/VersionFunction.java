/*
 * Supplies the no-argument VERSION scalar function to Calcite. When a call is translated, the
 * implementor emits a direct call to the static PostgresCustomOperators.version method, passing
 * the query's root DataContext.
 */
package com.ixdaro.activepivot.postgre.private_.parser;

import java.lang.reflect.Method;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.enumerable.CallImplementor;
import org.apache.calcite.adapter.enumerable.NullPolicy;
import org.apache.calcite.adapter.enumerable.RexImpTable;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.linq4j.tree.Expressions;
import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.FunctionParameter;
import org.apache.calcite.schema.ImplementableFunction;
import org.apache.calcite.schema.ScalarFunction;
import org.apache.calcite.sql.type.SqlTypeName;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class VersionFunction implements ScalarFunction, ImplementableFunction {

  public static final VersionFunction INSTANCE = new VersionFunction();

  @Override
  public CallImplementor getImplementor() {
    // The lambda's method lookup runs each time a call is translated. NullPolicy.NONE adds no null
    // checks around the generated call.
    return RexImpTable.createImplementor(
        (translator, call, list) -> {
          final Expression root = translator.getRoot();
          final Method method = Types.lookupMethod(PostgresCustomOperators.class, "version", DataContext.class);
          return Expressions.call(method, root);
        },
        NullPolicy.NONE,
        false);
  }

  @Override
  public RelDataType getReturnType(final RelDataTypeFactory typeFactory) {
    // The precision argument of -1 leaves the VARCHAR length open, independent of the VARCHAR_2000
    // return type declared on VERSION_OPERATOR.
    return typeFactory.createSqlType(SqlTypeName.VARCHAR, -1);
  }

  @Override
  public List<FunctionParameter> getParameters() {
    return List.of();
  }
}
