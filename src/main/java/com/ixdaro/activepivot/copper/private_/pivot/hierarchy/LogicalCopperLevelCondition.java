/*
 * Joins two level conditions under a type string: the result counts as a pure disjunction only
 * when its type is "OR" and both sides are pure disjunctions as well, and its restricted levels
 * are the union of both sides' sets.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelCondition;

import java.util.HashSet;
import java.util.Set;

public class LogicalCopperLevelCondition implements IInternalCopperLevelCondition {
  // fields
  /** AND, OR */
  public final String type;

  public final IInternalCopperLevelCondition cond1;
  public final IInternalCopperLevelCondition cond2;

  public LogicalCopperLevelCondition(
      String type, CopperLevelCondition cond1, CopperLevelCondition cond2) {
    this.type = type;
    // The casts throw ClassCastException when a given condition does not implement
    // IInternalCopperLevelCondition.
    this.cond1 = (IInternalCopperLevelCondition) cond1;
    this.cond2 = (IInternalCopperLevelCondition) cond2;
  }

  @Override
  public String toString() {
    return "LogicalCopperLevelCondition{"
            + "type='"
            + type
            + '\''
            + ", cond1="
            + cond1
            + ", cond2="
            + cond2
            + '}';
  }

  @Override
  public boolean isPureDisjunction() {
    return type.equals("OR") && cond1.isPureDisjunction() && cond2.isPureDisjunction();
  }

  @Override
  public Set<String> getRestrictedLevelsDescription() {
    // cond1's set is copied before cond2's is added, so neither child's set is changed, and a
    // level restricted on both sides appears once.
    Set<String> mergedRestrictedLevels = new HashSet<>(cond1.getRestrictedLevelsDescription());
    mergedRestrictedLevels.addAll(cond2.getRestrictedLevelsDescription());
    return mergedRestrictedLevels;
  }
}
