package com.ixdaro.activepivot.postgre.private_.parser;

import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.util.Optionality;

/**
 * SUM aggregate function registered as a user-defined function, accepting an operand of any type.
 */
public class CustomSumFunction extends SqlAggFunction {
	/** Singleton instance, since this function has no state. */
	public static final CustomSumFunction INSTANCE = new CustomSumFunction();

	public CustomSumFunction() {
		// Registered as a user-defined function that accepts any operand type, with SUM's return
		// type rule and no DISTINCT or ORDER BY within the group.
		super(
				SqlKind.SUM.name(),
				null,
				SqlKind.SUM,
				ReturnTypes.AGG_SUM,
				null,
				OperandTypes.ANY,
				SqlFunctionCategory.USER_DEFINED_FUNCTION,
				false,
				false,
				Optionality.FORBIDDEN);
	}
}
