/*
 * Offers fluent assertions over the query plans that one executed query produced, to be used in
 * tests. Each check either returns the tester so that calls can be chained or throws
 * AssertionError. A check on one plan is written as a Consumer that may itself throw.
 * toTesterPredicate turns that Consumer into a filter by counting a thrown AssertionError as "no
 * match", and plan-level and retrieval-level checks are then built by counting matches. A plan
 * runs on a data cube when its retriever type names ActivePivotAggregatesRetriever, and every
 * other plan counts as the query cube.
 */
package com.ixdaro.activepivot.core.impl.private_.query.result.testing;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.result.testing.IAdvancedQueryPlansTester;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IQueryPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalInfo;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link IAdvancedQueryPlansTester} backed by a list of {@link IQueryPlan}.
 */
@EqualsAndHashCode
public class QueryPlansTester implements IAdvancedQueryPlansTester {

  private static final Logger LOGGER = MessagesQueries.getLogger(QueryPlansTester.class);

  /**
   * Kept as the caller's list without copying it, and the Lombok equality covers this field.
   */
  private final List<IQueryPlan> queryPlanList;

  public QueryPlansTester(final List<IQueryPlan> queryPlanList) {
    this.queryPlanList = queryPlanList;
  }

  @Override
  public IAdvancedQueryPlansTester isEmpty() {
    if (!this.queryPlanList.isEmpty()) {
      throw new AssertionError("The query plans are not empty for the executed query");
    }
    return this;
  }

  @Override
  public IAdvancedQueryPlansTester.ISingleQueryPlanTester isDistributed() {
    // Passes only when at least one plan is on a data cube and exactly one plan is on a query
    // cube, and it returns the tester for that query cube plan.
    return this.hasQueryPlansMatchingPredicate(ISingleQueryPlanTester::onDataCube, c -> c > 0)
        .hasOneQueryPlanMatching(ISingleQueryPlanTester::onQueryCube);
  }

  @Override
  public IAdvancedQueryPlansTester isNotDistributed() {
    // Inverts isDistributed by catching its failure, so it passes when no plan is on a data cube
    // and also when the number of query cube plans is not exactly one.
    try {
      this.isDistributed();
    } catch (final AssertionError e) {
      return this;
    }
    throw new AssertionError("The query was distributed");
  }

  @Override
  public IAdvancedQueryPlansTester hasNoQueryPlanMatching(
      final Consumer<ISingleQueryPlanTester> predicate) {
    return this.hasQueryPlansMatchingPredicate(predicate, c -> c == 0);
  }

  private List<IQueryPlan> getQueryPlansMatchingPredicate(
      final Consumer<ISingleQueryPlanTester> action) {
    // Every plan gets a fresh tester and the action runs against it, so chained checks inside the
    // action must all pass for the plan to be kept.
    return this.queryPlanList.stream()
        .filter(
            plan -> {
              final SingleQueryPlanTester tester = new SingleQueryPlanTester(plan, this);
              return toTesterPredicate(action).test(tester);
            })
        .toList();
  }

  /** Turns an asserting action into a predicate that is false when the action fails an assertion. */
  private static <T> Predicate<T> toTesterPredicate(final Consumer<T> action) {
    // Only AssertionError is turned into false; any other exception thrown by the action goes on
    // out of the stream.
    return p -> {
      try {
        action.accept(p);
        return true;
      } catch (final AssertionError e) {
        return false;
      }
    };
  }

  @Override
  public IAdvancedQueryPlansTester hasQueryPlansMatchingPredicate(
      final Consumer<ISingleQueryPlanTester> action, final IntPredicate countPredicate) {
    final List<IQueryPlan> matchingPlans = this.getQueryPlansMatchingPredicate(action);
    // The count predicate gets the number of matches, so c -> c == 0 means "no plan matches" and c
    // -> c > 0 means "some plan matches".
    if (!countPredicate.test(matchingPlans.size())) {
      throw new AssertionError(
          "The amount of plans matching the predicate ("
              + matchingPlans.size()
              + ") is not the provided count predicate.");
    }
    return this;
  }

