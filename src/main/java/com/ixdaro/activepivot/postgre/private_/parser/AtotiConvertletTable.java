package com.ixdaro.activepivot.postgre.private_.parser;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.sql.validate.SqlUserDefinedFunction;
import org.apache.calcite.sql2rel.SqlRexContext;
import org.apache.calcite.sql2rel.SqlRexConvertlet;
import org.apache.calcite.sql2rel.SqlRexConvertletTable;
import org.apache.calcite.sql2rel.StandardConvertletTable;

/**
 * Convertlet table used to make CAST(array AS varchar) legal. Other calls are converted by the
 * standard convertlet table.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AtotiConvertletTable implements SqlRexConvertletTable {
	/** Singleton instance, since this table is stateless. */
	public static final AtotiConvertletTable INSTANCE = new AtotiConvertletTable();

	/**
	 * Operator used when converting from an array to a varchar. Accepts a single operand of any type
	 * and is implemented by {@link ArrayToVarcharFunction}.
	 */
	static final SqlUserDefinedFunction ARRAY_TO_VARCHAR_OPERATOR;

	static {
		// The operator takes one mandatory operand named "value" of any type, so array operands
		// pass validation.
		SqlOperandMetadata singleAnyOperand =
				OperandTypes.operandMetadata(
						List.of(SqlTypeFamily.ANY),
						tf -> List.of(tf.createSqlType(SqlTypeName.ANY)),
						i -> "value",
						integer -> false);

		// The kind is CAST so the call still counts as a cast, but the call is routed to
		// ArrayToVarcharFunction rather than to the built-in cast.
		ARRAY_TO_VARCHAR_OPERATOR = new SqlUserDefinedFunction(
				new SqlIdentifier("ARRAY_TO_VARCHAR", SqlParserPos.ZERO),
				SqlKind.CAST,
				ReturnTypes.VARCHAR_NULLABLE,
				null,
				singleAnyOperand,
				ArrayToVarcharFunction.INSTANCE);
	}

	@Override
	public SqlRexConvertlet get(SqlCall call) {
		// Every CAST goes through convertCast; all other calls use the standard table unchanged.
		if (call.getKind() == SqlKind.CAST) {
			return this::convertCast;
		} else {
			return StandardConvertletTable.INSTANCE.get(call);
		}
	}

	private RexNode convertCast(SqlRexContext cx, SqlCall call) {
		final RexNode operand = cx.convertExpression(call.operand(0));
		// Only an array cast to a character type is routed to ARRAY_TO_VARCHAR_OPERATOR.
		if (operand.getType().getSqlTypeName() == SqlTypeName.ARRAY
				&& SqlTypeUtil.isCharacter(cx.getValidator().getValidatedNodeType(call))) {
			// The type the validator inferred is reused so that the converted call keeps the
			// array's nullability.
			final RelDataType validatedType = cx.getValidator().getValidatedNodeType(call);
			return cx.getRexBuilder()
					.makeCall(validatedType, ARRAY_TO_VARCHAR_OPERATOR, List.of(operand));
		} else {
			// Other casts also take the type the validator inferred, which keeps the nullability of
			// the operand (and of its elements for an array), and use a plain Rex cast.
			return cx.getRexBuilder().makeCast(cx.getValidator().getValidatedNodeType(call), operand);
		}
	}
}
