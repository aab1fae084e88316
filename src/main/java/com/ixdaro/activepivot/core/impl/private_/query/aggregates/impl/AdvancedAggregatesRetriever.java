/*
 * Serves a post-processor's data needs in two ways: it forwards every point, read, write and
 * contribute call to one result writer that the retrieval creates at construction, and it answers
 * aggregate requests from the retrieval's prefetched underlying results. When a request asks for
 * measures that were not prefetched, the missing parts are collected and handled according to the
 * retrieval's missed-prefetch behavior (throw, warn or stay silent). Unless that behavior throws,
 * they are then computed on demand into a scoped result. Measure names become members through the
 * measures provider, and the retrieval's own filter is the default when a caller gives none.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PostProcessedAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ICellTransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMissedPrefetchBehavior;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.InefficientPrefetchException;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * An {@link IInternalAdvancedAggregatesRetriever} that execute queries from a
 * {@link PostProcessedAggregatesRetrieval} and use it as a prefetching strategy.
 */
public class AdvancedAggregatesRetriever implements IInternalAdvancedAggregatesRetriever {
  /**
   * Used only by handleMissingRetrievals, when the missed-prefetch behavior is WARN.
   */
  private static final Logger LOGGER = MessagesCore.getLogger(AdvancedAggregatesRetriever.class);

  /** The post-processing-extended version of the aggregates retrieval query to execute. */
  protected final PostProcessedAggregatesRetrieval retrieval;
  /** Used to retrieve the requested measures in {@link #retrieveAggregates(ILocation, String...)}. */
  protected final IMeasuresProvider measuresProvider;
  /** The implementation of the advanced writer methods. */
  protected final ICompletablePostProcessedRetrievalResultWriter writer;

  /**
   * Constructor.
   *
   * @param retrieval The {@link PostProcessedAggregatesRetrieval} holding the current aggregates
   *     retrieval
   * @param measuresProvider Used to retrieve measures by name in {@link #retrieveAggregates(ILocation, String...)}
   */
  public AdvancedAggregatesRetriever(
      PostProcessedAggregatesRetrieval retrieval,
      IMeasuresProvider measuresProvider) {
    this.measuresProvider = measuresProvider;
    // The writer is obtained from the retrieval once, so every delegating method below reads and
    // writes the same writer for the lifetime of this retriever.
    this.retrieval = retrieval;

    // Setup the post processed result writer implementation that will persist the post-processing results
    this.writer = retrieval.createPostProcessedResultWriter();
  }

  /**
   * Exposes the same writer the delegating methods use, so values written through it are visible
   * through read, isNull and the other accessors here.
   */
  public ICompletablePostProcessedRetrievalResultWriter getWriter() {
    return this.writer;
  }

  /**
   * The scope location comes from the writer, not from the retrieval; createPointLocationBuilder
   * builds its points from it.
   */
  @Override
  public IScopeLocation getLocation() {
    return this.writer.getLocation();
  }

  /**
   * Returns the tuple index that the index-based write, add and read methods below take; the
   * mapping from index to point lives in the writer.
   */
  @Override
  public int addPoint(ILocation location) {
    return this.writer.addPoint(location);
  }

  @Override
  public IPointLocationReader getPoint(int tupleIndex) {
    return this.writer.getPoint(tupleIndex);
  }

  @Override
  public int getCapacity() {
    return this.writer.getCapacity();
  }

  @Override
  public int ensureCapacity(int tupleIndex) {
    return this.writer.ensureCapacity(tupleIndex);
  }

  /**
   * Every write, add and read overload from here on passes straight to the writer with no checks
   * of its own, so index range and type rules are whatever the writer enforces.
   */
  @Override
  public void write(int tupleIndex, Object value) {
    this.writer.write(tupleIndex, value);
  }

  @Override
  public void write(ILocation location, Object value) {
    this.writer.write(location, value);
  }

  @Override
  public void writeBoolean(int tupleIndex, boolean value) {
    this.writer.writeBoolean(tupleIndex, value);
  }

  @Override
  public void writeInt(int tupleIndex, int value) {
    this.writer.writeInt(tupleIndex, value);
  }

  @Override
  public void writeLong(int tupleIndex, long value) {
    this.writer.writeLong(tupleIndex, value);
  }

  @Override
  public void writeDouble(int tupleIndex, double value) {
    this.writer.writeDouble(tupleIndex, value);
  }

  @Override
  public void writeFloat(int tupleIndex, float value) {
    this.writer.writeFloat(tupleIndex, value);
  }

  @Override
  public void addLong(int tupleIndex, long addedValue) {
    this.writer.addLong(tupleIndex, addedValue);
  }

