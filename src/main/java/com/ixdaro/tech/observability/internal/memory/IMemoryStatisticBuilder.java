package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;

import java.util.Collection;

/** Builder API for {@link AMemoryStatistic}. */
public interface IMemoryStatisticBuilder {

  /** Field name included in a statistic matching the date of the collection of the statistic. */
  String ATTR_NAME_DATE = "date";

  /**
   * Add a name to the statistic.
   *
   * <p>A statistic built without name is named after its creator classes.
   *
   * @param name name of the statistic
   * @return current builder instance
   */
  IMemoryStatisticBuilder withName(String name);

  /**
   * Set the creator classes of this statistic, recorded as their comma-separated names.
   *
   * @param creatorClasses class(es) that created this statistic
   * @return builder itself
   */
  IMemoryStatisticBuilder withCreatorClasses(Class<?>... creatorClasses);

  /**
   * Set the off-heap and heap memory footprint of a statistic.
   *
   * @param offHeap memory foot-print in native memory, or 0 if unknown
   * @param onHeap memory foot-print in heap memory, or 0 if unknown
   * @return builder itself
   */
  IMemoryStatisticBuilder withMemoryFootPrint(long offHeap, long onHeap);

  /**
   * Build the statistic.
   *
   * @return built statistic
   * @throws IxdaRoRuntimeException when a parent class is not associated to the statistic with
   *     {@link #withCreatorClasses(Class[])}.
   */
  AMemoryStatistic build() throws IxdaRoRuntimeException;

  /**
   * Add a child to the statistic.
   *
   * @param child child statistic to add
   * @return builder itself
   */
  IMemoryStatisticBuilder withChild(AMemoryStatistic child);

  /**
   * Add children to the statistic.
   *
   * @param children children statistics to add
   * @return builder itself
   */
  IMemoryStatisticBuilder withChildren(AMemoryStatistic... children);

  /**
   * Add children to the statistic.
   *
   * @param children children statistics to add
   * @return builder itself
   */
  IMemoryStatisticBuilder withChildren(Collection<? extends AMemoryStatistic> children);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, int value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, long value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, double value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, float value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, boolean value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, String value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, int... value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, long... value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, boolean... value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, double... value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, float... value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, String... value);

  /**
   * Add a named attribute to the statistic.
   *
   * @param fieldName name of the attribute
   * @param value value of the attribute
   * @return builder itself
   */
  IMemoryStatisticBuilder withAttribute(String fieldName, IStatisticAttribute value);

  /**
   * Add a named attribute to the statistic holding the current time, in epoch seconds.
   *
   * <p>The name of the added attribute will be {@link #ATTR_NAME_DATE}.
   *
   * @return builder itself
   */
  IMemoryStatisticBuilder withCurrentDate();
}
