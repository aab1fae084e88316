package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.api.NavigationMode;
import com.ixdaro.activepivot.copper.private_.impl.internal.postprocessing.PointLocationSubCubePredicate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalPostProcessedRetrievalResultWriter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collection;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.Properties;

/**
 * Copies into each ordered location the measure read a fixed number of steps away: a positive
 * amount reads forward and a negative amount reads backward.
 */
public class LeadLagPostProcessor extends AnalyticFunctionPostProcessor {

  //region Constructor & Initialization.

  /** The unique type key of this post-processor. */
  public static final String TYPE = "CopperII.LeadLag";

  /** The key of the property representing the deplacement to operate. */
  public static final String AMOUNT = "amount";

  /** Property to define the navigation mode */
  public static final String MODE = "mode";

  /** The deplacement to operate. */
  protected int deplacementCount;

  /** The navigation mode. */
  protected NavigationMode navigationMode;

  /**
   * Constructor.
   *
   * @param name The unique name of the post-processor.
   * @param creationContext The creation context of the post-processor.
   */
  public LeadLagPostProcessor(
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

    // A missing amount fails here with a NullPointerException on unboxing; zero takes the
    // descending direction with a distance of 0.
    this.deplacementCount = (int) properties.get(AMOUNT);
    this.navigationMode = (NavigationMode) properties.get(MODE);
  }
  //endregion

  @Override
  protected EvaluationProcedure createEvaluationProcedure(
      final IInternalAggregatesRetrievalResult readResult,
      final IInternalAdvancedAggregatesRetriever retriever) {
    return new LeadLagEvaluationProcedure(readResult, retriever);
  }

  /** Evaluation procedure used by the LeadLag post-processors. */
  protected class LeadLagEvaluationProcedure extends AnalyticFunctionPostProcessor.EvaluationProcedure {

    /**
     * Predicate to check if the location fetched to get the resulting may move out of the "sub-cube"
     * target location.
     */
    protected final PointLocationSubCubePredicate subCubePredicate;

    /** The copier of the result associated with the next location. Used by execute(Collection). */
    protected final AggregatesResultCopier copier;

    /**
     * Constructor.
     *
     * @param readResult The evaluation result.
     * @param retriever The aggregates retriever.
     */
    public LeadLagEvaluationProcedure(
        final IInternalAggregatesRetrievalResult readResult,
        final IInternalAdvancedAggregatesRetriever retriever) {
      super(readResult, retriever);
      // Built on the query scope so that writes outside its sub-cube are skipped.
      this.subCubePredicate =
          new PointLocationSubCubePredicate(
              getActivePivot().getContext(),
              ((IInternalPostProcessedRetrievalResultWriter) retriever).getLocation(),
              traversalHierarchyInfo);
      this.copier =
          new AggregatesResultCopier(
              readResult,
              retriever,
              createPointLocationPredicate(
                  ((IInternalPostProcessedRetrievalResultWriter) retriever).getLocation()),
              this.measureId,
              outputType);
    }

    protected Iterator<? extends IPointLocation> createLeadLagIterator(NavigableSet<IPointLocation> locations) {
      // Positive reads ahead in order; zero or negative walks from the end, so a lag looks at
      // earlier locations.
      return deplacementCount > 0 ? locations.iterator() : locations.descendingIterator();
    }

    @Override
    public void execute(final Collection<IPointLocation> orderedLocations) {
      if (orderedLocations.isEmpty()) {
        return;
      }

      if (ordered && !(orderedLocations instanceof NavigableSet)) {
        throw new IllegalStateException("Collection of location must be sorted.");
      }

      // Both iterators walk in the same direction over the same set; the read side is kept
      // targetDistance steps ahead.
      final Iterator<? extends IPointLocation> readResultIterator =
          createLeadLagIterator((NavigableSet<IPointLocation>) orderedLocations);
      final Iterator<? extends IPointLocation> writeResultIterator =
          createLeadLagIterator((NavigableSet<IPointLocation>) orderedLocations);

      // The read iterator runs ahead of the write iterator by the target distance
      final int targetDistance = Math.abs(deplacementCount);
      // Starts at 0 and is decremented before each write step, so the first pass reads until it
      // gets back up to targetDistance.
      int distance = 0;
      IPointLocation readLoc = null;
      while (writeResultIterator.hasNext()) {
        final IPointLocation writeLoc = writeResultIterator.next();

        // the write location moved one step closer to the read location
        distance--;
        do {
          // Once the reader is exhausted, a write location can still be served if the last read
          // location already lies at or beyond the target distance.
          if (readResultIterator.hasNext() || distance >= targetDistance) {
            if (distance < targetDistance) {
              // not far enough yet, read the next one.
              readLoc = readResultIterator.next();
              distance++;
            }
            // A write location outside the sub-cube gets no value, but the reader keeps its
            // position for the next write.
            if (!subCubePredicate.test(writeLoc)) {
              // The write location is outside of the sub-cube.
              break;
            }

            // Take the measure and paste it to the write location.
            final boolean exit = switch (navigationMode) {
              case EXACT -> {
                // if the distances are equal just get the value
                if (distance == targetDistance) {
                  this.copier.copy(readLoc, writeLoc);
                  yield true;
                }
                yield false;
              }
              case NON_NULL -> {
                // skip null values
                if (distance >= targetDistance) {
                  if (!isMeasureNullForLocation(readLoc)) {
                    this.copier.copy(readLoc, writeLoc);
                    yield true;
                  }
                  // Nothing non-null remains ahead, so this write location and the ones after it
                  // get no value.
                  if (!readResultIterator.hasNext()) {
                    // no more value to get after the null one.
                    yield true;
                  }
                  readLoc = readResultIterator.next();
                  distance++;
                }
                yield false;
              }
            };

            if (exit) {
              break;
            }
          } else {
            break;
          }
        } while (true);

        // In EXACT mode no later write location can reach a read location at the full distance
        // once the reader is exhausted, so the loop stops early.
        if (!readResultIterator.hasNext() && navigationMode == NavigationMode.EXACT) {
          // We reached the end of the query result
          break;
        }
      }
    }

    private boolean isMeasureNullForLocation(ILocation location) {
      return this.readResult.isNull(this.readResult.getRow(location), this.measureId);
    }
  }
}
