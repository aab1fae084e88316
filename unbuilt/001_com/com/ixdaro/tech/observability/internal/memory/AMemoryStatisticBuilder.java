/*
 * Collects a statistic's name, attributes, child statistics and memory footprint in mutable
 * fields, then transfers them to a fresh instance from createStatistic when build runs. Subclasses
 * only supply createStatistic; every other method is final and returns this for chaining. The
 * creator-class attribute, written by withCreatorClasses, is required by build and also becomes
 * the name when none was given. Children without a parent are attached to the built statistic,
 * while children that already have one keep it.
 */
package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.BooleanArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.BooleanStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.DoubleArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.DoubleStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.FloatArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.FloatStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.LongArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.LongStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.StringArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.StringStatisticAttribute;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base class for {@link IMemoryStatisticBuilder}s that, on {@link #build()}, sets the {@link
 * AMemoryStatistic#setParent(AMemoryStatistic)} of {@link #withChild(AMemoryStatistic) added
 * children} that have no parent yet.
 *
 * @param <StatisticT> type of the built statistic
 */
public abstract class AMemoryStatisticBuilder<StatisticT extends AMemoryStatistic>
    implements IMemoryStatisticBuilder {

  /**
   * Null until withName is called, or until a build without a name fills it from the creator-class
   * attribute.
   */
  private String name;
  /**
   * Keyed by attribute name; a later write under the same name replaces the earlier one, for every
   * withAttribute overload alike.
   */
  private final Map<String, IStatisticAttribute> attributes = HashMap.newHashMap(4);
  /**
   * Keeps insertion order and allows duplicates; this collection itself is what build hands to
   * setChildren.
   */
  private final Collection<AMemoryStatistic> children = new ArrayList<>(4);
  /**
   * Both footprints stay zero, which the interface documents as unknown, when withMemoryFootPrint
   * is never called.
   */
  private long offHeap = 0L;
  private long onHeap = 0L;

  /** Creates a builder with an empty memory footprint. */
  protected AMemoryStatisticBuilder() {}

  @Override
  public final StatisticT build() {
    // The creator-class attribute is the only mandatory input; without it build throws before
    // creating anything, and the message shows the name, or null if none was set.
    final IStatisticAttribute parentClass =
        this.attributes.get(MemoryStatisticConstants.ATTR_NAME_CREATOR_CLASS);
    if (parentClass == null) {
      throw new IxdaRoRuntimeException(
          "It is mandatory to add a parent class to statistic with name '" + this.name + "'");
    }
    // Example: withCreatorClasses(String.class) and no withName gives the name java.lang.String;
    // the field keeps this value, so a later build reuses it.
    if (this.name == null) {
      this.name = parentClass.asText();
    }

    // The fresh instance from the subclass receives both footprints, the name and this builder's
    // attribute map.
    StatisticT statistic = this.createStatistic();
    statistic.setShallowOffHeap(this.offHeap);
    statistic.setShallowOnHeap(this.onHeap);
    statistic.setName(this.name);
    statistic.setAttributes(this.attributes);

    // With no child added, setChildren is not called at all, so the statistic keeps whatever
    // children it starts with.
    if (this.children != null && !this.children.isEmpty()) {
      statistic.setChildren(this.children);
      this.children.forEach(
          child -> {
            // A child that already has a parent keeps it; only children without one are attached
            // to this new statistic.
            if (child.getParent() == null) {
              child.setParent(statistic);
            }
          });
    }
    return statistic;
  }

  /**
   * @return empty instance of the statistic to build
   */
  protected abstract StatisticT createStatistic();

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withName(String name) {
    this.name = name;
    return this;
  }

  /**
   * Class names are joined with commas in argument order, e.g. (String.class, Long.class) gives
   * java.lang.String,java.lang.Long, stored as one string attribute.
   */
  @Override
  public final AMemoryStatisticBuilder<StatisticT> withCreatorClasses(Class<?>... parentClass) {
    this.withAttribute(
        MemoryStatisticConstants.ATTR_NAME_CREATOR_CLASS,
        Arrays.stream(parentClass).map(Class::getName).collect(Collectors.joining(",")));
    return this;
  }

  /**
   * Parameters arrive offHeap first, onHeap second; a call replaces both earlier values.
   */
  @Override
  public final AMemoryStatisticBuilder<StatisticT> withMemoryFootPrint(long offHeap, long onHeap) {
    this.onHeap = onHeap;
    this.offHeap = offHeap;

    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withChild(AMemoryStatistic child) {
    this.children.add(child);
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withChildren(AMemoryStatistic... children) {
    if (children.length > 0) {
      Collections.addAll(this.children, children);
    }
    return this;
  }

  /**
   * Adds every element in the collection's iteration order, with no filtering of duplicates.
   */
  @Override
  public final AMemoryStatisticBuilder<StatisticT> withChildren(
      Collection<? extends AMemoryStatistic> children) {
    this.children.addAll(children);
    return this;
  }

  /**
   * Each typed overload wraps the value in the matching attribute class before storing it.
   */
  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, int value) {
    this.attributes.put(fieldName, new IntegerStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, long value) {
    this.attributes.put(fieldName, new LongStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, double value) {
    this.attributes.put(fieldName, new DoubleStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, float value) {
    this.attributes.put(fieldName, new FloatStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, boolean value) {
    this.attributes.put(fieldName, new BooleanStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, String value) {
    this.attributes.put(fieldName, new StringStatisticAttribute(value));
    return this;
  }

  /**
   * The array overloads wrap the whole array in one attribute, so a call with no values still
   * stores an attribute under that name.
   */
  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, int... value) {
    this.attributes.put(fieldName, new IntegerArrayStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, long... value) {
    this.attributes.put(fieldName, new LongArrayStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(
      String fieldName, double... value) {
    this.attributes.put(fieldName, new DoubleArrayStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, float... value) {
    this.attributes.put(fieldName, new FloatArrayStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(
      String fieldName, boolean... value) {
    this.attributes.put(fieldName, new BooleanArrayStatisticAttribute(value));
    return this;
  }

  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, String... value) {
    this.attributes.put(fieldName, new StringArrayStatisticAttribute(value));
    return this;
  }

  /**
   * Stores the given attribute as is; one put under the creator-class name also satisfies build,
   * whose default name then comes from its asText.
   */
  @Override
  public final AMemoryStatisticBuilder<StatisticT> withAttribute(
      String fieldName, IStatisticAttribute attribute) {
    this.attributes.put(fieldName, attribute);
    return this;
  }

  /**
   * Stores whole seconds since the epoch as a long under the interface's date name, so two calls
   * within the same second store the same value.
   */
  @Override
  public final AMemoryStatisticBuilder<StatisticT> withCurrentDate() {
    return this.withAttribute(ATTR_NAME_DATE, Instant.now().getEpochSecond());
  }
}
