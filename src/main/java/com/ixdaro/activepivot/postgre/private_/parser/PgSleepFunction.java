package com.ixdaro.activepivot.postgre.private_.parser;

import java.lang.reflect.Method;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.adapter.enumerable.CallImplementor;
import org.apache.calcite.adapter.enumerable.NullPolicy;
import org.apache.calcite.adapter.enumerable.RexImpTable;
import org.apache.calcite.linq4j.tree.Expressions;
import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.FunctionParameter;
import org.apache.calcite.schema.ImplementableFunction;
import org.apache.calcite.schema.ScalarFunction;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * <b>pg_sleep</b> scalar function that blocks the current session for the specified number of
 * seconds.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PgSleepFunction implements ScalarFunction, ImplementableFunction {

  /** PgSleepFunction instance */
  public static final PgSleepFunction INSTANCE = new PgSleepFunction();

  public static final String PRECISION_ARG = "precision";

  /** Precision parameter (the number in seconds to sleep) { DOUBLE } -> NULL. */
  public static final FunctionParameter PRECISION_PARAMETER =
      CustomFunctionUtil.buildFunctionParameter(
          0, PRECISION_ARG, tf -> tf.createSqlType(SqlTypeName.DOUBLE), false);

  /**
   * Returns the calcite implementor for the method {@code pg_sleep(precision)}.
   *
   * <p>Translates to basic structure that does nothing but call the expression {@code
   * PostgresCustomOperators.pgSleep(sleepTime)}. Outputs null.
   *
   * @return the callimplementor that calcite understands
   */
  @Override
  public CallImplementor getImplementor() {
    // NullPolicy.ALL makes the call return null without running pgSleep when its argument is null.
    return RexImpTable.createImplementor(
        (translator, call, argValueList) -> {
          final Method method =
              Types.lookupMethod(PostgresCustomOperators.class, "pgSleep", Number.class);
          // Calls PostgresCustomOperators.pgSleep by name, so renaming that method breaks this
          // lookup at runtime.
          return Expressions.call(method, argValueList.getFirst());
        },
        NullPolicy.ALL,
        false);
  }

  @Override
  public RelDataType getReturnType(RelDataTypeFactory typeFactory) {
    // The function's SQL result type is NULL, matching pgSleep, which always returns null.
    return typeFactory.createSqlType(SqlTypeName.NULL);
  }

  @Override
  public List<FunctionParameter> getParameters() {
    return List.of(PRECISION_PARAMETER);
  }
}
