package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Implementation class for {@link IConstantCondition}. */
public class ConstantCondition extends BaseCondition implements IConstantCondition {

  protected final Object operand;
  protected final List<ICondition> subConditions;

  /**
   * Constructor for {@link ConstantCondition}.
   *
   * @param evaluationFields see {@link ICondition#getFieldPaths()}
   * @param operand see {@link IConstantCondition#getOperand()}
   * @param implementationCode the {@link ImplementationCode} of the condition
   */
  public ConstantCondition(
      final List<FieldPath> evaluationFields,
      final ICondition[] subConditions,
      final Object operand,
      final ImplementationCode implementationCode) {
    super(evaluationFields, implementationCode);
    this.operand = operand;
    // List.of rejects null elements and a null array with a NullPointerException, and the
    // resulting list cannot be modified afterwards.
    this.subConditions = List.of(subConditions);
  }

  /**
   * Constructor for {@link ConstantCondition}.
   *
   * @param evaluationFields see {@link ICondition#getFieldPaths()}
   * @param operand see {@link IConstantCondition#getOperand()}
   * @param implementationCode the {@link ImplementationCode} of the condition
   */
  public ConstantCondition(
      final List<FieldPath> evaluationFields,
      final List<ICondition> subConditions,
      final Object operand,
      final ImplementationCode implementationCode) {
    super(evaluationFields, implementationCode);
    this.operand = operand;
    // List.copyOf takes a snapshot, so later changes to the caller's list do not affect this
    // condition; null elements throw a NullPointerException.
    this.subConditions = List.copyOf(subConditions);
  }

  @Override
  public Object getOperand() {
    return operand;
  }

  @Override
  public boolean hasConstantOperand() {
    return true;
  }

  @Override
  public List<ICondition> getSubConditions() {
    return this.subConditions;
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
    final ConstantCondition other = (ConstantCondition) obj;
    if (this.implementationCode != other.implementationCode) {
      return false;
    }
    // We need it to be an unordered comparison
    if (!new HashSet<>(this.evaluationFields).equals(new HashSet<>(other.evaluationFields))) {
      return false;
    }
    // Sub-conditions are compared as sets, so [a, b] equals [b, a] and also [a, a, b]; hashCode
    // stays consistent because it sums sub-condition hashes.
    if (!new HashSet<>(this.subConditions).equals(new HashSet<>(other.subConditions))) {
      return false;
    }
    if (this.operand == null) {
      if (other.operand != null) {
        return false;
      }
    } else if (this.operand instanceof Object[] arrayOperand) {
      if (!(other.operand instanceof Object[] otherArrayOperand)
          || !Arrays.equals(arrayOperand, otherArrayOperand)) {
        return false;
      }
    } else if (!this.operand.equals(other.operand)) {
      return false;
    }
    return true;
  }

  @Override
  public String operandToString(final boolean truncateLargeOperand) {
    if (truncateLargeOperand) {
      // Only collections and arrays with more than 50 elements are shortened; smaller ones and
      // every other operand fall through to the full rendering below.
      if (operand instanceof Collection<?> collection && collection.size() > LIMIT_WHEN_TRUNCATE_LARGE_TO_STRING) {
        return streamToTruncatedString(collection.stream(), collection.size());
      }
      if (operand instanceof Object[] arrayOperand && arrayOperand.length > LIMIT_WHEN_TRUNCATE_LARGE_TO_STRING) {
        return streamToTruncatedString(Arrays.stream(arrayOperand), arrayOperand.length);
      }
    }
    if (this.operand instanceof Object[] arrayOperand) {
      return Arrays.toString(arrayOperand);
    }
    return String.valueOf(this.operand);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Arrays are hashed by content to stay consistent with equals
    result =
        prime * result
            + ((this.operand == null)
                ? 0
                : (this.operand instanceof Object[] arrayOperand
                    ? Arrays.hashCode(arrayOperand)
                    : this.operand.hashCode()));
    // A sum does not depend on order, which keeps the hash consistent with the unordered
    // sub-condition comparison in equals.
    result = prime * result + sumOfHashCodes(this.subConditions);
    return result;
  }

  /**
   * Formats a stream of elements to a truncated String representation.
   *
   * @param stream the stream of elements to format
   * @param streamSize the original size of the stream
   * @return A {@link String} corresponding to a truncated representation of the stream elements
   */
  private static String streamToTruncatedString(final Stream<?> stream, final int streamSize) {
    // For 120 elements this gives "[e1, ..., e50, ... (truncated: first 50 elements of 120)]", and
    // the suffix also closes the bracket.
    final String suffix = ", ... (truncated: first %s elements of %d)]".formatted(LIMIT_WHEN_TRUNCATE_LARGE_TO_STRING, streamSize);
    return stream.limit(LIMIT_WHEN_TRUNCATE_LARGE_TO_STRING).map(String::valueOf).collect(Collectors.joining(", ", "[", suffix));
  }
}
