package com.ixdaro.activepivot.core.impl.internal.query.result.testing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo.RetrievalLocation;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

/**
 * Assertions on the query plans of a query, for tests: each check throws an {@link AssertionError}
 * when it fails and returns a tester to chain further checks.
 */
public interface IAdvancedQueryPlansTester {

	/** @return this tester, checking that there is no query plan */
	IAdvancedQueryPlansTester isEmpty();

	/** @return the tester of the plan of the query cube, checking that the query was distributed */
	ISingleQueryPlanTester isDistributed();

	/** @return this tester, checking that the query was not distributed */
	IAdvancedQueryPlansTester isNotDistributed();

	/**
	 * @param predicate checks on a plan
	 * @return this tester, checking that no plan passes the checks
	 */
	IAdvancedQueryPlansTester hasNoQueryPlanMatching(Consumer<ISingleQueryPlanTester> predicate);

	/**
	 * @param action checks on a plan
	 * @param countPredicate test of the number of plans passing the checks
	 * @return this tester, checking that the number of plans passing the checks passes the test
	 */
	IAdvancedQueryPlansTester hasQueryPlansMatchingPredicate(
			Consumer<ISingleQueryPlanTester> action,
			IntPredicate countPredicate);

	/**
	 * @param action checks on a plan
	 * @return the tester of the only plan passing the checks
	 */
	ISingleQueryPlanTester hasOneQueryPlanMatching(Consumer<ISingleQueryPlanTester> action);

	/**
	 * @param pivot the id of a cube
	 * @return the tester of the only plan on that cube
	 */
	ISingleQueryPlanTester hasOneQueryPlanOnPivot(String pivot);

	/** @return the tester of the only plan */
	ISingleQueryPlanTester hasOnlyOneQueryPlan();

	/**
	 * @param measureName a measure
	 * @return this tester, checking that the measure is computed in the query cube only
	 */
	IAdvancedQueryPlansTester hasMeasureComputedOnlyInQueryCube(String measureName);

	/**
	 * @param measureName a measure
	 * @return this tester, checking that the measure is sent from the data cubes to the query cube
	 */
	IAdvancedQueryPlansTester hasMeasureSentOnDistributionLayer(String measureName);

	/**
	 * @param measureName a measure
	 * @return this tester, checking that the measure is computed in the data cubes only
	 */
	IAdvancedQueryPlansTester hasMeasureComputedOnlyInDataCubes(String measureName);

	/**
	 * @param measureName a measure
	 * @param expectedCubeCount the expected number of data cubes
	 * @return this tester, checking that the measure is computed in that many data cubes
	 */
	IAdvancedQueryPlansTester hasMeasureComputedInDataCubes(String measureName, int expectedCubeCount);

	/**
	 * @param measureName a measure
	 * @return this tester, checking that a plan computes the measure
	 */
	IAdvancedQueryPlansTester hasMeasure(String measureName);

	/**
	 * @param measureName a measure
	 * @param cubeNames ids of cubes
	 * @return this tester, checking that the measure is computed in exactly those cubes
	 */
	IAdvancedQueryPlansTester hasMeasureComputedInCubes(String measureName, String... cubeNames);

	/** @return this tester, after logging the plans */
	IAdvancedQueryPlansTester log();

	/** Assertions on one query plan. */
	interface ISingleQueryPlanTester {

		/** @return the id of the cube of the plan */
		String getPivotId();

		/**
		 * @param name the id of a cube
		 * @return this tester, checking that the plan is on that cube
		 */
		ISingleQueryPlanTester onPivot(String name);

		/** @return this tester, checking that the plan is on a data cube */
		ISingleQueryPlanTester onDataCube();

		/** @return this tester, checking that the plan is on a query cube */
		ISingleQueryPlanTester onQueryCube();

		/**
		 * @param predicate checks on a retrieval
		 * @return the tester of the only retrieval passing the checks
		 */
		IRetrievalInfoTester hasOneRetrievalMatching(Consumer<IRetrievalInfoTester> predicate);

		/**
		 * @param testActions checks on a retrieval
		 * @return this tester, checking that every retrieval that is not a no-op passes the checks
		 */
		ISingleQueryPlanTester hasAllNonNoopRetrievalsMatching(Consumer<IRetrievalInfoTester> testActions);