  @Override
  public ISingleQueryPlanTester hasOneQueryPlanMatching(
      final Consumer<ISingleQueryPlanTester> action) {
    final List<IQueryPlan> matchingPlans = this.getQueryPlansMatchingPredicate(action);
    if (matchingPlans.size() != 1) {
      throw new AssertionError(
          "The amount of plans matching the predicate is not one : "
              + matchingPlans.size()
              + " plans are matching the provided predicate.");
    }
    // Returns a new tester for the one plan that matched, not the tester the action ran against.
    return new SingleQueryPlanTester(matchingPlans.get(0), this);
  }

  @Override
  public ISingleQueryPlanTester hasOneQueryPlanOnPivot(final String pivot) {
    return this.hasOneQueryPlanMatching(p -> p.onPivot(pivot));
  }

  @Override
  public ISingleQueryPlanTester hasOnlyOneQueryPlan() {
    // Passes only when the list holds exactly one plan, so an empty list fails here as well.
    if (this.queryPlanList.size() != 1) {
      throw new AssertionError("There is more than one query plan generated by the executed query");
    }
    return new SingleQueryPlanTester(this.queryPlanList.get(0), this);
  }

  @Override
  public IAdvancedQueryPlansTester hasMeasureComputedOnlyInQueryCube(final String measureName) {
    // The measure must appear in at least one plan first, and this check applies to local queries
    // too.
    this.hasMeasure(measureName);
    // if the query is a local query
    ISingleQueryPlanTester queryCubeTester;
    try {
      queryCubeTester = this.isDistributed();
    } catch (final AssertionError e) {
      // Return if and only if the query is local
      return this;
    }
    // In a distributed query, the single query cube plan must itself retrieve the measure.
    queryCubeTester.hasRetrievalsMatchingPredicate(
        ret -> ret.includingMeasure(measureName), c -> c >= 1);

    final String queryCubeName = queryCubeTester.getPivotId();
    // Data cube plans are chosen below by a pivot id that differs from the query cube's. A second
    // plan with the same id would therefore slip past the data cube check, so such input is
    // rejected instead.
    if (queryPlanList.stream()
            .map(IQueryPlan::getPivotId)
            .filter(pivot -> pivot.equals(queryCubeName))
            .count()
        > 1) {
      throw new IllegalStateException(
          "The query plans being tested have multiple pivots with the same name as the query's query cube. This is not supported by this testing framework");
    }
    final List<ISingleQueryPlanTester> dataCubeTesters =
        this.queryPlanList.stream()
            .filter(pivot -> !pivot.getPivotId().equals(queryCubeName))
            .map(plan -> new SingleQueryPlanTester(plan, this))
            .collect(Collectors.toList());

    for (final ISingleQueryPlanTester dataCubeTester : dataCubeTesters) {
      try {
        dataCubeTester.hasNoRetrievalMatching(t -> t.includingMeasure(measureName));
      } catch (final AssertionError e) {
        // Fails as soon as any other plan retrieves the measure, and the message wraps the
        // retrieval-count failure as its cause.
        throw new AssertionError("The measure has been executed in at least one data node.", e);
      }
    }
    return this;
  }

  @Override
  public IAdvancedQueryPlansTester hasMeasureSentOnDistributionLayer(final String measureName) {
    this.hasMeasure(measureName);
    ISingleQueryPlanTester queryCubeTester;
    try {
      // Unlike the query cube check, a local query is a failure here.
      queryCubeTester = this.isDistributed();
    } catch (final AssertionError e) {
      throw new AssertionError("The query was not distributed.", e);
    }
    try {
      queryCubeTester.hasRetrievalsMatchingPredicate(
          ret -> ret.includingMeasure(measureName), c -> c >= 1);

      // The count must be above one, so besides the query cube at least one more plan has to
      // retrieve the measure. For example, the query cube plus one data cube gives 2 and passes,
      // while the query cube alone gives 1 and fails.
      this.hasQueryPlansMatchingPredicate(
          plan -> plan.hasRetrievalsMatchingPredicate(ret -> ret.includingMeasure(measureName), c -> c >= 1), c -> c > 1);

      return this;
    } catch (final AssertionError e) {
      throw new AssertionError(
          "The measure " + measureName + " was not sent on the distributed Layer.", e);
    }
  }

