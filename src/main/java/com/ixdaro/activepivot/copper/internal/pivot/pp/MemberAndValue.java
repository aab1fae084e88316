/*
 * Holds a member path, its value and the comparator that orders such pairs; compareTo ranks this
 * above an argument with a null value and otherwise defers to the comparator.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import java.util.Comparator;

import lombok.Data;

@Data
public class MemberAndValue implements Comparable<MemberAndValue> {

  final Object[] path;
  final Object value;
  final Comparator<MemberAndValue> comparator;

  @Override
  public int compareTo(MemberAndValue other) {
    if(other.value == null) {
      return 1;
    }
    if(value == null) {
      return -1;
    }
    return comparator.compare(this, other);
  }
}
