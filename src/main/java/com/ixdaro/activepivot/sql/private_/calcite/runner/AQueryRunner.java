package com.ixdaro.activepivot.sql.private_.calcite.runner;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.experimental.context.filter.QueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.impl.api.query.IActivePivotQueryRunner;
import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.sql.internal.CancelledQueryException;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlQueryException;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiQueryParameters;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionTranslation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Generated;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.ExtendedEnumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.linq4j.function.EqualityComparer;

/** Base class of the runners executing a parsed SQL query on a pivot. */
public abstract class AQueryRunner {

	/** The parsed SQL query being run. */
	protected final AtotiQueryParameters queryParameters;
	/** The pivot version to run queries on. */
	protected final IActivePivotVersion pivotVersion;
	/** The level info retriever. */
	protected final Function<String, ILevelInfo> levelInfoRetriever;

	/** Create and pass the query to the pivot query runner.
	 *
	 * @param pivotQueryRunner the query runner to use
	 * @return the pending sub query awaiting its rows */
	abstract PendingSubQuery submitQuery(final ActivePivotQueryRunner pivotQueryRunner);

	/** Execute the query and return its rows. */
	public Enumerable<Object[]> run() {
		final List<ConditionTranslation<?>> conditionTranslations = queryParameters.getConditionTranslations();
		if (conditionTranslations.size() > 1) {
			return runMultipleFilters(conditionTranslations);
		}
		final ConditionTranslation<?> conditionTranslation = conditionTranslations.isEmpty()
				? null
				: conditionTranslations.getFirst();
		return dispatchSubQuery(conditionTranslation).awaitRows();
	}

	private Enumerable<Object[]> runMultipleFilters(List<ConditionTranslation<?>> conditionTranslations) {
		// Submit each sub-query (one per filter).
		final List<PendingSubQuery> pendingResults = conditionTranslations.stream()
				.map(this::dispatchSubQuery)
				.toList();
		// Wait for the results.
		return pendingResults.stream()
				.map(PendingSubQuery::awaitRows)
				.reduce(Linq4j.emptyEnumerable(), ExtendedEnumerable::concat)
				// Remove duplicates coming by collisions on several filters
				.distinct(ROW_EQUALITY_COMPARER);
	}

	/** Submit the query for the given filter and return the pending sub-query to wait for. The filter is applied to the
	 * pivot for the duration of the submission only: once this call returns, the pivot is back in its initial state and
	 * the sub-query can be executed asynchronously. */
	private PendingSubQuery dispatchSubQuery(final ConditionTranslation<?> conditionTranslation) {
		final ActivePivotQueryRunner pivotQueryRunner = buildQueryRunner(
				conditionTranslation,
				queryParameters.getQueryLevels(),
				queryParameters.getQueryMeasures()
		);
		return withAppliedFilter(conditionTranslation, () -> submitQuery(pivotQueryRunner));
	}

	/** Apply the given filter, run the given action, then restore the pivot as it was before. */
	protected <T> T withAppliedFilter(
			final ConditionTranslation<?> conditionTranslation,
			final Supplier<T> action
	) {
		if (FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isEnabled()) {
			final QueryBasedCubeRestriction cubeRestriction = conditionTranslation == null
					? QueryBasedCubeRestriction.create(ICubeRestriction.trueRestriction())
					: QueryBasedCubeRestriction.create((ICubeRestriction) conditionTranslation.cubeFilter());
			final IQueryBasedCubeRestriction previousRestriction = applyCubeRestriction(cubeRestriction);
			try {
				return action.get();
			} finally {
				// Reset the restriction to its previous value.
				pivotVersion.getContext().set(IQueryBasedCubeRestriction.class, previousRestriction);
			}
		}
		final ICubeFilter cubeFilter = conditionTranslation == null
				? CubeFilter.NO_FILTER
				: (ICubeFilter) conditionTranslation.cubeFilter();
		final ICubeFilter previousFilter = applyCubeFilter(cubeFilter);
		try {
			return action.get();
		} finally {
			// Reset the filter to its previous value.
			pivotVersion.getContext().set(ICubeFilter.class, previousFilter);
		}
	}

