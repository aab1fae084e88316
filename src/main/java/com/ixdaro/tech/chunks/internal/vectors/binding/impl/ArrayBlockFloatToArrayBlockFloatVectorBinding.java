/*
 * Adds, subtracts, copies, compares or combines two block-backed float vectors element by element,
 * writing results into the left vector in place. Each method casts both arguments to
 * IBlockVector<ArrayFloatVector>, takes the right vector's size as the element count and has the
 * left vector check that range. It then reads a block and position for each vector that
 * ABlockVector.validateBlock accepts, turns each position into an int offset and loops over the
 * paired elements. Only the first right-size elements of the left vector are touched. The int,
 * long and double apply variants throw, so float operators are the only ones supported.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Each operation treats the first argument as the destination and the second as a read-only
 * source, so the argument order decides which vector changes.
 */
public class ArrayBlockFloatToArrayBlockFloatVectorBinding extends AVectorBinding {
  @Override
  public void plus(IVector left, IVector right) {
    // These casts are unchecked for the type argument: a non-block vector fails here with
    // ClassCastException, but a block of another element type is not caught by this line.
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    // The right vector's size drives the loop, so left may be longer, and its extra elements stay
    // unchanged. With right size 0 the loop body never runs and left is left as it was.
    int rghtLen = rght.size();
    // Called on left with right's length before any element is read, so the range the loop writes
    // into is checked first.
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // The plain getters are tried once. Only if validateBlock rejects that pair are block and
    // position re-read through the volatile getters, repeating until a pair validates. The loop
    // has no retry limit and exits only on success.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    // Same validated read for the left vector, done after the right one. Block and position are
    // always re-read together so a validated pair is used.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Turns the long position into an int offset inside the block. Element i of a vector is then
    // at offset + i, e.g. offset 8 and i 3 give slot 11.
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // addFloat accumulates into the existing left value rather than replacing it. Left 1.5 plus
      // right 2.0 leaves 3.5.
      lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Only the positive part of each right element is added: right -2.5 gives max(0, -2.5) = 0,
      // so left is unchanged, while right 3 adds 3.
      lftBlock.addFloat(lftBlockAddr + i, Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Only the negative part is added: right -2 adds -2, and right 4 gives min(0, 4) = 0, so
      // left is unchanged.
      lftBlock.addFloat(lftBlockAddr + i, Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Subtraction is done by adding the negated right value, so left 5 and right 2 leave 3.
      lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Subtracts only positive right values: right 3 adds -3, and right -1 clamps to 0, adding
      // -0.0, which leaves a nonzero left value unchanged.
      lftBlock.addFloat(
          lftBlockAddr + i,
          -Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i))
      );
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Subtracts only negative right values, which raises left: right -2 gives min(0, -2) = -2,
      // negated to 2, so left 1 becomes 3. Right 4 clamps to 0.
      lftBlock.addFloat(
          lftBlockAddr + i,
          -Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // writeFloat overwrites instead of accumulating, so after the loop left's first right-size
      // elements equal right's.
      lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // The sizes are compared before the casts, so vectors of different length return false without
    // a cast or range check.
    if (right.size() != left.size()) return false;

    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Compares bit patterns, not float ==: two NaNs with the same bits count as equal, while
      // 0.0f and -0.0f differ and return false at the first such element.
      if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i))
          != Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    // The int, long and double variants all throw, so callers must use applyAsFloat with this
    // binding.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName()
    );
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName()
    );
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName()
    );
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    // Unlike the other operations, this fast path does not retry on an invalid block.
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // A rejected right block sends the whole operation to slowApplyAsFloat, which starts again
    // from the arguments. No element has been written yet, so nothing is applied twice.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsFloat(left, right, operator);
      return;
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    // The same fallback for the left block. The right block read above is discarded, and the slow
    // path re-reads both.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      slowApplyAsFloat(left, right, operator);
      return;
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  /**
   * Repeats size lookup and range check, then uses the retrying volatile reads for both vectors
   * like the arithmetic methods. It then runs the same per-element step as the fast path, so both
   * paths give identical results once valid blocks are found.
   */
  protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
    IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayFloatVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    ArrayFloatVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  /**
   * Shared by both apply paths. The caller supplies blocks and offsets that already passed
   * validation, and i must be within the checked range.
   */
  public static void applyOperation(
      int i,
      FloatBinaryOperator operator,
      ArrayFloatVector rghtBlock,
      int rghtBlockAddr,
      ArrayFloatVector lftBlock,
      int lftBlockAddr
  ) {
    // The operator receives the left value first and the right value second, and its result
    // replaces the left element. With (a, b) -> a * b, left 2 and right 3, left becomes 6.
    lftBlock.writeFloat(
        lftBlockAddr + i,
        operator.applyAsFloat(
            lftBlock.readFloat(lftBlockAddr + i),
            rghtBlock.readFloat(rghtBlockAddr + i)
        )
    );
  }
}
