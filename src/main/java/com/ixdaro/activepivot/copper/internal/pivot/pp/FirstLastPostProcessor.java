package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.api.NavigationMode;
import com.ixdaro.activepivot.copper.internal.measure.window.FirstLastMeasureBuilder;
import com.ixdaro.activepivot.copper.private_.impl.internal.postprocessing.PointLocationSubCubePredicate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collection;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Broadcasts the measure value at one end of each ordered group of locations (the first or the
 * last, per the configured position) to every location of that group.
 */
public class FirstLastPostProcessor extends AnalyticFunctionPostProcessor {

  //region Constructor & Initialization.

  /** The unique type key of this post-processor. */
  public static final String TYPE = "CopperII.FirstLast";

  /** The key of the property representing the position. */
  public static final String POSITION_KEY = "positionKey";

  /** The position which determines the first or last semantics of this post-processor. */
  protected boolean first;

  /** Property to define the navigation mode */
  public static final String MODE = "mode";

  /** The navigation mode. */
  protected NavigationMode navigationMode;

  /**
   * Constructor.
   *
   * @param name The unique name of the post-processor.
   * @param creationContext The creation context of the post-processor.
   */
  public FirstLastPostProcessor(
      final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    super.init(properties);

    // Cast without a check, so a value of another type under this key fails here with a
    // ClassCastException.
    this.navigationMode = (NavigationMode) properties.get(MODE);
    final FirstLastMeasureBuilder.Position position =
        (FirstLastMeasureBuilder.Position) properties.get(POSITION_KEY);
    // A missing position property makes this switch throw a NullPointerException, so init fails
    // instead of defaulting to either end.
    switch (position) {
      case FIRST -> this.first = true;
      case LAST -> this.first = false;
      default -> {
        throw new IllegalArgumentException("Unknown position " + position);
      }
    }
  }
  //endregion

  @Override
  protected EvaluationProcedure createEvaluationProcedure(
      final IInternalAggregatesRetrievalResult readResult,
      final IInternalAdvancedAggregatesRetriever retriever) {
    return new FirstLastEvaluationProcedure(readResult, retriever);
  }

  /** Evaluation procedure used by the First/Last post-processors. */
  protected class FirstLastEvaluationProcedure extends AnalyticFunctionPostProcessor.EvaluationProcedure {

    /** The copier of the result associated with the next location. Used by execute(Collection). */
    protected final AggregatesResultCopier copier;

    /**
     * Constructor.
     *
     * @param readResult The evaluation result.
     * @param retriever The aggregates retriever.
     */
    public FirstLastEvaluationProcedure(
        final IInternalAggregatesRetrievalResult readResult,
        final IInternalAdvancedAggregatesRetriever retriever) {
      super(readResult, retriever);
      this.copier =
          new AggregatesResultCopier(
              readResult, retriever, createCopyFilter(), this.measureId, outputType);
    }

    /**
     * Creates the filter to select only the location to copy values into.
     *
     * @return predicate to filter the result from the new locations
     */
    protected Predicate<IPointLocationReader> createCopyFilter() {
      // The scope is read through a cast, so the retriever given to this procedure must also be a
      // post-processed result writer.
      final IScopeLocation scope =
          ((IInternalPostProcessedRetrievalResultWriter) this.retriever).getLocation();
      final Predicate<IPointLocationReader> f = createPointLocationPredicate(scope);
      // Filters out all locations that are not within the sub-cube defined by this location.
      final Predicate<ILocation> subCubePredicate =
          new PointLocationSubCubePredicate(
              getActivePivot().getContext(), scope, FirstLastPostProcessor.this.traversalHierarchyInfo);

      // Both conditions must hold: a location is written only if it matches the point predicate
      // and lies inside the sub-cube of the query scope.
      return f.and(subCubePredicate);
    }

    @Override
    public void execute(final Collection<IPointLocation> orderedLocations) {
      // Reading from the last end needs a descending iterator, which only a NavigableSet offers,
      // so an ordered run must arrive sorted.
      if (ordered && !(orderedLocations instanceof NavigableSet)) {
        throw new IllegalStateException("Collection of location must be sorted.");
      }

      // For LAST the read side walks backwards, so the first valid location it finds is the last
      // one in order.
      final Iterator<IPointLocation> readIterator =
          first
              ? orderedLocations.iterator()
              : ((NavigableSet<IPointLocation>) orderedLocations).descendingIterator();
      // Writes always walk forward over every location, whichever end the value is read from.
      final Iterator<IPointLocation> writeIterator = orderedLocations.iterator();

      // An empty collection writes nothing.
      if (readIterator.hasNext()) {
        // Get first valid location according to the navigation mode
        IPointLocation readLoc = getFirstValidLocation(readIterator);

        // Null only in NON_NULL mode when every location holds a null measure; then no location
        // receives a value.
        if (readLoc != null) {
          // Iterate over all write location to copy the read value into
          while (writeIterator.hasNext()) {
            // Copy the value into destination location
            this.copier.copy(readLoc, writeIterator.next());
          }
        }
      }
    }

    /**
     * Returns the first location from the iterator that satisfies the navigation mode, or null if
     * none does; the caller must have checked that the iterator has at least one element.
     */
    private IPointLocation getFirstValidLocation(Iterator<IPointLocation> readIterator) {
      IPointLocation location =
          switch (navigationMode) {
            // EXACT takes the end location even when its measure is null.
            case EXACT -> readIterator.next();
            // NON_NULL skips locations whose measure is null and gives up with null once the
            // iterator runs out.
            case NON_NULL -> {
              IPointLocation readLoc;
              do {
                if (!readIterator.hasNext()) {
                  yield null;
                }
                readLoc = readIterator.next();
              } while (isMeasureNullForLocation(readLoc));
              yield readLoc;
            }
          };
      return location;
    }

    private boolean isMeasureNullForLocation(ILocation location) {
      // The location is resolved to its row in the read result, and that row is checked for a null
      // value of this measure.
      return this.readResult.isNull(this.readResult.getRow(location), this.measureId);
    }
  }
}
