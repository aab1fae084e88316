/*
 * Registers each comparator implementation under its lookup key with a description. For the
 * comparators shown here, the key matches the value returned by getType, such as "ALPHABETICAL" or
 * "DoubleReversed". Keys mix upper case and camel case.
 */
package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.CustomComparator;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

public class ComparatorExtendedPlugin extends ExtendedPlugin<IComparator<?>> {
  public ComparatorExtendedPlugin() {
    // CustomComparator comes from the api package, while the other classes registered here live in
    // this package.
    this.add("Custom", "Custom order comparator", CustomComparator.class);
    this.add("NaturalOrder", "Natural order comparator, general purpose", NaturalOrderComparator.class);
    this.add("ReverseOrder", "Reverse order comparator", ReverseOrderComparator.class);
    this.add("STRING", "Comparator of strings", StringComparator.class);
    this.add("ALPHABETICAL", "Alphabetical order comparator", AlphabeticalComparator.class);
    this.add("ToString", "Compares toString() representations of objects", ToStringComparator.class);
    // PATH reuses ToStringComparator, so one class serves both this key and "ToString".
    this.add("PATH", "Compares java.nio.file.Path instances", ToStringComparator.class);
    this.add("Comparable", "Comparator of Comparable objects", ComparableComparator.class);
    this.add("INT", "Comparator of Integers", IntComparator.class);
    this.add("LONG", "Comparator of Longs", LongComparator.class);
    this.add("FLOAT", "Comparator of Floats", FloatComparator.class);
    this.add("DOUBLE", "Comparator of Doubles", DoubleComparator.class);
    // Each reversed entry registers a subclass of the matching forward comparator that swaps its
    // arguments before delegating.
    this.add("ComparableReversed", "Comparator of Comparable objects, in inverse order", ReverseComparableComparator.class);
    this.add("IntReversed", "Comparator of Integers, in descending order", ReverseIntComparator.class);
    this.add("LongReversed", "Comparator of Longs, in descending order", ReverseLongComparator.class);
    this.add("FloatReversed", "Comparator of Floats, in descending order", ReverseFloatComparator.class);
    this.add("DoubleReversed", "Comparator of Doubles, in descending order", ReverseDoubleComparator.class);
  }
}