  @Override
  public IAdvancedQueryPlansTester hasMeasureComputedOnlyInDataCubes(final String measureName) {
    this.hasMeasure(measureName); // Check the measure exists

    // The query cube must not retrieve the measure at all.
    this.isDistributed().hasNoRetrievalMatching(ret -> ret.includingMeasure(measureName));

    // Since isDistributed allows only one query cube plan and it was just ruled out, any plan that
    // matches here is a data cube plan.
    this.hasQueryPlansMatchingPredicate(
        plan -> plan.hasRetrievalsMatchingPredicate(ret -> ret.includingMeasure(measureName), c -> c >= 1),
        c -> c >= 1);
    return this;
  }

  @Override
  public IAdvancedQueryPlansTester hasMeasureComputedInDataCubes(
      final String measureName, final int expectedCubeCount) {
    this.hasMeasure(measureName); // Check the measure exists

    final Consumer<ISingleQueryPlanTester> isOnDataCube = ISingleQueryPlanTester::onDataCube;
    final Consumer<ISingleQueryPlanTester> hasUnderlyingMeasure =
            planTester -> planTester.hasRetrievalsMatchingPredicate(
                    ret -> ret.includingMeasure(measureName),
                    c -> c >= 1
            );
    // A one-element array lets the lambda record the count, because captured locals must be
    // effectively final. The count is written before the comparison so that the failure message
    // can show it, for example "expected 2 ... Found 3".
    final int[] actualCount = new int[1];
    try {
      this.hasQueryPlansMatchingPredicate(
          isOnDataCube.andThen(hasUnderlyingMeasure),
          c -> {
            actualCount[0] = c;
            return c == expectedCubeCount;
          });
    } catch (final AssertionError e) {
      throw new AssertionError(
          String.format(
              "Expected the measure named\" %s \" to be computed in %d different data cubes. Found %d matching datacubes instead",
              measureName, expectedCubeCount, actualCount[0]),
          e);
    }
    return this;
  }

  @Override
  public IAdvancedQueryPlansTester hasMeasure(final String measureName) {
    // A plan counts when at least one of its retrievals includes the measure.
    if (this.getQueryPlansWithMeasure(measureName).isEmpty()) {
      throw new AssertionError("The measure " + measureName + " is never planned in any cube of the cluster");
    }
    return this;
  }

  private List<IQueryPlan> getQueryPlansWithMeasure(final String measureName) {
    return this.getQueryPlansMatchingPredicate(
            plan -> plan.hasRetrievalsMatchingPredicate(
                    ret -> ret.includingMeasure(measureName),
                    c -> c >= 1
            )
    );
  }

  @Override
  public IAdvancedQueryPlansTester hasMeasureComputedInCubes(
      final String measureName, final String... cubeNames) {
    this.hasMeasure(measureName); // Check the measure exists

    // Set.of throws on duplicate or null cube names. Order does not matter, but the match must be
    // exact: if cubes A and B both compute the measure and only "A" is given, the check fails.
    final Set<String> cubesToMatch = Set.of(cubeNames);
    final Set<String> cubesWithMeasure =
        this.getQueryPlansWithMeasure(measureName).stream()
            .map(IQueryPlan::getPivotId)
            .collect(Collectors.toSet());

    if (!cubesWithMeasure.equals(cubesToMatch)) {
      throw new AssertionError(
          "Expected "
              + cubesToMatch
              + " cubes to match the list of cubes that computed the measure "
              + measureName
              + " ; got instead : "
              + cubesWithMeasure);
    }
    return this;
  }

