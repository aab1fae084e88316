/*
 * Supplies record field handlers that report one fixed value for a field, whichever record or
 * block row is passed in, so a constant column can be served without reading record bytes. The
 * static factory looks at the field's type in the record format and picks a nested subclass: one
 * for a null constant, one per physical type, one for strings and one for any other object. The
 * abstract base sets the defaults they share. Values are not null, hash codes come from the boxed
 * value returned by read, and the two table-transfer operations throw.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IByteRecordBlock;
import com.ixdaro.tech.records.internal.IWritableByteRecord;

import jakarta.annotation.Nullable;

/**
 * Base class for all records field readers capable of encoding a single static value for all
 * returned records instead of reading the varying data in the provided record instance.
 *
 * @see #createSingleValueHandler(RecordFormat, int, Object)
 */
public abstract class ASingleValueFieldHandler extends ARecordFieldHandler {

  /**
   * Private, so the nested handlers below are the only possible subclasses, and instances come
   * from createSingleValueHandler.
   */
  private ASingleValueFieldHandler() {
    super(null);
  }

  /**
   * A constant handler reports null only when the constant itself is null, which
   * SingleValueNullHandler handles. All other subclasses inherit this false answer.
   */
  @Override
  public boolean isNull(IByteRecord byteRecord) {
    return false;
  }

  @Override
  public boolean isNull(IByteRecordBlock block, int row) {
    return false;
  }

  /**
   * Hashes the boxed result of read, so primitive handlers box on every call. For example, an int
   * constant 7 becomes Integer 7 and yields 7. A subclass whose read can return null overrides
   * this, as the null handler does, so that null is never dereferenced.
   */
  @Override
  public int readHashCode(IByteRecord byteRecord) {
    return read(byteRecord).hashCode();
  }

  @Override
  public int readHashCode(IByteRecordBlock block, int row) {
    return read(block, row).hashCode();
  }

