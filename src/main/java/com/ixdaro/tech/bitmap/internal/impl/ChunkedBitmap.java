package com.ixdaro.tech.bitmap.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

	/**
	 * Implementation of {@link IBitmap} using chunk to store a (potentially mutable) bitmap indexed.
	 */
	public class ChunkedBitmap implements IClearableBitmap {

		private static final long serialVersionUID = 650715092329828556L;

		protected static final long[] SINGLE_BIT_LONGS = IntStream.range(0, Long.SIZE)
				.mapToLong(i -> 1L << i)
				.toArray();

		public static final int DEFAULT_CHUNK_SIZE = 1024;

		public static final int BITS_IN_WORD = 64;

		public static final int BITS_IN_WORD_ORDER = UnsafeUtil.getOrder(BITS_IN_WORD);

		public static final int BITS_IN_WORD_MASK = BITS_IN_WORD - 1;

		public static final long ZEROES = 0x0000_0000_0000_0000L;

		public static final long ONES = 0xffff_ffff_ffff_ffffL;

		/** The number of words (i.e. 64-bits) per chunk. */
		protected final int wordsInChunk;

		/** The number of bits per chunk. This field makes it easier to compute an index. */
		protected final int bitsInChunk;

		/** The order of the number of bits per chunk, i.e log2(bitsInChunk). This field makes it easier to compute an index. */
		protected final int bitsInChunkOrder;

		/** The chunks the bitmap is build on. The index of a chunk is given by {@link #getChunkId(int, int)}. The index of a word in a chunk is given by {@link #getWordId(int, int)}. */
		protected long[][] chunks;

		protected ChunkedBitmap(final int wordsInChunk, final int bitsInChunk, final int bitsInChunkOrder, final long[][] chunks) {
			super();

			this.wordsInChunk = wordsInChunk;
			this.bitsInChunk = bitsInChunk;
			this.bitsInChunkOrder = bitsInChunkOrder;
			this.chunks = chunks;
		}

		public ChunkedBitmap(final int chunkSize, final int initialNumBits) {
			super();

			if (!UnsafeUtil.isPowerOfTwo(chunkSize)) {
				throw new IllegalArgumentException("chunkSize must be a power of 2: " + chunkSize);
			}

			this.wordsInChunk = chunkSize;

			this.bitsInChunk = chunkSize << BITS_IN_WORD_ORDER;
			this.bitsInChunkOrder = UnsafeUtil.getOrder(this.bitsInChunk);

			final int initialNumChunks = initialNumBits > 0 ? getChunkId(this.bitsInChunkOrder, initialNumBits - 1) + 1 : 0;
			this.chunks = new long[initialNumChunks][];
		}

		public ChunkedBitmap(final int initialNumBits) {
			this(DEFAULT_CHUNK_SIZE, initialNumBits);
		}

		@Override
		public boolean get(final int index) {
			// Load to local variables
			final long[][] chunksField = this.chunks;

			final int chunkId = getChunkId(this.bitsInChunkOrder, index);
			if (chunkId >= chunksField.length) {
				// A chunk slot beyond the array or still null holds no set bits, so reads never
				// allocate.
				return false;
			}
			final long[] chunk = chunksField[chunkId];
			if (chunk == null) {
				return false;
			}

			final long word = chunk[getWordId(this.bitsInChunk, index)];
			return (word & SINGLE_BIT_LONGS[index & BITS_IN_WORD_MASK]) != 0;
		}

		@Override
		public void set(final int index) {
			// Increasing the capacity of the array
			final int chunkId = getChunkId(this.bitsInChunkOrder, index);
			// Grows the chunk array by doubling until chunkId fits; the chunk itself is allocated
			// lazily on the next line.
			ensureCapacity(chunkId + 1);
			// Get or create the chunk
			final long[] chunk = this.getOrCreateChunk(chunkId);
			final int wordId = getWordId(this.bitsInChunk, index);
			chunk[wordId] |= SINGLE_BIT_LONGS[index & BITS_IN_WORD_MASK];
		}

		@Override
		public void setRange(final int first, final int last) {
			if (last < first) {
				// no bit set
				return;
			}
			// Increasing the capacity of the array
			final int firstChunkId = getChunkId(this.bitsInChunkOrder, first);
			final int lastChunkId = getChunkId(this.bitsInChunkOrder, last);
			ensureCapacity(lastChunkId + 1);

			if (lastChunkId == firstChunkId) {
				// Only one chunk to set
				setRangeInSingleChunk(first, last, firstChunkId);
			} else {
				setRangeInSeveralChunks(first, last, firstChunkId, lastChunkId);
			}
		}

		private void setRangeInSingleChunk(final int first, final int last, final int chunkId) {
			final int firstWord = getWordId(this.bitsInChunk, first);
			final int lastWord = getWordId(this.bitsInChunk, last);
			// Computes the mask of the bits not to be set that should be remaining
			final long firstMask = SINGLE_BIT_LONGS[first & BITS_IN_WORD_MASK] - 1;
			// One past the last bit's offset in its word; when that offset is 63 the value is 64,
			// which would index past SINGLE_BIT_LONGS, so ONES is used instead.
			final int index = (last & BITS_IN_WORD_MASK) + 1;
			final long lastMask = index == BITS_IN_WORD ? ONES : SINGLE_BIT_LONGS[index] - 1;

			final long[] chunk = this.getOrCreateChunk(chunkId);
			if (lastWord == firstWord) {
				// precondition: first <= last => lastMask >= firstMask
				chunk[firstWord] |= (lastMask ^ firstMask);
			} else {
				// The first word is set from the first bit upward, middle words are set whole, and
				// the last word is set up to and including the last bit.
				chunk[firstWord] |= ~firstMask;
				for (int word = firstWord + 1; word < lastWord; ++word) {
					chunk[word] = ONES;
				}
				chunk[lastWord] |= lastMask;
			}
		}

		private void setRangeInSeveralChunks(
			final int first,
			final int last,
			final int firstChunkId,
			final int lastChunkId
		) {
			// Set bits for the first chunk
			final int firstWord = getWordId(this.bitsInChunk, first);
			// Same masks as the single-chunk case; the first chunk is filled to its end and the
			// last chunk from its start.
			final long firstMask = SINGLE_BIT_LONGS[first & BITS_IN_WORD_MASK] - 1;
			long[] chunk = this.getOrCreateChunk(firstChunkId);
			chunk[firstWord] |= ~firstMask;
			for (int word = firstWord + 1; word < this.wordsInChunk; ++word) {
				chunk[word] = ONES;
			}
			// Set bits for the middle chunks
			for (int chunkId = firstChunkId + 1; chunkId < lastChunkId; ++chunkId) {
				chunk = this.getOrCreateChunk(chunkId);
				for (int word = 0; word < this.wordsInChunk; ++word) {
					chunk[word] = ONES;
				}
			}

			// Set bits in the last chunk
			final int lastWord = getWordId(this.bitsInChunk, last);
			// Computes the mask of the bits not to be set that should be remaining
			final int index = (last & BITS_IN_WORD_MASK) + 1;
			final long lastMask = index == BITS_IN_WORD ? ONES : SINGLE_BIT_LONGS[index] - 1;

			chunk = this.getOrCreateChunk(lastChunkId);
			for (int word = 0; word < lastWord; ++word) {
				chunk[word] = ONES;
			}
			chunk[lastWord] |= lastMask;
		}

		@Override
		public int getLast() {
			// We just use a reverse iterator
			final IBitmapIterator reverseIt = getReverseIterator();
			if (reverseIt.hasNext()) {
				return reverseIt.next();
			} else {
				return -1;
			}
		}

		@Override
		public void clear(final int index) {
			// Load to local variables
			final long[][] chunksField = this.chunks;

			// We don't want to modify the size of the array
			final int chunkId = getChunkId(this.bitsInChunkOrder, index);
			if (chunkId >= chunksField.length) {
				// The bit is not in the array so we can just exit the method
				return;
			}

			// Get the chunk
			final long[] chunk = chunksField[chunkId];
			if (chunk == null) {
				// The bit is not present so we can just exit the method
				return;
			}

			final int wordId = getWordId(this.bitsInChunk, index);
			final long word = chunk[wordId];
			chunk[wordId] = word & ~SINGLE_BIT_LONGS[index & BITS_IN_WORD_MASK];
		}

		@Override
		public void clear() {
			Arrays.fill(this.chunks, null);
		}

		@Override
		public void bulkSet(final IClearableBitmap bitmap) {
			final ChunkedBitmap other = (ChunkedBitmap) bitmap;
			or(other);
		}

		/**
		 * Returns the chunk array after growth so callers can keep a local reference; callers
		 * holding the old array must switch to the returned one.
		 */
		protected long[][] ensureCapacity(final int numChunks) {
			// Load to local variables
			final long[][] chunksField = this.chunks;
			int length = chunksField.length;

			// Checks if we need to do something at all
			if (length < numChunks) {
				// Doubling the size of the array
				length = Math.max(length, 1);
				do {
					length <<= 1;
				}
				while (length < numChunks);
				// Only the array of chunk references is copied; existing chunks are shared by the
				// old and new arrays.
				final long[][] newChunks = Arrays.copyOf(chunksField, length);
				this.chunks = newChunks;
				return newChunks;
			}
			else {
				return chunksField;
			}
		}

		/**
		 * The caller must have called ensureCapacity first, otherwise this throws
		 * ArrayIndexOutOfBoundsException.
		 */
		protected long[] getOrCreateChunk(final int chunkId) {
			final long[][] chunksField = this.chunks;
			long[] chunk = chunksField[chunkId];
			if (null == chunk) {
				chunk = new long[this.wordsInChunk];
				chunksField[chunkId] = chunk;
			}
			return chunk;
		}

		@Override
		public void forEachBit(final IMatchProcedure procedure) {
			for (int chunkId=0; chunkId<this.chunks.length; chunkId++) {
				final long[] chunk = this.chunks[chunkId];
				if (chunk == null) {
					continue;
				}
				final int offset = chunkId * this.bitsInChunk;
				for (int wordId=0; wordId<chunk.length; wordId++) {
					long w = chunk[wordId];
					while (w != 0) {
						// select the rightmost 1
						final long rightmostBit = w & -w;
						if (!procedure.match(
							wordId * BITS_IN_WORD + Long.bitCount(rightmostBit-1) + offset
						)) {
							return; // interrupt when callback returns false
						}
						// unset the rightmost 1
						w ^= rightmostBit;
					}
				}
			}
		}

		protected static final int getChunkId(final int bitsInChunkOrder, final int index) {
			// Works because bitsInChunk is a power of two; with the default 1024 words per chunk a
			// chunk holds 65536 bits, so the order is 16.
			return index >>> bitsInChunkOrder;
		}

		protected static final int getWordId(final int bitsInChunk, final int index) {
			// Keeps the offset inside the chunk, then divides by 64; index 70000 gives 70000 &
			// 65535 = 4464, which is word 69.
			return (index & (bitsInChunk - 1)) >>> BITS_IN_WORD_ORDER;
		}

		@Override
		public ChunkedBitmap deepCopy() {
			final int numOfChunks = this.chunks.length;
			final long[][] clonedChunks = new long[numOfChunks][];

			for (int c = 0; c < numOfChunks; c++) {
				if (this.chunks[c] != null) {
					clonedChunks[c] = Arrays.copyOf(this.chunks[c], this.wordsInChunk);
				}
			}
			return new ChunkedBitmap(
					this.wordsInChunk,
					this.bitsInChunk,
					this.bitsInChunkOrder,
					clonedChunks
			);
		}

		@Override
		public String toString() {
			return IBitmap.toString(this);
		}

		@Override
		public IBitmapIterator getIterator() {
			return new ChunkedBitmapIterator();
		}

		public IBitmapIterator getReverseIterator() {
			return new ChunkedBitmapReverseIterator();
		}

		@Override
		public boolean isEmpty() {
			final int numOfChunks = this.chunks.length;
			for (int c = 0; c < numOfChunks; ++c) {
				final long[] chunk = this.chunks[c];
				if (null != chunk) {
					final int chunkSize = this.wordsInChunk;
					for (int w = 0; w < chunkSize; ++w) {
						if (chunk[w] != 0) {
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * @return the number of bits that are set to one
		 */
		@Override
		public int cardinality() {
			int cardinality = 0;
			final int numOfChunks = this.chunks.length;
			for (int c = 0; c < numOfChunks; ++c) {
				final long[] chunk = this.chunks[c];
				if (chunk != null) {
					final int chunkSize = this.wordsInChunk;
					for (int w = 0; w < chunkSize; ++w) {
						cardinality += Long.bitCount(chunk[w]);
					}
				}
			}
			return cardinality;
		}

		public static ChunkedBitmap createOnesBitmap(final int size) {
			final ChunkedBitmap result = new ChunkedBitmap(size);
			result.not(size);
			return result;
		}

		@Override
		public void and(final IBitmap other, final IBitmap result) {
			// The result is written in place, and only the first min(lengths) chunks are touched;
			// result chunks at other positions, or where either input chunk is null, keep whatever
			// they held before.
			final ChunkedBitmap and = (ChunkedBitmap) result;
			final ChunkedBitmap operand = (ChunkedBitmap) other;

			final int chunkSize = this.wordsInChunk;
			// Check that other has the same chunkSize as this bitmap
			if (chunkSize != operand.wordsInChunk) {
				throw operationWithDifferentChunkSizeNotAllowed();
			}

			final int minChunkSize = Math.min(this.chunks.length, operand.chunks.length);
			// The result's array may be replaced during growth, so the returned array is used
			// rather than its field.
			final long[][] chunksResult = and.ensureCapacity(minChunkSize);

			for (int c = 0; c < minChunkSize; ++c) {
				final long[] left = this.chunks[c];
				final long[] right = operand.chunks[c];

				if (right != null && left != null) {
					// We always work &in place& in the longs result[c] of the result bitmap
					final long[] chunk = chunksResult[c] == null ? new long[chunkSize] : chunksResult[c];

					for (int w = 0; w < chunkSize; ++w) {
						chunk[w] = left[w] & right[w];
					}

					// &in place& so for most cases the following assignment does nothing.
					// This still required to handle the cases where initially chunksResult[c] was null
					chunksResult[c] = chunk;
				}
				// else all left[w]/right[w] would be 0
			}
		}

		@Override
		public IClearableBitmap and(final IBitmap other) {
			final ChunkedBitmap operand = (ChunkedBitmap) other;
			final ChunkedBitmap result = new ChunkedBitmap(
					this.wordsInChunk,
					this.bitsInChunk,
					this.bitsInChunkOrder,
					new long[Math.min(this.chunks.length, operand.chunks.length)][]
			);
			and(other, result);
			return result;
		}

		public void or(final ChunkedBitmap other) {
			long[][] thisChunks = this.chunks;
			final int thisWordsInChunk = this.wordsInChunk;
			// Unlike the binary operators, this merge does not require equal chunk sizes; it walks
			// the other bitmap word by word and maps each global word id onto this bitmap's chunk
			// layout.
			final int thisWordsInChunkOrder = UnsafeUtil.getOrder(thisWordsInChunk);

			final long[][] otherChunks = other.chunks;
			final int otherNumChunks = otherChunks.length;
			final int otherWordsInChunk = other.wordsInChunk;

			long[] thisChunk = null;
			int globalWordId = 0;
			int thisLastWordInChunk = -1;
			for (int c = 0; c < otherNumChunks; c++) {
				final long[] otherChunk = otherChunks[c];
				if (otherChunk != null) {
					for (int w = 0; w < otherWordsInChunk; w++) {
						final long otherWord = otherChunk[w];
						if (otherWord != 0L) {
							// Find the chunk that we want to change
							if (globalWordId > thisLastWordInChunk) {
								final int thisChunkId = globalWordId >>> thisWordsInChunkOrder;
								if (thisChunkId >= thisChunks.length) {
									// ensureCapacity may replace the array, so the local reference
									// is refreshed.
									thisChunks = ensureCapacity(thisChunkId + 1);
								}
								thisChunk = thisChunks[thisChunkId];
								if (thisChunk == null) {
									thisChunk = new long[thisWordsInChunk];
									thisChunks[thisChunkId] = thisChunk;
								}
								thisLastWordInChunk = ((thisChunkId + 1) << thisWordsInChunkOrder) - 1;
							}

							final int thisLocalWordId = globalWordId & (thisWordsInChunk-1);
							final long thisWord = thisChunk[thisLocalWordId];
							thisChunk[thisLocalWordId] = thisWord | otherWord;
						}
						globalWordId++;
					}
				} else {
					// A null chunk contributes no bits, but its words still count toward the
					// global position.
					globalWordId += otherWordsInChunk;
				}
			}
		}

		@Override
		public void or(final IBitmap other, final IBitmap result) {
			final ChunkedBitmap or = (ChunkedBitmap) result;
			final ChunkedBitmap operand = (ChunkedBitmap) other;

			final int chunkSize = this.wordsInChunk;
			if (chunkSize != operand.wordsInChunk) {
				throw operationWithDifferentChunkSizeNotAllowed();
			}

			final int from = Math.min(this.chunks.length, operand.chunks.length);
			final int to = Math.max(this.chunks.length, operand.chunks.length);
			final long[][] chunksResult = or.ensureCapacity(to);

			orOnFirstChunks(chunksResult, operand, chunkSize, from);

			// The longer input supplies the tail chunks, copied so that the result shares no
			// arrays with either operand.
			final long[][] rest = this.chunks.length == to ? this.chunks : operand.chunks;
			for (int c = from; c < to; ++c) {
				final long[] right = rest[c];
				if (right != null) {
					chunksResult[c] = Arrays.copyOf(right, chunkSize);
				}
			}

		}

		@Override
		public IClearableBitmap or(final IBitmap other) {
			final ChunkedBitmap operand = (ChunkedBitmap) other;
			final ChunkedBitmap result = new ChunkedBitmap(
				this.wordsInChunk,
				this.bitsInChunk,
				this.bitsInChunkOrder,
				new long[Math.max(this.chunks.length, operand.chunks.length)][]
			);
			or(other, result);
			return result;
		}

		private void orOnFirstChunks(final long[][] chunksResult, final ChunkedBitmap operand, final int chunkSize, final int lastChunk) {
			for (int c = 0; c < lastChunk; ++c) {
				final long[] left  = this.chunks[c];
				final long[] right = operand.chunks[c];
				// If one of the chunk is null, we just need to copy the other non-null chunk!
				if (right != null && left != null) {
					final long[] chunk = chunksResult[c] == null ? new long[chunkSize] : chunksResult[c];

					for (int w = 0; w < chunkSize; ++w) {
						chunk[w] = left[w] | right[w];
					}

					chunksResult[c] = chunk;
				} else if (right != null) {
					chunksResult[c] = Arrays.copyOf(right, chunkSize);
				} else if (left != null) {
					chunksResult[c] = Arrays.copyOf(left, chunkSize);
				}
				// all w would be 0
			}
		}

		@Override
		public void xor(final IBitmap other, final IBitmap result) {
			final ChunkedBitmap xor = (ChunkedBitmap) result;
			final ChunkedBitmap operand = (ChunkedBitmap) other;

			final int chunkSize = this.wordsInChunk;
			if (chunkSize != operand.wordsInChunk) {
				throw operationWithDifferentChunkSizeNotAllowed();
			}

			final int from = Math.min(this.chunks.length, operand.chunks.length);
			final int to = Math.max(this.chunks.length, operand.chunks.length);
			final long[][] chunksResult = xor.ensureCapacity(to);

			xorOnFirstChunks(chunksResult, operand, chunkSize, from);

			final long[][] rest = this.chunks.length == to ? this.chunks : operand.chunks;
			for (int c = from; c < to; ++c) {
				final long[] right = rest[c];
				if (right != null) {
					chunksResult[c] = Arrays.copyOf(right, chunkSize);
				}
				// else no bit set
			}
		}

		@Override
		public IClearableBitmap xor(final IBitmap other) {
			final ChunkedBitmap operand = (ChunkedBitmap) other;
			final ChunkedBitmap result = new ChunkedBitmap(
				this.wordsInChunk,
				this.bitsInChunk,
				this.bitsInChunkOrder,
				new long[Math.max(this.chunks.length, operand.chunks.length)][]
			);
			xor(other, result);
			return result;
		}

		private void xorOnFirstChunks(final long[][] chunksResult, final ChunkedBitmap operand, final int chunkSize, final int lastChunk) {
			for (int c = 0; c < lastChunk; ++c) {
				final long[] left  = this.chunks[c];
				final long[] right = operand.chunks[c];
				// If one of the chunk is null, we just need to copy the other non-null chunk!
				if (right != null && left != null) {
					final long[] chunk = chunksResult[c] == null ? new long[chunkSize] : chunksResult[c];

					for (int w = 0; w < chunkSize; ++w) {
						chunk[w] = left[w] ^ right[w];
					}

					chunksResult[c] = chunk;
				} else if (right != null) {
					chunksResult[c] = Arrays.copyOf(right, chunkSize);
				} else if (left != null) {
					chunksResult[c] = Arrays.copyOf(left, chunkSize);
				}
				// else all w would be 0
			}
		}

		@Override
		public void andNot(final IBitmap other, final IBitmap result) {
			final ChunkedBitmap andNot = (ChunkedBitmap) result;
			final ChunkedBitmap operand = (ChunkedBitmap) other;

			final int chunkSize = this.wordsInChunk;
			if (chunkSize != operand.wordsInChunk) {
				throw operationWithDifferentChunkSizeNotAllowed();
			}

			final int from = Math.min(this.chunks.length, operand.chunks.length);
			final int to = Math.max(this.chunks.length, operand.chunks.length);
			final long[][] chunksResult = andNot.ensureCapacity(to);

			andNotOnFirstChunks(chunksResult, operand, chunkSize, from);

			// Chunks past the operand's length have nothing to subtract, so only this bitmap's own
			// tail is copied; if the operand is longer, the tail stays empty.
			if (this.chunks.length == to) {
				for (int c = from; c < to; ++c) {
					final long[] right = this.chunks[c];
					if (right != null) {
						chunksResult[c] = Arrays.copyOf(right, chunkSize);
					}
					// else no bit set
				}
			}
		}

		@Override
		public IClearableBitmap andNot(final IBitmap other) {
			final ChunkedBitmap operand = (ChunkedBitmap) other;
			// The array is sized to the shorter input; andNot grows it when this bitmap is the
			// longer one.
			final ChunkedBitmap result = new ChunkedBitmap(
				this.wordsInChunk,
				this.bitsInChunk,
				this.bitsInChunkOrder,
				new long[Math.min(this.chunks.length, operand.chunks.length)][]
			);
			andNot(other, result);
			return result;
		}

		private void andNotOnFirstChunks(final long[][] chunksResult, final ChunkedBitmap operand, final int chunkSize, final int lastChunk) {
			for (int c = 0; c < lastChunk; ++c) {
				final long[] left  = this.chunks[c];
				final long[] right = operand.chunks[c];
				// If one of the chunk is null, we just need to copy the other non-null chunk!
				if (right != null && left != null) {
					final long[] chunk = chunksResult[c] == null ? new long[chunkSize] : chunksResult[c];

					for (int w = 0; w < chunkSize; ++w) {
						chunk[w] = left[w] & ~right[w];
					}

					chunksResult[c] = chunk;
				}
				else if (left != null) {
					chunksResult[c] = Arrays.copyOf(left, chunkSize);
				}
				// else all w would be 0
			}
		}

		@Override
		public void not(final int sizeInBits) {
			final int initialChunkSize = this.chunks.length;
			// Flipping zero bits leaves a single empty chunk slot, or keeps an already empty array
			// unchanged.
			if (sizeInBits == 0) {
				if (initialChunkSize != 0) {
					this.chunks = new long[1][];
				}
				return; // nothing to do!
			}
			// This is the chunk holding bit sizeInBits itself, one past the last flipped bit; with
			// 65536 bits per chunk, flipping 65536 bits gives chunk 1.
			final int chunkId = getChunkId(this.bitsInChunkOrder, sizeInBits);
			final int to = Math.min(initialChunkSize, chunkId);
			ensureCapacity(chunkId + 1);

			notOnFirstChunks(to);
			// Taken when the boundary chunk existed before, or follows the old last chunk
			// directly; otherwise the gap chunks are created all ones.
			if (chunkId - 1 < initialChunkSize) {
				notAndReduceChunkSize(chunkId, initialChunkSize, sizeInBits);
			} else {
				// Filling the missing chunks with ones
				for (int c = initialChunkSize; c < chunkId; ++c) {
					this.chunks[c] = new long[this.wordsInChunk];
					Arrays.fill(this.chunks[c], ONES);
				}

				// Also compute the final chunk
				final int wordId = getWordId(this.bitsInChunk, sizeInBits);
				this.chunks[chunkId] = new long[this.wordsInChunk];
				long[] chunk = this.chunks[chunkId];
				// Words below wordId are full; the word at wordId keeps only the bits below
				// sizeInBits.
				Arrays.fill(this.chunks[chunkId], 0, wordId, ONES);
				final int index = (sizeInBits-1) & BITS_IN_WORD_MASK;
				// When the last flipped bit is at offset 63, the word at wordId lies entirely past
				// the range and is left untouched.
				if (index != BITS_IN_WORD_MASK) {
					// Keeps bits 0 through index: for index 2, ONES >>> 61 is 0b111.
					final long mask = ONES >>> (BITS_IN_WORD_MASK-index);
					// The chunk is freshly zeroed, so the complement is all ones before masking.
					chunk[wordId] = (~chunk[wordId]) & mask;
				}
			}
		}

		private void notOnFirstChunks(final int numChunks) {
			for (int c = 0; c < numChunks; ++c) {
				final long[] chunk = this.chunks[c];
				if (chunk == null) {
					this.chunks[c] = new long[this.wordsInChunk];
					Arrays.fill(this.chunks[c], ONES);
				} else {
					for (int w = 0; w < this.wordsInChunk; ++w) {
						chunk[w] ^= ONES;
					}
				}
			}
		}

		private void notAndReduceChunkSize(final int lastChunkId, final int initialChunkSize, final int sizeInBits) {
			// The chunk containing the missing bits to be flipped is still present
			long[] chunk = this.chunks[lastChunkId];
			final int wordId = getWordId(this.bitsInChunk, sizeInBits);
			if (chunk == null) {
				this.chunks[lastChunkId] = new long[this.wordsInChunk];
				chunk = this.chunks[lastChunkId];
			}
			for (int w = 0; w < wordId; ++w) {
				chunk[w] ^= ONES;
			}
			// Bits in the boundary word at or above sizeInBits are cleared, so the bitmap keeps no
			// bits past the flipped range.
			final int index = (sizeInBits - 1) & BITS_IN_WORD_MASK;
			if (index != BITS_IN_WORD_MASK) {
				final long mask = ONES >>> (BITS_IN_WORD_MASK - index);
				chunk[wordId] = (~chunk[wordId]) & mask;
			}

			// Remove the other unused chunks that were populated
			for (int c = lastChunkId + 1; c < initialChunkSize; ++c) {
				this.chunks[c] = null;
			}
		}

		@Override
		public long sizeInBytes() {
			// A fixed object overhead plus a per-chunk header for each allocated chunk, then the
			// raw word storage.
			return 44L + 12L * Stream.of(this.chunks).filter(Objects::nonNull).count() + dataSizeInBytes();
		}

		@Override
		public long dataSizeInBytes() {
			long dataSize = 0;
			for (int i=0; i < this.chunks.length; i++) {
				if (this.chunks[i] != null) {
					dataSize += this.wordsInChunk * Long.BYTES;
				}
			}
			return dataSize;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The hash depends only on the non-zero words and their global positions, matching
			// equals, which compares only the set bits.
			for (int c = 0; c < this.chunks.length; c++) {
				final long[] chunk = this.chunks[c];
				if (chunk == null) {
					continue;
				}
				for (int w = 0; w < chunk.length; w++) {
					if (chunk[w] != 0L) {
						result = prime * result + (c * this.wordsInChunk + w);
						result = prime * result + Long.hashCode(chunk[w]);
					}
				}
			}
			return result;
		}

		@Override
		public boolean equals(final Object other) {
			if (this == other)
				return true;
			if (other == null)
				return false;
			if (getClass() != other.getClass())
				return false;
			final ChunkedBitmap bitmap = (ChunkedBitmap) other;
			final IBitmapIterator otherIt = bitmap.getIterator();
			final IBitmapIterator thisIt = getIterator();
			while (otherIt.hasNext()) {
				// Equality holds when both iterators yield the same bit indices in the same order,
				// whatever the chunk sizes.
				if (!thisIt.hasNext() || thisIt.next() != otherIt.next()) {
					return false;
				}
			}
			return !thisIt.hasNext();
		}

		private UnsupportedOperationException operationWithDifferentChunkSizeNotAllowed() {
			return new UnsupportedOperationException("It is not allowed to do a logic operation between " + getClass() + "s with different chunkSize");
		}

		public class ChunkedBitmapIterator implements IBitmapIterator {

			/**
			 * Current bit index.
			 * <p>
			 * Its value is -1 if {@link #ChunkedBitmapIterator() general init} has not yet been performed, or was done at
			 * a time no there was no bits in the bitmap.
			 */
			protected int current;

			protected int currentChunkId;

			protected int wordId;

			protected long word;

			protected boolean hasNext;

			protected ChunkedBitmapIterator() {
				super();

				this.rewind();
			}

			@Override
			public boolean hasNext() {
				return this.hasNext;
			}

			@Override
			public int next() {
				// The bit to return is found ahead of time; forward then prepares the next one, so
				// hasNext always reflects the following call.
				final int cachedCurrent = this.current;
				forward();
				return cachedCurrent;
			}

			protected void forward() {
				// Load the values to local variables
				final int chunksLength = ChunkedBitmap.this.chunks.length;

				// Scans chunk by chunk, and within a chunk word by word, until a non-zero word is
				// found or the chunks run out.
				while (this.word == 0) {
					// First we need to find the first long with a bit set
					long[] chunk;
					while ((chunk = ChunkedBitmap.this.chunks[this.currentChunkId]) == null) {
						this.currentChunkId++;
						if (this.currentChunkId == chunksLength) {
							this.hasNext = false;
							return;
						}
					}

					while (this.word == 0) {
						this.wordId++;
						if (this.wordId == chunk.length) {
							// Starting a new chunk
							this.wordId = -1;
							this.word = 0;
							this.currentChunkId++;
							if (this.currentChunkId == chunksLength) {
								this.hasNext = false;
								return;
							}
							break;
						}
						else {
							this.word = chunk[this.wordId];
						}
					}
				}

				// Get the rightmost bit of the word
				final long rightmostBit = this.word & -this.word;

				// Bit position = word offset + bit in word + chunk base; word 2, bit 5, chunk 1
				// with 65536 bits per chunk gives 128 + 5 + 65536 = 65669.
				this.current = this.wordId * BITS_IN_WORD
						+ Long.bitCount(rightmostBit - 1)
						+ ChunkedBitmap.this.bitsInChunk * this.currentChunkId;

				// Remove the rightmost bit of the word
				this.word ^= rightmostBit;
			}

			@Override
			public void jumpTo(final int target) {
				// Identify chunk and word indices for the target bit
				this.currentChunkId = getChunkId(ChunkedBitmap.this.bitsInChunkOrder, target);
				if (this.currentChunkId >= ChunkedBitmap.this.chunks.length) {
					this.hasNext = false;
					return;
				}

				this.hasNext = true;

				final long[] chunk = ChunkedBitmap.this.chunks[this.currentChunkId];
				if (chunk != null) {
					this.wordId = getWordId(ChunkedBitmap.this.bitsInChunk, target);
					this.word = chunk[this.wordId];
					// Using LSB order, remove bits 0...bit-1 to leave the bit at current position at lsb
					final int bit = target % BITS_IN_WORD;
					// Clears bits below the target so forward lands on the target or the next set
					// bit after it.
					this.word &= ~((1L << bit) - 1);
				} else {
					this.word = 0;
					this.wordId = -1;
				}

				// Null chunks and an emptied word are both handled by forward, which moves on to
				// later chunks.
				this.forward(); // will find the actual position of 'target'
			}

			@Override
			public void rewind() {
				this.current = -1;
				this.wordId = -1;
				this.word = 0;

				final int chunksLength = ChunkedBitmap.this.chunks.length;
				if (chunksLength > 0) {
					this.currentChunkId = 0;
					this.hasNext = true;
					this.forward();
				} else {
					this.currentChunkId = -1;
					this.hasNext = false;
				}
			}

			@Override
			public int peek() {
				return this.current;
			}

		}


		protected class ChunkedBitmapReverseIterator implements IBitmapIterator {

			/**
			 * Current bit index.<br>
			 * Its value is -1 if {@link #ChunkedBitmapReverseIterator() general init} has not yet been performed, or was
			 * done at a time no there was no bits in the bitmap.
			 */
			protected int current;

			protected int currentChunkId;

			protected int wordId;

			protected long word;

			protected boolean hasNext;

			protected ChunkedBitmapReverseIterator() {
				super();

				this.rewind();
			}

			@Override
			public boolean hasNext() {
				return this.hasNext;
			}

			@Override
			public int next() {
				final int cachedCurrent = this.current;
				backward();
				return cachedCurrent;
			}

			protected void backward() {
				while (this.word == 0) {
					// First we need to find the first long with a bit set
					long[] chunk;
					while ((chunk = ChunkedBitmap.this.chunks[this.currentChunkId]) == null) {
						this.currentChunkId--;
						if (this.currentChunkId == -1) {
							this.hasNext = false;
							return;
						}
					}

					while (this.word == 0) {
						this.wordId--;
						if (this.wordId == -1) {
							// Starting a new chunk
							this.wordId = ChunkedBitmap.this.wordsInChunk;
							this.word = 0;
							this.currentChunkId--;
							if (this.currentChunkId == -1) {
								this.hasNext = false;
								return;
							}
							break;
						}
						else {
							this.word = chunk[this.wordId];
						}
					}
				}

				// Get the leftmost bit of the word
				final int leftmostBitOrder = BITS_IN_WORD - Long.numberOfLeadingZeros(this.word)
						- 1;

				this.current = this.wordId * BITS_IN_WORD
						+ leftmostBitOrder
						+ ChunkedBitmap.this.bitsInChunk * this.currentChunkId;

				// Remove the leftmost bit of the word
				this.word ^= 1L << leftmostBitOrder;
			}

			@Override
			public void jumpTo(final int target) {
				if (target < 0) {
					this.hasNext = false;
					return;
				}

				this.hasNext = true;

				this.currentChunkId = getChunkId(ChunkedBitmap.this.bitsInChunkOrder, target);
				if (this.currentChunkId >= ChunkedBitmap.this.chunks.length) {
					// A target past the last chunk lies above every set bit, so iteration starts
					// from the highest bit.
					rewind();
					return;
				}
				final long[] chunk = ChunkedBitmap.this.chunks[this.currentChunkId];
				if (chunk != null) {
					this.wordId = getWordId(ChunkedBitmap.this.bitsInChunk, target);
					this.word = chunk[this.wordId];
					// MSB order, remove bits 'bit+1'...'BITS_IN_WORD' to leave the bit at current position at msb
					final int bit = target & BITS_IN_WORD_MASK;
					if (bit != BITS_IN_WORD_MASK) {
						// Keeps bits 0 through the target's offset; at offset 63 the whole word is
						// kept.
						this.word &= (1L << (bit + 1)) - 1;
					}
				} else {
					this.wordId = ChunkedBitmap.this.wordsInChunk;
					this.word = 0;
				}

				// goes at current position or first previous
				this.backward();
			}


			@Override
			public void rewind() {
				this.current = -1;
				this.wordId = ChunkedBitmap.this.wordsInChunk;
				this.word = 0;

				final int chunksLength = ChunkedBitmap.this.chunks.length;
				if (chunksLength > 0) {
					this.currentChunkId = chunksLength - 1;
					this.hasNext = true;
					this.backward();
				} else {
					// With no chunks, hasNext is false and backward is never called.
					this.currentChunkId = chunksLength;
					this.hasNext = false;
				}
			}

			@Override
			public int peek() {
				return current;
			}
		}

	}
