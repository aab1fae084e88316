package com.ixdaro.tech.core.api.cell;

/**
 * Interface for a writable cell.
 */
public interface IWritableCell extends IReadableCell, ICellWriter {

  /**
   * Write the content of {@code source} into this cell.
   *
   * @param source The value to copy into this cell.
   */
  @Override
  default void writeFromCell(final IReadableCell source) {
    // Double dispatch: the source picks how to write its own values into this cell.
    source.copyInto(this);
  }
}
