package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the subvector operator which takes a vector, and returns a sub array of this vector.
 */
public class OperatorSubVector extends AOperator {

  /** Immutable list of a single element: null. */
  private static final List<Object> NULL_RESULT = Collections.singletonList(null);

  @Override
  public List<Object> evaluate(final List<Object> _operands) throws IxdaRoException {
    // Fails fast if the operand count differs from getNbOfOperands(), before any operand is read.
    assertRightNumberOfOperands(_operands);
    // Every failure inside this block is rethrown wrapped in one IxdaRoException. This covers
    // a bad cast, an out-of-range index and the unsupported-type exception below.
    try {
      // The first operand is the vector
      final Object vector = _operands.get(0);
      // The second one is the start index (inclusive) of the sub vector
      final Integer from = (Integer) _operands.get(1);
      // The third one is the end index (exclusive) of the sub vector
      final Integer to = (Integer) _operands.get(2);
      // This check runs before from and to are unboxed, so a null vector yields a null result even
      // when the indices are null.
      if (vector == null) {
        return NULL_RESULT;
      } else if (vector instanceof float[] floats) {
        // Takes the range [from, to). If to runs past the end, the copy is padded with zeros. If
        // from is negative or greater than the length, or from > to, the copy throws.
        final float[] sub = Arrays.copyOfRange(floats, from, to);
        return Collections.<Object>singletonList(sub);
      } else if (vector instanceof double[] doubles) {
        final double[] sub = Arrays.copyOfRange(doubles, from, to);
        return Collections.<Object>singletonList(sub);
      } else if (vector instanceof int[] ints) {
        final int[] sub = Arrays.copyOfRange(ints, from, to);
        return Collections.<Object>singletonList(sub);
      } else if (vector instanceof Object[] objects) {
        // Padding for object arrays uses nulls. The copy keeps the runtime component type of the
        // source array.
        final Object[] sub = Arrays.copyOfRange(objects, from, to);
        return Collections.singletonList(sub);
      } else {
        throw new IxdaRoException(
            "SUBVECTOR cannot operate on the following type: " + vector.getClass());
      }
    } catch (final Exception e) {
      throw new IxdaRoException("SUBVECTOR operation failed.", e);
    }
  }

  @Override
  public int getNbOfOperands() {
    return 3;
  }

  @Override
  public String description() {
    return "Sub vector operator";
  }

  @Override
  public String key() {
    return "SUBVECTOR";
  }
}
