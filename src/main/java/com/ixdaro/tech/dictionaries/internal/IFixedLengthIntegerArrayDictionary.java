/*
 * Int-array dictionary whose points all share one length, so readLength answers from
 * getPointLength for any position.
 */
package com.ixdaro.tech.dictionaries.internal;

/**
 * Dictionary of int arrays whose size is fixed
 *
 */
public interface IFixedLengthIntegerArrayDictionary
    extends IWritableIntegerArrayDictionary, IFixedLengthArrayDictionary {

  @Override
  IFixedLengthIntegerArrayDictionary deepCopy();

  @Override
  default int readLength(final int pointPosition) {
    return this.getPointLength();
  }

  /**
   * Defaults to false; implementations may override it.
   */
  default boolean canReuseInput() {
    return false;
  }
}
