package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Abstract operand which depends on an axis context (Hierarchy or Level of hierarchy).
 */
public abstract class AAxisDependentOperand extends AOperand {

  /** The hierarchy used in the operand */
  protected IHierarchyInfo hierarchyInfo;
  /** The level used in the operand */
  protected ILevelInfo levelInfo;

  /** Behavior for parsing a level. */
  protected enum ParseLevelOption {
    /**
     * The level should be parsable otherwise an error is thrown. A hierarchy is optional in the
     * expression.
     */
    REQUIRED,
    /**
     * The level doesn't have to be parsable but if it is present in the expression, it has to be a
     * valid level. A hierarchy is optional in the expression.
     */
    IF_PRESENT,
    /** The level is not expected in the operand, keep digging for the hierarchy. */
    UNNEEDED
  }

  /**
   * Constructor.
   *
   * @param activePivot Pivot
   * @param measuresProvider Measures provider
   * @param description Level or hierarchy
   * @param parseLevelOption Option specifying if the level should be parsed (level or hierarchy) or
   *     ignored (hierarchy only).
   * @throws IllegalArgumentException Exception thrown when if a level/hierarchy cannot be found, or
   *     if the parsing is invalid (e.g. 2 dimensions).
   * @throws IxdaRoException Exception thrown when the parsing failed.
   */
  protected AAxisDependentOperand(
      IActivePivot activePivot,
      IMeasuresProvider measuresProvider,
      String description,
      ParseLevelOption parseLevelOption)
      throws IllegalArgumentException, IxdaRoException {
    // Operand parameters are passed as null because the axis operand keeps only its level and
    // hierarchy.
    super(activePivot, measuresProvider, null);

    // After this switch, hierarchyInfo is always set; levelInfo stays null for UNNEEDED and for
    // IF_PRESENT when no level matches.
    switch (parseLevelOption) {
      case REQUIRED:
        // getLevel is relied on to throw when the description does not resolve, so the dereference
        // on the next line needs no null check.
        this.levelInfo = HierarchiesUtil.getLevel(activePivot, description);
        this.hierarchyInfo = this.levelInfo.getHierarchyInfo();
        break;
      case IF_PRESENT:
        // searchLevel may return null, so a description naming only a hierarchy still resolves
        // through the else branch.
        final ILevelInfo level = HierarchiesUtil.searchLevel(activePivot, description);
        if (level != null) {
          // A level was found, use it and its hierarchy.
          this.levelInfo = level;
          this.hierarchyInfo = level.getHierarchyInfo();
        } else {
          // No level was found, try to find the hierarchy.
          this.hierarchyInfo = HierarchiesUtil.getHierarchy(activePivot, description).getHierarchyInfo();
        }
        break;
      case UNNEEDED:
        this.hierarchyInfo = HierarchiesUtil.getHierarchy(activePivot, description).getHierarchyInfo();
        break;
      // Reached only if a constant is added to ParseLevelOption without a case here.
      default:
        throw new IllegalArgumentException("Unrecognized option: " + parseLevelOption);
    }
  }

}
