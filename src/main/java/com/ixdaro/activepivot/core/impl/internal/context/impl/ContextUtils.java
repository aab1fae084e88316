package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.internal.context.IMetaContextValue;
import com.ixdaro.activepivot.core.intf.internal.context.UserContextRestrictionException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Static helpers for copying, merging and applying context snapshots and context value lists; it
 * holds no state.
 */
public final class ContextUtils {

  private ContextUtils() {
    // nothing
  }

  /**
   * Snapshots the userContext.
   *
   * @param context {@link IContext} to snapshot
   * @return A snapshot of the userContext
   */
  public static IContextSnapshot snapshotUserContext(final IContext context) {
    return cloneSnapshot(context.getAllUser());
  }

  /**
   * Clone a context snapshot.
   *
   * @param snapshot The snapshot to clone
   * @return A clone of the snapshot
   */
  @SneakyThrows
  protected static IContextSnapshot cloneSnapshot(final IContextSnapshot snapshot) {
    // A null snapshot gives null rather than an empty snapshot, so callers have to handle null.
    if (snapshot == null) {
      return null;
    } else {
      final Map<Class<? extends IContextValue>, IContextValue> valuesToClone =
          snapshot.getContextValues();
      final Map<Class<? extends IContextValue>, IContextValue> clonedValues =
          new HashMap<>(valuesToClone.size());

      for (final Entry<Class<? extends IContextValue>, IContextValue> entry :
          valuesToClone.entrySet()) {
        final IContextValue value = entry.getValue();
        // Null entries are kept as null under their key instead of being dropped, so the clone has
        // the same key set as the source.
        if (value != null) {
          clonedValues.put(entry.getKey(), value.clone());
        } else {
          clonedValues.put(entry.getKey(), null);
        }
      }

      // The local-access restriction flag is carried over, because a clone must not widen what the
      // snapshot may reach.
      return new ContextSnapshot(clonedValues, snapshot.isRestrictedToLocalAccess());
    }
  }

  /**
   * Applies the context values to the given initial snapshot (without modifying it). Values are
   * intersected with the values currently defined in the context.
   *
   * @param initial the initial context snapshot
   * @param contextValues The context values to apply
   * @param intersect If <code>true </code>values are intersected with the one detected
   * @return the snapshot with context applied
   */
  public static IContextSnapshot applyContextValuesToSnapshot(
      final IContextSnapshot initial,
      final Collection<? extends IContextValue> contextValues,
      final boolean intersect) {
    // With nothing to apply, the same initial instance is returned, not a copy, so callers must
    // not mutate it expecting isolation.
    if (contextValues == null || contextValues.isEmpty()) {
      return initial;
    }
    // Set new context values
    final Map<Class<? extends IContextValue>, IContextValue> newValuesMap =
        new HashMap<>(contextValues.size());
    // Keys come from getContextInterface, so two values with the same interface collapse and the
    // later one in iteration order wins.
    for (final IContextValue contextValue : contextValues) {
      newValuesMap.put(contextValue.getContextInterface(), contextValue);
    }

    final Map<Class<? extends IContextValue>, IContextValue> result;
    // The flag looks inverted against the branch names: true goes to mergeIntersectable, false
    // goes to intersectMap, which overrides without any check.
    if (intersect) {
      result = mergeIntersectable(initial.getContextValues(), newValuesMap);
    } else {
      result = intersectMap(initial.getContextValues(), newValuesMap);
    }

    // Apply all meta context value on the map at once if they exist
    for (final IContextValue contextValue : contextValues) {
      if (contextValue instanceof IMetaContextValue metaContextValue) {
        metaContextValue.alter(result);
      }
    }

    // The result is built without the restriction flag, unlike cloneSnapshot.
    return new ContextSnapshot(result);
  }

  /**
   * Applies the context values to the given context (modifying it). Values are intersected with the
   * values currently defined in the context.
   *
   * @param context The context to alter
   * @param contextValues The context values to apply
   * @param intersect If <code>true </code>values are intersected with the one detected
   * @return the snapshot before context alteration
   */
  public static IContextSnapshot applyContextValues(
      final IContext context,
      final Collection<? extends IContextValue> contextValues,
      final boolean intersect) {
    // The snapshot is cloned before setAll, so the returned value stays usable for a later restore
    // even after the context changes.
    final IContextSnapshot oldContextSnapshot = snapshotUserContext(context);

    // A null collection leaves the context untouched. An empty collection makes setAll receive an
    // equivalent snapshot.
    if (null != contextValues) {
      context.setAll(applyContextValuesToSnapshot(oldContextSnapshot, contextValues, intersect));
    }

    return oldContextSnapshot;
  }

  /**
   * Restore the context to use inside the given userContext.
   *
   * @param context The context to modify
   * @param contextValuesToRestore The context values of the user's context from which the servers
   *     context will be initialize
   */
  public static void replaceContextValues(
      final IContext context, final IContextSnapshot contextValuesToRestore) {
    if (null != contextValuesToRestore) {
      context.restore(contextValuesToRestore);
    }
  }

