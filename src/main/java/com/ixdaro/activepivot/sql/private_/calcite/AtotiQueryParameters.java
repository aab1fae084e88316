package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionTranslation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Container class for the query parameters required for querying Atoti cubes. */
@Getter
@AllArgsConstructor
public class AtotiQueryParameters {

	/** The SQL query */
	public final String sqlQuery;

	/** The levels in the query */
	public final List<String> queryLevels;

	/** The measures in the query */
	public final List<String> queryMeasures;

	/** The fields of the table used in the query */
	public final List<String> queryFields;

	/** The query condition translations of {@link AtotiFilter}, if any */
	public final List<ConditionTranslation<?>> conditionTranslations;

	/** The Atoti snapshot on the Atoti context values */
	public final IContextSnapshot contextSnapshot;

	/** The interrupter of the query */
	public final QueryInterrupter interrupter;

	/** The calls to COUNT DISTINCT, if any. */
	public final List<List<String>> countDistinctCalls;

	/** Whether this is a distinct call on level values. */
	public final boolean isDistinctLevelValues;

	/** Limit of the number of rows returned in the query. */
	public final int limit;

	/**
	 * Offset of the rows returned in the query.
	 */
	public final int offset;

	/** Whether the physical plan also contains enumerable nodes. */
	public final boolean isPhysicalPlanWithEnumerableNodes;

}
