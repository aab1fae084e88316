package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.filtering.ICondition;
import java.util.Set;
import lombok.EqualsAndHashCode;

/**
 * A condition on the members of one level.
 */
@EqualsAndHashCode
public class SingleCopperLevelCondition implements IInternalCopperLevelCondition {

  /** The condition the members must match. */
  public final ICondition condition;

  /** The level whose members are tested. */
  public final LevelIdentifier level;

  /**
   * Both fields take part in the Lombok-generated equals and hashCode; no null check is done here.
   */
  public SingleCopperLevelCondition(final ICondition condition, final LevelIdentifier level) {
    this.condition = condition;
    this.level = level;
  }

  @Override
  public Set<String> getRestrictedLevelsDescription() {
    // Set.of returns an immutable set and throws NullPointerException if the description is null.
    return Set.of(level.toDescription());
  }

  /** A single condition is a disjunction of one term. */
  @Override
  public boolean isPureDisjunction() {
    return true;
  }

  @Override
  public String toString() {
    return "SingleCopperLevelCondition{condition=" + condition + ", level=" + level + '}';
  }
}
