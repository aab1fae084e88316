package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.time.ZoneId;

import org.apache.calcite.rel.type.RelDataType;

/** Data Type defined by PostgreSQL. */
public interface IPgDataType {

  /** Default type modifier. */
  int DEFAULT_TYPE_MODIFIER = -1;

  /** Size of a variable size type. */
  short UNKNOWN_SIZE = -1;

  /**
   * Returns the object identifier of the type.
   *
   * @return oid of the type
   */
  int getOid();

  /**
   * Returns the size in bytes of the type if it is a fixed-size type, {@code -1} if it is a
   * variable size type.
   *
   * @return size of the type in bytes or {@code -1}
   */
  short getSize();

  /**
   * Returns the name of the type as it is presented in PostgreSQL system tables (i.e. only the base
   * name without other modifications).
   *
   * @return type name
   */
  String getTypeName();

  /**
   * Returns the {@link PgTypeCategoryCode} of the type.
   *
   * @return type category code
   */
  PgTypeCategoryCode getTypeCategory();

  /**
   * Returns the corresponding Calcite {@link RelDataType}
   *
   * @return Calcite type
   */
  RelDataType getCalciteType();

  /**
   * Returns the name of the procedure used to receive the type. The value is usually
   * {@code <type_name>_recv}.
   *
   * @return name of the procedure to receive the type
   */
  String getReceiveProc();

  /**
   * Returns the type modifier of the type.
   *
   * @return type modifier
   */
  default int getTypeModifier() {
    // -1 means no modifier applies, and types with a precision or length may override it.
    return DEFAULT_TYPE_MODIFIER;
  }

  /**
   * Serializes the given {@code value} to bytes based on its type and
   * returns its binary representation.
   *
   * @param value      value to serialize
   * @param formatCode format of the values (text or binary)
   * @return serialized value
   */
  byte[] serialize(Object value, FormatCode formatCode);

  /**
   * Same as {@link #serialize(Object, FormatCode)}; the session time zone is ignored by default.
   *
   * @param value           value to serialize
   * @param formatCode      format of the values (text or binary)
   * @param sessionTimeZone time zone of the session
   * @return serialized value
   */
  default byte[] serialize(
      final Object value,
      final FormatCode formatCode,
      final ZoneId sessionTimeZone) {
    // Types whose encoding depends on the time zone must override this overload, because the zone
    // is otherwise dropped.
    return serialize(value, formatCode);
  }

  /**
   * Deserializes bytes into a corresponding Java object based on this type and the given
   * {@code formatCode}.
   *
   * @param value      bytes to deserialize
   * @param formatCode format of the values (text or binary)
   * @return deserialized object
   */
  Object deserialize(byte[] value, FormatCode formatCode);

  /**
   * Same as {@link #deserialize(byte[], FormatCode)}; the session time zone is ignored by default.
   *
   * @param value           value to deserialize
   * @param formatCode      format of the values (text or binary)
   * @param sessionTimeZone time zone of the session
   * @return deserialized object
   */
  default Object deserialize(
      final byte[] value,
      final FormatCode formatCode,
      final ZoneId sessionTimeZone) {
    // The time zone is dropped here as well, so zone-aware types must override both overloads
    // together.
    return deserialize(value, formatCode);
  }

}