  /**
   * Intersects the context group values with the user group ones.
   *
   * @param overridden First context values
   * @param overriding Second context values
   * @return A new context snapshot composed of the intersected group values
   */
  public static IContextSnapshot intersectContextValues(
      final IContextSnapshot overridden, final IContextSnapshot overriding) {
    final Map<Class<? extends IContextValue>, IContextValue> overriddenMap =
        overridden.getContextValues();
    final Map<Class<? extends IContextValue>, IContextValue> overridingMap =
        overriding.getContextValues();

    // These null checks run after getContextValues has been called on both arguments, so null
    // snapshots themselves are not accepted.
    if (overriddenMap == null) {
      return overriding;
    }
    if (overridingMap == null) {
      return overridden;
    }
    return new ContextSnapshot(mergeIntersectable(overriddenMap, overridingMap));
  }

  /**
   * Add to the given <code>contextMap</code> the <code>value</code> associated to the <code>
   * contextType</code>. It there is already an entry in the <code>
   * existingValues</code> then they are intersected (if possible).
   *
   * @param contextType The interface of the <code>IContextValue</code> added
   * @param value The context to add (or the intersection with <code>existingValues</code>)
   * @param contextMap The Map to which <code>value</code> is added
   * @param existingValues The values already defined
   * @param <K> The class type of the context key
   * @param <V> The class type of the context value
   */
  public static <K, V> void addToContext(
      final K contextType,
      final V value,
      final Map<K, V> contextMap,
      final Map<K, V> existingValues) {
    V existingValue;
    // A null value keeps the existing entry. With no existing entry, the else branch stores null
    // under the key.
    if (value == null && (existingValue = existingValues.get(contextType)) != null) {
      contextMap.put(contextType, existingValue);
    } else {
      V existingValue1;
      // An existing value is intersected only when the new value is IIntersectable. Otherwise the
      // new value replaces it.
      if (value instanceof IIntersectable && (existingValue1 = existingValues.get(contextType)) != null) {
        contextMap.put(contextType, (V) ((IIntersectable) value).intersect(existingValue1));
      } else {
        contextMap.put(contextType, value);
      }
    }
  }

  /**
   * The overriding entries win, or are intersected with the overridden ones. Neither argument map
   * is modified.
   */
  public static <K, V> Map<K, V> mergeIntersectable(
      final Map<K, V> overridden, final Map<K, V> overriding) {
    assert overridden != null && overriding != null;

    /* Copy the current Context map so that the given one is left unchanged */
    final Map<K, V> result = new HashMap<>(overridden);
    for (final Map.Entry<K, V> entry : overriding.entrySet()) {
      final K key = entry.getKey();
      final V toPut = entry.getValue();
      // The same map is passed as both target and source, so each key is checked against the value
      // already merged in result.
      addToContext(key, toPut, result, result);
    }
    return result;
  }

  /**
   * Merge 2 context maps and check that the values are equals when maps overrides.
   *
   * @param overridden A map
   * @param overriding A map which override values contained in <code>overriden</code>
   * @param <K> The class type of the context key
   * @param <V> The class type of the context value
   * @return mergedMap see {@link #intersectMap(Map, Map, boolean)}. The resulted map contains
   *     values of all maps. If two values are equal for the same key then the resulted map will
   *     keep only the <code>overriding</code> one
   */
  public static <K, V> Map<K, V> intersectMap(
      final Map<K, V> overridden, final Map<K, V> overriding) {
    return intersectMap(overridden, overriding, true);
  }

  /**
   * Merge 2 context maps and check that the values are equals when maps overrides.
   *
   * @param overridden A map
   * @param overriding A map which override values contained in <code>overriden</code>
   * @param allowOverride Whether different values for the same context key are allowed.
   * @param <K> The class type of the context key
   * @param <V> The class type of the context value
   * @return mergedMap The resulted map contains values of all maps. If two values are equal for the
   *     same key then the resulted map will keep only the <code>overriding</code> one.
   * @throws IxdaRoRuntimeException Thrown when there is a override and the 2 values are
   *     different
   */
  public static <K, V> Map<K, V> intersectMap(
      final Map<K, V> overridden, final Map<K, V> overriding, final boolean allowOverride)
      throws IxdaRoRuntimeException {
    assert overridden != null;
    assert overriding != null;

    // Inserting overriding second makes its values win for shared keys. For example, {A:1} and
    // {A:2,B:3} give {A:2,B:3}.
    final Map<K, V> result = new HashMap<>();
    result.putAll(overridden);
    result.putAll(overriding);

    if (!allowOverride) {
      final Set<K> intersections = new HashSet<>(overridden.keySet());
      intersections.retainAll(overriding.keySet());

      for (final K key : intersections) {
        final V overriddenValue = overridden.get(key);
        final V overridingValue = overriding.get(key);

        // A null overridden value for a shared key throws a NullPointerException here instead of
        // the intended exception.
        if (!overriddenValue.equals(overridingValue)) {
          throw new IxdaRoRuntimeException(
              "values are not the same :"
                  + overriddenValue
                  + " remote "
                  + overridingValue
                  + " local");
        }
      }
    }
    return result;
  }