  @Override
  public IAdvancedQueryPlansTester log() {
    // Only warns when INFO is disabled, and the loop below still runs.
    if (!LOGGER.isLoggable(Level.INFO)) {
      LOGGER.warning(
          "A Query Plan log was requested, however the log level is higher than INFO."
              + "Change your test's log levels to properly log the Query Plans");
    }
    for (final IQueryPlan plan : this.queryPlanList) {
      // The supplier form calls toString only when INFO is enabled.
      LOGGER.info(plan::toString);
    }
    return this;
  }

  @EqualsAndHashCode
  @RequiredArgsConstructor
  public static final class SingleQueryPlanTester implements ISingleQueryPlanTester {
    private final IQueryPlan plan;
    private final IAdvancedQueryPlansTester parentTester;

    @Override
    public String getPivotId() {
      return this.plan.getPivotId();
    }

    @Override
    public ISingleQueryPlanTester onPivot(final String name) {
      if (!plan.getPivotId().equals(name)) {
        throw new AssertionError("The tested query plan is not on pivot" + name);
      }
      return this;
    }

    @Override
    public ISingleQueryPlanTester onDataCube() {
      // A plan is on a data cube only when its retriever type string equals the simple name of
      // ActivePivotAggregatesRetriever.
      if (!this.plan.getRetrieverType().equals(ActivePivotAggregatesRetriever.class.getSimpleName())) {
        throw new AssertionError("The tested query plan is not a plan on an data cube");
      }
      return this;
    }

    @Override
    public ISingleQueryPlanTester onQueryCube() {
      // Any plan that is not a data cube plan passes as a query cube plan.
      try {
        this.onDataCube();
      } catch (final AssertionError e) {
        return this;
      }
      throw new AssertionError("The tested query plan is not a plan on an query cube");
    }

    @Override
    public IAdvancedQueryPlansTester.IRetrievalInfoTester hasOneRetrievalMatching(
            final Consumer<IAdvancedQueryPlansTester.IRetrievalInfoTester > predicate) {
      final List<IAdvancedQueryPlansTester.IRetrievalInfoTester> matchingRetrievals = this.getRetrievalsMatching(predicate);
      if (matchingRetrievals.size() != 1) {
        throw new AssertionError(
                "The amount of retrievals matching the predicate is not 1 : "
                        + matchingRetrievals.size()
                        + " retrievals are matching the provided predicate.");
      }
      // The returned tester is a new wrapper around the one matching retrieval.
      return matchingRetrievals.iterator().next();
    }

    @Override
    public ISingleQueryPlanTester hasAllNonNoopRetrievalsMatching(
            final Consumer<IAdvancedQueryPlansTester.IRetrievalInfoTester> testActions) {
      // NOOP retrievals fail this first step, and because andThen stops there, testActions only
      // runs on non-NOOP retrievals.
      final Consumer<IRetrievalInfoTester> nonNoopPrefilter =
          ret -> ret.notWithType(IAdvancedQueryPlansTester.RetrievalType.NOOP);

      // The expected count is the number of non-NOOP retrievals, so the check passes only when
      // every one of them matches. For example, with 5 retrievals of which 2 are NOOP, 3 must
      // match, and a single failing non-NOOP gives 2 and fails.
      return this.hasRetrievalsMatching(
          nonNoopPrefilter.andThen(testActions),
          plan.getRetrievals().stream()
              .filter(
                  t ->
                      !IAdvancedQueryPlansTester.RetrievalType.NOOP
                          .getMatchingTypes()
                          .contains(t.getType()))
              .count());
    }

    @Override
    public ISingleQueryPlanTester hasNoRetrievalMatching(
            final Consumer<IAdvancedQueryPlansTester.IRetrievalInfoTester> predicate) {
      return this.hasRetrievalsMatching(predicate, 0);
    }

