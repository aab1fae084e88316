package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperStoreLookup;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToBooleanRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToDoubleRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToFloatRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToIntRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToLongRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToObjectRecordMapOperator;
import com.ixdaro.activepivot.core.intf.api.copper.CopperElement;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializablePredicate;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;
import com.ixdaro.tech.core.api.function.SerializableToFloatFunction;
import com.ixdaro.tech.core.api.function.SerializableToIntFunction;
import com.ixdaro.tech.core.api.function.SerializableToLongFunction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This is a holder for the two builder steps. The chain is AddingElements (withMapping, then
 * valueOf or valuesOf) followed by CombiningFields (map or mapToX).
 */
public class InternalCopperStoreLookUpBuilder implements CopperStoreLookup.CopperStoreLookUpBuilder {

  // Class cannot be instantiated
  private InternalCopperStoreLookUpBuilder() {}

  /**
   * First step of the {@link CopperStoreLookup} creation pattern. Used by Copper to declares the
   * columns (example: TenorsCurve, TradesDate...) it wants to "store lookup" to retrieve the
   * correct rows to process.
   */
  public static class InternalCopperStoreLookUpBuilderAddingElements
      implements CopperStoreLookup.CopperStoreLookUpBuilderAddingElements {

    /** Name of the related Store. */
    final String storeName;

    /** Contains a mapping between stores fields and the value to use. */
    final Map<String, CopperMeasure> measureMapping;

    /**
     * These are store key fields that are matched against a level's member in the queried
     * location.
     */
    final Map<String, IInternalCopperLevel> levelMapping;

    /**
     * These are store key fields that are matched against a hierarchy's member in the queried
     * location.
     */
    final Map<String, IInternalCopperHierarchy> hierarchyMapping;

    /**
     * Default constructor.
     *
     * @param storeName name of the related Store.
     */
    public InternalCopperStoreLookUpBuilderAddingElements(final String storeName) {
      // The builder starts with empty mappings. Each withMapping call adds exactly one field.
      this.storeName = storeName;
      this.measureMapping = new HashMap<>();
      this.levelMapping = new HashMap<>();
      this.hierarchyMapping = new HashMap<>();
    }

    /**
     * Private constructor for Builder pattern.
     *
     * @param storeName name of the related Store.
     * @param levelMapping mapping fields to levels.
     * @param hierarchyMapping mapping fields to hierarchies.
     * @param measureMapping mapping fields to measures.
     */
    private InternalCopperStoreLookUpBuilderAddingElements(
        final String storeName,
        final Map<String, IInternalCopperLevel> levelMapping,
        final Map<String, IInternalCopperHierarchy> hierarchyMapping,
        final Map<String, CopperMeasure> measureMapping) {
      // The maps are stored by reference. Callers pass freshly copied maps for the part that
      // changed.
      this.storeName = storeName;
      this.measureMapping = measureMapping;
      this.levelMapping = levelMapping;
      this.hierarchyMapping = hierarchyMapping;
    }

    @Override
    public InternalCopperStoreLookUpBuilderAddingElements withMapping(
        final String keyField, final CopperElement element) {
      // A field can be bound to only one element: a measure, a level or a hierarchy. Binding it a
      // second time fails here, whatever kind the first binding used.
      if (measureMapping.containsKey(keyField)
          || levelMapping.containsKey(keyField)
          || hierarchyMapping.containsKey(keyField)) {
        throw new ConfigurationException(
            "Trying to define a Store LookUp using the same field twice.",
            "Please remove one of the two uses.");
      }

      // Each call copies only the map it changes and returns a new builder, leaving this one as it
      // was. The unchanged maps are shared between the old and the new builder, so nothing should
      // change them in place.
      if (element instanceof CopperMeasure) {
        final CopperMeasure copperMeasure = (CopperMeasure) element;
        final Map<String, CopperMeasure> copyMeasureMapping = new HashMap<>(this.measureMapping);
        copyMeasureMapping.put(keyField, copperMeasure);
        return new InternalCopperStoreLookUpBuilderAddingElements(
            this.storeName, this.levelMapping, this.hierarchyMapping, copyMeasureMapping);
      } else if (element instanceof CopperLevel) {
        final CopperLevel copperLevel = (CopperLevel) element;
        final Map<String, IInternalCopperLevel> copyLevelMapping = new HashMap<>(this.levelMapping);
        // The cast assumes every CopperLevel passed in also implements IInternalCopperLevel. Any
        // other implementation throws ClassCastException here.
        copyLevelMapping.put(keyField, (IInternalCopperLevel) copperLevel);
        return new InternalCopperStoreLookUpBuilderAddingElements(
            this.storeName, copyLevelMapping, this.hierarchyMapping, this.measureMapping);
      } else {
        // Only measures and levels are accepted through this overload. A hierarchy passed as a
        // plain CopperElement ends up here unless it is also a CopperLevel or a CopperMeasure. A
        // null element fails with NullPointerException when its class name is read.
        throw new IllegalArgumentException(
            "The StoreLookupMeasure does not support mapping a key field of the selected store to an instance of "
                + element.getClass().getSimpleName());
      }
    }

    @Override
    public CopperStoreLookup.CopperStoreLookUpBuilderAddingElements withMapping(
        final String keyField, final CopperHierarchy hierarchy) {
      if (measureMapping.containsKey(keyField)
          || levelMapping.containsKey(keyField)
          || hierarchyMapping.containsKey(keyField)) {
        throw new ConfigurationException(
            "Trying to define a Store LookUp using the same field twice.",
            "Please remove one of the two uses.");
      }
      final Map<String, IInternalCopperHierarchy> copyHierarchyMapping =
          new HashMap<>(this.hierarchyMapping);
      // The cast assumes every CopperHierarchy passed in also implements IInternalCopperHierarchy.
      // Any other implementation throws ClassCastException here.
      copyHierarchyMapping.put(keyField, (IInternalCopperHierarchy) hierarchy);
      return new InternalCopperStoreLookUpBuilderAddingElements(
          this.storeName, this.levelMapping, copyHierarchyMapping, this.measureMapping);
    }

    /**
     * This is the single-field form. It reads the field value as it is, with no post-processing
     * operator and no measure metadata, unlike the map variants of the combining step.
     */
    @Override
    public CopperStoreLookup valueOf(final FieldPath field) {
      // Get the measures to be used as dependencies
      final List<IInternalCopperMeasure> dependencies =
          InternalCopperStoreLookUpBuilder.extractDependencies(this.measureMapping);
      // Build and return the measure
      return StoreLookupMeasure.Factory.INSTANCE.create(
          dependencies,
          null /* Measure Metadata, not needed */,
          ContinuousQueryHandlerParameters.defaultSettings(),
          this.storeName,
          Collections.singletonList(field),
          this.levelMapping,
          this.hierarchyMapping,
          extractDependenciesIndex(measureMapping, dependencies),
          Map.of(),
          null /* Post Processor, not needed */,
          false);
    }

    @Override
    public CopperStoreLookup.CopperStoreLookUpBuilderCombiningFields valuesOf(
        final FieldPath... fields) {
      // The builder maps are passed by reference, not copied. The combining step depends on them
      // staying unchanged, which holds because the adding step only ever replaces its maps with
      // new copies.
      return new InternalCopperStoreLookUpBuilderCombiningFields(
          this.storeName,
          this.levelMapping,
          this.hierarchyMapping,
          this.measureMapping,
          Arrays.asList(fields));
    }
  }