		/**
		 * @param predicate checks on a retrieval
		 * @return this tester, checking that no retrieval passes the checks
		 */
		ISingleQueryPlanTester hasNoRetrievalMatching(Consumer<IRetrievalInfoTester> predicate);

		/**
		 * @param action checks on a retrieval
		 * @param count the expected number of retrievals passing the checks
		 * @return this tester, checking that many retrievals pass the checks
		 */
		ISingleQueryPlanTester hasRetrievalsMatching(Consumer<IRetrievalInfoTester> action, long count);

		/**
		 * @param action checks on a retrieval
		 * @param countPredicate test of the number of retrievals passing the checks
		 * @return this tester, checking that the number of retrievals passing the checks passes the
		 *         test
		 */
		ISingleQueryPlanTester hasRetrievalsMatchingPredicate(
				Consumer<IRetrievalInfoTester> action,
				IntPredicate countPredicate);

		/**
		 * @param testActions checks on a retrieval
		 * @return the testers of the retrievals passing the checks
		 */
		List<IRetrievalInfoTester> getRetrievalsMatching(Consumer<IRetrievalInfoTester> testActions);

		/**
		 * @param cubeFilter a filter
		 * @param measure a measure
		 * @return this tester, checking that every retrieval of the measure uses the filter
		 */
		ISingleQueryPlanTester withFilterForAllRetrievalsOfMeasure(ICubeFilter cubeFilter, String measure);

		/** @return this tester, after logging the plan */
		ISingleQueryPlanTester log();
	}

	/** Assertions on one retrieval of a query plan. */
	interface IRetrievalInfoTester {

		/**
		 * @param measures measures
		 * @return this tester, checking that the retrieval computes exactly these measures
		 */
		IRetrievalInfoTester includingOnlyMeasures(String... measures);

		/**
		 * @param measure a measure
		 * @return this tester, checking that the retrieval computes the measure
		 */
		IRetrievalInfoTester includingMeasure(String measure);

		/**
		 * @param retrievalClass a category of retrievals
		 * @return this tester, checking that the retrieval is of that category
		 */
		IRetrievalInfoTester withType(RetrievalType retrievalClass);

		/**
		 * @param retrievalClass a category of retrievals
		 * @return this tester, checking that the retrieval is not of that category
		 */
		IRetrievalInfoTester notWithType(RetrievalType retrievalClass);

		/**
		 * @param location where the aggregates are read
		 * @return this tester, checking that the retrieval reads aggregates there
		 */
		IRetrievalInfoTester atLocation(RetrievalLocation location);

		/**
		 * @param nodeNames names of data nodes
		 * @return this tester, checking that the retrieval uses these data nodes
		 */
		IRetrievalInfoTester usingDataNodes(Collection<String> nodeNames);

		/** @return this tester, checking that the retrieval reads a partial provider */
		IRetrievalInfoTester isPartial();

		/**
		 * @param name the name of a partial provider
		 * @return this tester, checking that the retrieval reads that partial provider
		 */
		IRetrievalInfoTester isPartialNamed(String name);

		/** @return the id of the filter of the retrieval */
		int getFilterId();
	}

	/** Categories of retrievals, by the types (class names) of their retrievals. */
	enum RetrievalType {

		/** Retrievals computing nothing. */
		NOOP(Set.of("NoOpPrimitiveAggregatesRetrieval", "NoOpDatabaseRetrieval"));

		/** The types of the retrievals of the category. */
		private final Set<String> matchingTypes;

		/**
		 * Each category is defined by the simple class names of its retrievals. Set.of rejects
		 * null and duplicate names, so a wrong entry fails when the enum is first loaded rather
		 * than when a plan is checked.
		 */
		RetrievalType(final Set<String> matchingTypes) {
			// The set is kept as given, with no copy.
			this.matchingTypes = matchingTypes;
		}

		/** @return the types of the retrievals of the category */
		public Set<String> getMatchingTypes() {
			// The set built by Set.of is immutable, so callers cannot change a category through
			// this getter; add or remove on it throws UnsupportedOperationException.
			return this.matchingTypes;
		}
	}
}
