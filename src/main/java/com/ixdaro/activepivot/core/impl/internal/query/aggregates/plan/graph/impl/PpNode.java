package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.IHavePartitioningAndForbiddenLevels;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Internal node representing a post processor retrieval.
 *
 */
public class PpNode extends ARetrievalNode implements IHavePartitioningAndForbiddenLevels {

  /** The aggregated measure. */
  protected final IPostProcessedMeasure measure;

  /** The post-processor used to compute the measure. */
  protected final IPostProcessor postProcessor;

  /** The measures provider used to compute the measure. */
  @Getter
  protected final IInternalMeasuresProvider measuresProvider;

  /** The registered prefetchers. */
  protected final Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchers;

  /** The registered prefetch with no name. */
  protected final Collection<IPrefetchRequest<?>> unnamedPrefetchers;

  /**
   * Null until set through setPartitioningLevels; the copy constructor shares the other node's
   * collection.
   */
  Collection<ILevelInfo> partitioningLevels;

  /**
   * Null until set through setForbiddenPartitioningLevels.
   */
  Collection<ILevelInfo> forbiddenPartitioningLevels;

  /** The partitioning associated to this node, materialized by what is forbidden. */
  protected IPartitioningSnapshot partitioning;

  /**
   * Builds a node for a given partitioned query
   *
   * @param scopeLocation the explicit location
   * @param locationIndex the location index in {@link AggregatesQuery#getScope()}
   * @param filter cube retrieval filter
   * @param measure the asked measure
   * @param postProcessor the post processor to use
   * @param measuresProvider the measures provider to use
   * @param nodeIdentifier the identifier of this node for this query
   */
  public PpNode(
          final IScopeLocation scopeLocation,
          final int locationIndex,
          final ICubeFilter filter,
          final IPostProcessedMeasure measure,
          final IPostProcessor postProcessor,
          final IMeasuresProvider measuresProvider,
          final int nodeIdentifier) {
    super(scopeLocation, locationIndex, filter, nodeIdentifier);
    this.measure = measure;
    this.postProcessor = postProcessor;
    this.measuresProvider = (IInternalMeasuresProvider) measuresProvider;
    this.prefetchers = new HashMap<>();
    this.unnamedPrefetchers = new HashSet<>();
  }

  /**
   * @param other Another PpNode
   * @param nodeIdentifier The identifier of this node for this query
   */
  protected PpNode(PpNode other, int nodeIdentifier) {
    super(other.scopeLocation, other.locationIndex, other.filter, nodeIdentifier);
    this.measure = other.measure;
    this.postProcessor = other.postProcessor;
    this.measuresProvider = other.measuresProvider;
    // Forbidden partitioning levels and the partitioning itself are not copied; the copy starts
    // with both null.
    this.partitioningLevels = other.partitioningLevels;
    // The copy starts with immutable empty prefetcher collections, so calling recordPrefetches on
    // it throws, and getPrefetchers on it yields only the null key mapped to an empty list.
    this.prefetchers = Collections.emptyMap();
    this.unnamedPrefetchers = Collections.emptyList();
  }

  /** @return the measure associated to this retrieval. */
  public IPostProcessedMeasure getMeasure() {
    return measure;
  }

  @Override
  public Collection<IMeasureMember> getMeasures() {
    return Collections.singletonList(this.measure);
  }

  /** @return the prefetchers associated to this retrieval. */
  public Map<String, Collection<? extends IPrefetchRequest<?>>> getPrefetchers() {
    // A fresh map is built on each call, so edits to it do not reach this node, though the
    // collections inside are still shared.
    final Map<String, Collection<? extends IPrefetchRequest<?>>> prefetcherMap =
            new HashMap<>(this.prefetchers);
    // Unnamed prefetches are exposed under the null key; a HashMap accepts it, and this entry
    // replaces nothing because recordPrefetches never stores the default name in the named map.
    prefetcherMap.put(null, this.unnamedPrefetchers);
    return prefetcherMap;
  }

  /** @return the post-processor associated to this retrieval. */
  public IPostProcessor getPostProcessor() {
    return postProcessor;
  }

  /**
   * @return the partitioning set for this node, or null if none was set
   */
  @Override
  public IPartitioningSnapshot getPartitioning() {
    return this.partitioning;
  }

  @Override
  public Collection<? extends IMeasureMember> getRequestedMeasures(
          int locationIndex, ICubeFilter cubeFilter, final PlanningGraph plan) {
    // Only prefetch requests whose location maps to the given index and whose filter equals the
    // given filter contribute; a measure asked by several requests appears once per request.
    return getPrefetchers().values().stream()
            .flatMap(Collection::stream)
            .filter(request -> locationIndex == plan.mapLocation(request.getLocation()))
            .filter(request -> request.getFilter().equals(cubeFilter))
            .flatMap(request -> request.getMeasures().stream())
            .collect(Collectors.toList());
  }

  /**
   * @param partitioning partitionning to use
   */
  public void setPartitioning(IPartitioningSnapshot partitioning) {
    this.partitioning = partitioning;
  }

  @Override
  public Collection<ILevelInfo> getPartitioningLevels() {
    return this.partitioningLevels;
  }

  @Override
  public Collection<ILevelInfo> getForbiddenPartitioningLevels() {
    return this.forbiddenPartitioningLevels;
  }

  @Override
  public void setPartitioningLevels(Collection<ILevelInfo> partitioningLevels) {
    this.partitioningLevels = partitioningLevels;
  }

  @Override
  public void setForbiddenPartitioningLevels(Collection<ILevelInfo> forbiddenPartitioningLevels) {
    this.forbiddenPartitioningLevels = forbiddenPartitioningLevels;
  }

  @Override
  protected PlanningGraph.IDependencyKey createDependencyKey() {
    // Two nodes share a key only when location index, filter, measure and measures provider all
    // match.
    return new PlanningGraph.PpDependencyKey(this.locationIndex, this.filter, this.measure, this.measuresProvider);
  }

  @Override
  protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
    // A node with no children is stored among the leaves; once it gains dependencies it belongs
    // with the intermediate nodes.
    return children.isEmpty() ? graph.leafNodes : graph.intermediateNodes;
  }

  /**
   * @param prefetcherName name of the prefetcher to record the prefetches
   * @param prefetchRetrievalsDescs prefetches to record
   */
  public void recordPrefetches(
          String prefetcherName, Collection<? extends IPrefetchRequest<?>> prefetchRetrievalsDescs) {
    // Prefetches under the default name accumulate in a set, so repeated registrations merge and
    // duplicates collapse.
    if (Objects.equals(prefetcherName, IPrefetcher.DEFAULT_NAME)) {
      unnamedPrefetchers.addAll(prefetchRetrievalsDescs);
    } else {
      // A named prefetcher may be recorded only once; the second call throws, but the map already
      // holds the new collection by then.
      final Collection<?> previous =
              prefetchers.put(prefetcherName, prefetchRetrievalsDescs);
      if (previous != null) {
        throw new IllegalArgumentException(
                "Prefetcher "
                        + prefetcherName
                        + " already registered with "
                        + previous
                        + ". Trying to record "
                        + prefetchRetrievalsDescs);
      }
    }
  }

  @Override
  public void acceptVisitor(
          final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
          final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
    visitor.visitPpNode(this, ctx);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
            + " {location="
            + scopeLocation
            + ", measure="
            + measure
            + ", filter="
            + filter
            + ", partitioningLevels="
            + partitioningLevels
            + ", partitioning="
            + partitioning
            + '}';
  }
}
