/*
 * Supplies the Calcite scalar function for Postgres format_type, which takes an INTEGER type and a
 * nullable INTEGER typemod and returns a VARCHAR. Its implementor emits a static call to
 * PostgresCustomOperators.formatType(int, Integer) with the two translated arguments in
 * declaration order. getParameters lists the two parameters in that same order.
 */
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
 * Postgres function `format_type` returns Postgres type's name.
 *
 * <p>The `typemod` argument is nullable.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class FormatTypeFunction implements ScalarFunction, ImplementableFunction {
	/**
	 * These are the parameter names exposed to Calcite through TYPE_PARAMETER and
	 * TYPEMOD_PARAMETER.
	 */
	public static final String TYPE_ARG = "type";
	public static final String TYPEMOD_ARG = "typemod";

	/** Singleton instance, since this function has no state. */
	public static final FormatTypeFunction INSTANCE = new FormatTypeFunction();

	public static final FunctionParameter TYPE_PARAMETER =
			CustomFunctionUtil.buildFunctionParameter(
					0, TYPE_ARG, tf -> tf.createSqlType(SqlTypeName.INTEGER), false);
	public static final FunctionParameter TYPEMOD_PARAMETER =
			CustomFunctionUtil.buildFunctionParameter(
					0,
					TYPEMOD_ARG,
					tf -> tf.createTypeWithNullability(tf.createSqlType(SqlTypeName.INTEGER), true),
					false);

	@Override
	public CallImplementor getImplementor() {
		// NullPolicy.NONE adds no automatic null handling around the call, so formatType itself
		// decides what a null typemod yields.
		return RexImpTable.createImplementor(
				(translator, call, arguments) -> {
					// The second parameter is looked up as Integer rather than int, so a null
					// typemod can reach formatType.
					Method javaMethod =
							Types.lookupMethod(PostgresCustomOperators.class, "formatType", int.class, Integer.class);
					return Expressions.call(javaMethod, arguments.getFirst(), arguments.get(1));
				},
				NullPolicy.NONE,
				false);
	}

	@Override
	public RelDataType getReturnType(RelDataTypeFactory typeFactory) {
		return typeFactory.createSqlType(SqlTypeName.VARCHAR, RelDataType.PRECISION_NOT_SPECIFIED);
	}

	@Override
	public List<FunctionParameter> getParameters() {
		return List.of(TYPE_PARAMETER, TYPEMOD_PARAMETER);
	}
}