    @Override
    public ISingleQueryPlanTester hasRetrievalsMatching(
            final Consumer<IAdvancedQueryPlansTester.IRetrievalInfoTester> action, final long count) {
      final List<IAdvancedQueryPlansTester.IRetrievalInfoTester> matchingRetrievals = this.getRetrievalsMatching(action);
      // The int size is widened to long for the comparison with count.
      if (matchingRetrievals.size() != count) {
        throw new AssertionError(
            "["
                + this.getPivotId()
                + "] The amount of retrievals matching the predicate is not "
                + count
                + " : "
                + matchingRetrievals.size()
                + " retrievals are matching the provided predicate.");
      }
      return this;
    }

    @Override
    public ISingleQueryPlanTester hasRetrievalsMatchingPredicate(
        final Consumer<IAdvancedQueryPlansTester.IRetrievalInfoTester> action, final IntPredicate countPredicate) {
      // Works on the raw retrieval infos because only their number is needed here.
      final List<IRetrievalInfo> matchingRetrievals =
          this.getRetrievalsMatchingPredicate(action);
      if (!countPredicate.test(matchingRetrievals.size())) {
        throw new AssertionError(
            "The amount of retrievals matching the predicate is not the provided count predicate.");
      }
      return this;
    }

    private List<IRetrievalInfo> getRetrievalsMatchingPredicate(
            final Consumer<IAdvancedQueryPlansTester.IRetrievalInfoTester> action) {
      return this.plan.getRetrievals().stream()
          .filter(
              retrievalInfo -> {
                final RetrievalInfoTester tester = new RetrievalInfoTester(retrievalInfo, this);
                return toTesterPredicate(action).test(tester);
              })
          .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<IAdvancedQueryPlansTester.IRetrievalInfoTester> getRetrievalsMatching(
            final Consumer<IAdvancedQueryPlansTester.IRetrievalInfoTester> testActions) {
      // The action runs on one tester, and each matching retrieval is then wrapped in a second,
      // new tester for the returned unmodifiable list.
      return this.plan.getRetrievals().stream()
          .filter(
              retrievalInfo -> {
                final RetrievalInfoTester tester = new RetrievalInfoTester(retrievalInfo, this);
                return toTesterPredicate(testActions).test(tester);
              })
          .map(
              matchingRet ->
                  (IAdvancedQueryPlansTester.IRetrievalInfoTester) new RetrievalInfoTester(matchingRet, this))
          .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public SingleQueryPlanTester withFilterForAllRetrievalsOfMeasure(
            final ICubeFilter cubeFilter, final String measure) {
      final List<IAdvancedQueryPlansTester.IRetrievalInfoTester> retrievalTesters = this.getRetrievalsMatching(r -> r.includingMeasure(measure));
      // Each retrieval's filter is looked up in the plan's query filters by its filter id. If no
      // retrieval includes the measure, allMatch is true on the empty stream and the check passes.
      if (retrievalTesters.stream()
          .map(r -> plan.getQueryFilters().get(r.getFilterId()))
          .allMatch(cubeFilter::equals)) {
        return this;
      }
      // Reaching this point means that at least one filter differed, so the first element of the
      // list exists and is reported.
      final List<ICubeFilter> nonCompliantFilters =
          retrievalTesters.stream()
              .map(r -> plan.getQueryFilters().get(r.getFilterId()))
              .filter(c -> !cubeFilter.equals(c))
              .toList();
      throw new AssertionError(
          "At least one retrieval was found with measure "
              + measure
              + " a different filter from the provided one: found "
              + nonCompliantFilters.get(0));
    }

    @Override
    public ISingleQueryPlanTester log() {
      // Logs only this plan, with its toString deferred until INFO is enabled.
      LOGGER.info(this.plan::toString);
      return this;
    }
  }
}
