/*
 * Holds a leaf condition whose operand is not stored but named by a parameter, shown as "$"
 * followed by that name, and which never has sub-conditions. Two instances are equal when their
 * implementation code, set of fields and parameter name all match.
 */
package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.List;
import java.util.Set;

import lombok.NonNull;

/** Implementation class for IDynamicCondition */
public class DynamicCondition extends BaseCondition implements IDynamicCondition {
  private final String userDefinedName;

  /**
   * Constructor for {@link DynamicCondition}.
   *
   * @param evaluationFields see {@link ICondition#getFieldPaths()}
   * @param implementationCode {@link ImplementationCode} of the condition.
   * @param parameterName {@link String} name of the parameter
   */
  public DynamicCondition(
      final List<FieldPath> evaluationFields,
      final ImplementationCode implementationCode,
      @NonNull final String parameterName) {
    super(evaluationFields, implementationCode);
    this.userDefinedName = parameterName;
  }

  @Override
  public String getParameterName() {
    return this.userDefinedName;
  }

  @Override
  public boolean hasConstantOperand() {
    return false;
  }

  @Override
  public List<ICondition> getSubConditions() {
    return List.of();
  }

  @Override
  public String operandToString(boolean truncateLargeData) {
    return "$" + userDefinedName;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Mixes the parameter name into the base hash, mirroring the name test that ends equals.
    result = prime * result + userDefinedName.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    DynamicCondition other = (DynamicCondition) obj;
    // Implementation codes are enum constants, so identity comparison is enough.
    if (this.implementationCode != other.implementationCode) {
      return false;
    }
    // We need it to be an unordered comparison
    if (!Set.copyOf(this.evaluationFields).equals(Set.copyOf(other.evaluationFields))) {
      return false;
    }
    // Conditions on the same fields with the same code but named "a" and "b" are unequal.
    return this.userDefinedName.equals(other.userDefinedName);
  }
}