  @Override
  public void addInt(int tupleIndex, int addedValue) {
    this.writer.addInt(tupleIndex, addedValue);
  }

  @Override
  public void addDouble(int tupleIndex, double addedValue) {
    this.writer.addDouble(tupleIndex, addedValue);
  }

  @Override
  public void addFloat(int tupleIndex, float addedValue) {
    this.writer.addFloat(tupleIndex, addedValue);
  }

  @Override
  public boolean isNull(int tupleIndex) {
    return this.writer.isNull(tupleIndex);
  }

  @Override
  public Object read(int tupleIndex) {
    return this.writer.read(tupleIndex);
  }

  @Override
  public boolean readBoolean(int tupleIndex) {
    return this.writer.readBoolean(tupleIndex);
  }

  @Override
  public int readInt(int tupleIndex) {
    return this.writer.readInt(tupleIndex);
  }

  @Override
  public long readLong(int tupleIndex) {
    return this.writer.readLong(tupleIndex);
  }

  @Override
  public double readDouble(int tupleIndex) {
    return this.writer.readDouble(tupleIndex);
  }

  @Override
  public float readFloat(int tupleIndex) {
    return this.writer.readFloat(tupleIndex);
  }

  @Override
  public IVector readVector(int tupleIndex) {
    return this.writer.readVector(tupleIndex);
  }

  /**
   * The contribute, transform, reduce and aggregate overloads also forward unchanged; the arrays
   * of underlying measures and source types reach the writer as given.
   */
  @Override
  public void contribute(IIterableAggregatesRetrievalResult result) {
    this.writer.contribute(result);
  }

  @Override
  public void contributeAll(List<? extends IIterableAggregatesRetrievalResult> results) {
    this.writer.contributeAll(results);
  }

  @Override
  public void transformAndContribute(
      IIterableAggregatesRetrievalResult result,
      int[] underlyingMeasures,
      ITransformProcedure procedure) {
    this.writer.transformAndContribute(result, underlyingMeasures, procedure);
  }

  @Override
  public void reduceAndContribute(
      IIterableAggregatesRetrievalResult result,
      int[] underlyingMeasures,
      IAggregationFunction aggregationFunction,
      ITransformProcedure transformProcedure) {
    this.writer.reduceAndContribute(
        result, underlyingMeasures, aggregationFunction, transformProcedure);
  }

  @Override
  public void reduceAndContribute(
      IIterableAggregatesRetrievalResult result,
      int[] underlyingMeasures,
      IMultiSourceAggregationFunction aggregationFunction,
      int[] sourceTypes) {
    this.writer.reduceAndContribute(result, underlyingMeasures, aggregationFunction, sourceTypes);
  }

  @Override
  public void mapReduceTransformAndContribute(
      IIterableAggregatesRetrievalResult result,
      int[] underlyingMeasures,
      IAggregationFunction aggregationFunction,
      ITransformProcedure preReductionTransformProcedure,
      ICellTransformProcedure postReductionCellTransformProcedure) {
    this.writer.mapReduceTransformAndContribute(
        result,
        underlyingMeasures,
        aggregationFunction,
        preReductionTransformProcedure,
        postReductionCellTransformProcedure);
  }

  @Override
  public void aggregateAndContribute(
      IAggregationFunction aggregationFunction,
      int inputType,
      List<? extends IIterableAggregatesRetrievalResult> results) {
    this.writer.aggregateAndContribute(aggregationFunction, inputType, results);
  }

  @Override
  public void aggregateAndContribute(
      IMultiSourceAggregationFunction aggregationFunction,
      int[] sourceTypes,
      List<? extends IIterableAggregatesRetrievalResult> results) {
    this.writer.aggregateAndContribute(aggregationFunction, sourceTypes, results);
  }

  /**
   * Without an explicit filter, the query uses the filter held by the retrieval.
   */
  @Override
  public IAggregatesRetrievalResult retrieveAggregates(
      final ILocation location,
      final Collection<? extends IMeasureMember> measures) {
    return retrieveAggregates(location,measures,this.retrieval.getFilter());
  }

  @Override
  public IAggregatesRetrievalResult retrieveAggregates(
      final ILocation location,
      final Collection<? extends IMeasureMember> measures,
      final ICubeFilter filter) {
    // Wraps the arguments into a single PrefetchRequest, so all location-based overloads share the
    // prefetch lookup and missed-prefetch handling of retrieveAggregates(IPrefetchRequest).
    return retrieveAggregates(new PrefetchRequest(location,filter,measures));
  }

