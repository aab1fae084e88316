package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperLevelsAt;
import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperMeasureToAggregateAbove;
import com.ixdaro.activepivot.copper.api.CopperParentValueMeasure;
import com.ixdaro.activepivot.copper.api.CopperTypableMeasure;
import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.operation.operator.Operators;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToBooleanUnaryOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToDoubleUnaryOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToFloatUnaryOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToIntUnaryOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToLongUnaryOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToObjectUnaryOperator;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelCondition;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializablePredicate;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;
import com.ixdaro.tech.core.api.function.SerializableToFloatFunction;
import com.ixdaro.tech.core.api.function.SerializableToIntFunction;
import com.ixdaro.tech.core.api.function.SerializableToLongFunction;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * Superclass of all {@link CopperMeasure} implementations.
 */
public abstract class BaseCopperMeasure implements IInternalCopperMeasure, CopperMeasure {

  /**
   * The {@link MeasureMetadata} of the measure.
   */
  protected final MeasureMetadata metadata;

  /**
   * The generated name of the measure.
   */
  protected String defaultName;

  /**
   * The {@link ContinuousQueryHandlerParameters} of the measure.
   */
  @Getter
  protected final ContinuousQueryHandlerParameters continuousQueryHandlerParameters;

  /**
   * The measures the current measure derives from.
   */
  protected final List<IInternalCopperMeasure> dependencies;

  /**
   * Base constructor called by subclasses.
   *
   * @param dependencies the list of dependencies of the measure
   * @param metadata the measure metadata, or {@code null} for default metadata
   * @param continuousQueryHandlerParameters the continuous query handler parameters, or
   *        {@code null} for the default settings
   */
  protected BaseCopperMeasure(
      final List<IInternalCopperMeasure> dependencies,
      final MeasureMetadata metadata,
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    // A null metadata is replaced here so getName, as and the other with-methods can dereference
    // it without a null check.
    this.metadata = metadata == null ? new MeasureMetadata() : metadata;
    this.dependencies = dependencies;
    // Null falls back to the default settings, so the getter never returns null for an instance
    // built through this constructor.
    this.continuousQueryHandlerParameters =
        continuousQueryHandlerParameters == null
            ? ContinuousQueryHandlerParameters.defaultSettings()
            : continuousQueryHandlerParameters;
  }

  /**
   * Factory method to create an instance of the measure which state is copied from the current one,
   * except for the {@link MeasureMetadata} which is set to the given {@code metadata}.
   * Subclasses must return an instance of themselves in this method.
   *
   * @param metadata the {@link MeasureMetadata} of the new instance
   * @return an instance of the current subclass
   */
  protected abstract BaseCopperMeasure createNewInstance(final MeasureMetadata metadata);

  /**
   * Factory method to create an instance of the measure which state is copied from the current one,
   * except for the {@link ContinuousQueryHandlerParameters} which is set to the given
   * {@code continuousQueryHandlerParameters}.
   *
   * @param continuousQueryHandlerParameters the {@link ContinuousQueryHandlerParameters} of the new instance
   * @return an instance of the current subclass
   */
  public abstract BaseCopperMeasure createNewInstance(
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters);

  @Override
  public MeasureMetadata getMetadata() {
    return metadata;
  }

  @Override
  public String getName() {
    // A user-given name wins; otherwise the name set by the factory's bootstrap is used, which
    // stays null until bootstrap has run.
    return metadata.isUserSpecified(MeasureMetadata.UserSpecific.NAME)
        ? metadata.getName()
        : defaultName;
  }

  /**
   * Registers this very instance in the context and returns it unchanged, so the call can be
   * chained; the context must be an IInternalCopperContext or the cast fails.
   */
  @Override
  public final CopperMeasure publish(final ICopperContext context) {
    ((IInternalCopperContext) context).publish(this);
    return this;
  }

  @Override
  public List<IInternalCopperMeasure> getDependencies() {
    return dependencies;
  }

