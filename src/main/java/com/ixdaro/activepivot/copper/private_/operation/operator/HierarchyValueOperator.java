package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.CopperHierarchyValueFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Collection;
import java.util.Set;

/**
 * Operator whose function reads the value of one hierarchy on a location, always typed as a plain
 * object.
 */
public class HierarchyValueOperator extends ACopperOperator {

  /**
   * Public and final, so callers may read the hierarchy directly as well as through getHierarchy.
   */
  public final IInternalCopperHierarchy hierarchy;

  public HierarchyValueOperator(IInternalCopperHierarchy hierarchy){
    this.hierarchy = hierarchy;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // The single hierarchy read by this operator is its only dependency.
    return Set.of(hierarchy.getIdentifier());
  }

  @Override
  public void validate(IInternalCopperContext context) {
    // Checks only that the hierarchy exists in the context; nothing about the operands is checked.
    context.ensureExist(hierarchy.getIdentifier());
  }

  @Override
  protected ICopperFunction toFunctionIfNeeded(IInternalCopperContext context) {
    // Output type is always object here, because the operator ignores the suggested type.
    return createHierarchyValueFunction(Types.TYPE_OBJECT, this.hierarchy.getIdentifier());
  }

  /**
   * Creates a function that retrieves value of the given hierarchy on a location.
   *
   * @param outputType the output type of the function
   * @param hierarchyIdentifier the given hierarchy
   * @return a {@link CopperHierarchyValueFunction} that
   * retrieves the value of the given hierarchy on a location
   */
  private ICopperFunction createHierarchyValueFunction(int outputType, HierarchyIdentifier hierarchyIdentifier) {
    return new CopperHierarchyValueFunction(outputType, hierarchyIdentifier);
  }

  public IInternalCopperHierarchy getHierarchy() {
    return hierarchy;
  }

  @Override
  public String name() {
    // Overrides the default, which would derive "hierarchyvalue" from the class name.
    return "hierarchyMember";
  }
}