  @Override
  public IAggregatesRetrievalResult retrieveAggregates(
      final ILocation location,
      final String... measures) {
    // A null or empty name array yields null instead of an empty result, so callers must check for
    // null; an unknown name makes getMeasures throw IllegalArgumentException.
    if(measures == null || measures.length == 0) {
      return null;
    }
    else {
      return retrieveAggregates(location,getMeasures(measures));
    }
  }

  @Override
  public IAggregatesRetrievalResult retrieveAggregates(
      final ILocation location,
      final ICubeFilter filter,
      final String... measures) {
    // Same null-or-empty rule as the overload above, but here the caller's filter replaces the
    // retrieval's filter.
    if(measures == null || measures.length == 0) {
      return null;
    }
    else {
      return retrieveAggregates(location,getMeasures(measures),filter);
    }
  }

  /**
   * The retrieval fills missingMeasures with requested measures it holds no prefetched data for;
   * when nothing is missing, the underlying result is returned as is. Otherwise, say for a request
   * for A and B where only A was prefetched, the partial result holding A goes into a new scoped
   * result. One request for B, at the same location and filter, is then handled as a missed
   * prefetch, and the scoped result is queried for the original location and filter.
   */
  @Override
  public IAggregatesRetrievalResult retrieveAggregates(IPrefetchRequest<?> prefetchRequest) {
    List<IMeasureMember> missingMeasures = new ArrayList<>();
    final IInternalAggregatesRetrievalResult result = this.retrieval.getUnderlyingResult(prefetchRequest,missingMeasures);

    if(missingMeasures.isEmpty()) {
      return result;
    }
    else {
      final ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();
      // The underlying result can be null here; it is added only when present, and the missing
      // retrieval supplies the rest.
      if(result != null) {
        scopedResult.addResult(result);
      }
      handleMissingRetrievals(scopedResult, Collections.singletonList(new PrefetchRequest<>( prefetchRequest.getLocation(), prefetchRequest.getFilter(),missingMeasures)));
      return scopedResult.getResult(prefetchRequest.getLocation(), prefetchRequest.getFilter());
    }
  }

  /**
   * Batch form: the retrieval builds one scoped result for all requests and lists every part it
   * could not serve in missingRetrievals. Those parts are computed into that same scoped result,
   * so the returned object covers both prefetched and late data.
   */
  @Override
  public ScopedAggregatesRetrievalResult retrieveAggregates(Collection<? extends IPrefetchRequest<?>> prefetchRequests) {
    final List<IAggregatesRetrievalDescription> missingRetrievals = new ArrayList<>();
    final ScopedAggregatesRetrievalResult result = this.retrieval.getUnderlyingResults(prefetchRequests,missingRetrievals);
    if(!missingRetrievals.isEmpty()) {
      handleMissingRetrievals(result,missingRetrievals);
    }
    return result;
  }

  /**
   * Resolves a prefetcher by name. An unknown name (null collection) throws
   * IllegalArgumentException, and an empty collection returns null. Exactly one request is
   * answered through the single-request path, and two or more throw IllegalArgumentException,
   * since this method returns a single result.
   */
  @Override
  public IAggregatesRetrievalResult retrieveAggregates(String prefetcherName) {
    final Collection<? extends IPrefetchRequest<?>> prefetchRequests = this.retrieval.getPrefetchRequests(prefetcherName);

    if (prefetchRequests == null) {
      throw new IllegalArgumentException("No prefetcher exist with the name: " + prefetcherName + ". For post-processor " + this.retrieval.getPostProcessor());
    }

    final Iterator<? extends IPrefetchRequest<?>> childRetIterator = prefetchRequests.iterator();

    if(childRetIterator.hasNext()) {
      final IPrefetchRequest<?> prefetchRequest = childRetIterator.next();
      if(childRetIterator.hasNext()) {
        throw new IllegalArgumentException("The prefetcher " + prefetcherName + " of post-processor " + this.retrieval.getPostProcessor() + " returned more than one retrieval for location " + this.retrieval.getLocation() + ". Please use one prefetcher per location with this method.");
      }
      else {
        return retrieveAggregates(prefetchRequest);
      }
    }
    else {
      return null;
    }
  }

  /**
   * Points built here start from the scope location that getLocation takes from the writer.
   */
  @Override
  public IPointLocationBuilder createPointLocationBuilder() {
    return this.getLocation().createBuilder();
  }

  /**
   * The retrieval's wildcard collection is cast through Collection<?> to take on the caller's
   * CONTEXT type; the cast is unchecked, so the context type is the caller's choice and is not
   * verified here. Null is returned for an unknown prefetcher name, as the null check in
   * retrieveAggregates(String) expects.
   */
  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public <CONTEXT> Collection<? extends IPrefetchRequest<CONTEXT>> getPrefechRequests(String prefetcherName) {
    return (Collection<? extends IPrefetchRequest<CONTEXT>>) (Collection<?>) this.retrieval.getPrefetchRequests(prefetcherName);
  }

