/*
 * Supplies the Calcite scalar function behind ARRAY_TO_VARCHAR_OPERATOR in AtotiConvertletTable,
 * which takes the place of CAST(array AS character type). Its parameter list declares one required
 * array of unknown element type, and its return type is a nullable VARCHAR. Its implementor turns
 * each call into a static call to PostgresCustomOperators.arrayToVarchar(Object) in generated
 * code.
 */
package com.ixdaro.activepivot.postgre.private_.parser;

import java.lang.reflect.Method;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.adapter.enumerable.CallImplementor;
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
 * Function used to resolve cast from Array to Varchar.
 *
 * <p>This function acts like a custom rexImpTable.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ArrayToVarcharFunction implements ScalarFunction, ImplementableFunction {
	/** Singleton instance, since this function has no state. */
	public static final ArrayToVarcharFunction INSTANCE = new ArrayToVarcharFunction();

	@Override
	public CallImplementor getImplementor() {
		return (translator, call, nullAs) -> {
			Method javaMethod =
					Types.lookupMethod(PostgresCustomOperators.class, "arrayToVarchar", Object.class);
			// The operand list is translated with Object as its Java type, which matches the
			// Object parameter of the looked-up method. Only the first translated expression is
			// used.
			Expression arrayExpression =
					translator.translateList(call.getOperands(), List.of(Object.class)).getFirst();
			// nullAs adapts the call's result to the null handling the caller asked for.
			return nullAs.handle(Expressions.call(javaMethod, arrayExpression));
		};
	}

	@Override
	public RelDataType getReturnType(RelDataTypeFactory typeFactory) {
		return typeFactory.createTypeWithNullability(
				typeFactory.createSqlType(SqlTypeName.VARCHAR, RelDataType.PRECISION_NOT_SPECIFIED),
				true);
	}

	@Override
	public List<FunctionParameter> getParameters() {
		return List.of(new FunctionParameter() {
			@Override
			public int getOrdinal() {
				return 0;
			}

			@Override
			public String getName() {
				return "array";
			}

			@Override
			public RelDataType getType(RelDataTypeFactory typeFactory) {
				// A maximum cardinality of -1 leaves the array size unspecified.
				return typeFactory.createArrayType(
						typeFactory.createSqlType(SqlTypeName.UNKNOWN, -1),
						-1L);
			}

			@Override
			public boolean isOptional() {
				return false;
			}
		});
	}
}
