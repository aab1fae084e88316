package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.column.impl.ChunkedColumn;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Result of the evaluation of a list of {@link IAggregatesRetrievalDescription}.
 *
 * <p>The core object is a 2D maps. The outer dimension corresponds to the {@link ICubeFilter} and
 * the inner dimension corresponds to the {@link ILocation}. This is implemented by a
 * {@link List}<{@link Dictionary}> of {@link ICubeFilter}.In the inner map, the value is an
 * {@link IInternalAggregatesRetrievalResult}.
 */
public class ScopedAggregatesRetrievalResult
    implements IInternalScopedAggregatesRetrievalResult {

  /**
   * Chunk size used for the per-filter result columns and as the lower bound for the aggregate
   * store chunk size in toCellSet.
   */
  public static final int CHUNK_SIZE = 1024;

  /** Set of all measure names used in the retrieval */
  protected final Set<String> measures = new HashSet<>();

  /** Map of {@link ILocation} to position in {@link #results}. */
  protected final List<IWritableDictionary<ILocation>> scopes =
      new ArrayList<>(4);

  /** Map of {@link ICubeFilter} to position in {@link #scopes} and {@link #results}. */
  protected final IWritableDictionary<ICubeFilter> filters =
      new Dictionary<>(4L);

  /**
   * For each filter, a {@link IColumn} of {@link IInternalAggregatesRetrievalResult}, each
   * corresponding to a scope.
   */
  protected final List<IColumn<IInternalAggregatesRetrievalResult>> results = new ArrayList<>(4);

  /**
   * Returns the measures which are present in any of the {@link AggregatesRetrievalResult} grouped
   * by this object.
   *
   * @return the set of measure names
   */
  @Override
  public Set<String> getAvailableMeasures() {
    // Read-only view of the live set, so later additions show through it.
    return Collections.unmodifiableSet(this.measures);
  }

  @Override
  public boolean isEmpty() {
    // Scans the whole capacity rather than the number of mapped scopes; null slots count as empty,
    // so a result with no columns or only empty results is empty.
    for (final IColumn<IInternalAggregatesRetrievalResult> cube : this.results) {
      int numResults = cube.getCapacity();

      for (int r = 0; r < numResults; r++) {
        IInternalAggregatesRetrievalResult result = cube.read(r);

        if (result != null && !result.isEmpty()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Adds a {@link IInternalAggregatesRetrievalResult} to this. The input result is appended at the
   * right coordinates (outer filter and inner point dimension)
   *
   * @param result an {@link IInternalAggregatesRetrievalResult} to append in this
   *     {@link IScopedAggregatesRetrievalResult}
   */
  public void addResult(IInternalAggregatesRetrievalResult result) throws IllegalStateException {
    if (result == null) {
      // A null result is ignored, so neither a filter column nor a location is created for it.
      return; // no-op: we ignore this
    }

    final int column = mapFilter(result.getFilter());
    final int previousScopesSize = this.scopes.get(column).size();
    // The filter column is mapped first so scopes.get(column) exists; a row below
    // previousScopesSize means the location was already known for this filter.
    final int row = this.scopes.get(column).map(((IInternalIterableAggregatesRetrievalResult) result).getLocation());

    // All locations are initialized to a null result. That is not an issue unless trying to append
    // a second result at the same location.
    if (row < previousScopesSize && column < this.results.size()) {
      // The message reads the stored value; for a location mapped earlier but holding null it
      // prints null.
      throw new IllegalStateException(
          "A result already existed for the scope "
              + ((IInternalIterableAggregatesRetrievalResult) result).getLocation()
              + " and filter "
              + result.getFilter()
              + ": "
              + this.results.get(column).read(row));
    }

    storeResult(row, column, result);

    // Measures are recorded only after a successful store, so a rejected duplicate adds none.
    this.measures.addAll(result.getMeasures());
  }

  /**
   * @param row the location in the {@link #results} matrix for the result to be stored
   * @param column the filter of the result to be stored
   * @param result the result to be stored
   */
  protected void storeResult(int row, int column, IAggregatesRetrievalResult result) {
    IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);

    // Rows come from a dictionary so they grow by one at a time; growing on demand keeps writes in
    // range.
    if (row >= results.getCapacity()) {
      results.ensureCapacity(row + 1);
    }

    results.write(row, result);
  }

  /**
   * Maps the given filter to its column, creating the result column and the scope dictionary when
   * the filter is new.
   *
   * <p>In practice, after calling this method, we can assume that there are results in {@link
   * #results} for the given filter.
   *
   * @param filter the filter of the results to be appended
   * @return the index of this filter in {@link #results} and {@link #scopes}
   */
  protected int mapFilter(final ICubeFilter filter) {
    final int column = this.filters.map(filter);
    if (column >= this.results.size()) {
      // The results column and the scope dictionary are created together so that index column is
      // valid in both lists.
      this.results.add(new ChunkedColumn<>(CHUNK_SIZE, true, null));
      this.scopes.add(new Dictionary<>());
    }
    return column;
  }

  public void incorporateResult(IAggregatesRetrievalResult resultToIncorporate)
      throws IllegalStateException {
    if (resultToIncorporate == null) {
      return; // no-op: we ignore this
    }

    final int column = mapFilter(resultToIncorporate.getFilter());
    final int previousScopesSize = this.scopes.get(column).size();
    ILocation scopeToIncorporate = ((IInternalIterableAggregatesRetrievalResult) resultToIncorporate).getLocation();
    // Same rule as addResult: a row below the pre-map size is an existing location whose result
    // gets merged, otherwise the location was just appended and gets stored as is.
    final int row = this.scopes.get(column).map(scopeToIncorporate);

    if (row < previousScopesSize) {
      // The location was known in the destination result

      final IInternalAggregatesRetrievalResult oldResult = this.results.get(column).read(row);

      // Merge the results
      final IInternalAggregatesRetrievalResult combinedResult =
          oldResult.mergeByCopying(resultToIncorporate);
      final IColumn<IInternalAggregatesRetrievalResult> results =
          this.results.get(column);

      // A new result has been create, we store it and replace the old one
      results.write(row, combinedResult);
    } else {
      // New location: we put it in this result
      storeResult(row, column, resultToIncorporate);
    }

    this.measures.addAll(resultToIncorporate.getMeasures());
  }

  public void incorporateResults(IScopedAggregatesRetrievalResult resultToIncorporate) {
    if (resultToIncorporate != null) {
      // Each result of the other object is merged here one by one; null input is ignored.
      resultToIncorporate.forEachResult(this::incorporateResult);
    }
  }

  @Override
  public IScopedCellSet toCellSet(IMeasuresProvider measuresProvider) {

    int chunkSize = CHUNK_SIZE;

    final int numFilters = this.filters.size();

    for (int column = 0; column < numFilters; column++) {
      final IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);

      int numScopes = this.scopes.get(column).size();

      for (int row = 0; row < numScopes; row++) {
        // The store chunk size starts at CHUNK_SIZE and grows to twice the largest row id upper
        // bound among stored results, e.g. an upper bound of 700 gives max(1024, 1400) = 1400.
        chunkSize = Math.max(chunkSize, results.read(row).getRowIdUpperBound() << 1);
      }
    }

    final List<IAggregatedMeasure> aggregatedMeasures = new ArrayList<>(this.measures.size());

    for (final String measure : this.measures) {
      final IMeasureMember measureMember = measuresProvider.getMeasure(measure);
      // Only aggregated measures are given to the store; names resolving to other measure kinds
      // are left out of its layout.
      if (measureMember instanceof IAggregatedMeasure) {
        aggregatedMeasures.add((IAggregatedMeasure) measureMember);
      }
    }

    final IAggregateStore store =
        new AggregateStore(aggregatedMeasures, chunkSize, true, Vectors.DEFAULT_BLOCK_SIZE);

    final IScopedCellSet cellSet = new ScopedCellSet(store);

    final Collection<String> allMeasureNames = measuresProvider.getAllMeasureNames();
    final String[] restrictedMeasureNames =
        allMeasureNames.toArray(new String[allMeasureNames.size()]);

    int numFiltersToCopy = this.filters.size();

    for (int column = 0; column < numFiltersToCopy; column++) {
      final IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);

      final int numScopes = this.scopes.get(column).size();

      for (int i = 0; i < numScopes; i++) {
        results
            .read(i)
            .restrictToMeasures(restrictedMeasureNames)
            .copyInCellSet(cellSet);
      }
    }

    return cellSet;
  }

  @Override
  public IInternalAggregatesRetrievalResult getResult(ILocation scope, ICubeFilter filter) {
    // With no filters no lookup is attempted and null is returned.
    if (this.filters.size() == 0) {
      return null;
    }
    final int column = this.filters.getPosition(filter);
    if (column < 0) {
      return null;
    }

    final int scopeSize = this.scopes.size();
    // Filters and scopes are added together in mapFilter, so a known filter position at or past
    // the scopes size breaks that invariant.
    if (column >= scopeSize) {
      // That is something unexpected: we should never have added a filter to this grouping result
      // without adding at least one scope to this filter.
      throw new IllegalStateException(
          "Filters without scopes: "
              + column
              + " >= "
              + scopeSize
              + " ("
              + this.scopes.size()
              + ")");
    }
    final int locIdx = this.scopes.get(column).getPosition(scope);

    return locIdx >= 0 ? this.results.get(column).read(locIdx) : null;
  }

  @Override
  public ScopedAggregatesRetrievalResult getResults(
      Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions) {
    return getResults(
        retrievalDescriptions,
        filter -> {
          final int filterIdx = this.filters.getPosition(filter);
          if (filterIdx >= 0) {
            return location ->
                measureMembers -> {
                  final int locIdx = this.scopes.get(filterIdx).getPosition(location);
                  // The capacity check guards reads past the column; a location mapped but never
                  // written still yields whatever the column holds there, null by default.
                  if (locIdx >= 0 && locIdx < this.results.get(filterIdx).getCapacity()) {
                    return this.results.get(filterIdx).read(locIdx)
                        .restrictToMeasures(measureMembers);
                  } else {
                    return null;
                  }
                };
          } else {
            // A null inner supplier tells the static getResults to skip every location of this
            // filter.
            return null;
          }
        });
  }

  /**
   * Utility to create a {@link ScopedAggregatesRetrievalResult} from already existing
   * {@link IAggregatesRetrievalResult}.
   *
   * @param retrievalDescriptions the requests to build the results
   * @param resultSupplier the method to use to create each result based on the
   *     {@link ICubeFilter}, {@link ILocation} and {@link IMeasureMember} of each request.
   * @return a {@link ScopedAggregatesRetrievalResult}
   */
  public static ScopedAggregatesRetrievalResult getResults(
      Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions,
      Function<
              ICubeFilter,
              Function<
                  ILocation,
                  Function<
                      Collection<? extends IMeasureMember>, IInternalAggregatesRetrievalResult>>>
          resultSupplier) {
    // An empty request list gives an empty result without calling resultSupplier.
    if (retrievalDescriptions.isEmpty()) {
      return new ScopedAggregatesRetrievalResult();
    }

    final IWritableDictionary<ICubeFilter> filters = new Dictionary<>(4L);
    List<IWritableDictionary<ILocation>> locations = new ArrayList<>();
    List<IColumn<Set<IMeasureMember>>> measures = new ArrayList<>();

    for (final IAggregatesRetrievalDescription desc : retrievalDescriptions) {
      // Initialize the filter dimension
      final int column = filters.map(desc.getFilter());
      // Filter positions are assigned densely from 0, so a new filter always gets position
      // locations.size() and the per-filter lists grow in step with the dictionary.
      if (column >= locations.size()) {
        // We add the Dictionary for new locations for this filter.
        locations.add(new Dictionary<>((long) CHUNK_SIZE));
        measures.add(new ChunkedColumn<>(CHUNK_SIZE, true, null));
      }

      Set<IMeasureMember> locMeasures;
      // Get the measures for a given location (or create it), then add the measures
      final int row = locations.get(column).map(desc.getLocation());

      // Capacity is grown before reading so that a row beyond the current capacity can be read and
      // written.
      if (row >= measures.get(column).getCapacity()) {
        measures.get(column).ensureCapacity(row + 1);
      }

      locMeasures = measures.get(column).read(row);

      // Several descriptions may share a filter and location; their measures are merged into one
      // set so each pair is requested once.
      if (locMeasures == null) {
        locMeasures = new HashSet<>();
        measures.get(column).write(row, locMeasures);
      }
      locMeasures.addAll(desc.getMeasures());
    }

    final ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();

    final int numFilters = filters.getSize();

    for (int column = 0; column < numFilters; column++) {
      final ICubeFilter filter = filters.read(column);

      final Function<
              ILocation, Function<Collection<? extends IMeasureMember>, IInternalAggregatesRetrievalResult>>
          filterResultSupplier = resultSupplier.apply(filter);

      if (filterResultSupplier != null) {
        // We iterate on each location
        final int numLocations = locations.get(column).size();

        for (int row = 0; row < numLocations; row++) {
          final ILocation location = locations.get(column).read(row);
          Set<IMeasureMember> locMeasures = measures.get(column).read(row);

          Function<
              Collection<? extends IMeasureMember>, IInternalAggregatesRetrievalResult> apply =
              filterResultSupplier.apply(location);
          final IInternalAggregatesRetrievalResult retrResult =
              apply.apply(
                  locMeasures);
          // A result is skipped when its cleansed location is already present under its own filter,
          // which also keeps addResult from throwing on a duplicate.
          final int resultColumn =
              retrResult == null ? -1 : scopedResult.filters.getPosition(retrResult.getFilter());
          if (retrResult != null
              && (resultColumn < 0
                  || scopedResult.scopes.get(resultColumn).getPosition(
                          ((IInternalIterableAggregatesRetrievalResult) retrResult).getLocation().getCleansedLocation())
                      < 0)) {
            // The result is restricted to the measures requested for its location before being
            // stored.
            scopedResult.addResult(retrResult.restrictToMeasures(locMeasures));
          }
        }
      }
    }

    return scopedResult;
  }

  @Override
  public void forEachResult(
      final IForEachResultProcedure procedure) {
    // column is filter index
    final int numFilters = this.filters.size();
    for (int column = 0; column < numFilters; column++) {
      final IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);

      final int numScopes = this.scopes.get(column).size();
      for (int row = 0; row < numScopes; row++) {
        // Procedures receive results in filter order, then location insertion order within a
        // filter.
        procedure.execute(results.read(row));
      }
    }
  }

  @Override
  public void forEachInternalResult(IInternalScopedAggregatesRetrievalResult.IForEachInternalResultProcedure procedure) {
    // column is filter index
    final int numFilters = this.filters.size();
    for (int column = 0; column < numFilters; column++) {
      final IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);

      final int numScopes = this.scopes.get(column).size();
      for (int row = 0; row < numScopes; row++) {
        procedure.execute(results.read(row));
      }
    }
  }

  @Override
  public String toString() {
    if (this.filters.size() == 0) {
      return "EMPTY";
    }

    final StringBuilder b = new StringBuilder();

    final int nbrFilters = this.filters.size();
    for (int column = 0; column < nbrFilters; column++) {
      int size = this.scopes.get(column).size();
      IWritableDictionary<ILocation> scope = this.scopes.get(column);
      IColumn<IInternalAggregatesRetrievalResult> resultColumn = this.results.get(column);
      b.append("For Filter:").append(this.filters.read(column)).append("\n");
      for (int row = 0; row < size; row++) {
        ILocation location = scope.read(row);
        IAggregatesRetrievalResult retrievalResult = resultColumn.read(row);
        b.append("Scope=").append(location).append(" : {\n");
        b.append(retrievalResult);
        b.append('}');
        if (row < size - 1) {
          b.append('\n');
        }
      }
    }

    return b.toString();
  }
}
