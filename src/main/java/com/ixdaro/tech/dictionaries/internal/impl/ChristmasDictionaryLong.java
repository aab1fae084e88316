package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AChristmasDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.InnerChristmasDictionary;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implementation of a basic {@link IWritableDictionary.ILongDictionary
 * IWritableDictionary.ILongDictionary} specialization fitting the description of {@link Types#TYPE_LONG
 * Types#TYPE_LONG}. It maps long keys to an indexed position.
 */
public class ChristmasDictionaryLong extends AChristmasDictionary<Long> implements
        IWritableDictionary.ILongDictionary {

    /**
     * The value returned for NULLs.
     */
    public static final long DEFAULT_NULL_VALUE = Long.MIN_VALUE;

    /**
     * The value returned for NULL values stored in the dictionary.
     */
    protected long nullValue;

    /**
     * Constructs a Christmas Dictionary with an initial capacity of 16.
     */
    public ChristmasDictionaryLong() {
        // Delegates with 16 as the initial number of distinct keys; the null value becomes
        // DEFAULT_NULL_VALUE through the next constructor.
        this(16);
    }

    /**
     * Constructor with an initial capacity.
     *
     * @param initialCapacity the initial amount of distinct keys
     */
    public ChristmasDictionaryLong(final int initialCapacity) {
        this(initialCapacity, Long.MIN_VALUE);
    }

    /**
     * Constructor with an initial capacity. Uses the given null value in place of DEFAULT_NULL_VALUE.
     *
     * @param nullValue        the considered as null value
     * @param initialCapacity  the initial amount of distinct keys
     */
    public ChristmasDictionaryLong(final int initialCapacity, long nullValue) {
        // The null value goes both to the parent, which uses it to fill fresh key chunks, and to
        // this field, which map and read compare against; the two must agree.
        super(initialCapacity, nullValue);
        this.nullValue = nullValue;
    }


    @Override
    public Long getNullValue() {
        return this.nullValue;
    }


    @Override
    protected void initializeKeyChunk(IChunk<Long> keyChunk, Long nullValue) {
        // The cast holds because createInnerDictionary builds the inner dictionary with
        // Types.TYPE_LONG, so its key chunks are long chunks.
        IChunkLong chunk = (IChunkLong) keyChunk;
        // Every empty slot starts out as the null value, so the null value itself can never be a
        // stored key.
        chunk.fill(nullValue);
    }

    @Override
    public long map(final Long k, IConcurrentDictionary.IDictionaryAction<Long> mappingAction,
            IConcurrentDictionary.IDictionaryAction<Long> existingKeyAction) {
        // Unboxing throws NullPointerException on a null Long, unlike getPosition, which answers
        // -1 for null.
        final long k_ = k;
        // Mapping the null value is rejected because it marks empty key slots; storing it would
        // make a slot look unused.
        if (k_ == nullValue) {
            throw new IllegalArgumentException("Cannot map the null value: " + k);
        }

        final int h = regularizeHash(
                hashLong(k_));


        // Returns the inner result as a long, so the mapping and existing-key actions may produce
        // values beyond int range.
        return this.dictionary.mapLong(k_, h, mappingAction, existingKeyAction);

    }


    @Override
    public int map(final Long k) {
        final long k_ = k;
        if (k_ == nullValue) {
            throw new IllegalArgumentException("Cannot map the null value: " + k);
        }

        final int h = regularizeHash(
                hashLong(k_));

        // Without actions the inner call returns a position, which fits an int.
        return (int) this.dictionary.mapLong(k_, h, null, null);
    }

    @Override
    public int mapLong(final long k) {
        if (k == nullValue) {
            throw new IllegalArgumentException("Cannot map the null value: " + k);
        }
        final int h = regularizeHash(
                hashLong(k));

        return (int) this.dictionary.mapLong(k, h, null, null);
    }


    @Override
    public Long read(final int position) {
        // Only checked with assertions enabled; a negative position otherwise goes straight to the
        // inner dictionary.
        assert position >= 0 : "Position must not be a negative integer";
        // Positions that hold no key read back as this dictionary's null value.
        return this.dictionary.readLong(position, this.nullValue);
    }

    @Override
    public long readLong(final int position) {
        assert position >= 0 : "Position must not be a negative integer";
        return this.dictionary.readLong(position, this.nullValue);
    }

    @Override
    public int getPosition(final Long k) {
        // Careful: this method should return -1 if this dictionary doesn't map the given key
        if (k == null) {
            // A null Long has no position; this is checked before unboxing, which would otherwise
            // throw.
            return -1;
        }
        // If this dictionary contains the key, the position should be returned
        final long k_ = k;
        final int h = regularizeHash(
                hashLong(k_));

        // Unlike getLongPosition, the null value is not filtered here and is looked up like any
        // other key.
        return this.dictionary.getLongPosition(k_, h);
    }

    @Override
    public int getLongPosition(final long k) {
        if (k == nullValue) {
            // The null value is never stored, so it never has a position.
            return -1;
        }
        final int h = regularizeHash(
                hashLong(k));

        return this.dictionary.getLongPosition(k, h);
    }

    @Override
    protected InnerChristmasDictionary<Long> createInnerDictionary(final int order,
            Long nullValue) {
        return new InnerChristmasDictionary<>(this,
                order, Types.TYPE_LONG, nullValue);
    }


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The null value is written first because readExternal must know it before the parent
        // rebuilds the keys.
        out.writeLong(this.nullValue);
        super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Read in the same order as writeExternal, before the parent restores the keys that depend
        // on it.
        this.nullValue = in.readLong();
        super.readExternal(in, this.nullValue);

    }

    @Override
    protected void readAndMapSerializedKeys(ObjectInput in,
            InnerChristmasDictionary<Long> innerDic,
            int numKeys) throws IOException, ClassNotFoundException {
        innerDic.readAndMapSerializedLongKeys(in, numKeys);
    }

}
