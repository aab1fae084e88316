package com.ixdaro.activepivot.core.impl.private_.query.result.testing;

import com.ixdaro.activepivot.core.impl.internal.query.result.testing.IAdvancedQueryPlansTester.IRetrievalInfoTester;
import com.ixdaro.activepivot.core.impl.internal.query.result.testing.IAdvancedQueryPlansTester.ISingleQueryPlanTester;
import com.ixdaro.activepivot.core.impl.internal.query.result.testing.IAdvancedQueryPlansTester.RetrievalType;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PartialProviderRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo.RetrievalLocation;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;

/**
 * A RetrievalInfoTester tests the {@link IAggregateRetrievalInfo} of a specific measure for a
 * single query plan
 *
 * <p>The main use case is to ensure the predictability of a query
 *
 */
@EqualsAndHashCode
public final class RetrievalInfoTester implements IRetrievalInfoTester {


	/**The retrieval info that will be tested*/
	private final IAggregateRetrievalInfo retrievalInfo;
	/** The parent tester corresponding to the plan containing the info*/
	private final ISingleQueryPlanTester parentTester;

	public RetrievalInfoTester(final IAggregateRetrievalInfo retrievalInfo,
			final ISingleQueryPlanTester singleQueryPlanTester) {
		this.retrievalInfo = retrievalInfo;
		parentTester = singleQueryPlanTester;
	}

	@Override
	public String toString() {
		return "RetrievalInfoTester{retrievalInfo=" + retrievalInfo + ", parentTester=" + parentTester + "}";
	}

	/** Test if the retrieval info uses exactly the given list of measures
	 *@param measures the set of measures we expect to use
	 */
	@Override
	public IRetrievalInfoTester includingOnlyMeasures(final String... measures) {

		// Both sides become sets, so order and duplicates are ignored; an extra or a missing
		// measure fails, but passing a name twice makes Set.of throw IllegalArgumentException
		// before any check.
		if (!new HashSet<>(retrievalInfo.getMeasures()).equals(new HashSet<>(Set.of(measures)))) {
			throw new AssertionError("The measures used by " + retrievalInfo + "do not contain " + Arrays.toString(measures));
		}
		return this;
	}


	/** Test if the retrieval info uses a given measure
	 *@param measure the measure we search
	 */
	@Override
	public IRetrievalInfoTester includingMeasure(final String measure) {

		if (!retrievalInfo.getMeasures().contains(measure)) {
			throw new AssertionError("The measures used by " + retrievalInfo + "do not contain " + measure);
		}
		return this;
	}


	/** Test if the retrieval info uses a type matching the specified category
	 *@param retrievalClass the retrieval type we expect
	 */
	@Override
	public IRetrievalInfoTester withType(final RetrievalType retrievalClass) {
		// The category maps to several concrete types; passing means the info's type is any one of
		// them.
		if (!retrievalClass.getMatchingTypes().contains(retrievalInfo.getType())) {
			throw new AssertionError("The retrieval type used by " + retrievalInfo + " does not match any of the types for" + retrievalClass);
		}
		return this;
	}

	/** Test if the retrieval info does not uses a type matching the specified category
	 *@param retrievalClass the retrieval type we do not expect
	 */
	@Override
	public IRetrievalInfoTester notWithType(final RetrievalType retrievalClass) {
		// Negation of withType: fails if the type is any of the category's matching types.
		if (retrievalClass.getMatchingTypes().contains(retrievalInfo.getType())) {
			throw new AssertionError("The retrieval type used by " + retrievalInfo + " does match one of the types for" + retrievalClass);
		}
		return this;
	}

	/** Test if the retrieval info uses a specific storage location
	 *@param location the expected storage location
	 */
	@Override
	public IRetrievalInfoTester atLocation(final RetrievalLocation location) {
		// The info may report several locations; only membership of the given one is checked,
		// others are allowed.
		if (!retrievalInfo.getLocation().contains(location)) {
			throw new AssertionError("The locations used by " + retrievalInfo + " do not contain " + location);
		}
		return this;
	}

	/** Check if the list of underlying datanodes contains the list provided
	 *
	 * @param nodeNames the list of expected underlying datanodes
	 */
	@Override
	public IRetrievalInfoTester usingDataNodes(final Collection<String> nodeNames) {
		// A subset check: extra underlying data nodes still pass, and an empty collection always
		// passes.
		if (!new HashSet<>(retrievalInfo.getUnderlyingDataNodes()).containsAll(nodeNames)) {
			throw new AssertionError("The datanodes used by " + retrievalInfo + "do not match " + nodeNames);
		}
		return this;
	}

	/** Check if the retrieval comes from a partial provider
	 *
	 */
	@Override
	public IRetrievalInfoTester isPartial() {
		// Partiality is decided by the runtime class alone, so a subclass of
		// PartialProviderRetrievalInfo also counts.
		if (!(retrievalInfo instanceof PartialProviderRetrievalInfo)) {
			throw new AssertionError("The retrieval " + retrievalInfo + " is not a partial aggregate.");
		}
		return this;
	}


	@Override
	public IRetrievalInfoTester isPartialNamed(final String name) {
		// A non-partial info fails here rather than with a name mismatch, so callers need not call
		// isPartial first.
		if (retrievalInfo instanceof PartialProviderRetrievalInfo partialProviderRetrievalInfo) {
			if (!partialProviderRetrievalInfo.getPartialProviderName().equals(name)) {
				throw new AssertionError("The name of the partial aggregate " + retrievalInfo + " is not " + name + " but " + partialProviderRetrievalInfo.getPartialProviderName());
			}
			return this;
		} else {
			throw new AssertionError("The retrieval " + retrievalInfo + " is not a partial aggregate.");
		}

	}

	/**
	 * @return the filter id of the tested retrieval info.
	 */
	@Override
	public int getFilterId() {
		// Not an assertion: returns the raw id so callers can compare filters across plans.
		return retrievalInfo.getFilterId();
	}

}
