package com.ixdaro.tech.bitmap.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;

import org.junit.jupiter.api.Test;

/** Set operations of the bitmaps the row searches and the cube filters combine. */
class BitmapTest {

	/**
	 * Sets each listed bit on a fresh bitmap, in order.
	 */
	private static Bitmap of(final int... bits) {
		final Bitmap bitmap = new Bitmap();
		for (final int bit : bits) {
			bitmap.set(bit);
		}
		return bitmap;
	}

	@Test
	void setOperations() {
		// Values on both sides of 64 make every operation span more than one word of bits.
		final IBitmap a = of(1, 64, 130, 500);
		final IBitmap b = of(64, 131, 500, 1000);
		assertThat(a.and(b).stream().toArray()).containsExactly(64, 500);
		assertThat(a.or(b).stream().toArray()).containsExactly(1, 64, 130, 131, 500, 1000);
		assertThat(a.xor(b).stream().toArray()).containsExactly(1, 130, 131, 1000);
		assertThat(a.andNot(b).stream().toArray()).containsExactly(1, 130);
		// The operations above return new bitmaps: a still holds its own four bits afterwards.
		assertThat(a.stream().toArray()).containsExactly(1, 64, 130, 500);
	}

	@Test
	void complementAndCardinality() {
		final IBitmap bitmap = of(0, 3);
		// Only bits 0 to 4 are flipped, so {0, 3} becomes {1, 2, 4}, with a cardinality of 3.
		bitmap.not(5);
		assertThat(bitmap.stream().toArray()).containsExactly(1, 2, 4);
		assertThat(bitmap.cardinality()).isEqualTo(3);
		assertThat(bitmap.get(3)).isFalse();
	}

	@Test
	void reverseIteratorJumpsToTheLastBitOfAWord() {
		final IBitmapIterator it = of(3, 63, 70).getReverseIterator();
		// Bit 63 is the last bit of the first word. Jumping there yields 63 itself before 3, and
		// skips 70. The chunked bitmap must behave the same.
		it.jumpTo(63);
		assertThat(new int[] {it.next(), it.next()}).containsExactly(63, 3);
		final ChunkedBitmap chunked = new ChunkedBitmap(256);
		chunked.set(3);
		chunked.set(63);
		chunked.set(70);
		final IBitmapIterator chunkedIt = chunked.getReverseIterator();
		chunkedIt.jumpTo(63);
		assertThat(new int[] {chunkedIt.next(), chunkedIt.next()}).containsExactly(63, 3);
	}

}
