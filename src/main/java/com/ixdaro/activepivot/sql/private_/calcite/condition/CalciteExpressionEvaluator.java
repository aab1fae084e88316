package com.ixdaro.activepivot.sql.private_.calcite.condition;

import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;
import com.ixdaro.activepivot.sql.private_.calcite.CalciteDateAndTimeFormatter;

import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.DataContexts;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexDigestIncludeType;
import org.apache.calcite.rex.RexExecutable;
import org.apache.calcite.rex.RexExecutorImpl;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.jspecify.annotations.Nullable;

/**
 * Utility class for evaluating Calcite expressions.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CalciteExpressionEvaluator {

	/**
	 * Tries to evaluate a Calcite node with the Calcite internal optimizer, and format the output as a {@link RexLiteral}.
	 *
	 * @param node the {@link RexNode} to evaluate
	 * @return the evaluated {@link RexLiteral}
	 * @throws UnsupportedSqlPartException if the node is not supported
	 */
	protected static RexLiteral evaluateRexNodeWithCalcite(final RexNode node)
			throws UnsupportedSqlPartException {
		final RelDataTypeFactoryImpl relDataTypeFactory = new JavaTypeFactoryImpl();
		final RelDataType nodeRelDataType = relDataTypeFactory.builder()
				.add("literal", node.getType())
				.build();
		// When the node is a supported date or time cast, evaluate the pre-formatted cast instead;
		// otherwise Calcite evaluates the original node as it is.
		final RexNode dateAndTimeNode = convertDateAndTimeToCalciteFormat(node, relDataTypeFactory);
		final RexNode nodeToEvaluate = dateAndTimeNode == null ? node : dateAndTimeNode;
		// The row type declares a single field, so the executable is expected to yield exactly one
		// value, which is read at index 0 below.
		final RexExecutable conditionExecutable =
				RexExecutorImpl.getExecutable(AConditionTranslator.REX_BUILDER, List.of(nodeToEvaluate), nodeRelDataType);
		// The expression refers to no input rows, so an empty data context is enough to run it.
		conditionExecutable.setDataContext(DataContexts.EMPTY);
		final Object literalValue = Objects.requireNonNull(conditionExecutable.execute())[0];
		// The literal takes the type of the node actually evaluated, which can be VARCHAR when a
		// TIMESTAMP_TZ cast was rewritten.
		return AConditionTranslator.REX_BUILDER.makeLiteral(literalValue, nodeToEvaluate.getType());
	}

	/**
	 * Converts a date and time node to a format that can be used by Calcite.
	 *
	 * @param node                the {@link RexNode} to convert
	 * @param relDataTypeFactory the {@link RelDataTypeFactoryImpl} to use
	 * @return the converted {@link RexNode}, or null if the node is not converted
	 * @throws UnsupportedSqlPartException if the node is not supported
	 */
	private static @Nullable RexNode convertDateAndTimeToCalciteFormat(final RexNode node, final RelDataTypeFactoryImpl relDataTypeFactory) throws UnsupportedSqlPartException {
		// Only CAST calls are rewritten; any other node returns null and is evaluated unchanged.
		if (node instanceof final RexCall call && call.isA(SqlKind.CAST)) {
			final SqlTypeName sqlType = call.getType().getSqlTypeName();
			// recursively evaluate inner casts first
			final RexNode innerOperand = call.getOperands().getFirst();
			final RexNode singleCastOperand;
			// A nested cast such as CAST(CAST(x AS ...) AS ...) is folded first, so the string
			// formatted below always comes from a single literal.
			if (innerOperand.isA(SqlKind.CAST)) {
				// we expect to have a RexLiteral in the end
				singleCastOperand = evaluateRexNodeWithCalcite(innerOperand);
			} else {
				singleCastOperand = innerOperand;
			}

			// The digest is taken without a type suffix so that only the literal's text reaches
			// the formatter. An inner operand that is not a literal is not converted, and the
			// original node is then evaluated by Calcite.
			if (!(singleCastOperand instanceof final RexLiteral literal)) {
				return null;
			}
			final String toFormat = literal.computeDigest(RexDigestIncludeType.NO_TYPE);

			// A cast to any other target type falls through to the null return.
			if (CalciteDateAndTimeFormatter.SUPPORTED_TYPES.contains(sqlType)) {
				try {
					return AConditionTranslator.REX_BUILDER.makeCast(
							// TIMESTAMP_TZ values are cast to VARCHAR
							node.getType().getSqlTypeName() == SqlTypeName.TIMESTAMP_TZ
									? relDataTypeFactory.createSqlType(SqlTypeName.VARCHAR)
									: node.getType(),
							AConditionTranslator.REX_BUILDER.makeLiteral(
									CalciteDateAndTimeFormatter.format(toFormat, sqlType),
									relDataTypeFactory.createSqlType(SqlTypeName.VARCHAR))
					);
				} catch (final RuntimeException e) {
					// Fall back to default behavior. The original node will be evaluated by Calcite.
				}
			}
		}
		// Null means "not converted", and the caller then evaluates the original node.
		return null;
	}


}