  /**
   * Writing a field default into a table is not supported by constant handlers. Both table
   * transfer paths fail fast with UnsupportedOperationException naming the concrete subclass.
   */
  @Override
  public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
    throw new UnsupportedOperationException(
        "transferDefault() not implemented by " + getClass().getSimpleName() + ".");
  }

  @Override
  protected void transferFrom(
      ITable sourceTable, int columnIndex, int rowIndex, IWritableByteRecord destinationRecord) {
    throw new UnsupportedOperationException(
        "transferFrom() not implemented by " + getClass().getSimpleName() + ".");
  }

  /**
   * Used whenever the constant is null. isNull answers true, read returns null, and the hash is
   * fixed at 0 so that null is never dereferenced.
   */
  private static class SingleValueNullHandler extends ASingleValueFieldHandler {
    @Override
    public boolean isNull(IByteRecord byteRecord) {
      return true;
    }

    @Override
    public boolean isNull(IByteRecordBlock block, int row) {
      return true;
    }

    @Override
    public Object read(IByteRecord byteRecord) {
      return null;
    }

    @Override
    public Object read(IByteRecordBlock block, int row) {
      return null;
    }

    @Override
    public int readHashCode(IByteRecord byteRecord) {
      return 0;
    }

    @Override
    public int readHashCode(IByteRecordBlock block, int row) {
      return 0;
    }

    /**
     * Writes null into the destination slot for every record and ignores the record argument.
     */
    @Override
    public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
      acceptor.write(destinationIndex, null);
    }
  }

  /**
   * Fallback for constants that are neither primitive nor string. The typed readers cast the
   * stored value without converting it, so readInt on a handler holding a Long throws
   * ClassCastException.
   */
  private static class SingleValueObjectHandler extends ASingleValueFieldHandler {
    private final Object singleValue;

    private SingleValueObjectHandler(Object singleValue) {
      // Checked only when assertions are enabled. The factory already sends null to
      // SingleValueNullHandler before this constructor is reached.
      assert singleValue != null : "SingleValueNullHandler should be used instead";
      this.singleValue = singleValue;
    }

    @Override
    public Object read(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public Object read(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public boolean readBoolean(IByteRecord byteRecord) {
      return (Boolean) singleValue;
    }

    @Override
    public boolean readBoolean(IByteRecordBlock block, int row) {
      return (Boolean) singleValue;
    }

    @Override
    public int readInt(IByteRecord byteRecord) {
      return (Integer) singleValue;
    }

    @Override
    public int readInt(IByteRecordBlock block, int row) {
      return (Integer) singleValue;
    }

    @Override
    public long readLong(IByteRecord byteRecord) {
      return (Long) singleValue;
    }

    @Override
    public long readLong(IByteRecordBlock block, int row) {
      return (Long) singleValue;
    }

    @Override
    public float readFloat(IByteRecord byteRecord) {
      return (Float) singleValue;
    }

    @Override
    public float readFloat(IByteRecordBlock block, int row) {
      return (Float) singleValue;
    }

    @Override
    public double readDouble(IByteRecord byteRecord) {
      return (Double) singleValue;
    }

    @Override
    public double readDouble(IByteRecordBlock block, int row) {
      return (Double) singleValue;
    }

    /**
     * Hashes the stored value directly, skipping the read call that the base class would make.
     */
    @Override
    public int readHashCode(IByteRecord byteRecord) {
      return singleValue.hashCode();
    }

    @Override
    public int readHashCode(IByteRecordBlock block, int row) {
      return singleValue.hashCode();
    }

    @Override
    public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
      acceptor.write(destinationIndex, singleValue);
    }
  }

  /**
   * Holds a String constant and overrides only read, hashing and transfer. The typed numeric
   * readers stay as ARecordFieldHandler defines them.
   */
  private static class SingleValueStringHandler extends ASingleValueFieldHandler {
    private final String singleValue;

    private SingleValueStringHandler(String singleValue) {
      assert singleValue != null : "SingleValueNullHandler should be used instead";
      this.singleValue = singleValue;
    }

    @Override
    public String read(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public String read(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public int readHashCode(IByteRecord byteRecord) {
      return singleValue.hashCode();
    }

    @Override
    public int readHashCode(IByteRecordBlock block, int row) {
      return singleValue.hashCode();
    }

    @Override
    public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
      acceptor.write(destinationIndex, singleValue);
    }
  }

  /**
   * Keeps the constant unboxed: read autoboxes it on each call, while readBoolean returns it as
   * is.
   */
  private static class SingleValueBooleanHandler extends ASingleValueFieldHandler {
    private final boolean singleValue;

    private SingleValueBooleanHandler(boolean singleValue) {
      this.singleValue = singleValue;
    }

    @Override
    public Boolean read(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public Boolean read(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public boolean readBoolean(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public boolean readBoolean(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
      acceptor.write(destinationIndex, singleValue);
    }
  }

  /**
   * Widens the int constant for the long, float and double readers. The float widening can round:
   * 16777217 comes back from readFloat as 16777216.0.
   */
  private static class SingleValueIntHandler extends ASingleValueFieldHandler {
    private final int singleValue;

    private SingleValueIntHandler(int singleValue) {
      this.singleValue = singleValue;
    }

    @Override
    public Integer read(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public Integer read(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public int readInt(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public int readInt(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public long readLong(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public long readLong(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public float readFloat(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public float readFloat(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public double readDouble(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public double readDouble(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
      acceptor.write(destinationIndex, singleValue);
    }
  }

  /**
   * Widens the long constant for the float and double readers. Large values can round:
   * 9007199254740993 reads back from readDouble as 9007199254740992.0.
   */
  private static class SingleValueLongHandler extends ASingleValueFieldHandler {
    private final long singleValue;

    private SingleValueLongHandler(long singleValue) {
      this.singleValue = singleValue;
    }

    @Override
    public Long read(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public Long read(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public long readLong(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public long readLong(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public float readFloat(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public float readFloat(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public double readDouble(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public double readDouble(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
      acceptor.write(destinationIndex, singleValue);
    }
  }

  /**
   * Float constant, also returned widened by readDouble. No integer readers are overridden.
   */
  private static class SingleValueFloatHandler extends ASingleValueFieldHandler {
    private final float singleValue;

    private SingleValueFloatHandler(float singleValue) {
      this.singleValue = singleValue;
    }

    @Override
    public Float read(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public Float read(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public float readFloat(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public float readFloat(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public double readDouble(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public double readDouble(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
      acceptor.write(destinationIndex, singleValue);
    }
  }

  /**
   * Double constant; only read and readDouble are overridden here.
   */
  private static class SingleValueDoubleHandler extends ASingleValueFieldHandler {
    private final double singleValue;

    private SingleValueDoubleHandler(double singleValue) {
      this.singleValue = singleValue;
    }

    @Override
    public Double read(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public Double read(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public double readDouble(IByteRecord byteRecord) {
      return singleValue;
    }

    @Override
    public double readDouble(IByteRecordBlock block, int row) {
      return singleValue;
    }

    @Override
    public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
      acceptor.write(destinationIndex, singleValue);
    }
  }

  /**
   * Creates a {@link ARecordFieldHandler} returning the same single value for the given field of
   * any record.
   *
   * @param format - record format of the column to handle
   * @param fieldIndex - index of the field to handle
   * @param singleValue - value to return for all records
   */
  public static ASingleValueFieldHandler createSingleValueHandler(
      RecordFormat format, int fieldIndex, @Nullable Object singleValue) {
    // The full field type, which carries both the nullability flag and the physical type code used
    // by the switch below.
    final int type = format.getType(fieldIndex);

    // A null constant needs no type dispatch, because one handler serves any field type as long as
    // the field accepts nulls.
    if (singleValue == null) {
      // With assertions disabled, a non-nullable field still gets the null handler.
      assert Types.isNullable(type)
          : "The field should be nullable: " + fieldIndex;
      return new SingleValueNullHandler();
    }

    final ASingleValueFieldHandler handler;
    // Each case casts the constant to the wrapper its handler expects. A value whose class does
    // not match the field's physical type therefore throws ClassCastException when the handler is
    // created, not on the first read.
    switch (Types.getPhysicalType(type)) {
      case 0:
        handler = new SingleValueBooleanHandler((Boolean) singleValue);
        break;
      case 48:
        handler = new SingleValueIntHandler((Integer) singleValue);
        break;
      case 64:
        handler = new SingleValueLongHandler((Long) singleValue);
        break;
      case 80:
        handler = new SingleValueFloatHandler((Float) singleValue);
        break;
      case 96:
        handler = new SingleValueDoubleHandler((Double) singleValue);
        break;
      case 128:
        // No cast here: any non-null object is accepted for this physical type.
        handler = new SingleValueObjectHandler(singleValue);
        break;
      case 144:
        handler = new SingleValueStringHandler((String) singleValue);
        break;
      // Any other physical type code has no constant handler, so the call fails with the field
      // index and the readable type name.
      default:
        throw new IllegalStateException(
            "Unknown data type at record index "
                + fieldIndex
                + " (type="
                + Types.toString(type)
                + ").");
    }
    return handler;
  }
}
