package com.ixdaro.tech.bitmap.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Flat word array: bit i lives in word i >> 6 at position i & 63. bufferSize counts the words in
 * use, a prefix of buffer; buffer.length is the capacity. get, cardinality, isEmpty and equals
 * stop at bufferSize, while forEachBit and the forward iterator scan up to buffer.length.
 */
public class Bitmap implements IClearableBitmap {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -889414518462759282L;

    /**
     * Default size for the underlying buffer
     */
    public static final int DEFAULT_BUFFER_SIZE = 16;

    /**
     * Mask for each bit index 0..63; any index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static final long[] SINGLE_BIT_LONGS  = IntStream.range(0, 64).mapToLong(i -> 1L << i).toArray();

    public static final int WORD_BIT_SIZE       = Long.SIZE;
    /**
     * Used as log2 of WORD_BIT_SIZE, and the mask below assumes a power of two. Example: bit 130
     * is word 130 >> 6 = 2, index 130 & 63 = 2.
     */
    public static final int WORD_BIT_SIZE_SHIFT = UnsafeUtil.getOrder(WORD_BIT_SIZE);
    public static final int WORD_BIT_SIZE_MASK  = WORD_BIT_SIZE - 1;

    public static final long ZEROES = 0L;
    public static final long ONES   = -1L;

    protected long[] buffer;
    protected int    bufferSize;

    public Bitmap() {
        this(DEFAULT_BUFFER_SIZE);
    }

    /**
     * The argument is a capacity in words, not bits: new Bitmap(2) holds bits 0..127 without
     * growing. bufferSize starts at 0, so the bitmap starts empty.
     */
    public Bitmap(final int bufferSize) {
        this.bufferSize = 0;
        this.buffer = new long[bufferSize];
    }

    /**
     * The copy keeps the source's used word count and has capacity max(source bufferSize,
     * bufferSize). Words from the source's bufferSize on are set to zero, so nothing past the
     * source's bufferSize is carried over.
     */
    public Bitmap(final Bitmap deserializedBitmap, final int bufferSize) {
        this.bufferSize = deserializedBitmap.bufferSize;

        int deserLen = deserializedBitmap.bufferSize;
        int max = Math.max(deserLen, bufferSize);

        this.buffer = Arrays.copyOf(deserializedBitmap.buffer, max);

        //We have made a longer array. Fill the new part with zeroes
        Arrays.fill(this.buffer, deserLen, max, 0);
    }

    @SuppressWarnings("javadoc")
    public static boolean get(final long word, final long i) {
        // A single mask test rejects negatives and values of 64 or more, so the table lookup below
        // never goes out of range.
        if ((i & ~0x3F) != 0L) {
            // caveat : negative integers and integers >= 64
            //          will always return false (even integer 64!)
            return false;
        }
        return (word & (Bitmap.SINGLE_BIT_LONGS[(int) i])) != 0L;
    }

    /**
     * @param bitmap The bitmap to query.
     * @param i      The {@link Bitmap}-position.
     * @return True if {@link Bitmap i} is in the {@link Bitmap bitmap}.
     */
    public static boolean get(final long[] bitmap, final long i) {
        return get(bitmap, bitmap.length, i);
    }

    /**
     * size lets callers bound the lookup to the words in use instead of the whole array.
     */
    protected static boolean get(final long[] bitmap, final int size, final long i) {
        // Negative values cannot be represented in the bitmap.
        if (i < 0)
            return false;
        final int word = (int) (i >> Bitmap.WORD_BIT_SIZE_SHIFT);
        if (word >= size) {
            return false; // We are out of scope, value cannot be represented in bitmap.
        }
        final int index = (int) (i & Bitmap.WORD_BIT_SIZE_MASK);
        return (bitmap[word] & Bitmap.SINGLE_BIT_LONGS[index]) != 0L;
    }

    @Override
    public boolean get(final int i) {
        return get(this.buffer, this.bufferSize, i);
    }

    /**
     * Sets the bit on a given position.
     *
     * @param bitmap The bitmap to edit.
     * @param i      The bit-position to set.
     * @return The long with the bit {@link Bitmap i} set to 1.
     */
    public static long set(final long bitmap, final long i) {
        // i must be in 0..63, otherwise the table lookup throws.
        return bitmap | Bitmap.SINGLE_BIT_LONGS[(int) i];
    }

