/*
 * Implements element-wise arithmetic between two off-heap vectors, where each long element of the
 * left vector is updated from the matching int element of the right vector. Every operation
 * follows the same path. It acquires a fence, casts both arguments to block vectors, and checks
 * the right vector's length against the left vector. It then finds a valid block and position pair
 * for each side and turns that pair into a raw address. Finally it walks both buffers in step,
 * reading and writing through UNSAFE, and releases the fence in a finally block. Only the
 * long-valued operator hook is implemented; the int, double and float hooks throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding that writes into a direct long vector (left) from a direct int vector (right).
 * Element offsets use a shift of 2 for ints (4 bytes) and 3 for longs (8 bytes).
 */
public class DirectIntegerToDirectLongVectorBinding extends AVectorBinding {

    /**
     * Adds each right int to the matching left long, for as many elements as the right vector
     * holds. The int is widened to long before adding, so only the long sum can wrap. For example,
     * left 10 plus right -3 stores 7.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // The fence is taken before any cast or read. A ClassCastException or a failed index check
        // then still reaches the finally block that releases it.
        final Object fence = acquireFence();
        try {
            // These casts are unchecked. A non-block vector fails here, but the generic block type
            // is not verified at runtime.
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            // The right vector's size sets the iteration count. A size of zero skips the loop,
            // although both block lookups still run.
            final int rghtLen = rght.size();
            // The left vector is checked for the range starting at 0 with the right vector's
            // length before any memory is touched. The loop then writes that many longs into it.
            lft.checkIndex(0, rghtLen);

            // The cheap plain getters are tried first. Only when that block and position pair
            // fails validation does the code re-read both through the volatile getters. That loop
            // has no limit: it spins until a valid pair appears.
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            // The left side resolves its block and position the same way, independently of the
            // right side.
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            // The two addresses come from different shifts because the element widths differ.
            // Index i sits at i*4 bytes on the right and at i*8 bytes on the left.
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            // The two addresses advance by their own element widths on each step. Mixing up 4L and
            // 8L would make the loop read or write misaligned elements.
            for (int i = 0; i < rghtLen; i++, rghtPos += 4L, lftPos += 8L) {

                // The left element is read and written in two separate UNSAFE calls. The update is
                // therefore not a single atomic operation on that memory.
                UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + UNSAFE.getInt(rghtPos));

            }
        } finally {
            // The null check means an acquire that returns null is simply not released.
            if (fence != null) releaseFence(fence);
        }
    }

    /**
     * Like plus, but only the positive part of each right element is added. Negative right values
     * contribute nothing.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 8L) {

                // Math.max(0, x) clamps negatives to zero. With left 10, right 5 gives 15, while
                // right -4 leaves 10.
                UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));

            }
        } finally {
            if (fence != null) releaseFence(fence);
        }
    }

    /**
     * Adds only the negative part of each right element, so the left values can only decrease or
     * stay the same.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 8L) {

                // Math.min(0, x) clamps positives to zero. With left 10, right -4 gives 6, while
                // right 7 leaves 10.
                UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));

            }
        } finally {
            if (fence != null) releaseFence(fence);
        }
    }

    /**
     * Subtracts each widened right int from the matching left long. With left 10 and right -3 the
     * result is 13.
     */
    @Override
    public void minus(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 8L) {

                // The int is widened before subtracting. Right Integer.MIN_VALUE therefore adds
                // 2147483648 to the left value rather than wrapping in int arithmetic.
                UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - UNSAFE.getInt(rghtPos));

            }
        } finally {
            if (fence != null) releaseFence(fence);
        }
    }

    /**
     * Subtracts only the positive part of each right element, so the left values never increase.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 8L) {

                // With left 10, right 4 gives 6, while right -4 gives max(0,-4)=0 and leaves 10.
                UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));

            }
        } finally {
            if (fence != null) releaseFence(fence);
        }
    }

    /**
     * Subtracts only the negative part of each right element, which raises the left value by its
     * magnitude.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 8L) {

                // Subtracting min(0, x) negates a negative. With left 10, right -4 gives
                // 10-(-4)=14, while right 3 leaves 10.
                UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));

            }
        } finally {
            if (fence != null) releaseFence(fence);
        }
    }

    /**
     * Overwrites the first rghtLen left longs with the right ints, widened to long. Any left
     * elements past that count are not changed.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 8L) {

                // The int is sign-extended by the widening, so -1 is stored as -1L and not as
                // 4294967295.
                UNSAFE.putLong(lftPos, UNSAFE.getInt(rghtPos));

            }
        } finally {
            if (fence != null) releaseFence(fence);
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * This binding only offers a long result type for custom operators. The int, double and float
     * variants throw UnsupportedOperationException.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Applies a caller-supplied LongBinaryOperator to each element pair and stores the result in
     * the left vector. Unlike the arithmetic methods, it does not spin when a plain block read
     * fails; it hands the whole call to slowApplyAsLong.
     */
    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // On a failed validation, the whole operation is delegated before any element has been
            // written. The slow path therefore starts from an untouched left vector. This fence is
            // still held during that call and is released by this method's finally block after it
            // returns.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                slowApplyAsLong(left, right, operator);
                return;
            }
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            // The right side may already have validated here. The slow path re-reads both sides
            // from scratch anyway.
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                slowApplyAsLong(left, right, operator);
                return;
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            // The loop delegates each element to the static helper, so the fast and slow paths
            // compute identical results.
            for (int i = 0; i < rghtLen; i++, rghtPos += 4L, lftPos += 8L) {
                applyOperation(operator, rghtPos, lftPos);
            }
        } finally {
            if (fence != null) releaseFence(fence);
        }
    }

    /**
     * Double results are not offered for this int-to-long pairing.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Fallback for applyAsLong that resolves both blocks by retrying on the volatile getters until
     * validation succeeds. It acquires its own fence, nested inside the caller's when reached from
     * applyAsLong.
     */
    protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            DirectLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            long lftPos = getPos(lftBlock, lftPosition, 3);

            for (int i = 0; i < rghtLen; i++, rghtPos += 4L, lftPos += 8L) {
                applyOperation(operator, rghtPos, lftPos);
            }
        } finally {
            if (fence != null) releaseFence(fence);
        }
    }

    /**
     * Works on raw addresses and has no bounds checks of its own. Callers must pass addresses
     * already derived from a validated block and a checked length.
     */
    public static void applyOperation(LongBinaryOperator operator, long rghtPos, long lftPos) {
        // The left long is the operator's first argument and the widened right int is its second.
        // With (a, b) -> a * b, a left value of 3 and a right value of -2 store -6.
        UNSAFE.putLong(lftPos, operator.applyAsLong(UNSAFE.getLong(lftPos), UNSAFE.getInt(rghtPos)));
    }
}
