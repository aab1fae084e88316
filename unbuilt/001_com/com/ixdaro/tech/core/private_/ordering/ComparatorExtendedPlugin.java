/*
 * Registers each comparator choice in the constructor, under a key, a readable description and the
 * class that implements it. For the shown classes, the key equals the string that class returns
 * from getType, including "ReverseOrder" for the reverse natural comparator. Each reversed entry
 * names a class built around a new instance of its forward counterpart.
 */
package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.CustomComparator;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/** {@link ExtendedPlugin} of {@link IComparator} */
public class ComparatorExtendedPlugin extends ExtendedPlugin<IComparator<?>> {

  /** Constructor. */
  public ComparatorExtendedPlugin() {
    this.add("Custom", "Custom order comparator", CustomComparator.class);
    this.add(
        "NaturalOrder",
        "Natural order comparator, general purpose (file1 < file2 < file10)",
        NaturalOrderComparator.class);
    this.add(
        "ReverseOrder",
        "Reverse natural order comparator (file10 < file2 < file1)",
        ReverseNaturalOrderComparator.class);
    // This entry differs from NaturalOrder only in the flag passed to
    // StringUtil.compareNumberAware.
    this.add(
        "CaseInsensitiveNaturalOrder",
        "Case-insensitive natural order comparator (file1 < File2 < file10)",
        CaseInsensitiveNaturalOrderComparator.class);
    this.add(
        "ReverseCaseInsensitiveNaturalOrder",
        "Reverse case-insensitive natural order comparator (file10 < File2 < file1)",
        ReverseCaseInsensitiveNaturalOrderComparator.class);
    // In lexicographical order, "file1" comes before "file10" because it is a prefix, and "file10"
    // comes before "file2" because '1' is below '2'.
    this.add(
        "LexicographicalOrder",
        "Lexicographical order comparator (file1 < file10 < file2)",
        LexicographicalOrderComparator.class);
    this.add(
        "ReverseLexicographicalOrder",
        "Reverse lexicographical order comparator (file2 < file10 < file1)",
        ReverseLexicographicalOrderComparator.class);
    this.add(
        "CaseInsensitiveLexicographicalOrder",
        "Case-insensitive lexicographical order comparator (file1 < File10 < file2)",
        CaseInsensitiveLexicographicalOrderComparator.class);
    this.add(
        "ReverseCaseInsensitiveLexicographicalOrder",
        "Reverse case-insensitive lexicographical order comparator (file2 < File10 < file1)",
        ReverseCaseInsensitiveLexicographicalOrderComparator.class);

    this.add("STRING", "Comparator of strings", StringComparator.class);
    this.add("ALPHABETICAL", "Alphabetical order comparator", AlphabeticalComparator.class);
    this.add("ToString", "Compares toString() representations of objects", ToStringComparator.class);
    // This key reuses ToStringComparator, so PATH and ToString resolve to the same implementation.
    this.add("PATH", "Compares java.nio.file.Path instances", ToStringComparator.class);
    this.add("Comparable", "Comparator of Comparable objects", ComparableComparator.class);
    this.add("INT", "Comparator of Integers", IntComparator.class);
    this.add("LONG", "Comparator of Longs", LongComparator.class);
    this.add("FLOAT", "Comparator of Floats", FloatComparator.class);
    this.add("DOUBLE", "Comparator of Doubles", DoubleComparator.class);

    // Each reversed key below pairs with a forward key above: its class passes a new forward
    // comparator to AReverseComparator and reports this key as its type.
    this.add(
        "ComparableReversed",
        "Comparator of Comparable objects, in inverse order",
        ReverseComparableComparator.class);
    this.add("IntReversed", "Comparator of Integers, in descending order", ReverseIntComparator.class);
    this.add("LongReversed", "Comparator of Longs, in descending order", ReverseLongComparator.class);
    this.add(
        "FloatReversed", "Comparator of Floats, in descending order", ReverseFloatComparator.class);
    this.add(
        "DoubleReversed",
        "Comparator of Doubles, in descending order",
        ReverseDoubleComparator.class);
  }
}
