package com.ixdaro.tech.records.api;

/**
 * A record of data, read through the {@link IRecordReader} methods.
 *
 */
public interface IRecord extends IRecordReader {
}
