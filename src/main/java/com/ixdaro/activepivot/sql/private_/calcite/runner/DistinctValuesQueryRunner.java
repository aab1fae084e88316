package com.ixdaro.activepivot.sql.private_.calcite.runner;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiQueryParameters;
import com.ixdaro.activepivot.sql.private_.calcite.GaqResultUtil;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionTranslation;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;

/**
 * Dedicated to distinct values query.
 */
public class DistinctValuesQueryRunner extends AQueryRunner {

	DistinctValuesQueryRunner(
			AtotiQueryParameters queryParameters,
			IActivePivotVersion pivotVersion,
			Function<String, ILevelInfo> levelInfoRetriever
	) {
		super(queryParameters, pivotVersion, levelInfoRetriever);
	}

	/**
	 * When at most one filter is provided, {@code SELECT COUNT(DISTINCT ...)} executes as a regular query. When
	 * several filters are provided, the distinct count cannot be obtained as the sum over each filtered query because of
	 * overlaps: we thus collect the locations set for each filter and return the size of their union.
	 */
	@Override
	public Enumerable<Object[]> run() {
		final List<ConditionTranslation<?>> conditionTranslations = queryParameters.getConditionTranslations();
		if (conditionTranslations.size() > 1) {
			return runCountDistinctWithMultipleFilters(conditionTranslations);
		}
		return super.run();
	}

	/**
	 * Submit all distinct counters queries for every filter, then wait for their results and compute the queries
	 * {@code COUNT(DISTINCT)} as the size of the union on collected results of the submitted distinct counter queries.
	 */
	private Enumerable<Object[]> runCountDistinctWithMultipleFilters(
			final List<ConditionTranslation<?>> conditionTranslations
	) {
		final List<List<String>> countDistinctCalls = queryParameters.getCountDistinctCalls();
		final IInternalActivePivotVersion pivotHead = (IInternalActivePivotVersion) pivotVersion;
		// Submit the distinct counters queries for every filter, then wait for their results once all of them were
		// submitted.
		final List<List<IFutureQueryResult<ICellSet>>> pendingResultsPerCall = countDistinctCalls.stream()
				.map(fields -> conditionTranslations.stream()
						.map(translation -> withAppliedFilter(
								translation,
								() -> submitCountDistinctGaq(buildQueryRunner(translation, fields, List.of()), pivotHead)
						))
						.toList()
				)
				.toList();
		// One column per COUNT(DISTINCT) call, in call order, in a single-row result.
		final Object[] row = new Object[countDistinctCalls.size()];
		for (int i = 0; i < pendingResultsPerCall.size(); i++) {
			// A fresh set per call, so distinct counts of different field lists never share
			// locations.
			final Set<ILocation> seenLocations = new HashSet<>();
			for (final IFutureQueryResult<ICellSet> pendingResult : pendingResultsPerCall.get(i)) {
				GaqResultUtil.collectDistinctLocations(awaitFuture(pendingResult), seenLocations);
			}
			// The union counts a location matched by several filters once: two filters matching
			// {a, b} and {b, c} give 3, where summing per-filter counts would give 4.
			row[i] = (long) seenLocations.size();
		}
		return Linq4j.singletonEnumerable(row);
	}

	/**
	 * Run the distinct count queries asynchronously then compute the query {@code COUNT(DISTINCT)} once the result is
	 * requested.
	 */
	@Override
	PendingSubQuery submitQuery(ActivePivotQueryRunner pivotQueryRunner) {
		final List<List<String>> countDistinctCalls = queryParameters.getCountDistinctCalls();
		final IInternalActivePivotVersion pivotHead = (IInternalActivePivotVersion) pivotVersion;
		final List<ConditionTranslation<?>> conditionTranslations = queryParameters.getConditionTranslations();
		// Reached only with at most one filter, so the first translation, or none, is the whole
		// condition.
		final ConditionTranslation<?> conditionTranslation = conditionTranslations.isEmpty()
				? null
				: conditionTranslations.getFirst();
		// Submit the distinct count queries asynchronously, wait for their result only when the rows are needed.
		final List<IFutureQueryResult<ICellSet>> pendingResults = countDistinctCalls.stream()
				.map(fields -> buildQueryRunner(conditionTranslation, fields, List.of()))
				.map(runner -> submitCountDistinctGaq(runner, pivotHead))
				.toList();
		// Results are awaited lazily, after the filter applied during submission has been reset.
		return () -> {
			final Object[] row = new Object[pendingResults.size()];
			for (int i = 0; i < pendingResults.size(); i++) {
				row[i] = GaqResultUtil.countDistinct(awaitFuture(pendingResults.get(i)));
			}
			return Linq4j.singletonEnumerable(row);
		};
	}

	/** Submit a distinct counter GAQ with the query interrupter, translating submission failures. */
	private IFutureQueryResult<ICellSet> submitCountDistinctGaq(
			final ActivePivotQueryRunner pivotQueryRunner,
			final IInternalActivePivotVersion pivotHead
	) {
		final QueryInterrupter interrupter = queryParameters.getInterrupter();
		try {
			// Unlike the GAQ runner, a submission failure is thrown at once rather than deferred
			// to the rows.
			return pivotQueryRunner.runAsync(pivotHead, interrupter);
		} catch (QueryException e) {
			throw translateQueryException(e, interrupter);
		}
	}
}
