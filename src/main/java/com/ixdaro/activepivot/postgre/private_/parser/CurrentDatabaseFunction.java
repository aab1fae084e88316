/*
 * Supplies a zero-argument Calcite scalar function that returns a VARCHAR created without
 * nullability. At code generation its implementor ignores the call's operands and emits a static
 * call to PostgresCustomOperators.currentDatabase. It passes the query's root DataContext, so the
 * value is resolved when the generated code runs rather than while the query is planned.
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

/**
 * Custom function to allow retrieve of database's name in SQL queries. This function will be
 * resolved to a java invocation instead of a casting operator.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CurrentDatabaseFunction implements ScalarFunction, ImplementableFunction {
	/** Singleton instance, since this function has no state. */
	public static final CurrentDatabaseFunction INSTANCE = new CurrentDatabaseFunction();

	@Override
	public CallImplementor getImplementor() {
		// NullPolicy.NONE adds no automatic null handling around the generated call, and there are
		// no arguments to check. The false flag turns off harmonizing of operand types.
		return RexImpTable.createImplementor(
				(translator, call, arguments) -> {
					// The root expression is the DataContext of the running query, which is the
					// only input currentDatabase takes.
					final Expression root = translator.getRoot();
					Method javaMethod =
							Types.lookupMethod(PostgresCustomOperators.class, "currentDatabase", DataContext.class);
					return Expressions.call(javaMethod, root);
				}, NullPolicy.NONE, false);
	}

	@Override
	public RelDataType getReturnType(RelDataTypeFactory typeFactory) {
		return typeFactory.createSqlType(SqlTypeName.VARCHAR, RelDataType.PRECISION_NOT_SPECIFIED);
	}

	@Override
	public List<FunctionParameter> getParameters() {
		return List.of();
	}
}
