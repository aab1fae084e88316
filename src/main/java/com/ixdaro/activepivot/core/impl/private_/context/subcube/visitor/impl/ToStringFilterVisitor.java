/*
 * Renders each filter primitive as a bracketed text token, so nested calls build a readable
 * expression such as AND[EQUALS[a],NOT[TRUE]]. The level coordinate given to each leaf method
 * never appears in the output, so tokens for different levels look alike.
 */
package com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl;

import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This {@link IFilterVisitor} transforms a {@link SubCubeTree} into a string representing it.
 */
public class ToStringFilterVisitor implements IFilterVisitor<String> {

  @Override
  public String alwaysFalse() {
    return "FALSE";
  }

  @Override
  public String alwaysTrue() {
    return "TRUE";
  }

  @Override
  public String equals(int mappingCoord, Object value) {
    return "EQUALS[" + value + "]";
  }

  @Override
  public String in(int mappingCoord, Iterator<?> valuesIt) {
    // Copies the values first because an iterator can be read only once, and the count decides
    // which form is returned.
    final List<Object> values = new ArrayList<>();
    while (valuesIt.hasNext()) {
      values.add(valuesIt.next());
    }

    // No values yields an empty string rather than FALSE. One value, e.g. [x], collapses to
    // EQUALS[x]. More values give IN[x, y] through List.toString.
    if (values.isEmpty()) {
      return "";
    } else if (values.size() == 1) {
      return equals(mappingCoord, values.get(0));
    } else {
      return "IN" + values;
    }
  }

  @Override
  public String and(String v1, String v2) {
    return "AND[" + v1 + "," + v2 + "]";
  }

  @Override
  public String and(List<String> values) {
    // Empty gives "" and a single element is returned as is, so AND wraps only two or more terms.
    if (values.isEmpty()) {
      return "";
    } else if (values.size() == 1) {
      return values.get(0);
    }

    return "AND" + values;
  }

  @Override
  public String or(String v1, String v2) {
    return "OR[" + v1 + "," + v2 + "]";
  }

  @Override
  public String or(List<String> values) {
    if (values.isEmpty()) {
      return "";
    } else if (values.size() == 1) {
      return values.get(0);
    }

    return "OR" + values;
  }

  @Override
  public String not(String v1) {
    return "NOT[" + v1 + "]";
  }

  @Override
  public boolean shouldIgnoreAnalysisLevels() {
    // Returning false makes analysis levels show up like any other level.
    return false;
  }

  @Override
  public String like(int mappingCoord, Pattern pattern) {
    // Only the regex source text is shown, not its flags.
    return "LIKE[" + pattern.pattern() + "]";
  }

  @Override
  public String less(int mappingCoord, Object value) {
    return "LOWER[" + value + "]";
  }

  @Override
  public String lessOrEqual(int mappingCoord, Object value) {
    return "LEQ[" + value + "]";
  }

  @Override
  public String greater(int mappingCoord, Object value) {
    return "GREATER[" + value + "]";
  }

  @Override
  public String greaterOrEqual(int mappingCoord, Object value) {
    return "GEQ[" + value + "]";
  }
}
