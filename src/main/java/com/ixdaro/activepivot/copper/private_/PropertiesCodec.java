package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownUnderlyingMeasureRuntimeException;
import com.ixdaro.tech.core.internal.collections.impl.ImmutableHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class to write into {@link Properties} instance involved in the serialisation and
 * de-serialisation of {@link MeasureSerializer serialised measures}.
 */
public class PropertiesCodec {

  /** Map of properties to read from. */
  protected final Properties target;

  /**
   * The codec writes straight into the given Properties, so later changes made through it show up
   * in the caller's instance.
   */
  public PropertiesCodec(Properties target) {
    this.target = target;
  }

  /**
   * Returns the {@link Properties} instance wrapper.
   *
   * @return Wrapped properties.
   */
  public Properties getTarget() {
    return this.target;
  }

  /**
   * Returns the {@link LevelIdentifier level} corresponding of the given key.
   *
   * @param key Key mapping the value containing the {@link LevelIdentifier level} to return.
   * @return The corresponding {@link LevelIdentifier level}.
   */
  public List<LevelIdentifier> readLevels(final String key) {
    // This returns the level coordinates only; use the overload taking a cube to resolve them into
    // level infos.
    return PostProcessorUtils.getLevels(this.target, key);
  }

  /**
   * Returns the {@link ILevelInfo levels} corresponding of the given key in the given cube.
   *
   * @param key Key mapping the value containing the {@link ILevelInfo levels} to return.
   * @param pivot Active pivot to load the {@link ILevelInfo levels} from.
   * @return The corresponding {@link ILevelInfo levels}.
   */
  public List<ILevelInfo> readLevels(final String key, final IActivePivot pivot) {
    return this.readLevels(key).stream()
        .map(coordinate -> HierarchiesUtil.getLevel(pivot, coordinate))
        .collect(Collectors.toList());
  }

  /**
   * Returns every underlying measure declared in the properties, resolved by the given provider.
   *
   * @param measuresProvider Provider used to validate the values and retrieve the corresponding
   *     {@link IMeasureMember measure}
   * @return The underlying {@link IMeasureMember measures}.
   */
  public List<IMeasureMember> readUnderlyingMeasures(final IMeasuresProvider measuresProvider) {
    final List<IMeasureMember> measures = new ArrayList<>();

    // Names come back in declaration order, and the first unknown name aborts the whole read.
    for (final String underlyingMeasureName : this.readUnderlyingMeasureNames()) {
      final IMeasureMember measure = measuresProvider.getMeasure(underlyingMeasureName);
      // A missing measure is reported together with every known measure name to help fix the
      // configuration.
      if (measure == null) {
        throw new UnknownUnderlyingMeasureRuntimeException(
            underlyingMeasureName,
            "The underlying measure '"
                + underlyingMeasureName
                + "' is unknown, please choose from: "
                + measuresProvider.getAllMeasureNames());
      }
      measures.add(measure);
    }
    return measures;
  }

  /**
   * Returns the name of every underlying measures declared by the {@link IInternalCopperMeasure
   * measure}.
   *
   * @return The name of every underlying measure.
   */
  public List<String> readUnderlyingMeasureNames() {
    final String underlyingMeasuresProperty = this.target.getProperty("underlyingMeasures");
    if (underlyingMeasuresProperty == null) {
      // An absent property gives an empty list, but an empty string still splits into one empty
      // name.
      return Collections.emptyList();
    }

    // Names are trimmed, so "a, b" and "a,b" read the same; this mirrors writeUnderlyingMeasures,
    // which joins with a bare comma.
    return Arrays.stream(underlyingMeasuresProperty.split(",")).map(String::trim).toList();
  }

  /**
   * Returns the {@link ICopperFunction function} corresponding to the given key.
   *
   * @param key Key mapping the value containing the {@link ICopperFunction function} to return.
   * @param pivot Active pivot to init the {@link ICopperFunction function} into.
   * @return The corresponding {@link ICopperFunction}.
   */
  public ICopperFunction readAndInitCopperFunction(final String key, IActivePivot pivot) {
    // The value is stored as an object, not a string property, so it is cast; a missing key gives
    // null and init then throws.
    ICopperFunction function = (ICopperFunction) this.target.get(key);
    function.init(pivot);
    return function;
  }

  /**
   * Adds a {link Object value} associated with the given {@link String key}.
   *
   * @param key Key to associate with the value.
   * @param value Value to associate with the key.
   * @return This
   */
  public PropertiesCodec write(final String key, final String value) {
    return writeObject(key, value);
  }

  /**
   * Adds a {link Object value} associated with the given key.
   *
   * @param key Key to associate with the value.
   * @param value Value to associate with the key.
   * @return This
   */
  public PropertiesCodec write(final Object key, final Object value) {
    return writeObject(key, value);
  }

  /**
   * Adds a {link Object value} associated with the given key.
   *
   * @param key Key to associate with the value.
   * @param value Value to associate with the key.
   * @return This
   */
  protected PropertiesCodec writeObject(final Object key, final Object value)
      throws IllegalArgumentException {
    // Null values are skipped and never remove an existing entry.
    if (value != null) {
      // The new value is put in before the conflict check, so when the check throws the new value
      // has already replaced the old one.
      final Object old = this.target.put(key, value);
      checkOldValue(key, value, old);
    }
    return this;
  }

