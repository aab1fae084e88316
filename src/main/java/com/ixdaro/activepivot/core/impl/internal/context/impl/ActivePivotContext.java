package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesResultLimit;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryExecution;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryMonitoring;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public final class ActivePivotContext extends Context implements IActivePivotContext {

  private static final Logger LOGGER = Logger.getLogger(ActivePivotContext.class.getName());

  /**
   * Per class memo of whether a clone equals its source, so the equality check runs once per class
   * and a failing class fails fast afterwards.
   */
  private static final Map<Class<? extends IContextValue>, Boolean> CHECKED_CONTEXT_VALUES =
      new ConcurrentHashMap<>();

  /** List of context values that can be saved in a snapshot even via user access. */
  private static final List<Class<? extends IContextValue>> CONTEXT_VALUES_TO_RETAIN_IN_SNAPSHOT =
      Arrays.asList(IQueryMonitoring.class, IQueriesResultLimit.class, IQueryExecution.class);

  @Override
  public IContextSnapshot computeMeasureFilteredContext(
      Collection<String> measureNames,
      IMeasuresProvider measuresProvider,
      Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures) {

    // The live context is used as the value store, so reads go through its local-then-shared
    // lookup and access checks.
    Map<Class<? extends IContextValue>, IContextValue> values =
        computeMeasureFilteredContext(measureNames, measuresProvider, aggregationProcedures, this);

    // The new snapshot keeps the restriction flag of the context it was built from.
    return new ContextSnapshot(values, isRestrictedToLocalAccess());
  }

  @Override
  public IContextSnapshot computeMeasureFilteredContext(
      Collection<String> measureNames,
      IMeasuresProvider measuresProvider,
      Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      IContextSnapshot contextSnapshot) {

    Map<Class<? extends IContextValue>, IContextValue> values =
        computeMeasureFilteredContext(
            measureNames,
            measuresProvider,
            aggregationProcedures,
            (IContextValueStore) contextSnapshot);

    return new ContextSnapshot(values, contextSnapshot.isRestrictedToLocalAccess());
  }

  /**
   * Computes a filtered set of the given context snapshot for the given measures by fetching and
   * checking for the values defined required by the measures.
   *
   * @param measureNames The set of measures searched
   * @param measuresProvider The measures provider used to fetch measure infos
   * @param aggregationProcedures The aggregation procedures being used.
   * @param contextSnapshot The base of filtered set.
   * @return The values of the given snapshot used by the given measures
   */
  public Map<Class<? extends IContextValue>, IContextValue> computeMeasureFilteredContext(
      Collection<String> measureNames,
      IMeasuresProvider measuresProvider,
      Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      IContextValueStore contextSnapshot) {
    // A key mapped to null means the value was requested but unset, which differs from an absent
    // key.
    Map<Class<? extends IContextValue>, IContextValue> result = new HashMap<>();

    for (String measure : measureNames) {
      IMeasureMember measureMember = measuresProvider.getMeasure(measure);

      if (measureMember == null) {
        // An unknown measure is logged and skipped rather than failing the whole computation.
        LOGGER.log(Level.INFO, () -> "Unknown measure: %s".formatted(measure));
        continue;
      }

      // Values are cloned so the snapshot does not share mutable state with the store.
      addContextValues(result, measureMember.getContextDependencies(), contextSnapshot);
    }

    for (IAnalysisAggregationProcedure<?> procedure : aggregationProcedures) {
      addContextValues(result, procedure.getContextDependencies(), contextSnapshot);
    }

    for (Class<? extends IContextValue> cv : CONTEXT_VALUES_TO_RETAIN_IN_SNAPSHOT) {
      // Unlike the dependency loop, only non-null values are stored here, and they are not cloned.
      IContextValue value = ContextUtils.tryGetContext(contextSnapshot, cv);
      if (value != null) {
        // Overwrites any clone added earlier for the same class.
        result.put(cv, value);
      }
    }
    return result;
  }

  /**
   * @param context A context object
   * @param excludedClasses The context values to ignore during the snapshot.
   * @return A snapshot of all user set context values but the ones in parameter.
   */
  @SafeVarargs
  public static IContextSnapshot getAllUserExcept(
      IContext context, Class<? extends IContextValue>... excludedClasses) {
    // A null varargs array is treated the same as an empty one.
    int numExcluded = excludedClasses != null ? excludedClasses.length : 0;
    if (numExcluded == 0) {
      return context.getAllUser();
    } else {
      IContextValue[] excludedValues = new IContextValue[numExcluded];
      for (int i = 0; i < numExcluded; i++) {
        // Each excluded value is removed from the context temporarily, taken, then put back after
        // the snapshot; this mutates the context during the call.
        IContextValue excludedValue = context.get(excludedClasses[i]);
        if (excludedValue != null) {
          excludedValues[i] = excludedValue;
          // Only classes that actually had a value are cleared, so only those are restored below.
          context.set(excludedClasses[i], null);
        }
      }
      IContextSnapshot snapshot = context.getAllUser();
      for (int i = 0; i < numExcluded; i++) {
        IContextValue excludedValue = excludedValues[i];
        if (excludedValue != null) {
          context.set(excludedClasses[i], excludedValues[i]);
        }
      }
      return snapshot;
    }
  }

  private void addContextValues(
      Map<Class<? extends IContextValue>, IContextValue> contextValuesToFill,
      Collection<? extends Class<? extends IContextValue>> values,
      IContextValueStore contextValues) {

    if (values != null) {
      for (Class<? extends IContextValue> contextType : values) {
        // The first dependency to request a class wins; later requests for it neither re-read nor
        // re-clone.
        if (!contextValuesToFill.containsKey(contextType)) {
          IContextValue value = contextValues.get(contextType);
          if (value == null) {
            // Adding "null" to indicate that the measure wants to retrieve this value
            // but must be treated as if it was not set at all (i.e. it must be "empty").
            contextValuesToFill.put(contextType, null);
          } else {
            contextValuesToFill.put(contextType, cloneValue(value));
          }
        }
      }
    }
  }

  @SneakyThrows
  private IContextValue cloneValue(IContextValue value) throws IxdaRoRuntimeException {
    assert value != null;
    // A failed check is cached as FALSE, so later clones of that class throw without cloning.
    Boolean previousTest = CHECKED_CONTEXT_VALUES.get(value.getClass());
    if (previousTest == Boolean.FALSE) {
      throw new IxdaRoRuntimeException(
          "Non-compliant context value : the clone of a context value should be equal to the value it was cloned from. Please check equals() and hashCode() methods in the class {}.",
          value.getClass());
    }
    // The equality of clone and source is required because snapshots are compared and hashed by
    // value.
    IContextValue clone = value.clone();
    if (previousTest == null) {
      boolean equals = clone.equals(value);
      // The result is stored before throwing, so a failing class is remembered.
      CHECKED_CONTEXT_VALUES.put(value.getClass(), equals);
      if (!equals) {
        throw new IxdaRoRuntimeException(
            "Non-compliant context value : the clone of a context value should be equal to the value it was cloned from. Please check equals() and hashCode() methods in the class {}.",
            value.getClass());
      }
    }
    return clone;
  }

  @Override
  public ActivePivotContext spawnWithoutSharedContext() {
    // The new context starts with empty shared and thread-local maps.
    return new ActivePivotContext();
  }
}