  @Override
  public CopperMeasureToAggregateAbove per(final CopperLevel... levels) {
    // Each level must be an IInternalCopperLevel; any other CopperLevel implementation fails the
    // cast. Level order is kept in the identifier list.
    final List<LevelIdentifier> list = Arrays.stream(levels)
            .map(l -> ((IInternalCopperLevel) l).getIdentifier()).toList();
    return new CopperMeasureToAggregateAboveBuilder(this, list);
  }

  @Override
  public CopperMeasureToAggregateAbove per(final LevelIdentifier... levels) {
    return new CopperMeasureToAggregateAboveBuilder(this, Arrays.stream(levels).toList());
  }

  @Override
  public CopperTypableMeasure plus(final CopperMeasure other) {
    // The receiver is the left operand and other the right, so operand order matters for minus and
    // divide. The result uses default continuous query settings, not this measure's.
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        Operators.BinaryOperator.PLUS,
        Arrays.asList(this, (IInternalCopperMeasure) other),
        null
    );
  }

  @Override
  public CopperTypableMeasure minus(final CopperMeasure other) {
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        Operators.BinaryOperator.MINUS,
        Arrays.asList(this, (IInternalCopperMeasure) other),
        null
    );
  }

  @Override
  public CopperTypableMeasure divide(final CopperMeasure other) {
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        Operators.BinaryOperator.DIVIDE,
        Arrays.asList(this, (IInternalCopperMeasure) other),
        null
    );
  }

  @Override
  public CopperTypableMeasure multiply(final CopperMeasure other) {
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        Operators.BinaryOperator.MULTIPLY,
        Arrays.asList(this, (IInternalCopperMeasure) other),
        null
    );
  }

  @Override
  public CopperMeasure map(
      final SerializableBiConsumer<IArrayReader, IWritableCell> mapper,
      final String type) {
    // The type string is validated before the measure is built, so a bad type fails at definition
    // time rather than at query time.
    final int intType;
    try {
      intType = LiteralType.checkAndGetType(type).getType();
    } catch (final RuntimeException e) {
      // Any parsing failure is rewrapped as a user error, keeping the original message and cause.
      throw new UserErrorException(e.getMessage(), e);
    }
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        new ToObjectUnaryOperator(mapper, intType),
        Collections.singletonList(this),
        null
    );
  }

  @Override
  public CopperMeasure mapToInt(
      final SerializableToIntFunction<IArrayReader> mapper
  ) {
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        new ToIntUnaryOperator(mapper),
        Collections.singletonList(this),
        null
    );
  }

  @Override
  public CopperMeasure mapToLong(
      final SerializableToLongFunction<IArrayReader> mapper
  ) {
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        new ToLongUnaryOperator(mapper),
        Collections.singletonList(this),
        null
    );
  }

  @Override
  public CopperMeasure mapToFloat(
      final SerializableToFloatFunction<IArrayReader> mapper
  ) {
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        new ToFloatUnaryOperator(mapper),
        Collections.singletonList(this),
        null
    );
  }

  @Override
  public CopperMeasure mapToDouble(
      final SerializableToDoubleFunction<IArrayReader> mapper
  ) {
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        new ToDoubleUnaryOperator(mapper),
        Collections.singletonList(this),
        null
    );
  }

  @Override
  public CopperMeasure mapToBoolean(
      final SerializablePredicate<IArrayReader> predicate
  ) {
    return CalculatedMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        new ToBooleanUnaryOperator(predicate),
        Collections.singletonList(this),
        null
    );
  }

  @Override
  public CopperMeasure shift(
      final CopperLevelsAt shiftOperation,
      final CopperLevelsAt... shiftOperations) {
    // The first operation is a separate parameter so at least one shift is always given; it stays
    // first, followed by the varargs in order.
    final List<CopperLevelsAt> operationList = new ArrayList<>();
    operationList.add(shiftOperation);
    operationList.addAll(Arrays.asList(shiftOperations));

    return ShiftMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        this,
        operationList
    );
  }

  @Override
  public CopperMeasure filter(final CopperLevelCondition condition) {
    return LevelFilteringMeasure.Factory.INSTANCE.create(
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        this,
        condition
    );
  }

  @Override
  public CopperMeasure totalOn(final CopperHierarchy... hierarchies) {
    // Integer.MAX_VALUE as the degree asks for a drill-up through every level of each hierarchy,
    // i.e. the total, unlike parentValueOn which takes an explicit degree.
    final List<IPair<IInternalCopperHierarchy, Integer>> hierarchiesAndDegrees =
        new ArrayList<>(hierarchies.length);
    // An empty hierarchies array gives an empty list, which is still passed on to the drill-up
    // factory.
    Arrays.stream(hierarchies)
        .map(hierarchy -> (IInternalCopperHierarchy) hierarchy)
        .map(hierarchy -> new Pair<>(hierarchy, Integer.MAX_VALUE))
        .forEach(hierarchiesAndDegrees::add);
    return DrillupMeasure.Factory.INSTANCE.create(
        this,
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        hierarchiesAndDegrees,
        false
    );
  }

  @Override
  public CopperMeasure grandTotalExcluding(final CopperHierarchy... hierarchies) {
    final List<IInternalCopperHierarchy> marginalizedHierarchies =
        new ArrayList<>(hierarchies.length);
    Arrays.stream(hierarchies).map(IInternalCopperHierarchy.class::cast).forEach(marginalizedHierarchies::add);

    // All hierarchies are grouped into one set entry, so they are marginalized together rather
    // than one at a time.
    return MarginalDrillupMeasure.Factory.INSTANCE.create(
        this,
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        Collections.singleton(marginalizedHierarchies)
    );
  }

  @Override
  public CopperParentValueMeasure parentValueOn(final CopperHierarchy hierarchy, final int degree) {
    return DrillupMeasure.Factory.INSTANCE.create(
        this,
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        (IInternalCopperHierarchy) hierarchy,
        degree,
        false
    );
  }

  @Override
  public CopperMeasure as(final String name) {
    // The metadata is cloned before changing it so this measure stays unchanged; createFrom in the
    // factory rejects reuse of the same metadata instance.
    final MeasureMetadata newMetadata = metadata.clone();
    newMetadata.setName(name);
    return createNewInstance(newMetadata);
  }

  @Override
  public CopperMeasure withinFolder(final String folder) {
    final MeasureMetadata newMetadata = metadata.clone();
    newMetadata.setFolder(folder);
    return createNewInstance(newMetadata);
  }

  @Override
  public CopperMeasure isVisible(final boolean visible) {
    final MeasureMetadata newMetadata = metadata.clone();
    newMetadata.setVisible(visible);
    return createNewInstance(newMetadata);
  }

  @Override
  public CopperMeasure withFormatter(final String formatter) {
    final MeasureMetadata newMetadata = metadata.clone();
    newMetadata.setFormatter(formatter);
    return createNewInstance(newMetadata);
  }

  @Override
  public CopperMeasure withMeasureGroup(final String measureGroup) {
    final MeasureMetadata newMetadata = metadata.clone();
    newMetadata.setMeasureGroup(measureGroup);
    return createNewInstance(newMetadata);
  }

  @Override
  public CopperMeasure withDescription(final String description) {
    final MeasureMetadata newMetadata = metadata.clone();
    newMetadata.setDescription(description);
    return createNewInstance(newMetadata);
  }

  @Override
  public CopperMeasure withXmlaAggregator(final int aggregator) {
    final MeasureMetadata newMetadata = metadata.clone();
    newMetadata.setXmlaAggregator(aggregator);
    return createNewInstance(newMetadata);
  }

  @Override
  public String toString() {
    // The hash code is appended so two measures with the same names can still be told apart in
    // logs.
    return new ToStringBuilder(this)
        .append("defaultName", defaultName)
        .append("measureName", metadata.getName())
        .toString() + "@" + Integer.toHexString(hashCode());
  }

  /**
   * Initializes the codec that will encode and decode the properties of the measure
   * ({@code MeasureMetadata} instance and more), using its dependencies as underlying measures.
   *
   * @param context  the copper context
   * @return the initialized codec
   */
  public PropertiesCodec initializePropertiesCodec(final IInternalCopperContext context) {
    // Uses the measure's own dependencies as the underlying measures; the overloads let subclasses
    // encode a different set.
    return initializePropertiesCodec(context, dependencies);
  }

  /**
   * Initializes the codec that will encode and decode the properties of the measure
   * ({@code MeasureMetadata} instance and more).
   *
   * @param context  the copper context
   * @param underlyingMeasures the underlying measures of the measure to encode
   * @return the initialized codec
   */
  public PropertiesCodec initializePropertiesCodec(
      final IInternalCopperContext context,
      final IInternalCopperMeasure... underlyingMeasures) {
    return initializePropertiesCodec(context, Arrays.asList(underlyingMeasures));
  }

  /**
   * Initializes the codec that will encode and decode the properties of the measure
   * ({@code MeasureMetadata} instance and more).
   *
   * @param context  the copper context
   * @param underlyingMeasures the underlying measures of the measure to encode
   * @return the initialized codec
   */
  public PropertiesCodec initializePropertiesCodec(
      final IInternalCopperContext context,
      final List<IInternalCopperMeasure> underlyingMeasures) {
    // The codec is built from the continuous query settings and the underlying measures, then
    // their names, as resolved in the context, are written into it.
    final PropertiesCodec codec = ContextUtils.createPropertiesFromUnderlying(
        context,
        continuousQueryHandlerParameters,
        underlyingMeasures
    );
    return codec.writeUnderlyingMeasures(ContextUtils.getMeasureNames(underlyingMeasures, context));
  }

  /**
   * Base factory of {@link BaseCopperMeasure} instances.
   * Bootstrapping adds the default name specific to the current measure type into the measure.
   *
   * @param <T> the type of measure created by the factory
   */
  public abstract static class BaseCopperMeasureFactory<T extends BaseCopperMeasure> implements
      IMeasureFactory<T> {

    /**
     * {@inheritDoc}
     * <p>
     * The default name of the measure is created, sanitized and set into the given measure.
     * </p>
     *
     * @param measure the measure to bootstrap
     * @return the bootstrapped measure
     */
    @Override
    public T bootstrap(final T measure) {
      // The name is sanitized before it is stored, so a comma never reaches defaultName through
      // bootstrap.
      measure.defaultName = sanitizeMeasureName(createDefaultName(measure));
      return measure;
    }

    /**
     * Removes the forbidden letters from the measure name.
     * <ul>
     *   <li>comma '<tt>,</tt>' replaced by semicolon '<tt>;</tt>'</li>
     * </ul>
     *
     * @param name the name to sanitize
     * @return the sanitized name
     */
    private String sanitizeMeasureName(final String name) {
      // Every comma becomes a semicolon, e.g. "a,b,c" becomes "a;b;c". replaceAll takes a regex,
      // but a comma has no special meaning there.
      return name.replaceAll(",", ";");
    }

    @Override
    public T createFrom(final T measure, final MeasureMetadata metadata) {
      // Compares by identity: passing the very same metadata instance would let the two measures
      // share and mutate one object.
      if (measure.getMetadata() == metadata) {
        throw new IllegalArgumentException(
            "Creating a new measure from an other one should be done with an new instance of " +
                MeasureMetadata.class.getSimpleName()
        );
      }
      return this.createFromSafely(measure, metadata);
    }

    /**
     * Instantiates a new measure from the given one and assigns the given {@link MeasureMetadata}
     * to it.
     * There is no check on the given measure and metadata.
     *
     * @param measure the measure from which to instantiate
     * @param metadata the metadata of the new measure
     * @return the new measure
     */
    protected abstract T createFromSafely(final T measure, final MeasureMetadata metadata);
  }
}