    /**
     * <b>Should this method raise an IndexOutOfBoundeException on negative values?</b>
     * Sets the bit on a given position.
     *
     * @param bitmap The bitmap to edit.
     * @param i      The bit-position to set.
     */
    public static long[] set(final long[] bitmap, final int i) {
        // A negative i gives a negative word, so ensureCapacity leaves the array as is and the
        // store below throws ArrayIndexOutOfBoundsException.
        final int word = i >> Bitmap.WORD_BIT_SIZE_SHIFT;
        final int index = i & Bitmap.WORD_BIT_SIZE_MASK;

        // Growth is exact, not doubling, so each new highest word costs a full array copy.
        long[] buffer = ensureCapacity(bitmap, word + 1, false);

        buffer[word] |= Bitmap.SINGLE_BIT_LONGS[index];

        return buffer;
    }

    @Override
    public void set(final int i) {
        // The static set may return a new array, hence the reassignment. bufferSize only ever
        // grows here: set(200) on an empty bitmap makes it 4.
        this.buffer = set(this.buffer, i);

        final int word = i >> WORD_BIT_SIZE_SHIFT;
        if (this.bufferSize <= word) {
            this.bufferSize = word + 1;
        }
    }

    /**
     * @param data The bitmap to print.
     * @return A {@link String} made of '0' and '1' representing the bitmap.
     * Cannot go higher than Integer.MAX_VALUE bits
     */
    public static String toString(final long data) {
        // Bit 0 is written first, so the leftmost character is the lowest bit.
        final StringBuilder sb = new StringBuilder(Bitmap.WORD_BIT_SIZE);
        for (int i = 0; i < Bitmap.WORD_BIT_SIZE; i++) {
            if (get(data, i)) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }
        return sb.toString();
    }

