/*
 * Holds a value of whichever type was last written, and tracks that type in a Codec constant
 * instead of fixing it at construction. Each typed write asks the matching constant to store the
 * value and install itself as the cell's codec. Each read, read() and copyInto then dispatches to
 * the current codec, which either converts the stored value or throws IllegalStateException naming
 * itself. Booleans, ints and longs share longValue, while floats and doubles keep their own
 * fields. Any non-null Object goes through write(Object) and stays boxed under OBJECT, even a
 * Number or Boolean.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

import java.util.Objects;

public final class MultiTypeCell implements IWritableCell {

  /**
   * Starts as NULL, so a cell from empty() reports isNull and reads null, while a typed read such
   * as readInt on it throws.
   */
  private Codec codec = Codec.NULL;
  /**
   * Shared by BOOLEAN (1 or 0), INT and LONG. Contents left from an earlier type stay in place and
   * are ignored once the codec changes.
   */
  private long longValue;
  private float floatValue;
  private double doubleValue;
  private Object objectValue;

  private MultiTypeCell() {
    // ensure factory methods are used
  }

  public static MultiTypeCell empty() {
    return new MultiTypeCell();
  }

  /**
   * A boxed argument lands under OBJECT, not INT. of(Integer.valueOf(1)) resolves to this overload
   * without unboxing, whereas of(1) picks the int overload at compile time.
   */
  public static MultiTypeCell of(Object value) {
    MultiTypeCell cell = new MultiTypeCell();
    cell.write(value);
    return cell;
  }

  public static MultiTypeCell of(boolean value) {
    MultiTypeCell cell = new MultiTypeCell();
    cell.writeBoolean(value);
    return cell;
  }

  public static MultiTypeCell of(int value) {
    MultiTypeCell cell = new MultiTypeCell();
    cell.writeInt(value);
    return cell;
  }

  public static MultiTypeCell of(long value) {
    MultiTypeCell cell = new MultiTypeCell();
    cell.writeLong(value);
    return cell;
  }

  public static MultiTypeCell of(float value) {
    MultiTypeCell cell = new MultiTypeCell();
    cell.writeFloat(value);
    return cell;
  }

  public static MultiTypeCell of(double value) {
    MultiTypeCell cell = new MultiTypeCell();
    cell.writeDouble(value);
    return cell;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + "codec=" + codec + ", value=" + read() + '}';
  }

  /**
   * Compares the boxed values from read(), so the stored type matters. of(1) equals
   * of(Integer.valueOf(1)) because both yield Integer 1, but of(1) does not equal of(1L), since an
   * Integer never equals a Long. Two empty cells are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final MultiTypeCell that = (MultiTypeCell) o;

    return Objects.equals(read(), that.read());
  }

  /**
   * Derived from the same read() value as equals, which keeps the two consistent; an empty cell
   * hashes to 0.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(read());
  }

  // region CELL READER
  @Override
  public boolean isNull() {
    return codec == Codec.NULL;
  }

  @Override
  public Object read() {
    return codec.read(this);
  }

  @Override
  public boolean readBoolean() {
    return codec.readBoolean(this);
  }

  @Override
  public int readInt() {
    return codec.readInt(this);
  }

  @Override
  public long readLong() {
    return codec.readLong(this);
  }

  @Override
  public double readDouble() {
    return codec.readDouble(this);
  }

  @Override
  public float readFloat() {
    return codec.readFloat(this);
  }

  // end region

  // region CELL WRITER
  @Override
  public void write(Object value) {
    // Null is routed to NULL and the old object reference is dropped; anything else, boxed numbers
    // included, becomes OBJECT.
    if (value == null) {
      this.codec = Codec.NULL;
      this.objectValue = null;
    } else {
      this.codec = Codec.OBJECT;
      Codec.OBJECT.write(this, value);
    }
  }

  @Override
  public void writeNull() {
    this.codec = Codec.NULL;
    this.objectValue = null;
  }

  /**
   * Calling through the constant rather than the current codec lets the cell switch type:
   * BOOLEAN.writeBoolean sets cell.codec to BOOLEAN whatever it was before.
   */
  @Override
  public void writeBoolean(boolean value) {
    Codec.BOOLEAN.writeBoolean(this, value);
  }

  @Override
  public void writeInt(int value) {
    Codec.INT.writeInt(this, value);
  }

  @Override
  public void writeLong(long value) {
    Codec.LONG.writeLong(this, value);
  }

  @Override
  public void writeFloat(float value) {
    Codec.FLOAT.writeFloat(this, value);
  }

  @Override
  public void writeDouble(double value) {
    Codec.DOUBLE.writeDouble(this, value);
  }

  // end region

  @Override
  public void copyInto(ICellWriter destination) {
    // The codec picks the destination writer that matches the stored type: an INT cell calls
    // writeInt, an OBJECT cell calls write(Object), and a NULL cell calls writeNull.
    this.codec.transfer(this, destination);
  }

  /**
   * Each constant overrides only the operations its type supports, and everything else reaches the
   * throwing defaults below. Reads only widen: INT reads as long, float and double; LONG as float
   * and double; FLOAT as double; BOOLEAN only as boolean.
   */
  private enum Codec {

    NULL() {
      @Override
      public Object read(MultiTypeCell cell) {
        return null;
      }

      @Override
      public void transfer(MultiTypeCell cell, ICellWriter destination) {
        destination.writeNull();
      }
    },
    BOOLEAN() {
      @Override
      public void writeBoolean(MultiTypeCell cell, boolean value) {
        cell.codec = this;
        // Encoded as 1 or 0, and readBoolean treats any non-zero value as true.
        cell.longValue = value ? 1L : 0L;
      }

      @Override
      public boolean readBoolean(MultiTypeCell cell) {
        return cell.longValue != 0;
      }

      @Override
      public Object read(MultiTypeCell cell) {
        return readBoolean(cell);
      }

      @Override
      public void transfer(MultiTypeCell cell, ICellWriter destination) {
        destination.writeBoolean(readBoolean(cell));
      }
    },
    INT() {
      @Override
      public void writeInt(MultiTypeCell cell, int value) {
        cell.codec = this;
        // Sign-extended into the long field, so the (int) cast in readInt returns exactly the
        // value written, e.g. -5 stays -5.
        cell.longValue = value;
      }

      @Override
      public int readInt(MultiTypeCell cell) {
        return (int) cell.longValue;
      }

      @Override
      public long readLong(MultiTypeCell cell) {
        return readInt(cell);
      }

      @Override
      public float readFloat(MultiTypeCell cell) {
        return readInt(cell);
      }

      @Override
      public double readDouble(MultiTypeCell cell) {
        return readInt(cell);
      }

      @Override
      public Object read(MultiTypeCell cell) {
        return readInt(cell);
      }

      @Override
      public void transfer(MultiTypeCell cell, ICellWriter destination) {
        destination.writeInt(readInt(cell));
      }
    },
    LONG() {
      @Override
      public void writeLong(MultiTypeCell cell, long value) {
        cell.codec = this;
        cell.longValue = value;
      }

      @Override
      public long readLong(MultiTypeCell cell) {
        return cell.longValue;
      }

      @Override
      public float readFloat(MultiTypeCell cell) {
        return readLong(cell);
      }

      @Override
      public double readDouble(MultiTypeCell cell) {
        return readLong(cell);
      }

      @Override
      public Object read(MultiTypeCell cell) {
        return readLong(cell);
      }

      @Override
      public void transfer(MultiTypeCell cell, ICellWriter destination) {
        destination.writeLong(readLong(cell));
      }
    },
    FLOAT() {
      @Override
      public void writeFloat(MultiTypeCell cell, float value) {
        cell.codec = this;
        cell.floatValue = value;
      }

      @Override
      public float readFloat(MultiTypeCell cell) {
        return cell.floatValue;
      }

      @Override
      public double readDouble(MultiTypeCell cell) {
        return readFloat(cell);
      }

      @Override
      public Object read(MultiTypeCell cell) {
        return readFloat(cell);
      }

      @Override
      public void transfer(MultiTypeCell cell, ICellWriter destination) {
        destination.writeFloat(readFloat(cell));
      }
    },
    DOUBLE() {
      @Override
      public void writeDouble(MultiTypeCell cell, double value) {
        cell.codec = this;
        cell.doubleValue = value;
      }

      @Override
      public double readDouble(MultiTypeCell cell) {
        return cell.doubleValue;
      }

      @Override
      public Object read(MultiTypeCell cell) {
        return readDouble(cell);
      }

      @Override
      public void transfer(MultiTypeCell cell, ICellWriter destination) {
        destination.writeDouble(readDouble(cell));
      }
    },
    OBJECT() {
      @Override
      public void write(MultiTypeCell cell, Object value) {
        // Checked only when assertions are enabled; MultiTypeCell.write already routes null to
        // NULL before calling this.
        assert value != null;
        cell.codec = this;
        cell.objectValue = value;
      }

      @Override
      public Object read(MultiTypeCell cell) {
        return cell.objectValue;
      }

      // Casting an Object to a primitive unboxes through the wrapper type, so the stored object
      // must be exactly that wrapper. An OBJECT cell holding Long 5 fails readInt with
      // ClassCastException, and one holding Integer 5 fails readLong; neither is converted.
      @Override
      public boolean readBoolean(MultiTypeCell cell) {
        return (boolean) read(cell);
      }

      @Override
      public int readInt(MultiTypeCell cell) {
        return (int) read(cell);
      }

      @Override
      public long readLong(MultiTypeCell cell) {
        return (long) read(cell);
      }

      @Override
      public float readFloat(MultiTypeCell cell) {
        return (float) read(cell);
      }

      @Override
      public double readDouble(MultiTypeCell cell) {
        return (double) read(cell);
      }

      @Override
      public void transfer(MultiTypeCell cell, ICellWriter destination) {
        // Passes the boxed object through as it is, leaving the destination to accept or reject
        // its runtime type.
        destination.write(read(cell));
      }
    };

    /**
     * This is the default for every operation a constant does not override. The cast on throwError
     * only satisfies the return type, because the call never returns.
     */
    public Object read(MultiTypeCell cell) {
      return throwError();
    }

    public boolean readBoolean(MultiTypeCell cell) {
      return (boolean) throwError();
    }

    public int readInt(MultiTypeCell cell) {
      return (int) throwError();
    }

    public long readLong(MultiTypeCell cell) {
      return (long) throwError();
    }

    public float readFloat(MultiTypeCell cell) {
      return (float) throwError();
    }

    public double readDouble(MultiTypeCell cell) {
      return (double) throwError();
    }

    public void write(MultiTypeCell cell, Object value) {
      throwError();
    }

    public void writeBoolean(MultiTypeCell cell, boolean value) {
      throwError();
    }

    public void writeInt(MultiTypeCell cell, int value) {
      throwError();
    }

    public void writeLong(MultiTypeCell cell, long value) {
      throwError();
    }

    public void writeFloat(MultiTypeCell cell, float value) {
      throwError();
    }

    public void writeDouble(MultiTypeCell cell, double value) {
      throwError();
    }

    public void transfer(MultiTypeCell cell, ICellWriter destination) {
      throwError();
    }

    private <T> T throwError() {
      // The message names the codec the call reached, e.g. readLong on a BOOLEAN cell reports
      // Current type: BOOLEAN.
      throw new IllegalStateException("Current type: " + this);
    }
  }
}