  /**
   * Extract the {@link IInternalCopperMeasure} from a Map whose values are {@link CopperMeasure}.
   *
   * @param mapping measure mapping.
   * @return a list of measures.
   */
  static List<IInternalCopperMeasure> extractDependencies(final Map<String, CopperMeasure> mapping) {
    // Duplicates are removed, so two fields mapped to the same measure share one dependency. With
    // {"a": m1, "b": m1, "c": m2} the list is [m1, m2], and extractDependenciesIndex gives {"a":
    // 0, "b": 0, "c": 1}.
    return mapping.values().stream()
        .map(IInternalCopperMeasure.class::cast)
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Retrieve the index of each underlying measure in the mapping, for each field used by this
   * measure. <br>
   * Eg. if fields to measures is: <br>
   * {"holding": measureOne, "buy_sell": measureTwo} <br>
   * And input dependencies are: [measureTwo, measureOne, measureThree] <br>
   * The expected output is: <br>
   * {"holding": 1, "buy_sell": 0}
   *
   * @param fieldsToMeasuresMapping map of fields to dependencies.
   * @param dependencies list of dependencies.
   * @return map of fields to dependencies' indexes.
   */
  static Map<String, Integer> extractDependenciesIndex(
      final Map<String, CopperMeasure> fieldsToMeasuresMapping,
      final List<IInternalCopperMeasure> dependencies) {
    // The keys come from a Map, so they are already unique and toMap cannot hit a duplicate key.
    // The indexes depend on the order of the list passed in, so that same list must be passed to
    // the factory as the dependencies.
    final Map<String, Integer> dependenciesIndex =
        fieldsToMeasuresMapping.entrySet().stream()
            .distinct()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> dependencies.indexOf((IInternalCopperMeasure) entry.getValue())));
    // Each index comes from indexOf on the deduplicated dependency list, so -1 means a mapped
    // measure is missing from it. With mapping {"holding": m1} and dependencies [m2], "holding"
    // maps to -1 and this check rejects the mapping.
    if (dependenciesIndex.containsValue(-1)) {
      throw new IllegalArgumentException(
          "Trying to initialize a "
              + StoreLookupMeasure.class.getSimpleName()
              + " with the following fields to measures mapping: "
              + fieldsToMeasuresMapping
              + " but one of these measures could not be found in the underlying measures: "
              + dependencies);
    }
    return dependenciesIndex;
  }

  /**
   * Second step of the {@link CopperStoreLookup} creation pattern. Used by Copper to declares How
   * it wants to use the "store lookups" to retrieve the correct rows to process.
   */
  public static class InternalCopperStoreLookUpBuilderCombiningFields
      implements CopperStoreLookup.CopperStoreLookUpBuilderCombiningFields {

    /** Name of the related Store. */
    final String storeName;

    /** Contains a mapping between stores fields and the value to use. */
    final Map<String, CopperMeasure> measureMapping;

    final Map<String, IInternalCopperLevel> levelMapping;

    final Map<String, IInternalCopperHierarchy> hierarchyMapping;

    /**
     * These are the store fields read for each matching row, in the order they are given to the
     * terminate function.
     */
    final List<FieldPath> fieldsToRead;

    /**
     * Default constructor.
     *
     * @param storeName name of the related Store.
     * @param fieldsToRead name of fields in store.
     */
    public InternalCopperStoreLookUpBuilderCombiningFields(
        final String storeName,
        final Map<String, IInternalCopperLevel> levelMapping,
        final Map<String, IInternalCopperHierarchy> hierarchyMapping,
        final Map<String, CopperMeasure> measureMapping,
        final List<FieldPath> fieldsToRead) {
      this.storeName = storeName;
      this.levelMapping = levelMapping;
      this.hierarchyMapping = hierarchyMapping;
      this.measureMapping = measureMapping;
      this.fieldsToRead = fieldsToRead;
    }

    @Override
    public CopperStoreLookup map(
        final SerializableBiConsumer<IArrayReader, IWritableCell> terminateFunction,
        final String outputType) {
      // The output type is given as text and turned into a numeric type code. Any runtime failure
      // during parsing is rethrown as a UserErrorException that keeps the original message and
      // cause.
      int type;
      try {
        type = LiteralType.checkAndGetType(outputType).getType();
      } catch (RuntimeException e) {
        throw new UserErrorException(e.getMessage(), e);
      }
      return map(terminateFunction, type);
    }

    /**
     * The read fields are given to terminateFunction as an IArrayReader. The function writes its
     * result into the output cell, which has the given numeric type.
     */
    @Override
    public CopperStoreLookup map(
        final SerializableBiConsumer<IArrayReader, IWritableCell> terminateFunction,
        final int outputType) {
      // Get the measures to be used as dependencies
      final List<IInternalCopperMeasure> dependencies =
          InternalCopperStoreLookUpBuilder.extractDependencies(this.measureMapping);
      // Build and return the measure
      return StoreLookupMeasure.Factory.INSTANCE.create(
          dependencies,
          new MeasureMetadata(),
          ContinuousQueryHandlerParameters.defaultSettings(),
          this.storeName,
          this.fieldsToRead,
          this.levelMapping,
          this.hierarchyMapping,
          extractDependenciesIndex(measureMapping, dependencies),
          Map.of(),
          new ToObjectRecordMapOperator(terminateFunction, outputType),
          false);
    }

    /**
     * The mapToX variants differ only in the operator that turns the read fields into the typed
     * result. Everything else passed to the factory stays the same across them.
     */
    @Override
    public CopperStoreLookup mapToBoolean(
        final SerializablePredicate<IArrayReader> terminatePredicate) {
      // Get the measures to be used as dependencies
      final List<IInternalCopperMeasure> dependencies =
          InternalCopperStoreLookUpBuilder.extractDependencies(this.measureMapping);
      // Build and return the measure
      return StoreLookupMeasure.Factory.INSTANCE.create(
          dependencies,
          new MeasureMetadata(),
          ContinuousQueryHandlerParameters.defaultSettings(),
          this.storeName,
          this.fieldsToRead,
          this.levelMapping,
          this.hierarchyMapping,
          extractDependenciesIndex(measureMapping, dependencies),
          Map.of(),
          new ToBooleanRecordMapOperator(terminatePredicate),
          false);
    }

    @Override
    public CopperStoreLookup mapToInt(final SerializableToIntFunction<IArrayReader> terminateFn) {
      // Get the measures to be used as dependencies
      final List<IInternalCopperMeasure> dependencies =
          InternalCopperStoreLookUpBuilder.extractDependencies(this.measureMapping);
      // Build and return the measure
      return StoreLookupMeasure.Factory.INSTANCE.create(
          dependencies,
          new MeasureMetadata(),
          ContinuousQueryHandlerParameters.defaultSettings(),
          this.storeName,
          this.fieldsToRead,
          this.levelMapping,
          this.hierarchyMapping,
          extractDependenciesIndex(measureMapping, dependencies),
          Map.of(),
          new ToIntRecordMapOperator(terminateFn),
          false);
    }

    @Override
    public CopperStoreLookup mapToLong(final SerializableToLongFunction<IArrayReader> terminateFn) {
      // Get the measures to be used as dependencies
      final List<IInternalCopperMeasure> dependencies =
          InternalCopperStoreLookUpBuilder.extractDependencies(this.measureMapping);
      // Build and return the measure
      return StoreLookupMeasure.Factory.INSTANCE.create(
          dependencies,
          new MeasureMetadata(),
          ContinuousQueryHandlerParameters.defaultSettings(),
          this.storeName,
          this.fieldsToRead,
          this.levelMapping,
          this.hierarchyMapping,
          extractDependenciesIndex(measureMapping, dependencies),
          Map.of(),
          new ToLongRecordMapOperator(terminateFn),
          false);
    }

    @Override
    public CopperStoreLookup mapToFloat(
        final SerializableToFloatFunction<IArrayReader> terminateFn) {
      // Get the measures to be used as dependencies
      final List<IInternalCopperMeasure> dependencies =
          InternalCopperStoreLookUpBuilder.extractDependencies(this.measureMapping);
      // Build and return the measure
      return StoreLookupMeasure.Factory.INSTANCE.create(
          dependencies,
          new MeasureMetadata(),
          ContinuousQueryHandlerParameters.defaultSettings(),
          this.storeName,
          this.fieldsToRead,
          this.levelMapping,
          this.hierarchyMapping,
          extractDependenciesIndex(measureMapping, dependencies),
          Map.of(),
          new ToFloatRecordMapOperator(terminateFn),
          false);
    }

    @Override
    public CopperStoreLookup mapToDouble(
        final SerializableToDoubleFunction<IArrayReader> terminateFn) {
      // Get the measures to be used as dependencies
      final List<IInternalCopperMeasure> dependencies =
          InternalCopperStoreLookUpBuilder.extractDependencies(this.measureMapping);
      // Build and return the measure
      return StoreLookupMeasure.Factory.INSTANCE.create(
          dependencies,
          new MeasureMetadata(),
          ContinuousQueryHandlerParameters.defaultSettings(),
          this.storeName,
          this.fieldsToRead,
          this.levelMapping,
          this.hierarchyMapping,
          extractDependenciesIndex(measureMapping, dependencies),
          Map.of(),
          new ToDoubleRecordMapOperator(terminateFn),
          false);
    }
  }
}
