package com.ixdaro.activepivot.postgre.private_.parser;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCallBinding;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.fun.SqlCastFunction;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * A custom cast function which handles a few extra cases itself and defers the others to
 * Calcite's default implementation.
 *
 * <p>Allowed cases :
 *
 * <ul>
 *   <li>ARRAY -> CHARS
 * </ul>
 *
 * @see SqlCastFunction
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AtotiCastFunction extends SqlCastFunction {
	/** Singleton instance, since this function has no state. */
	public static final AtotiCastFunction INSTANCE = new AtotiCastFunction();

	/**
	 * An ARRAY operand cast to a character type is accepted here because the default check would
	 * reject it; every other combination keeps Calcite's rules.
	 */
	@Override
	public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure) {
		if (isCastArrayToVarchar(callBinding)) {
			return true;
		} else {
			return super.checkOperandTypes(callBinding, throwOnFailure);
		}
	}

	/**
	 * Operand 0 is the value being cast and operand 1 is the target type.
	 */
	private static boolean isCastArrayToVarchar(SqlCallBinding callBinding) {
		return callBinding.getOperandType(0).getSqlTypeName() == SqlTypeName.ARRAY
				&& SqlTypeFamily.CHARACTER.contains(callBinding.getOperandType(1));
	}

	@Override
	public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
		final RelDataType expressionType = opBinding.getOperandType(0);
		if (expressionType.getSqlTypeName() == SqlTypeName.ARRAY) {
			final RelDataType targetType = opBinding.getOperandType(1);
			// An array cast to a non-array type takes the target type, with the array's nullability.
			if (targetType.getComponentType() == null) {
				return opBinding
						.getTypeFactory()
						.createTypeWithNullability(targetType, expressionType.isNullable());
			}
		}
		// Array-to-array casts and all non-array casts keep Calcite's own type inference.
		return super.inferReturnType(opBinding);
	}
}
