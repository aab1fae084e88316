/*
 * Gives IRecordReader implementations a base in which reading by field name, transferring to an
 * acceptor, getting the format and hashing a field all throw UnsupportedOperationException, so
 * subclasses override only what they support.
 */
package com.ixdaro.activepivot.core.impl.private_.util.impl;

import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Base class for various implementations of the {@link IRecordReader}.
 */
public abstract class AObjectRecordReader implements IRecordReader {

  @Override
  public Object read(final String fieldName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void transfer(final IRecordAcceptor acceptor) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IRecordFormat getFormat() {
    throw new UnsupportedOperationException();
  }

  /**
   * Without an override, hashing any field index fails at call time.
   */
  @Override
  public int readHashCode(final int fieldIndex) {
    throw new UnsupportedOperationException();
  }
}
