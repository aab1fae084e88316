/*
 * Builds, for one pivot version, the link from each measure name to the continuous handlers that
 * the measure's handler keys name. Handlers are kept one per info in a shared concurrent map, so
 * equal handlers needed by several measures end up as one instance. The constructor walks the
 * unfiltered measure hierarchy and creates handlers through getOrCreateHandler. It checks that
 * each measure's handlers use distinct streams and ensures those streams in the engine. It then
 * stores unmodifiable dependency maps and registers the info map with the engine, and finally
 * creates handlers for the additional measures of every registered query's measures provider.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.api.realtime.IMeasureDependentAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class AggregatesContinuousHandlerRegistry
    implements IAggregatesContinuousHandlerRegistry {

  /**
   * Measure name to its handlers; only measures with at least one handler key appear, and the map
   * is fixed once the constructor ends.
   */
  protected final Map<String, Set<IAggregatesContinuousHandler<?>>> handlersDependencies;
  protected final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersInfoDependencies;
  /**
   * One handler per info; initAdditionalHandlers is public and can add entries after construction,
   * while putIfAbsent keeps a single instance per info.
   */
  protected final Map<IAggregatesContinuousHandlerInfo, IAggregatesContinuousHandler<?>> handlers =
      new ConcurrentHashMap<>();
  protected final IActivePivotVersion pivot;

  /**
   * Read once from the engine property "forceFullRefresh", false by default; when true, handlers
   * on the TRANSACTION stream are swapped for full-refresh ones.
   */
  private final boolean forceFullRefresh;

  public AggregatesContinuousHandlerRegistry(
      IInternalActivePivotVersion pivot,
      IAggregatesContinuousQueryEngine continuousQueryEngine
  ) {
    this.pivot = pivot;

    this.forceFullRefresh = PropertiesUtil.getBooleanProperty(
        continuousQueryEngine.getProperties(),
        "forceFullRefresh",
        false
    );

    IMeasureHierarchy measuresHierarchy = MeasuresUtil.getUnfilteredMeasureHierarchy(pivot);
    final List<? extends IMeasureMember> measures = measuresHierarchy.retrieveMembers();

    final Map<String, Set<IAggregatesContinuousHandler<?>>> newHandlersDependencies = new HashMap<>();
    final Map<String, Set<IAggregatesContinuousHandlerInfo>> newHandlersInfoDependencies = new HashMap<>();

    for (final IMeasureMember measure : measures) {
      Set<IAggregatesContinuousHandler<?>> measureHandlers = new HashSet<>();
      initHandlersForMeasure(measure,
          pivot.getMeasuresProvider(),
          continuousQueryEngine,
          measureHandlers::add);
      // A measure without handler keys gives an empty set and is left out, so looking it up in
      // either dependency map returns null.
      if (!measureHandlers.isEmpty()) {
        newHandlersDependencies.put(measure.getName(), measureHandlers);
        newHandlersInfoDependencies.put(measure.getName(),
            measureHandlers.stream().map(IAggregatesContinuousHandler::getInfo).collect(Collectors.toSet()));
      }
    }
    // Both fields must be set before the registration call below, because it hands the engine
    // this.handlersInfoDependencies.
    this.handlersDependencies = Collections.unmodifiableMap(newHandlersDependencies);
    this.handlersInfoDependencies = Collections.unmodifiableMap(newHandlersInfoDependencies);
    continuousQueryEngine.registerHandlersDependencies(this.handlersInfoDependencies);

    // The rest of this constructor only matters with additional measures
    // list all existing measures providers, collect all the additional measures descriptions and create related handlers
    for (IRegisteredGetAggregatesContinuousQuery registeredQuery : continuousQueryEngine.getAllRegisteredQueries()) {
      IMeasuresProvider registeredMeasuresProvider = pivot.getRegisteredMeasuresProvider(registeredQuery);
      if (registeredMeasuresProvider != null) {
        initAdditionalHandlers(registeredMeasuresProvider, continuousQueryEngine);
      }
    }
  }


  protected void checkStreamKeyForMeasure(IAggregatesContinuousQueryEngine continuousQueryEngine,
                                       IMeasureMember measure,
                                       List<String> measureHandlerKeys,
                                       Set<String> currentMeasureStreamKeys,
                                       IAggregatesContinuousHandler<?> handlerToCheck) {
    final String streamKey = handlerToCheck.getStreamKey();
    // Set.add returns false on a repeat: for keys [A, B] whose handlers both use stream S, A adds
    // S, B fails, and the message lists both keys. The stream is ensured only after this check
    // passes.
    if (!currentMeasureStreamKeys.add(streamKey)) {
      throw new IxdaRoRuntimeException(
          "A measure is not allowed to define two handlers impacted by the same stream."
              + "\n-measure: " + measure.getName()
              + "\n-defined handlers: " + measureHandlerKeys
              + "\n-conflict stream: " + streamKey
      );
    }
    continuousQueryEngine.ensureStream(streamKey);
  }

  protected IAggregatesContinuousHandler<?> getOrCreateHandler(String handlerKey,
      IMeasureMember measure, IActivePivotVersion pivot, IMeasuresProvider measuresProvider) {
    IAggregatesContinuousHandler<?> handler =
        createHandler(handlerKey, measure, pivot, measuresProvider);
    // For example, with the flag on, a handler of type other than FULL_REFRESH on stream
    // TRANSACTION is replaced by a FULL_REFRESH handler built for the same measure and provider.
    // The replacement's own stream is not checked again here.
    if (this.forceFullRefresh
        && handler.getStreamKey().equals("TRANSACTION")
        && !handler.getType().equals("FULL_REFRESH")) {
      handler = createHandler("FULL_REFRESH",
          measure,
          pivot,
          measuresProvider);
    }
    // If a handler with an equal info is already stored, that stored instance is returned and the
    // one just built is discarded.
    IAggregatesContinuousHandler<?> prev = this.handlers.putIfAbsent(handler.getInfo(), handler);
    if (prev != null) {
      handler = prev;
    }
    return handler;
  }

  /**
   *  Creates the {@link IAggregatesContinuousHandler} described by the given {@code handlerKey} and the given
   *  {@code measure}.
   *
   * @param handlerKey the key of the handler to create
   * @param measure the measure the handler is created for
   * @param pivot used to create {@link IAggregatesContinuousHandler}.
   * @param measuresProvider the measures provider of the pivot
   * @return a {@link IAggregatesContinuousHandler} described by the given {@code handlerKey}
   *      and the given {@code measure}.
   */
  public static IAggregatesContinuousHandler<?> createHandler(String handlerKey,
      IMeasureMember measure,
      IActivePivotVersion pivot,
      IMeasuresProvider measuresProvider) {
    // The measure-independent factory is tried first; only when it returns null is the
    // measure-dependent factory used. That second factory gets the measure's properties, with
    // continuousQueryHandlerMeasure set to the measure name unless the measure already sets it.
    IAggregatesContinuousHandler<?> handler =
        IAggregatesContinuousHandler.create(handlerKey, pivot);
    if (handler == null) {
      Properties properties = new Properties();
      // forward other properties specific to the query using the handler
      properties.putAll(measure.getProperties());
      // set handler measure info in continuousQueryHandlerMeasure
      if (properties.getProperty("continuousQueryHandlerMeasure") == null) {
        properties.setProperty(
            "continuousQueryHandlerMeasure", measure.getName());
      }
      // create the new handler
      handler = IMeasureDependentAggregatesContinuousHandler.create(handlerKey, pivot, measuresProvider, properties);
    }
    // Both factories returned null, so the key matches no known handler.
    if (handler == null) {
      throw new IxdaRoRuntimeException(
          "The IAggregatesContinuousHandler key '" + handlerKey
              + "' does not exist in the Registry.");
    }
    return handler;
  }

  @Override
  public Map<String, Set<IAggregatesContinuousHandlerInfo>> initAdditionalHandlers(
      IMeasuresProvider measuresProvider,
      IAggregatesContinuousQueryEngine continuousQueryEngine) {

    // Holds only additional measures that got at least one handler; the dependency fields are left
    // unchanged.
    Map<String, Set<IAggregatesContinuousHandlerInfo>> result = new HashMap<>();
    for (IMeasureMemberDescription additionalMeasuresDesc : measuresProvider.getAdditionalMeasuresDescriptions()) {
      final String measureName = additionalMeasuresDesc.getName();
      final IMeasureMember measure = measuresProvider.getMeasure(measureName);
      Set<IAggregatesContinuousHandlerInfo> handlersInfo = new HashSet<>();
      initHandlersForMeasure(
          measure,
          measuresProvider,
          continuousQueryEngine,
          handler -> handlersInfo.add(handler.getInfo())
      );
      if (!handlersInfo.isEmpty()) {
        result.put(measureName, handlersInfo);
      }
    }
    return result;
  }

  private void initHandlersForMeasure(IMeasureMember measure,
                                        IMeasuresProvider measuresProvider,
                                        IAggregatesContinuousQueryEngine continuousQueryEngine,
                                        Consumer<IAggregatesContinuousHandler<?>> handlerConsumer) {
    final List<String> handlerKeys = measure.getContinuousQueryHandlerKeys();
    // A null or empty key list yields no handler and no consumer call.
    if (handlerKeys != null && !handlerKeys.isEmpty()) {
      // A new set for each measure, so streams must be unique within one measure only; two
      // measures may share a stream.
      final Set<String> streamKeys = new HashSet<>();
      for (String handlerKey : handlerKeys) {
        final IAggregatesContinuousHandler<?> handler;
        handler = getOrCreateHandler(handlerKey, measure, this.pivot,
            measuresProvider);
        checkStreamKeyForMeasure(continuousQueryEngine, measure, handlerKeys, streamKeys, handler);
        // The consumer runs only after the stream check passes. The constructor's consumer
        // collects the handler, while initAdditionalHandlers collects only its info.
        handlerConsumer.accept(handler);
      }
    }
  }

  @Override
  public Map<String, Set<IAggregatesContinuousHandler<?>>> getHandlersDependencies() {
    return this.handlersDependencies;
  }

  @Override
  public Map<String, Set<IAggregatesContinuousHandlerInfo>> getHandlersInfoDependencies() {
    return handlersInfoDependencies;
  }

  @Override
  public IAggregatesContinuousHandler<?> getHandler(IAggregatesContinuousHandlerInfo handlerInfo) {
    // Returns null for an info no handler was created for.
    return this.handlers.get(handlerInfo);
  }
}
