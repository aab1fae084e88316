/*
 * Performs in-place element-wise arithmetic between two off-heap vectors, reading 4-byte floats
 * from the right vector and updating 8-byte doubles in the left vector at raw memory addresses.
 * Every operation follows the same path: take a fence, cast both vectors to block vectors, check
 * the left against the right's length, obtain a valid block and position for each side, turn them
 * into start addresses, then walk both in lockstep. Each right float is widened to double before
 * it meets the left value, and results are always stored into the left. Integer, long and float
 * application are rejected, and applyAsDouble falls back to a waiting variant when a block is not
 * yet valid.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between two vectors, where the right one is backed by a {@link DirectFloatVectorBlock}
 * and the left one by a {@link DirectDoubleVectorBlock}.
 * <p>Only {@link #applyAsDouble(IVector, IVector, DoubleBinaryOperator)} is supported among the
 * <code>applyAs...</code> methods; the others throw an {@link UnsupportedOperationException}.
 * <p>It is assumed that the casting operator from the type of the first primitive to the one of
 * the second one is injective. It is also assumed this operator is never put in the reverse
 * direction (We wouldn't want to record a double precision of a value if we store it as a lower
 * precision type).
 */
    @SuppressWarnings({"unchecked", "rawtypes"})
public class DirectFloatToDirectDoubleVectorBinding extends AVectorBinding {
	@Override
	public void plus(
			final IVector left,
			final IVector right) {
		// The fence may be null; it is released in the finally block only when non-null, so an
		// exception thrown while validating or writing still releases it.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			// Only the right vector's length drives the loop, so a longer left vector keeps its
			// trailing elements unchanged.
			final int rghtLen = rght.size();

			// The check runs before any memory is read or written, with the span of indices the
			// loop is about to write in the left vector.
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The first attempt uses the plain getters; only if that block and position pair does
			// not validate does the code re-read both through the volatile getters.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Empty-bodied busy wait with no timeout: it spins until block and position
				// validate together, so both are re-read on each pass to keep them from a matching
				// snapshot.
				while(!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {}
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The left block is resolved only after the right one is valid, with the same
			// plain-then-volatile retry.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while(!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {}
			}
			// The last argument, 2 here and 3 for the left, agrees with the per-element strides of
			// the loop below: 1 << 2 = 4 bytes per float and 1 << 3 = 8 bytes per double.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// The float is widened to double before the addition. For example left 1.5 and
				// right -2.0f store -0.5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + UNSAFE.getFloat(rghtPos));
				// The two addresses advance by different strides because the element sizes differ;
				// after i steps the left address is 8*i and the right 4*i bytes past their starts.
				lftPos += 8;
				rghtPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while(!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {}
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while(!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Math.max(0, float) keeps the float type and is widened afterwards, so only
				// non-negative right values are added: left 1.5 with right -2.0f stays 1.5, with
				// right 2.0f becomes 3.5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, UNSAFE.getFloat(rghtPos)));
				lftPos += 8;
				rghtPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while(!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {}
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while(!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Only non-positive right values contribute: left 1.5 with right -2.0f becomes
				// -0.5, while right 2.0f leaves it at 1.5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, UNSAFE.getFloat(rghtPos)));
				lftPos += 8;
				rghtPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while(!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {}
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while(!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Plain subtraction of the widened float; left 1.5 minus right 2.0f stores -0.5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - UNSAFE.getFloat(rghtPos));
				lftPos += 8;
				rghtPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while(!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {}
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while(!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Only non-negative right values are subtracted: left 1.5 with right 2.0f becomes
				// -0.5, while right -2.0f leaves it at 1.5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, UNSAFE.getFloat(rghtPos)));
				lftPos += 8;
				rghtPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while(!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {}
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while(!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting Math.min(0, r) removes only non-positive values, which raises the
				// left: left 1.5 with right -2.0f becomes 3.5, while right 2.0f leaves 1.5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, UNSAFE.getFloat(rghtPos)));
				lftPos += 8;
				rghtPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while(!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {}
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while(!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Float-to-double widening is exact, so each copied value keeps the float's exact
				// binary value; 0.1f lands as 0.10000000149011612 rather than the double nearest
				// 0.1.
				UNSAFE.putDouble(lftPos, UNSAFE.getFloat(rghtPos));
				lftPos += 8;
				rghtPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(
			final IVector left,
			final IVector right) {
		// Returns false without reading either vector or taking a fence.
		return false;
	}

	@Override
	public void applyAsInt(
			final IVector left,
			final IVector right,
			final IntBinaryOperator operator) {
		// Integer application is rejected outright for this float-to-double pairing.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(
			final IVector left,
			final IVector right,
			final LongBinaryOperator operator) {
		// Long application is rejected in the same way.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(
			final IVector left,
			final IVector right,
			final DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Index check and length are taken once, before the fast-path decision, and are read
			// again by slowApplyAsDouble if it is used.
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Instead of spinning here, an invalid right block hands the whole operation to
				// the waiting variant; the return still runs the finally block, so this method's
				// own fence is released after the slow path, which takes its own fence, has
				// finished.
				slowApplyAsDouble(left, right, operator);
				return;
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The same handoff for the left block. Nothing has been written yet at this point,
				// so restarting from the beginning applies the operator to every element exactly
				// once.
				slowApplyAsDouble(left, right, operator);
				return;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Each step reads the left double and right float at the current addresses and
				// overwrites the left double with the operator's result.
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(
			final IVector left,
			final IVector right,
			final FloatBinaryOperator operator) {
		// Float application is rejected even though the right holds floats, since results must be
		// stored into the double block.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies the <code>operator</code> to each pair of aligned elements of these two vectors.
	 * This method first waits until both blocks are valid before applying the operator.
	 *
	 * @param left the first vector
	 * @param right the second vector
	 * @param operator the operator to apply
	 */
	protected void slowApplyAsDouble(
			final IVector left,
			final IVector right,
			final DoubleBinaryOperator operator) {
		// Takes a fence of its own, separate from any fence held by a caller such as
		// applyAsDouble.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Unlike the fast path, this loop spins through the volatile getters until the
				// right block and position validate together.
				while(!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {}
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while(!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {}
			}
			// Addresses are computed only after both sides validated, with the same 2 and 3
			// arguments as the other operations.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Same per-element step as the fast path, so both paths store identical results
				// for the same inputs.
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the <code>operator</code> to the pair of elements of these two vectors at the address
	 * <code>rghtPos</code> and <code>lftPos</code>.
	 *
	 * @param operator the operator to apply
	 * @param rghtPos the position of the first float
	 * @param lftPos the position of the second double
	 */
	public static void applyOperation(DoubleBinaryOperator operator, long rghtPos, long lftPos) {
		// The operator receives the left double first and the widened right float second, and its
		// result replaces the left value. For example, with subtraction, left 3.0 and right 1.0f
		// store 2.0, while swapping the argument order would store -2.0.
		UNSAFE.putDouble(
				lftPos,
				operator.applyAsDouble(
						UNSAFE.getDouble(lftPos),
						UNSAFE.getFloat(rghtPos)));
	}
}
