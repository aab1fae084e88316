package com.ixdaro.tech.chunks.private_.vectors.array;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import org.junit.jupiter.api.Test;

/** Vector arithmetic: the aggregation of vectors and the post-processors rest on it. */
class ArrayVectorsTest {

	@Test
	void elementWiseOperationsBetweenVectors() {
		final ArrayDoubleVector left = new ArrayDoubleVector(new double[] {1, 2, 3});
		left.plus(new ArrayDoubleVector(new double[] {10, 20, 30}));
		assertThat(left.getUnderlying()).containsExactly(11, 22, 33);
		// A float vector can be subtracted from a double one.
		left.minus(new ArrayFloatVector(new float[] {1, 2, 3}));
		assertThat(left.getUnderlying()).containsExactly(10, 20, 30);
		// Only the negative entries are added: -1 and -2 apply, 5 is ignored, so {10, 20, 30}
		// becomes {9, 20, 28}.
		left.plusNegativeValues(new ArrayDoubleVector(new double[] {-1, 5, -2}));
		assertThat(left.getUnderlying()).containsExactly(9, 20, 28);
		assertThat(left).isEqualTo(new ArrayDoubleVector(new double[] {9, 20, 28}));
		// A length mismatch, 3 against 4, throws.
		assertThatThrownBy(() -> left.plus(new ArrayDoubleVector(new double[4])))
				.isInstanceOf(IndexOutOfBoundsException.class);
	}

	@Test
	void scalarOperationsAndStatistics() {
		final ArrayFloatVector vector = new ArrayFloatVector(new float[] {1, 2, 3, 4});
		// Each value becomes x * 2 + 1, giving {3, 5, 7, 9}: sum 24, mean 6, variance (9 + 1 + 1 +
		// 9) / 4 = 5.
		vector.scale(2.0);
		vector.translate(1);
		assertThat(vector.toFloatArray()).containsExactly(3, 5, 7, 9);
		assertThat(vector.sumDouble()).isEqualTo(24.0);
		assertThat(vector.average()).isEqualTo(6.0);
		assertThat(vector.variance()).isEqualTo(5.0);
		// Division by zero throws instead of giving infinities.
		assertThatThrownBy(() -> vector.divide(0)).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void quantilesAndTopKUseTheHeaps() {
		final ArrayDoubleVector vector = new ArrayDoubleVector(new double[] {5, 1, 4, 2, 3});
		// Sorted, the values are 1 to 5: the 0.5 quantile is 3 and the 1.0 quantile 5.
		// quantileIndex(0.2) is 1, the position of value 1 in the unsorted array.
		assertThat(vector.quantileDouble(0.5)).isEqualTo(3.0);
		assertThat(vector.quantileDouble(1.0)).isEqualTo(5.0);
		assertThat(vector.quantileIndex(0.2)).isEqualTo(1);
		final IPrimitiveIterator top = vector.topK(2);
		// topK gives the two largest values in no fixed order. bottomKIndices gives positions 1
		// and 3, which hold 1 and 2.
		assertThat(top.getUnderlyingArray().toDoubleArray()).containsExactlyInAnyOrder(4.0, 5.0);
		assertThat(vector.bottomKIndices(2)).containsExactlyInAnyOrder(1, 3);
		assertThat(vector.topK(0).hasNext()).isFalse();
	}

	@Test
	void varianceOfLargeLongValuesDoesNotWrap() {
		// Millisecond timestamps square past the long range.
		final ArrayLongVector vector = new ArrayLongVector(new long[] {4_000_000_000L, 4_000_000_000L});
		// 4e9 squared is 1.6e19, beyond Long.MAX_VALUE, yet equal values must give 0.
		assertThat(vector.variance()).isEqualTo(0.0);
	}

	@Test
	void subVectorIsAViewOfItsRange() {
		final ArrayDoubleVector vector = new ArrayDoubleVector(new double[] {1, 2, 3, 4});
		// The arguments are start and length: (1, 2) covers values 2 and 3, and writes go through
		// to the parent. A length of 0 gives an EmptyVector, while (3, 2) runs past the fourth
		// value.
		final IVector sub = vector.subVector(1, 2);
		assertThat(sub.toDoubleArray()).containsExactly(2, 3);
		sub.writeDouble(0, 20);
		assertThat(vector.readDouble(1)).isEqualTo(20);
		assertThat(vector.subVector(2, 0)).isInstanceOf(EmptyVector.class);
		assertThatThrownBy(() -> vector.subVector(3, 2)).isInstanceOf(IndexOutOfBoundsException.class);
	}

}