    /**
     * @param data The bitmap to print.
     * @return A {@link String} made of '0' and '1' representing the bitmap.
     * Cannot go higher than Integer.MAX_VALUE bits
     */
    public static String toString(final long[] data) {
        if (data == null) {
            return "";
        }

        final int numBits = Bitmap.WORD_BIT_SIZE * data.length;
        final StringBuilder sb = new StringBuilder(numBits);
        for (int i = 0; i < numBits; i++) {
            if (get(data, i)) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return IBitmap.toString(this);
    }

    /**
     * sets all bits from first to last included
     *
     * @param bitmap the bitmap on which the operation is applied
     * @param first  first bit set
     * @param last   last bit set included
     * @return the resulting array
     */
    public static long[] setRange(long[] bitmap, int first, int last) {
        // An empty range returns the same array, untouched and not grown.
        if (last < first) {
            return bitmap;
        }
        final int firstWord = first >> WORD_BIT_SIZE_SHIFT;
        final int lastWord = last >> WORD_BIT_SIZE_SHIFT;

        final int firstIndex = first & WORD_BIT_SIZE_MASK;
        // lastIndex is one past the last bit; when last is bit 63 it equals 64, which has no table
        // entry, so ONES is used instead.
        final int lastIndex = (last & WORD_BIT_SIZE_MASK) + 1;

        // firstMask covers the bits below first. Example, first 3 and last 10 in one word:
        // firstMask is bits 0..2, lastMask bits 0..10, and their XOR sets bits 3..10.
        final long firstMask = Bitmap.SINGLE_BIT_LONGS[firstIndex] - 1;
        final long lastMask = lastIndex == WORD_BIT_SIZE ? ONES : SINGLE_BIT_LONGS[lastIndex] - 1;

        final long[] buffer = ensureCapacity(bitmap, lastWord + 1, false);
        if (lastWord == firstWord) {
            buffer[firstWord] |= (lastMask ^ firstMask);
        } else {
            // ~firstMask sets every bit from first up to bit 63 of the first word.
            buffer[firstWord] |= ~firstMask;
            // fill the words strictly between the first and the last one
            for (int i = firstWord + 1; i < lastWord; ++i) {
                buffer[i] = ONES;
            }
            buffer[lastWord] |= lastMask;
        }

        return buffer;
    }

    @Override
    public void setRange(int rangeFirst, int rangeLast) {
        // The static setRange may return a larger array, so the field must be reassigned.
        this.buffer = setRange(this.buffer, rangeFirst, rangeLast);

        //now we must ensure bufferSize is consistent
        final int word = rangeLast >> WORD_BIT_SIZE_SHIFT;
        if (this.bufferSize <= word) {
            this.bufferSize = word + 1;
        }
    }

    @Override
    public boolean isEmpty() {
        return isEmpty(this.buffer, this.bufferSize);
    }

    /**
     * @param buffer The buffer to test.
     * @param bufferSize The number of words of the buffer in use.
     * @return Whether or not this bitmap is empty.
     */
    public static boolean isEmpty(final long[] buffer, final int bufferSize) {
        // Only the words in use are checked.
        for (int i = 0; i < bufferSize; i++) {
            if (buffer[i] != ZEROES) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param bitmap The bitmap to compute the cardinality of.
     * @return The cardinality of a bitmap.
     * Cannot go higher than Integer.MAX_VALUE bits
     */
    public static int getCardinality(final long[] bitmap) {
        // Counts every word of the array, not only those in use. The int sum wraps past
        // Integer.MAX_VALUE.
        int count = 0;

        for (long b : bitmap) {
            count += Long.bitCount(b);
        }

        return count;
    }

    /**
     * Removes the bit on a given position, if it lies within the array's bounds.
     * The unsigned shift makes negative positions fall out of bounds, so they are ignored.
     *
     * @param bitmap The bitmap to edit.
     * @param i      the bit position to negate (unset).
     */
    public static void clear(final long[] bitmap, final int i) {
        final int word = i >>> WORD_BIT_SIZE_SHIFT;
        if (word < bitmap.length) {
            final int index = i & WORD_BIT_SIZE_MASK;
            bitmap[word] &= ~Bitmap.SINGLE_BIT_LONGS[index];
        }
    }

    /**
     * Unsets the bit on a given position. Does not care bounds.
     *
     * @param bitmap The bitmap to edit.
     * @param i      The bit position to negate (unset).
     */
    public static long clear(final long bitmap, final long i) {
        // i must be in 0..63, otherwise the table lookup throws.
        return bitmap & (~SINGLE_BIT_LONGS[(int) i]);
    }

    /**
     * Unsets the bit on a given position. Does not care bounds.
     *
     * @param bitmap The bitmap to edit.
     * @param i      The bit position to negate (unset).
     */
    public static long[] clear(final long[] bitmap, final long i) {
        // There is no bounds check: a word beyond the array length throws.
        final int word = (int) (i >> WORD_BIT_SIZE_SHIFT);
        final int index = (int) (i & WORD_BIT_SIZE_MASK);
        bitmap[word] &= ~Bitmap.SINGLE_BIT_LONGS[index];
        return bitmap;
    }

    @Override
    public void clear() {
        // Zeroes the whole array, not just the used words, because forEachBit and the forward
        // iterator read up to buffer.length. The capacity is kept.
        this.bufferSize = 0;
        Arrays.fill(this.buffer, ZEROES);
    }

    @Override
    public void clear(final int i) {
        // bufferSize is left unchanged, even when the highest used word becomes zero.
        clear(this.buffer, i);
    }

    /**
     * @param bitmap The bitmap to compute the cardinality of.
     * @return The cardinality of a bitmap.
     */
    public static long cardinality(final long[] bitmap) {
        long result = 0;

        for (final long b : bitmap) {
            result += Long.bitCount(b);
        }

        return result;
    }

    @Override
    public int cardinality() {
        // Only the words in use are counted.
        int bSize = this.bufferSize;
        int cardinality = 0;
        for (int i = 0; i < bSize; i++) {
            cardinality += Long.bitCount(this.buffer[i]);
        }
        return cardinality;
    }

    /**
     * Ensures that the given {@link Bitmap buffer} is big enough to receive a bit at that position.
     *
     * @param buffer           The buffer.
     * @param desiredLength    The size of the new {@link Bitmap buffer}.
     * @param needsExpandToLog Whether or not the size should grow by factor 2 every time or
     *                         (not) just fulfill the need.
     * @return the given buffer if it is large enough, otherwise a larger copy of it
     */
    protected static long[] ensureCapacity(final long[] buffer, final int desiredLength,
                                           final boolean needsExpandToLog) {
        // Example: with capacity 16 and desiredLength 17, doubling gives 32 words and exact growth
        // gives 17.
        int currentCapacity = buffer.length;
        if (desiredLength > currentCapacity) {
            final int newLength;
            if (needsExpandToLog) {
                newLength = Math.max(desiredLength, currentCapacity << 1);
            } else {
                newLength = desiredLength;
            }
            final long[] ns = Arrays.copyOf(buffer, newLength);
            // We have made a longer array. Fill the new part with zeroes.
            Arrays.fill(ns, currentCapacity, newLength, 0L);
            return ns;
        }
        return buffer;
    }

    /**
     * Always grows by doubling and returns the capacity in words. bufferSize is not changed.
     */
    public int ensureCapacity(final int desiredCapacity) {
        this.buffer = ensureCapacity(this.buffer, desiredCapacity, true);
        return this.buffer.length;
    }

    /**
     * Gets the capacity that needs to be set on a bitmap that will hold the given added value.
     *
     * @param addedValue The value that must be supported by the bitmap.
     * @return The capacity needed to contain the given added value.
     */
    public static int computeTargetCapacity(final long addedValue) {
        // Number of words needed to hold addedValue: 130 >>> 6 = 2, plus one, gives 3.
        return (int) ((addedValue >>> WORD_BIT_SIZE_SHIFT) + 1);
    }

    @Override
    public Bitmap deepCopy() {
        // The copy's capacity equals the used word count, not the original capacity.
        return new Bitmap(this, this.bufferSize);
    }

    @Override
    public int getLast() {
        // Returns -1 when the reverse iterator finds no set bit.
        IBitmapIterator reverseIt = this.getReverseIterator();
        return reverseIt.hasNext() ? reverseIt.next() : -1;
    }

    @Override
    public void bulkSet(final IClearableBitmap bitmap) {
        // Only Bitmap operands are accepted; any other IClearableBitmap throws ClassCastException.
        // The binary operations below cast the same way.
        Bitmap row = (Bitmap) bitmap;
        int rowBufferSize = row.bufferSize;
        if (this.bufferSize >= rowBufferSize) {
            for (int i = 0; i < rowBufferSize; i++) {
                this.buffer[i] |= row.buffer[i];
            }
        } else {
            // ensure capacity so we don't pay the cost of bound checking for each paste
            this.ensureCapacity(rowBufferSize);
            for (int i = 0; i < this.bufferSize; i++) {
                this.buffer[i] |= row.buffer[i];
            }
            // Zero words from row do not raise bufferSize. It ends just past the highest non-zero
            // word copied from row.
            for (int i = this.bufferSize; i < rowBufferSize; i++) {
                long leftWord = row.buffer[i];
                if (leftWord != 0) {
                    this.buffer[i] = leftWord;
                    this.bufferSize = i + 1;
                }
            }
        }
    }

    /**
     * @return the length of the underlying buffer, in words
     */
    public int getCapacity() {
        return this.buffer.length;
    }

    /**
     * Adds a long to the internal cells.
     *
     * @param data The data to add.
     */
    public void add(final long data) {
        // Appends a whole 64-bit word after the used ones: with bufferSize 2, data's bits become
        // positions 128..191.
        this.ensureCapacity(this.bufferSize + 1);
        this.buffer[this.bufferSize++] = data;
    }

    @Override
    public void not(final int size) {
        // A size of 0 leaves no bit set, so the used words are cleared.
        if (size == 0) {
            if (this.bufferSize != 0) {
                Arrays.fill(this.buffer, 0, this.bufferSize, 0L);
                this.bufferSize = 0;
            }
            return;
        }

        // Word and index of bit size - 1, the highest position kept. Example: size 70 gives word 1
        // and index 5, and the mask -1L >>> 58 keeps bits 0..5, which are positions 64..69.
        final int word = (size - 1) >>> WORD_BIT_SIZE_SHIFT;
        final int index = (size - 1) & WORD_BIT_SIZE_MASK;
        if (word < this.bufferSize) {
            // Negate up to 'word'.
            int i;
            for (i = 0; i < word; i++) {
                this.buffer[i] = ~this.buffer[i];
            }

            // Negate for the rest of 'word': ignore bits beyond 'i' (mask).
            final long mask = -1L >>> (WORD_BIT_SIZE - 1 - index);
            this.buffer[i] = (~this.buffer[i]) & mask;

            // Reset bits over 'word' but keep current buffer size.
            for (i += 1; i < this.bufferSize; i++) {
                this.buffer[i] = 0;
            }
        } else {
            // Negate everything over bufferSize.
            long[] negatedWords = new long[word + 1];

            // Negate up to bufferSize.
            for (int i = 0; i < this.bufferSize; i++) {
                negatedWords[i] = ~this.buffer[i];
            }

            // Flip everything up to 'word' and extend buffer
            Arrays.fill(negatedWords, this.bufferSize, word, -1);

            // Flip the rest of 'word': ignore bits beyond 'i' (mask).
            final long mask = -1L >>> (WORD_BIT_SIZE - 1 - index);
            negatedWords[word] = mask;
            this.buffer = negatedWords;
        }
        this.bufferSize = word + 1;
    }

    @Override
    public void and(IBitmap operand, IBitmap res) {
        final Bitmap other = (Bitmap) operand;
        final Bitmap result = (Bitmap) res;

        // Bits beyond the shorter operand are zero in an AND, so only min(bufferSize) words are
        // computed. res must already have at least that many words of capacity; its words from
        // length on are left as they were.
        final int length = Math.min(this.bufferSize, other.bufferSize);
        for (int i = 0; i < length; i++) {
            result.buffer[i] = this.buffer[i] & other.buffer[i];
        }
        result.bufferSize = length;
    }

    @Override
    public IClearableBitmap and(IBitmap other) {
        final Bitmap operand = (Bitmap) other;
        final int length = Math.min(this.bufferSize, operand.bufferSize);
        final Bitmap result = new Bitmap(length);
        for (int i = 0; i < length; i++) {
            result.buffer[i] = this.buffer[i] & operand.buffer[i];
        }
        result.bufferSize = length;
        return result;
    }

    @Override
    public void or(final IBitmap operand, IBitmap res) {
        final Bitmap other = (Bitmap) operand;
        final Bitmap result = (Bitmap) res;
        // we try to do bulked "or" up to the lowest bufferSize
        if (this.bufferSize >= other.bufferSize) {
            // Unlike xor and andNot, this grows res first. The words above the shorter operand are
            // copied unchanged from the longer one.
            result.ensureCapacity(this.bufferSize);
            for (int i = 0; i < other.bufferSize; i++) {
                result.buffer[i] = this.buffer[i] | other.buffer[i];
            }
            System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize,
                    this.bufferSize - other.bufferSize);
            result.bufferSize = this.bufferSize;
        } else {
            result.ensureCapacity(other.bufferSize);
            for (int i = 0; i < this.bufferSize; i++) {
                result.buffer[i] = other.buffer[i] | this.buffer[i];
            }
            System.arraycopy(other.buffer, this.bufferSize, result.buffer, this.bufferSize,
                    other.bufferSize - this.bufferSize);
            result.bufferSize = other.bufferSize;
        }
    }

    @Override
    public IClearableBitmap or(final IBitmap operand) {
        final Bitmap other = (Bitmap) operand;
        final Bitmap result;
        if (this.bufferSize >= other.bufferSize) {
            result = new Bitmap(this.bufferSize);
            for (int i = 0; i < other.bufferSize; i++) {
                result.buffer[i] = this.buffer[i] | other.buffer[i];
            }
            System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize,
                    this.bufferSize - other.bufferSize);
            result.bufferSize = this.bufferSize;
        } else {
            result = new Bitmap(other.bufferSize);
            for (int i = 0; i < this.bufferSize; i++) {
                result.buffer[i] = other.buffer[i] | this.buffer[i];
            }
            System.arraycopy(other.buffer, this.bufferSize, result.buffer, this.bufferSize,
                    other.bufferSize - this.bufferSize);
            result.bufferSize = other.bufferSize;
        }
        return result;
    }

    /**
     * or for longs
     *
     * @param row      the destination bitmap
     * @param rowToSet bitmap to add to row
     */
    public static long or(final long row, final long rowToSet) {
        return row | rowToSet;
    }

    /**
     * or for longs
     *
     * @param row      the destination bitmap
     * @param rowToSet bitmap to add to row
     */
    public static long[] or(final long[] row, final long[] rowToSet) {
        // With one null argument the other array itself is returned, not a copy. Otherwise the
        // result is as long as the longer array.
        if (row == null && rowToSet == null) {
            return null;
        } else if (row == null) {
            return rowToSet;
        } else if (rowToSet == null) {
            return row;
        } else {
            final int num = Math.max(row.length, rowToSet.length);

            final long[] result = new long[num];
            for (int i = 0; i < row.length; i++)
                result[i] |= row[i];
            for (int i = 0; i < rowToSet.length; i++)
                result[i] |= rowToSet[i];

            return result;
        }
    }

    @Override
    public void xor(final IBitmap operand, IBitmap res) {
        final Bitmap other = (Bitmap) operand;
        final Bitmap result = (Bitmap) res;
        // we try to do bulked "xor" up to the lowest bufferSize
        if (this.bufferSize >= other.bufferSize) {
            for (int i = 0; i < other.bufferSize; i++) {
                result.buffer[i] = this.buffer[i] ^ other.buffer[i];
            }
            System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize,
                    this.bufferSize - other.bufferSize);
            result.bufferSize = this.bufferSize;
        } else {
            for (int i = 0; i < this.bufferSize; i++) {
                result.buffer[i] = other.buffer[i] ^ this.buffer[i];
            }
            System.arraycopy(other.buffer, this.bufferSize, result.buffer, this.bufferSize,
                    other.bufferSize - this.bufferSize);
            result.bufferSize = other.bufferSize;
        }
    }

