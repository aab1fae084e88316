package com.ixdaro.tech.bitmap.internal;

import java.io.Serializable;
import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

/**
 * Represents a collection of (only positive) bitmaps useful for Indexing.
 */
public interface IBitmap extends Serializable {

    /**
     * Sets the bit in given position.
     *
     * @param bit The position to set
     */
    void set(int bit);

    /**
     * Gets the bit in given position.
     *
     * @param bit The position to get
     */
    boolean get(int bit);

    /**
     * Gets the index of the last set bit.
     *
     * @return the index of the last set bit, or -1 if there is no set bit in this bitmap
     */
    int getLast();

    /**
     * Clears the entire bitmap.
     */
    void clear();

    /**
     * Computes the cardinality (number of set bits, AKA weight) of this bitmap.
     *
     * @return the cardinality
     */
    int cardinality();

    /**
     * Performs a logical AND of this bitmap with another, and stores the result in a given result bitmap.
     *
     * @param operand bitmap to operate the AND with
     * @param res the result bitmap
     */
    void and(IBitmap operand, IBitmap res);

    /**
     * Performs a logical AND with this and another bitmap.
     *
     * @param other IBitmap to operate the AND with
     * @return the result [this bitmap AND other]
     */
    IBitmap and(IBitmap other);

    /**
     * Performs a logical OR of this bitmap with another, and stores the result in a given result bitmap.
     *
     * @param operand bitmap to operate the OR with
     * @param res the result bitmap
     */
    void or(IBitmap operand, IBitmap res);

    /**
     * Performs a logical OR with this and another bitmap.
     *
     * @param other IBitmap to operate the OR with
     * @return the result [this bitmap OR other]
     */
    IBitmap or(IBitmap other);

    /**
     * Performs a logical XOR of this bitmap with another, and stores the result in a given result bitmap.
     *
     * @param operand bitmap to operate the XOR with
     * @param res the result bitmap
     */
    void xor(IBitmap operand, IBitmap res);

    /**
     * Performs a logical XOR with this and another bitmap.
     *
     * @param other IBitmap to operate the XOR with
     * @return the result [this bitmap XOR other]
     */
    IBitmap xor(IBitmap other);

    /**
     * Performs a logical AND NOT of this bitmap with another, and stores the result in a given result bitmap.
     *
     * @param operand bitmap to operate the AND NOT with
     * @param res the result bitmap
     */
    void andNot(IBitmap operand, IBitmap res);

    /**
     * Performs a logical AND NOT with this and another bitmap.
     *
     * @param other IBitmap to operate the AND NOT with
     * @return the result [this bitmap AND NOT other]
     */
    IBitmap andNot(IBitmap other);

    /**
     * Performs a logical NOT with this bitmap and all the bits equal the present size starting from the right.
     *
     * @param size The upper bound of the bitmap to be checked.
     */
    void not(int size);

    /**
     * Execute a procedure for each bit in the bitmap.
     *
     * @param procedure the procedure called with the position of each set bit
     */
    void forEachBit(IMatchProcedure procedure);

    /**
     * @return The size of the collection in bytes.
     */
    long sizeInBytes();

    /**
     * The size of the data in the collection in bytes.
     */
    long dataSizeInBytes();

    /**
     * @return Whether or not this bitmap is empty (no bit set)
     */
    boolean isEmpty();

    /**
     * @return An iterator on this bitmap. The iterator is backed by the collection.
     */
    IBitmapIterator getIterator();

    /**
     * @return a deep copy of this {@link IBitmap}.
     */
    IBitmap deepCopy();

    /**
     * Bitmap's toString() method: a list of set bits of this bitmap.
     *
     * @param b the bitmap to stringify
     * @return the list of set bits of this bitmap
     */
    static String toString(final IBitmap b) {
        // Builds "SimpleName [a,b,...]" with positions in the order forEachBit reports them; an
        // empty bitmap gives just the class name and "[]".
        final StringBuilder sb = new StringBuilder();
        // A one-element array because the lambda may only capture effectively final locals; it
        // stays true until the first position is written, so commas go only between positions.
        final boolean[] first = {true};
        sb.append(b.getClass().getSimpleName()).append(" [");

        b.forEachBit(row -> {
            if (!first[0]) {
                sb.append(",");
            }

            sb.append(row);
            first[0] = false;
            // Returning true never stops forEachBit early, so every set bit is printed.
            return true;
        });
        sb.append("]");

        return sb.toString();
    }

    /**
     * @return an {@link IntStream} whose elements are the elements of this {@link IBitmap}.
     */
    default IntStream stream() {
        // Each call takes a new iterator, and the stream pulls from it lazily, only as elements
        // are consumed.
        final IBitmapIterator underlying = this.getIterator();
        final PrimitiveIterator.OfInt it = new PrimitiveIterator.OfInt() {

            @Override
            public boolean hasNext() {
                return underlying.hasNext();
            }

            @Override
            public int nextInt() {
                return underlying.next();
            }
        };
        // DISTINCT, SORTED and ORDERED promise unique positions in ascending order, which holds
        // only if the iterator yields each set bit once in increasing order. The size is left
        // unknown so no cardinality is computed, and false makes the stream sequential.
        return StreamSupport.intStream(Spliterators.spliteratorUnknownSize(it, Spliterator.DISTINCT | Spliterator.SORTED | Spliterator.ORDERED), false);
    }
}
