/*
 * Decodes a dictionarized record into its plain values by wrapping a second reader that holds
 * dictionary positions. For each field index, every read method asks the dictionary provider for
 * that field's dictionary. Without one, it delegates the same call to the wrapped reader. With
 * one, it reads the stored int position and looks the value up in the dictionary. The wrapped
 * reader has no constructor argument and must be supplied through the generated setter before any
 * read.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;

import lombok.Setter;

/**
 * Implementation of {@link IRecordReader} of a plain record backed by another dictionarized {@link IRecordReader}.
 */
public class PlainRecordReaderFromDictionarized extends ARecordReader {

    /** The format of the plain record provided. */
    private final IRecordFormat plainFormat;

    /** The dictionaries used to decode the dictionarized values. */
    private final IDictionaryProvider dictionaries;

    /** The dictionarized reader to provide the plain values. */
    @Setter
    private IRecordReader dictionarizedRecord;

    /**
     * Only the format and dictionaries are fixed here; the wrapped reader can be swapped later
     * through its setter, so one instance can be reused across records.
     */
    public PlainRecordReaderFromDictionarized(IRecordFormat plainFormat, IDictionaryProvider dictionaries) {
        this.dictionaries = dictionaries;
        this.plainFormat = plainFormat;
    }

    @Override
    public void transfer(Object[] tuple) {
        // A null format yields zero fields, leaving the tuple untouched; otherwise the tuple needs
        // at least getFieldCount slots.
        final int fieldCount = plainFormat == null ? 0 : plainFormat.getFieldCount();
        for (int c = 0; c < fieldCount; c++) {
            tuple[c] = read(c);
        }
    }

    @Override
    public void transfer(IRecordAcceptor acceptor) {
        // Transfer through an acceptor is not supported by this reader.
        throw new UnsupportedOperationException();
    }

    @Override
    public IRecordFormat getFormat() {
        return plainFormat;
    }

    @Override
    public Object read(int fieldIndex) {
        // The same field index addresses both the dictionary provider and the wrapped reader, so
        // both must share one field numbering.
        final IDictionary<?> dic = dictionaries.getDictionary(fieldIndex);
        if (dic == null) {
            return dictionarizedRecord.read(fieldIndex);
        }
        // The wrapped reader stores the position as an int, which the dictionary turns back into
        // the plain value.
        return dic.read(dictionarizedRecord.readInt(fieldIndex));
    }

    @Override
    public boolean readBoolean(int fieldIndex) {
        final IDictionary<?> dic = dictionaries.getDictionary(fieldIndex);
        if (dic == null) {
            return dictionarizedRecord.readBoolean(fieldIndex);
        }
        final int position = dictionarizedRecord.readInt(fieldIndex);
        // The decoded entry must be a Boolean: a null entry fails on unboxing with a
        // NullPointerException, and any other type throws ClassCastException; the numeric readers
        // below follow the same rule.
        return (Boolean) dic.read(position);
    }

    @Override
    public int readInt(int fieldIndex) {
        final IDictionary<?> dic = dictionaries.getDictionary(fieldIndex);
        if (dic == null) {
            return dictionarizedRecord.readInt(fieldIndex);
        }
        final int position = dictionarizedRecord.readInt(fieldIndex);
        return (Integer) dic.read(position);
    }

    @Override
    public long readLong(int fieldIndex) {
        final IDictionary<?> dic = dictionaries.getDictionary(fieldIndex);
        if (dic == null) {
            return dictionarizedRecord.readLong(fieldIndex);
        }
        final int position = dictionarizedRecord.readInt(fieldIndex);
        return (Long) dic.read(position);
    }

    @Override
    public float readFloat(int fieldIndex) {
        final IDictionary<?> dic = dictionaries.getDictionary(fieldIndex);
        if (dic == null) {
            return dictionarizedRecord.readFloat(fieldIndex);
        }
        final int position = dictionarizedRecord.readInt(fieldIndex);
        return (Float) dic.read(position);
    }

    @Override
    public double readDouble(int fieldIndex) {
        final IDictionary<?> dic = dictionaries.getDictionary(fieldIndex);
        if (dic == null) {
            return dictionarizedRecord.readDouble(fieldIndex);
        }
        final int position = dictionarizedRecord.readInt(fieldIndex);
        return (Double) dic.read(position);
    }

    @Override
    public boolean isNull(int fieldIndex) {
        // A null in the wrapped reader short-circuits; otherwise the value is decoded, so a
        // position whose dictionary entry is null also reports null.
        if (dictionarizedRecord.isNull(fieldIndex)) {
            return true;
        }
        return read(fieldIndex) == null;
    }

    @Override
    public int readHashCode(int fieldIndex) {
        final IDictionary<?> dic = dictionaries.getDictionary(fieldIndex);
        if (dic == null) {
            return dictionarizedRecord.readHashCode(fieldIndex);
        }
        // Hashing the decoded value rather than the position gives the plain value's hash, and
        // Objects.hashCode returns 0 for a null entry.
        final int position = dictionarizedRecord.readInt(fieldIndex);
        final Object o = dic.read(position);
        return Objects.hashCode(o);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
