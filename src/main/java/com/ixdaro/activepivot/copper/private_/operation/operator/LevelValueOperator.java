package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.CopperLevelValueFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;

import java.util.Collection;
import java.util.Set;

/** Operator returning the value of a level */
public class LevelValueOperator extends ACopperOperator {

  /** The level whose value is returned */
  private final LevelIdentifier level;

  /**
   * Constructor
   *
   * @param level The level whose value is returned
   */
  public LevelValueOperator(LevelIdentifier level) {
    this.level = level;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // Depends on the hierarchy that holds the level, not on the level alone.
    return Set.of(level.getHierarchy());
  }

  @Override
  public void validate(IInternalCopperContext context) {
    // Fails early when the level is unknown, before toFunctionIfNeeded asks the cube helper about
    // it.
    context.ensureExist(level);
  }

  @Override
  protected ICopperFunction toFunctionIfNeeded(IInternalCopperContext context) {
    // The output type and the names come from the cube, so validate should have run first.
    LevelInformation levelInformation = context.cubeHelper().getLevelInformation(this.level);
    return createLevelValueFunction(levelInformation.getLevelOutputType(),
        levelInformation.getDimensionName(),
        levelInformation.getHierarchyName(),
        levelInformation.getLevelName());
  }

  /**
   * Creates a function that retrieves the value of a level on a location.
   *
   * @param type the type of the level
   * @param dimension the dimension containing the level
   * @param hierarchy the hierarchy containing the level
   * @param level the level to retrieve.
   * @return a {@link CopperLevelValueFunction} that retrieves the value of a level on a location
   */
  protected ICopperFunction createLevelValueFunction(final int type, final String dimension, final String hierarchy, final String level) {
    // Protected so that subclasses can return a different function for the same level data.
    return new CopperLevelValueFunction(type, dimension, hierarchy, level);
  }
  
  public LevelIdentifier getLevel() {
    return this.level;
  }

  @Override
  public String name() {
    // Overrides the default, which would derive "levelvalue" from the class name.
    return "member";
  }
  
}
