/*
 * Performs element-wise arithmetic from a float block vector (the right argument) into a double
 * block vector (the left argument), changing the left in place. Each operation follows the same
 * sequence: cast both arguments, check the left against the right's size, and obtain each side's
 * backing block and position as a validated pair, spinning on volatile reads if the plain read
 * fails validation. It then turns positions into in-block offsets and loops over the right's
 * length. The plus and minus variants accumulate through addDouble, copyFrom overwrites through
 * writeDouble, and applyAsDouble routes through applyOperation with a one-shot fast path that
 * falls back to slowApplyAsDouble.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Bindings for Float block vectors to Double block vectors.
 */
public class ArrayBlockFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right float, widened to double, onto the matching left element. Left elements at
	 * or beyond the right's size are not touched, and an empty right makes no writes but still
	 * validates both blocks.
	 */
	@Override
	public void plus(IVector leftVector, IVector rightVector) {
		// At runtime these generic casts only check for IBlockVector; a block of the wrong element
		// type shows up as a ClassCastException when getBlock's result is assigned below.
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		// Runs before any block is read or written, so anything it rejects fails with the left
		// vector unchanged.
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// Fast path: one plain read of block and position. Only if that pair fails validation are
		// both re-read through the volatile getters until a consistent pair is seen; the loop has
		// no bound and no back-off, so it returns only once validation succeeds.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Same pattern for the left side, done separately, so the two sides are validated at
		// different moments.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		// Offsets come only from positions that passed validation together with their blocks, so
		// each address matches the block it indexes.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Math.max(0F, x) drops negatives: with right values 3.0f and -2.5f the left gains 3.0 and
	 * 0.0. Math.max returns NaN when x is NaN, so NaN still reaches the left.
	 */
	@Override
	public void plusPositiveValues(IVector leftVector, IVector rightVector) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Math.min(0F, x) keeps only negatives: right values 3.0f and -2.5f add 0.0 and -2.5 to the
	 * left, and NaN passes through as in the positive variant.
	 */
	@Override
	public void plusNegativeValues(IVector leftVector, IVector rightVector) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtraction is done as addDouble of the negated float, so left 5.0 with right 2.0f becomes
	 * 3.0.
	 */
	@Override
	public void minus(IVector leftVector, IVector rightVector) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Negating max(0, x) subtracts only positive right values: x = 3.0f lowers the left by 3.0,
	 * while x = -2.5f yields negative zero, which leaves the left numerically unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector leftVector, IVector rightVector) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Negating min(0, x) subtracts only negative right values, which raises the left: x = -2.5f
	 * adds 2.5, and x = 3.0f adds nothing.
	 */
	@Override
	public void minusNegativeValues(IVector leftVector, IVector rightVector) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites rather than accumulates. Widening float to double is exact, so each copied
	 * element equals its source value; left elements past the right's size keep their old values.
	 */
	@Override
	public void copyFrom(IVector leftVector, IVector rightVector) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector leftVector, IVector rightVector) {
		return false;
	}

	@Override
	public void applyAsInt(IVector leftVector, IVector rightVector, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector leftVector, IVector rightVector, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Unlike the other operations, this one does not spin inline. If either plain read fails
	 * validation, the whole call is handed to slowApplyAsDouble, which repeats the casts, the size
	 * check and both block reads from scratch.
	 */
	@Override
	public void applyAsDouble(IVector leftVector, IVector rightVector, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// The return right after delegation matters: continuing would apply the operator a
			// second time to elements the slow path has already updated.
			slowApplyAsDouble(leftVector, rightVector, operator);
			return;
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Reached only when the right side validated; the slow path still re-reads the right block
		// instead of reusing this one.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(leftVector, rightVector, operator);
			return;
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		// The operator is called once per index in increasing order, so a stateful operator sees
		// elements 0 to rghtLen - 1 in sequence.
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector leftVector, IVector rightVector, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Spins on the volatile block reads until both blocks are valid, then applies the operator.
	 */
	protected void slowApplyAsDouble(IVector leftVector, IVector rightVector, DoubleBinaryOperator operator) {
		// Protected, so a subclass can replace the fallback that applyAsDouble uses when its
		// one-shot read fails.
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) rightVector;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) leftVector;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// Starts again with a plain read, so a block that became valid between the fast-path check
		// and this call skips the spin entirely.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// O Lock free algorithm FTW
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Writes {@code operator(left[i], right[i])} into the left block at index {@code i}.
	 */
	public static void applyOperation(
			int i,
			DoubleBinaryOperator operator,
			ArrayFloatVector rghtBlock,
			int rghtBlockAddr,
			ArrayDoubleVector lftBlock,
			int lftBlockAddr) {
		// The operator receives the current left value first and the widened right value second:
		// with left 1.5, right 2.0f and (a, b) -> a - b, the left becomes -0.5. It does no bounds
		// or validity checks of its own, so callers must pass offsets derived from validated
		// positions.
		lftBlock.writeDouble(
				lftBlockAddr + i,
				operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readFloat(rghtBlockAddr + i)));
	}
}
