/*
 * Folds an integer block vector (the right argument) into a float block vector (the left argument)
 * element by element, writing into the left vector's backing ArrayFloatVector. Each operation
 * takes its length from the right vector and checks that range against the left one. It then
 * resolves each vector to a block and long position that validateBlock accepts, turns each
 * position into an int offset inside its block, and walks both blocks in step. Block reads start
 * plain and fall back to volatile rereads until the pair validates, except applyAsFloat, which
 * hands the whole call to slowApplyAsFloat on the first failed plain read.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a float left operand and an int right operand; every mutating method changes only
 * the left vector, and the right block is only read.
 */
public class ArrayBlockIntegerToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element; the plain read, volatile retry and
	 * offset loop here are repeated unchanged in the methods below.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The casts check only the raw IBlockVector type; a block of another element type surfaces
		// as a ClassCastException when getBlock's result is assigned to the typed local.
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		// The right size drives the loop, so left elements at or past this length are left
		// untouched; a size of zero still resolves both blocks but writes nothing.
		final int rghtLen = rght.size();

		// Checks the range from 0 to the right length on the left vector before any block is
		// touched, so a short left vector is rejected up front rather than partway through the
		// loop.
		lft.checkIndex(0, rghtLen);

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayIntegerVector rghtBlock;
		long rghtPosition;
		{
			// Block and position are read as a pair, and validateBlock decides whether they belong
			// together before either one is used.
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				// Rereads both values with volatile reads until they validate; the loop has no
				// retry limit, so it spins for as long as the pair keeps failing.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
		}

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayFloatVector lftBlock;
		long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
		}

		// The stored position is a long, and getBlockPosition derives the int offset of the first
		// element inside the block; element i sits at that offset plus i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// readInt returns an int that Java widens to float for addFloat, so magnitudes above
			// 2^24 can round, for example 16777217 is added as 16777216f.
			lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Same walk as plus, but only non-negative right values contribute.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayIntegerVector rghtBlock;
		long rghtPosition;
		{
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
		}

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayFloatVector lftBlock;
		long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Math.max clamps negatives to zero: a right value of -3 adds 0, and a right value of
			// 5 adds 5.
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Same walk as plus, but only negative right values contribute.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayIntegerVector rghtBlock;
		long rghtPosition;
		{
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
		}

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayFloatVector lftBlock;
		long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Math.min clamps positives to zero: a right value of 4 adds 0, and a right value of
			// -2 adds -2.
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts each right element from the matching left element by adding its negation.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayIntegerVector rghtBlock;
		long rghtPosition;
		{
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
		}

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayFloatVector lftBlock;
		long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// The negation happens in int before widening, so Integer.MIN_VALUE stays negative and
			// is added as -2147483648f.
			lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive right values.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayIntegerVector rghtBlock;
		long rghtPosition;
		{
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
		}

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayFloatVector lftBlock;
		long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// A right value of 4 adds -4; a right value of -2 clamps to 0, and negating that adds
			// 0.
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only the negative right values, which raises the left element.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayIntegerVector rghtBlock;
		long rghtPosition;
		{
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
		}

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayFloatVector lftBlock;
		long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// A right value of -2 clamps to -2 and its negation adds 2; a right value of 3 clamps
			// to 0 and adds nothing.
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites each left element in the range with the float value of the right element instead
	 * of accumulating.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayIntegerVector rghtBlock;
		long rghtPosition;
		{
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
		}

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayFloatVector lftBlock;
		long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// writeFloat replaces the stored value, so whatever the left element held before is
			// lost.
			lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * The int, long and double forms all throw, naming the runtime class, so a subclass reports
	 * its own name.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not " +
				"implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not " +
				"implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not " +
				"implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the operator to each pair of left float and right int and stores the result in the
	 * left element.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Fall back to the slow path if the block is being changed concurrently
		final ArrayIntegerVector rghtBlock;
		final long rghtPosition;
		{
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			// The fast path makes one plain attempt per vector; any failed validation abandons it
			// and restarts the whole call in slowApplyAsFloat instead of retrying here.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				slowApplyAsFloat(left, right, operator);
				return;
			}
		}

		// Fall back to the slow path if the block is being changed concurrently
		final ArrayFloatVector lftBlock;
		final long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			// A failure here also discards the right block already read, since slowApplyAsFloat
			// repeats the casts, the range check and both reads from scratch.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				slowApplyAsFloat(left, right, operator);
				return;
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Reaching this loop means both plain reads validated, so no volatile reads were made on
		// this path.
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Protected fallback that resolves both blocks with the volatile retry loop and then runs the
	 * same per-element step as applyAsFloat.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayIntegerVector rghtBlock;
		long rghtPosition;
		{
			rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
		}

		// Read block and position, retrying with volatile reads until they are consistent
		ArrayFloatVector lftBlock;
		long lftPosition;
		{
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Static per-element step shared by both apply paths: it reads the left float and right int at
	 * index i, applies the operator to them in that order, and writes the result back to the same
	 * left slot.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, ArrayIntegerVector rghtBlock, int rghtBlockAddr, ArrayFloatVector lftBlock, int lftBlockAddr) {
		// For example, with a multiplying operator, a left value of 1.5 and a right value of 2
		// store 3.0 at the left offset plus i.
		lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
	}
}
