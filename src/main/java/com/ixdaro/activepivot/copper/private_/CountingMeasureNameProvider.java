/*
 * Builds measure names for the cube. Measures whose names must be unique keep their own name.
 * Every other measure gets a counter suffix, plus the application id when one is set, and the name
 * is rebuilt until it is not already in the cube description. The Factory takes a one-time
 * snapshot of those names.
 */
package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.copper.internal.MeasurePublisher;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

/**
 * Generates unique names by appending a counter to the original name.
 */
public class CountingMeasureNameProvider implements IMeasureNameProvider {

  static final String SEPARATOR = "__#__";

  private final LongSupplier counter;
  private final String applicationId;
  private final Set<String> usedNames;

  private CountingMeasureNameProvider(String applicationId, Set<String> usedNames) {
    AtomicLong count = new AtomicLong(0);
    // getAndIncrement makes the first suffix "0". The counter is shared by all measures named
    // through this provider.
    this.counter = count::getAndIncrement;
    this.applicationId = applicationId;
    this.usedNames = usedNames;
  }

  @Override
  public String generateName(IInternalCopperMeasure measure) {
    if (MeasurePublisher.shouldMeasureNameBeUnique(measure)) {
      return measure.getName();
    }
    String measureName;
    do {
      final String name = measure.getName();
      // Radix 36 keeps suffixes short: counter 35 gives "z" and 36 gives "10".
      final String suffix = Long.toString(this.counter.getAsLong(), 36);
      measureName = name + SEPARATOR + suffix;
      if (this.applicationId != null) {
        measureName += SEPARATOR + this.applicationId;
      }
    } while (this.usedNames.contains(measureName));
    return measureName;
  }

  /**
   * The default factory.
   */
  public static class Factory implements IFactory {

    @Override
    public IMeasureNameProvider create(IActivePivotDescription description, String applicationId) {
      // Names produced later by the provider are not added to this set.
      final Set<String> usedNames =
          description.getMeasuresDescription().getValues().stream()
              .map(IMeasureMemberDescription::getName)
              .collect(Collectors.toSet());
      return new CountingMeasureNameProvider(applicationId, usedNames);
    }

    @Override
    public String key() {
      return "default";
    }

  }
}