  private static void checkOldValue(final Object key, final Object value, final Object old) {
    // Writing the same value twice is allowed; only a different value for an existing key is
    // rejected.
    if (old != null && !old.equals(value)) {
      throw new IllegalArgumentException(
          "Trying to replace the value '" + old + "' by '" + value + "' for the key '" + key + "'");
    }
  }

  /**
   * Adds the given {@link LevelIdentifier levels} with the given {@link String key}.
   *
   * @param key Key to use to store the given {@link LevelIdentifier levels}
   * @param levels Values to store in the wrapped {@link Properties}.
   * @return This
   */
  public PropertiesCodec writeLevels(final String key, final List<LevelIdentifier> levels) {
    // An empty level list writes nothing, leaving any earlier value in place.
    if (!levels.isEmpty()) {
      final Object oldValue = PostProcessorUtils.putLevels(this.target, key, levels);
      checkOldValue(key, levels, oldValue);
    }

    return this;
  }

  /**
   * Adds the given {@link Collection underlying measures}.
   *
   * @param underlyingMeasures Underlying measures to add to the properties of this tree.
   * @return This
   */
  public PropertiesCodec writeUnderlyingMeasures(final List<String> underlyingMeasures) {
    if (!underlyingMeasures.isEmpty()) {
      // A second call with a different list fails, because underlying measures are written once,
      // not appended.
      return write("underlyingMeasures", String.join(",", underlyingMeasures));
    }
    return this;
  }

  /**
   * Adds the given underlying measure.
   *
   * @param underlyingMeasure Underlying measure to add to the properties of this tree.
   * @return This
   */
  public PropertiesCodec writeUnderlyingMeasure(final String underlyingMeasure) {
    return this.writeUnderlyingMeasures(Collections.singletonList(underlyingMeasure));
  }

  /**
   * Add the given handler key to the {@link IInternalCopperMeasure measure}.
   *
   * @param keyCandidate Key of the handler that is to be added
   * @return This
   */
  public PropertiesCodec addContinuousQueryHandlerKey(final String keyCandidate) {
    return addContinuousQueryHandlerKeys(List.of(keyCandidate));
  }

  /**
   * Add the given handler keys to the {@link IInternalCopperMeasure measure}.
   *
   * @param handlersToAppend keys of the handlers that are to be added.
   * @return This
   */
  public PropertiesCodec addContinuousQueryHandlerKeys(
      final Collection<String> handlersToAppend) {
    if (handlersToAppend == null || handlersToAppend.isEmpty()) {
      return this;
    }

    // Unlike underlying measures, handler keys are not trimmed, so "a, b" reads as "a" and " b".
    final List<String> currentHandlers = Optional.ofNullable(
            target.getProperty("continuousQueryHandlerKeys"))
        .map(str -> Arrays.asList(str.split(",")))
        .orElseGet(Collections::emptyList);

    // This skips the rewrite when every key is already present, keeping the stored order
    // unchanged.
    if (currentHandlers.containsAll(handlersToAppend)) {
      return this;
    }

    // Existing keys keep their order and new ones are appended without duplicates, e.g. "a,b" plus
    // [b,c] gives "a,b,c".
    final String allHandlers = Stream.concat(currentHandlers.stream(), handlersToAppend.stream())
        .distinct()
        .collect(Collectors.joining(","));

    // setProperty overwrites the stored value directly, bypassing the conflict check that write
    // applies.
    this.target.setProperty("continuousQueryHandlerKeys", allHandlers);
    return this;
  }

  /**
   * Retrieves the keys of all the {@link IContinuousQueryHandler} defined in this node.
   *
   * @return The list of keys in this node. Can be empty
   */
  public List<String> readContinuousQueryHandlerKeys() {
    if (target == null) {
      return Collections.emptyList();
    }

    return Optional.ofNullable(
            target.getProperty("continuousQueryHandlerKeys"))
        .map(str -> Arrays.asList(str.split(",")))
        .orElseGet(Collections::emptyList);
  }

  /**
   * Adds the given aggregation function to the {@link IInternalCopperMeasure measure}.
   *
   * @param outputTypeString Name of the aggregator output type
   * @return This
   */
  public PropertiesCodec writeAggregationFunction(final String outputTypeString) {
    return this.write("aggregationFunction", getDefaultAggregationFunction(outputTypeString));
  }

  /**
   * Returns the default aggregation key matching this aggregation function plugin.
   *
   * @param outputTypeString Type to find the matching aggregation plugin for.
   * @return The key of the found pluging.
   */
  protected static String getDefaultAggregationFunction(String outputTypeString) {
    // Only these exact, case-sensitive names map to COPY; every other type, including null, falls
    // back to SUM.
    return ImmutableHashSet.of("string", "boolean", "Object").contains(outputTypeString)
        ? "COPY"
        : "SUM";
  }
}