    @Override
    public IClearableBitmap xor(final IBitmap operand) {
        final Bitmap other = (Bitmap) operand;
        final Bitmap result;
        if (this.bufferSize >= other.bufferSize) {
            result = new Bitmap(this.bufferSize);
            for (int i = 0; i < other.bufferSize; i++) {
                result.buffer[i] = this.buffer[i] ^ other.buffer[i];
            }
            System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize,
                    this.bufferSize - other.bufferSize);
            result.bufferSize = this.bufferSize;
        } else {
            result = new Bitmap(other.bufferSize);
            for (int i = 0; i < this.bufferSize; i++) {
                result.buffer[i] = other.buffer[i] ^ this.buffer[i];
            }
            System.arraycopy(other.buffer, this.bufferSize, result.buffer, this.bufferSize,
                    other.bufferSize - this.bufferSize);
            result.bufferSize = other.bufferSize;
        }
        return result;
    }

    @Override
    public void andNot(final IBitmap operand, IBitmap res) {
        final Bitmap other = (Bitmap) operand;
        final Bitmap result = (Bitmap) res;
        // we try to do bulked "andnot" up to the lowest bufferSize
        if (this.bufferSize >= other.bufferSize) {
            for (int i = 0; i < other.bufferSize; i++) {
                result.buffer[i] = this.buffer[i] & ~other.buffer[i];
            }
            System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize,
                    this.bufferSize - other.bufferSize);
            result.bufferSize = this.bufferSize;
        } else {

            for (int i = 0; i < this.bufferSize; i++) {
                result.buffer[i] = ~other.buffer[i] & this.buffer[i];
            }
            result.bufferSize = this.bufferSize;
        }
    }

    @Override
    public IClearableBitmap andNot(final IBitmap operand) {
        final Bitmap other = (Bitmap) operand;
        final Bitmap result;
        // we try to do bulked "andnot" up to the lowest bufferSize
        if (this.bufferSize >= other.bufferSize) {
            result = new Bitmap(this.bufferSize);
            for (int i = 0; i < other.bufferSize; i++) {
                result.buffer[i] = this.buffer[i] & ~other.buffer[i];
            }
            System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize,
                    this.bufferSize - other.bufferSize);
            result.bufferSize = this.bufferSize;
        } else {
            result = new Bitmap(this.bufferSize);
            for (int i = 0; i < this.bufferSize; i++) {
                result.buffer[i] = ~other.buffer[i] & this.buffer[i];
            }
            result.bufferSize = this.bufferSize;
        }
        return result;
    }

    @Override
    public void forEachBit(IMatchProcedure procedure) {
        // Scans the whole capacity, not only bufferSize, and stops as soon as the procedure
        // returns false.
        for (int wordId = 0; wordId < this.buffer.length; ++wordId) {
            for (long w = this.buffer[wordId]; w != 0; w ^= Long.lowestOneBit(w)) {
                // Index of the lowest set bit: for w = 0b1000, lowestOneBit - 1 is 0b111, which
                // counts 3. The loop step then clears that bit.
                short bitId = (short) Long.bitCount(Long.lowestOneBit(w) - 1L); // number of zeros before first one set
                if (!procedure.match(wordId * Bitmap.WORD_BIT_SIZE + bitId)) {
                    return;
                }
            }
        }
    }

    @Override
    public long sizeInBytes() {
        // buffer (8 bytes per element) + 42 for the object
        return 42 + this.buffer.length * 8L;
    }

    @Override
    public long dataSizeInBytes() {
        // Counts the whole capacity, not only the words in use.
        return 8L * this.buffer.length;
    }

    @Override
    public IBitmapIterator getIterator() {
        return new BitmapIterator();
    }

    /**
     * getReverseIterator
     * returns an iterator on the Bitmap, backed by the Bitmap that iterates from the end to the beginning
     *
     * @return the reverse iterator
     */
    public IBitmapIterator getReverseIterator() {
        return new BitmapReverseIterator();
    }

    /**
     * current holds the value the next call to next returns. word holds the bits of word wordId
     * that have not been reported yet.
     */
    protected class BitmapIterator implements IBitmapIterator {
        protected int     current;
        protected boolean hasNext;
        protected int     wordId;
        protected long    word;

        protected BitmapIterator() {
            this.rewind();
        }

        @Override
        public boolean hasNext() {
            return this.hasNext;
        }

        protected void prepare() {
            // Skips zero words up to buffer.length, so words beyond bufferSize are read too.
            while (this.word == 0) {
                this.wordId++;
                if (this.wordId == Bitmap.this.buffer.length) {
                    // We are past the last word
                    this.wordId = -1;
                    this.hasNext = false;
                    return;
                }
                this.word = Bitmap.this.buffer[this.wordId];
            }
            // x & -x isolates the lowest set bit. For word 0b1100 that is 0b100, whose index
            // bitCount(0b011) = 2.
            final long rightMostBit = this.word & (-this.word);
            this.current = this.wordId * Bitmap.WORD_BIT_SIZE + Long.bitCount(rightMostBit - 1);
            this.word ^= rightMostBit;
        }

        @Override
        public void jumpTo(int value) {
            // value must be non-negative; a position beyond the capacity ends the iteration. The
            // iterator can move backwards as well, since it restarts from the given word.
            this.wordId = value >> WORD_BIT_SIZE_SHIFT;
            if (this.wordId >= Bitmap.this.buffer.length) {
                this.hasNext = false;
                return;
            }
            this.hasNext = true;
            this.word = Bitmap.this.buffer[this.wordId];
            // we wipe bits up to value's bits
            int bit = value & (Bitmap.WORD_BIT_SIZE_MASK);
            // -(1L << bit) keeps the bits at and above bit: for bit 3 it is ...11111000.
            this.word &= -(1L << bit);
            this.prepare();
        }

        @Override
        public int next() {
            int value = this.current;
            this.prepare();
            return value;
        }

        @Override
        public int peek() {
            // The value the next call to next returns, without advancing.
            return this.current;
        }

        @Override
        public void rewind() {
            this.current = -1;
            this.wordId = 0;
            // An empty bufferSize gives no elements, even if the array has capacity.
            if (Bitmap.this.bufferSize > 0) {
                this.word = Bitmap.this.buffer[this.wordId];
                this.hasNext = true;
                this.prepare();
            } else {
                this.hasNext = false;
            }
        }
    }

    /**
     * BitmapReverseIterator
     * An implementation of Bitmap's IBitmapIterator, that iterates from the end of the longs to the beginning.
     */
    protected class BitmapReverseIterator implements IBitmapIterator {
        protected int     current;
        protected boolean hasNext;
        protected int     wordId;
        protected long    word;

        protected BitmapReverseIterator() {
            this.rewind();
        }

        @Override
        public boolean hasNext() {
            return this.hasNext;
        }

        protected void prepare() {
            while (this.word == 0) {
                this.wordId--;
                if (this.wordId == -1) {
                    // We are past the first word
                    this.word = ZEROES - 1;
                    this.hasNext = false;
                    return;
                }
                this.word = Bitmap.this.buffer[this.wordId];
            }
            // Index of the highest set bit: word 0b1010 has 60 leading zeros, so 64 - 60 - 1 = 3.
            final int leftmostBitOrder = Bitmap.WORD_BIT_SIZE - Long.numberOfLeadingZeros(this.word) - 1;
            this.current = this.wordId * Bitmap.WORD_BIT_SIZE + leftmostBitOrder;
            this.word ^= (1L << leftmostBitOrder);
        }

        @Override
        public void jumpTo(int value) {
            this.hasNext = true;
            // Positions above the used words are clamped to the last used word; this needs
            // bufferSize > 0, or buffer[-1] throws.
            this.wordId = value >> WORD_BIT_SIZE_SHIFT;
            if (this.wordId >= Bitmap.this.bufferSize) {
                this.wordId = Bitmap.this.bufferSize - 1;
            }
            this.word = Bitmap.this.buffer[this.wordId];
            // we wipe bits above value's bit
            int bit = value & (Bitmap.WORD_BIT_SIZE_MASK);
            this.word &= -1L >>> (Bitmap.WORD_BIT_SIZE_MASK - bit);
            this.prepare();
        }

        @Override
        public int next() {
            int v = this.current;
            this.prepare();
            return v;
        }

        @Override
        public int peek() {
            return this.current;
        }

        @Override
        public void rewind() {
            this.current = -1;
            this.wordId = Bitmap.this.buffer.length - 1;
            // If the bitmap is here to receive data (add bits to it), it will be empty but the long array will be created already
            // and the index wordId would be at buffer.length - 1, which introduces the inconsistency of
            // telling we have a next whereas we don't, since the buffer was just created.
            // This prevents this from happening -> when the bitmap's buffer is empty, hasNext IS FALSE.
            if (Bitmap.this.bufferSize > 0) {
                this.hasNext = true;
                this.word = Bitmap.this.buffer[this.wordId];
                this.prepare();
            } else {
                this.hasNext = false;
            }
        }
    }

    @Override
    public int hashCode() {
        int hashCode = 0;

        // We browse the array but we do not look at all words, as it would be far too slow.
        // If we only look at one word out of ten, that's already enough to have a very good
        // and sufficient estimate of the hashcode of the array.
        int period = Math.max(1, this.bufferSize / 10);

        for (int w = this.bufferSize - 1; w >= 0; w -= period) {
            final long word = this.buffer[w];
            // fold the high and low halves of the word together
            hashCode ^= (int) (word ^ word >>> 32);
        }
        return hashCode;

    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Bitmap)) {
            return false;
        }

        final Bitmap bitmap = (Bitmap) obj;

        // Bitmaps with the same set bits but a different bufferSize, for example after clear(int)
        // empties the top word, are not equal.
        if (this.bufferSize != bitmap.bufferSize) {
            return false;
        }

        // we equal words in the inverse order since zeroes are more likely to be at the beginning
        for (int w = this.bufferSize - 1; w >= 0; w--) {
            if (this.buffer[w] != bitmap.buffer[w]) {
                return false;
            }
        }
        return true;

    }

}