  /**
   * Build a snapshot from the user context adding the context values specified.
   *
   * @param context The context on which one we retrieve user snapshot
   * @param additionalContextValues List of context value to add
   * @return A snapshot. The snapshot may be the same "instance" as the {@link
   *     IContext#getAllUser()} if no additional context value has to be added
   */
  public static IContextSnapshot buildSnapshotFromUserContext(
      final IContext context, final List<Class<? extends IContextValue>> additionalContextValues) {
    final IContextSnapshot userContextSnapshot = context.getAllUser();
    // Under local-access restriction no extra values are added, and the user snapshot instance
    // itself is returned.
    if (context.isRestrictedToLocalAccess() || additionalContextValues.isEmpty()) {
      return userContextSnapshot;
    }

    // add additional ContextValues not already defined in the user snapshot
    Map<Class<? extends IContextValue>, IContextValue> additionalEntries = null;
    for (final Class<? extends IContextValue> contextValue : additionalContextValues) {
      final IContextValue userContextValue = userContextSnapshot.get(contextValue);
      // Only types absent from the user snapshot are looked up on the full context, so user values
      // are never replaced.
      if (userContextValue == null) {
        final IContextValue value = context.get(contextValue);
        if (value != null) {
          if (additionalEntries == null) {
            additionalEntries = new HashMap<>();
          }
          additionalEntries.put(contextValue, value);
        }
      }
    }

    if (additionalEntries == null) {
      return userContextSnapshot;
    } else {
      // User entries are put last, so any key in both maps keeps the user value.
      additionalEntries.putAll(userContextSnapshot.getContextValues());
      return new ContextSnapshot(additionalEntries);
    }
  }

  /**
   * Get the first {@link IContextValue} contained in the given list.
   *
   * @param values A list of {@link IContextValue}to parse
   * @param contextType The class of the {@link IContextValue} to retrieve
   * @param <T> the type of the context value to retrieve
   * @return The first {@link IContextValue} contained in the list, matching the specified class
   */
  @SuppressWarnings("unchecked")
  public static <T extends IContextValue> T getContextValue(
      final List<? extends IContextValue> values, final Class<T> contextType) {
    if (null == values) {
      return null;
    }

    T context = null;

    for (final IContextValue contextCandidate : values) {
      // The match is exact on the interface, not assignability. A subtype interface does not match
      // its parent.
      if (contextCandidate.getContextInterface().equals(contextType)) {
        context = (T) contextCandidate;
        break;
      }
    }

    return context;
  }

  /**
   * Get the index of a the first {@link IContextValue} contained in the list <code>values</code>.
   *
   * @param values A list of {@link IContextValue}to parse
   * @param contextType The class of the {@link IContextValue} to retrieve
   * @return the index of the {@link IContextValue} contained in the list, matching the specified
   *     class
   */
  public static int getContextValueIndex(
      final List<? extends IContextValue> values,
      final Class<? extends IContextValue> contextType) {
    int i = 0;
    // A null list throws here, unlike getContextValue, which returns null for a null list.
    for (final IContextValue context : values) {
      if (context.getContextInterface().equals(contextType)) {
        return i;
      }
      i++;
    }
    return -1;
  }

  /**
   * Convert the context values of the <code>contextMap</code parameter to String array.
   *
   * @param contextMap A context map
   * @return The context in an {@link String array}. Each index of the array will be: <code>
   *    "contextvalue_interface_simplename" + ": " + contextvalue_toString()</code>
   */
  public static String[] contextValuesToStrings(
      final Map<Class<? extends IContextValue>, IContextValue> contextMap) {
    if (contextMap == null) {
      return new String[0];
    }
    final String[] stringifiedValues = new String[contextMap.size()];
    int i = 0;
    for (final Entry<Class<? extends IContextValue>, IContextValue> entry : contextMap.entrySet()) {
      final Class<? extends IContextValue> intf = entry.getKey();
      final IContextValue context = entry.getValue();

      // The array follows the map's iteration order. For a HashMap that order is unspecified.
      stringifiedValues[i++] =
          intf.getSimpleName() + ": " + ((context == null) ? "null" : context.toString());
    }
    return stringifiedValues;
  }

  /**
   * Try getting a context from its class. If none is defined or accessible, the result is null.
   *
   * @param context The context to fetch data from
   * @param clazz The type of the {@link IContextValue} to retrieve
   * @param <T> the type of the context value to retrieve
   * @return The context or <code>null</code> if the context has not been defined or is not accessible
   */
  @Nullable
  public static <T extends IContextValue> T tryGetContext(
      final IContextValueStore context, final Class<? extends T> clazz) {
    // Only a restriction failure is mapped to null. Any other exception from get propagates.
    try {
      return context.get(clazz);
    } catch (UserContextRestrictionException e) {
      return null;
    }
  }
}
