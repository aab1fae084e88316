package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.internal.measure.window.CopperRange;
import com.ixdaro.activepivot.copper.internal.measure.window.WindowReducer;
import com.ixdaro.activepivot.copper.internal.util.CollectionWindowWalker;
import com.ixdaro.activepivot.copper.private_.impl.internal.postprocessing.PointLocationSubCubePredicate;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collection;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Post-processor that reduces the values of an underlying measure over a sliding window of
 * ordered locations, the window being defined by the "rangeWindow" property.
 */
public class WindowReducePartitionedPostProcessor extends AnalyticFunctionPostProcessor {

  public static final String RANGE_WINDOW_PROPERTY_NAME = "rangeWindow";
  public static final String EXCLUDE_CURRENT_PROPERTY_NAME = "excludeCurrent";

  public static final String TYPE = "CopperII.WindowReducePartitioned";
  public static final String REDUCER_PROPERTY_NAME = "reducer";

  /** Supplier of window reducers. Called once for each created evaluation procedure. */
  protected Supplier<WindowReducer> reducerSupplier;

  protected CopperRange range;
  protected boolean excludeCurrent;

  /**
   * Constructor.
   *
   * @param name name of the pp
   * @param creationContext the post-processor creation context
   */
  public WindowReducePartitionedPostProcessor(
          String name,
          IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);
    // The reducer supplier and range are stored as raw objects in the properties and cast here. A
    // missing entry leaves the field null, and a wrong type fails with a ClassCastException.
    this.reducerSupplier = (Supplier<WindowReducer>) properties.get(REDUCER_PROPERTY_NAME);
    this.range = (CopperRange) properties.get(RANGE_WINDOW_PROPERTY_NAME);
    // Defaults to false, so the current location is included in its own window unless the property
    // is set.
    this.excludeCurrent = (boolean) properties.getOrDefault(EXCLUDE_CURRENT_PROPERTY_NAME, false);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  protected EvaluationProcedure createEvaluationProcedure(
          IInternalAggregatesRetrievalResult readResult,
          IInternalAdvancedAggregatesRetriever retriever) {
    // Each procedure gets its own reducer from the supplier, because the reducer keeps mutable
    // window state.
    return new WindowReducePartitionedEvaluationProcedure(readResult, retriever,
            reducerSupplier.get());
  }

  /**
   * Evaluation procedure that walks the ordered locations with a window walker, feeding the
   * reducer with the values entering and leaving the window frame and writing the reduced result
   * for each location accepted by the writer filter.
   */
  protected class WindowReducePartitionedEvaluationProcedure extends EvaluationProcedure {
    /** The predicate that helps to add locations while traversing read result. */
    protected final Predicate<IPointLocationReader> writerPredicate = createWriterFilter();
    protected final WindowReducer reducer;
    protected final IArrayCursor retrieverCursor;

    /**
     * Constructor.
     *
     * @param readResult Result to read
     * @param retriever Writer to delegate result write
     * @param reducer reducer to use
     */
    public WindowReducePartitionedEvaluationProcedure(
            IInternalAggregatesRetrievalResult readResult,
            IInternalAdvancedAggregatesRetriever retriever,
            WindowReducer reducer) {
      super(readResult, retriever);
      this.reducer = reducer;
      // One cursor per procedure is reused for every write and repositioned to the row returned by
      // addPoint.
      this.retrieverCursor = retriever.createArrayCursor();
    }

    /**
     * Produces a filter for location addition in result.
     *
     * @return Filter for the locations to write in the result
     */
    protected Predicate<IPointLocationReader> createWriterFilter() {
      IScopeLocation scope = ((IInternalPostProcessedRetrievalResultWriter) retriever)
              .getLocation();
      // Both predicates must accept a location, so a point must be inside the queried scope and
      // also inside the sub-cube.
      Predicate<IPointLocationReader> locationPredicate = createPointLocationPredicate(scope);
      PointLocationSubCubePredicate subCubePredicate =
              new PointLocationSubCubePredicate(getActivePivot().getContext(),
                      scope, traversalHierarchyInfo);
      return locationPredicate.and(subCubePredicate);
    }

    /**
     * Performs the algorithm: walks the ordered locations once, maintaining the reducer over the
     * window frame and writing its result at each location accepted by the writer filter.
     */
    @Override
    public void execute(Collection<IPointLocation> orderedLocations) {

      // The reducer is shared across calls to execute, so its state is cleared first. Otherwise
      // contributions from a previous partition would leak into this one.
      reducer.reset();

      CollectionWindowWalker.walk(range, excludeCurrent, orderedLocations,
              new CollectionWindowWalker.CollectionWindowWalkerObserver<IPointLocation>() {

                @Override
                public void offerLastInWindowFrame(IPointLocation added) {
                  // Values are always read from column 0 of the read result, so the underlying
                  // measure is expected at that position.
                  final int row = readResult.getRow(added);
                  reducer.accumulate(readResult, row, 0);
                }

                @Override
                public void removeFirstInWindowFrame(IPointLocation removed) {
                  final int row = readResult.getRow(removed);
                  reducer.removeContribution(readResult, row, 0);
                }

                @Override
                public void moveToNext(IPointLocation point) {
                  // The reducer state is updated for every location, but a result is written only
                  // for locations passing the scope and sub-cube filter. Filtered-out locations
                  // still feed the window of their neighbours.
                  if (writerPredicate.test(point)) {
                    int row = retriever.addPoint(point);
                    retrieverCursor.moveToPosition(row);
                    if (reducer.isVector()) {
                      IReadableCell cell = reducer.getResult();
                      if (cell.isNull()) {
                        retrieverCursor.writeNull();
                      } else {
                        // Vector results are copied on-heap before writing, so the written value
                        // does not share storage with the reducer's state, which keeps changing as
                        // the window moves.
                        IVector result = ((IVector)cell.read()).cloneOnHeap();
                        retrieverCursor.write(result);
                      }
                    } else {
                      retrieverCursor.writeFromCell(reducer.getResult());
                    }
                  }
                }
              });
    }

  }
}