	/** Create the pivot query runner for the given filter. */
	protected ActivePivotQueryRunner buildQueryRunner(
			final ConditionTranslation<?> conditionTranslation,
			final List<String> queryLevels,
			final List<String> queryMeasures
	) {
		final ActivePivotQueryRunner pivotQueryRunner = (ActivePivotQueryRunner) IActivePivotQueryRunner.create();

		final List<String> measuresToQuery = new ArrayList<>(queryMeasures);
		if (!queryMeasures.contains("contributors.COUNT")) {
			measuresToQuery.add("contributors.COUNT");
		}

		if (!queryLevels.isEmpty()) {
			queryLevels.forEach(
					levelName -> pivotQueryRunner.withWildcardCoordinate(
							Objects.requireNonNull(
									levelInfoRetriever.apply(levelName),
									() -> "Level not found for field: " + levelName
							).getIdentifier()
					)
			);
		}
		if (conditionTranslation != null) {
			conditionTranslation.slicingCoordinates().forEach(pivotQueryRunner::withCoordinate);
		}
		if (!queryMeasures.isEmpty()) {
			pivotQueryRunner.forMeasures(measuresToQuery.toArray(String[]::new));
		}
		pivotQueryRunner.withContextValues(getContextValues());
		return pivotQueryRunner;
	}

	/** Apply the given cube filter more restrictive than the existing one to the pivot, and return
	 * the replaced cube filter for the caller to restore it later on.
	 *
	 * @param cubeFilter the cube filter to add
	 * @return the previous cube filter that should be restored as it was */
	protected ICubeFilter applyCubeFilter(final ICubeFilter cubeFilter) {
		final ICubeFilter previousFilter = pivotVersion.getContext().get(ICubeFilter.class);
		CubeFilter.setInContext(
				pivotVersion.getContext(),
				previousFilter != null ? previousFilter.intersect(cubeFilter) : cubeFilter
		);
		return previousFilter;
	}

	/** Apply the given cube restriction more restrictive than the existing one to the pivot, and return
	 * the replaced cube restriction for the caller to restore it later on.
	 *
	 * @param cubeRestriction the cube restriction to add
	 * @return the previous cube restriction that should be restored as it was
	 */
	private IQueryBasedCubeRestriction applyCubeRestriction(final QueryBasedCubeRestriction cubeRestriction) {
		final IQueryBasedCubeRestriction previousRestriction = pivotVersion.getContext().get(IQueryBasedCubeRestriction.class);
		QueryBasedCubeRestriction.setInContext(
				pivotVersion.getContext(),
				previousRestriction != null ? previousRestriction.intersect(cubeRestriction) : cubeRestriction
		);
		return previousRestriction;
	}

	/** Return the context values set in the user query as an array of {@link IContextValue}. */
	protected IContextValue[] getContextValues() {
		final IContextSnapshot contextSnapshot = queryParameters.getContextSnapshot();
		if (contextSnapshot == null) {
			return new IContextValue[0];
		}
		return contextSnapshot.getContextValues().values().toArray(IContextValue[]::new);
	}

	/** Return the exception to throw on a submission failure, distinguishing a cancelled query from other failures. */
	protected final RuntimeException translateQueryException(
			final QueryException e,
			final QueryInterrupter interrupter
	) {
		if (interrupter.isInterrupted()) {
			return new CancelledQueryException("The cancelled SQL query is: " + System.lineSeparator() + queryParameters.getSqlQuery());
		}
		return new UnsupportedSqlQueryException(
				queryParameters.getSqlQuery(),
				ErrorCode.EXTERNAL_ERROR,
				"Failed to execute SQL query on pivot " + pivotVersion.getId(),
				e
		);
	}

	/** Await the result of the given query future and return it, translating any execution failure. */
	protected static <T> T awaitFuture(final IFutureQueryResult<T> future) {
		try {
			return future.get();
		} catch (ExecutionException e) {
			throw new IxdaRoRuntimeException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException(e);
		}
	}

	/** Row equality comparer used to deduplicate the results of multi-filtered queries. */
	private static final EqualityComparer<Object[]> ROW_EQUALITY_COMPARER = new EqualityComparer<>() {
		@Override
		public boolean equal(Object[] v1, Object[] v2) {
			return Arrays.equals(v1, v2);
		}

		@Override
		public int hashCode(Object[] t) {
			return Arrays.hashCode(t);
		}
	};

	/** Create a query runner.
	 *
	 * @param queryParameters the parsed SQL query
	 * @param pivotVersion the pivot version to run queries on
	 * @param levelInfoRetriever the level info retriever */
	@Generated
	public AQueryRunner(
			AtotiQueryParameters queryParameters,
			IActivePivotVersion pivotVersion,
			Function<String, ILevelInfo> levelInfoRetriever
	) {
		this.queryParameters = queryParameters;
		this.pivotVersion = pivotVersion;
		this.levelInfoRetriever = levelInfoRetriever;
	}
}