  /**
   * THROW raises InefficientPrefetchException before anything is computed. WARN logs the message
   * and, having no break, falls through to SILENT, so both go on to compute the missing parts. Any
   * other behavior value raises UnsupportedOperationException, also before computing.
   */
  protected void handleMissingRetrievals(ScopedAggregatesRetrievalResult result, List<IAggregatesRetrievalDescription> missingRetrievals) {
    final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior = this.retrieval.getMissedPrefetchBehavior();

    switch(missedPrefetchBehavior) {
      case THROW:
        throw new InefficientPrefetchException(createMissedPrefetchMessage(missingRetrievals));
      case WARN:
        LOGGER.warning(createMissedPrefetchMessage(missingRetrievals));
      case SILENT:
        break;
      default:
        throw new UnsupportedOperationException("There were missed prefetches for post-processor " + this.retrieval.getPostProcessor().getName() + " but the missed prefetch behavior is unsupported " + ":" + missedPrefetchBehavior);
    }

    // Perform what is missing
    performMissingRetrievals(result,missingRetrievals);
  }

  /**
   * Builds a header naming the post-processor and its location, then one entry per missing
   * retrieval. For example, descriptions L1 with A and B and L2 with C give "L1 non prefetched
   * measures: A, B; L2 non prefetched measures: C". The first measure of each description is read
   * without a hasNext check, so each description must hold at least one measure or next() throws
   * NoSuchElementException.
   */
  protected String createMissedPrefetchMessage(List<IAggregatesRetrievalDescription> missingRetrievals) {
    final StringBuilder b = new StringBuilder();
    b.append("There were missed prefetches for post-processor ").append( this.retrieval.getPostProcessor().getName()).append(" on location ").append(this.retrieval.getLocation()).append(":").append(System.lineSeparator());
    final Iterator<IAggregatesRetrievalDescription> retrievalIt = missingRetrievals.iterator();
    while(retrievalIt.hasNext()) {
      final IAggregatesRetrievalDescription retrievalDescription = retrievalIt.next();
      b.append(retrievalDescription.getLocation());
      b.append(" non prefetched measures: ");

      final Collection<? extends IMeasureMember> missingMeasures = retrievalDescription.getMeasures();
      final Iterator<? extends IMeasureMember> measuresIt = missingMeasures.iterator();
      b.append(measuresIt.next().getName());
      while(measuresIt.hasNext()) {
        b.append(", ");
        b.append(measuresIt.next().getName());
      }

      // The separator goes only between entries, so the message ends without a trailing semicolon.
      if(retrievalIt.hasNext()) {
        b.append("; ");
      }
    }
    return b.toString();
  }

  /**
   * Calls {@link PostProcessedAggregatesRetrieval#performMissingRetrievals(ScopedAggregatesRetrievalResult,
   * List)}
   */
  protected void performMissingRetrievals(ScopedAggregatesRetrievalResult result, List<IAggregatesRetrievalDescription> missingRetrievals) {
    // Being protected and non-final, this step can be overridden to change how missing parts are
    // computed, while the behavior checks in handleMissingRetrievals stay in place.
    this.retrieval.performMissingRetrievals(result,missingRetrievals);
  }

  /**
   * Unlike getMeasures, a single lookup passes the provider's answer through, null included,
   * without throwing.
   */
  @Override
  public IMeasureMember getMeasure(String name) {
    return this.measuresProvider.getMeasure(name);
  }

  /**
   * The writing measure is the writer's, the same one the delegated writes target.
   */
  @Override
  public IMeasureMember getWritingMeasure() {
    return this.writer.getWritingMeasure();
  }

  @Override
  public IArrayCursor createArrayCursor() {
    return this.writer.createArrayCursor();
  }

  /**
   * Collects members into a HashSet, so duplicate names collapse and order is lost: ("A", "A",
   * "B") gives two members. The first unknown name throws IllegalArgumentException and discards
   * what was collected. The array must be non-null; the public callers check that before calling.
   */
  protected Set<IMeasureMember> getMeasures(String... measures) {
    final Set<IMeasureMember> measureMembers = new HashSet<>();

    for(int m = 0, numMeasures = measures.length;m < numMeasures;++m) {
      final IMeasureMember member = this.measuresProvider.getMeasure(measures[m]);
      if(member == null) {
        throw new IllegalArgumentException("Unknown measure: " + measures[m]);
      }
      else {
        measureMembers.add(member);
      }
    }
    return measureMembers;
  }
}
