/*
 * Extends the public cube version with internal operations for building aggregates retrievers,
 * reaching aggregate providers, the aggregates cache, continuous-query handlers, drillthrough and
 * asynchronous query execution, and mixes in version tree rewriting, discarding and memory
 * monitoring. Measures providers either come fresh from a collection of measure descriptions or
 * are tied to a registered continuous query through the get-or-create, lookup and unregister
 * methods, which all take the same query type. Three overrides narrow public return types to
 * internal ones, so holders of this interface reach the internal context, measures provider and
 * hierarchical mapping without casts.
 */
package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughExecutor;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableCubeVersion;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.UnsupportedQueryException;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Internal view of an ActivePivot version.
 *
 * <p>The point of this interface is to include all the internal methods missing from {@link
 * com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion IActivePivotVersion}.
 *
 */
public interface IInternalActivePivotVersion extends IActivePivotVersion,
        IVersionTreeRewriting, IDiscardableVersion, IInternalMemoryMonitored {

  /**
   * Holder of the version's aggregate providers; the next method addresses a single provider by
   * its name instead.
   */
  IAggregateProviderHolderVersion getAggregateProviderHolder();

  IAggregateProviderVersion getAggregateProvider(String providerName);

  /**
   * Simplest retriever overload: only the active fields are given, with no measures or context
   * snapshot.
   */
  IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> activeFields);

  /**
   * Adds a collection of requested measure descriptions to the active fields.
   */
  IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> activeFields,
                                                            Collection<IMeasureMemberDescription> requestedMeasures);

  /**
   * Takes an already built measures provider instead of measure descriptions, such as one returned
   * by createMeasuresProvider.
   */
  IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> activeFields,
                                                            IMeasuresProvider measuresProvider);

  /**
   * Has no active fields argument; the context snapshot is supplied explicitly alongside the
   * measures provider.
   */
  IActivePivotAggregatesRetriever createAggregatesRetriever(IMeasuresProvider measuresProvider,
                                                            IContextSnapshot contextSnapshot);

  /**
   * Continuous variant that returns the internal retriever type; its extra context argument is
   * typed only as Object.
   */
  IInternalActivePivotAggreggatesRetriever createContinuousAggregatesRetriever(IMeasuresProvider measuresProvider,
                                                                               IContextSnapshot contextSnapshot,
                                                                               Object context);

  /**
   * @return the list of all compatible {@link IAnalysisAggregationProcedure} with this version.
   */
  List<IAnalysisAggregationProcedure<?>> getAnalysisAggregationProcedures();

  /**
   * Handler registry for continuous aggregates queries.
   */
  IAggregatesContinuousHandlerRegistry getHandlerRegistry();

  /**
   * Cache typed to hold ICachedAggregates entries.
   */
  IAggregatesCache<ICachedAggregates> getAggregatesCache();

  IMeasuresProvider createMeasuresProvider(Collection<IMeasureMemberDescription> measures);

  /**
   * Takes the same registered continuous query type as the lookup and unregister methods, so the
   * three calls can be combined around one query object.
   */
  IMeasuresProvider getOrCreateMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

  IMeasuresProvider getRegisteredMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

  /**
   * Returns a boolean outcome rather than the removed provider.
   */
  boolean unregisterMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

  /** Returns an object used to compare the structures of versions. */
  Object getStructureEqualityProxy();

  IDrillthroughExecutor getDrillthroughExecutor();

  /**
   * Executes a query asynchronously.
   *
   * @return a future result
   */
  <ResultT> IFutureQueryResult<ResultT> executeAsync(CountedCompleter<?> mainTask,
                                                     IQuery<ResultT> query) throws UnsupportedQueryException, QueryException;

  /**
   * The underlying cube version, typed as squashable.
   */
  ISquashableCubeVersion getCube();

  /**
   * Covariant override narrowing the public context type to the internal context.
   */
  @Override
  IActivePivotContext getContext();

  /**
   * Covariant override returning the internal measures provider type.
   */
  @Override
  IInternalMeasuresProvider getMeasuresProvider();

  /**
   * Covariant override returning the internal hierarchical mapping type.
   */
  @Override
  IInternalHierarchicalMapping getHierarchicalMapping();

  /**
   * Decides from a location together with the active fields whether a partial aggregate provider
   * covers the request.
   */
  boolean isCoveredByPartialAggregateProvider(ILocation location, Collection<String> activeFields);

  /**
   * Source of member property evaluators, obtained per axis hierarchy through
   * IMemberPropertyEvaluatorProvider.
   */
  IMemberPropertyEvaluatorProvider getMemberPropertyEvaluatorProvider();
}
