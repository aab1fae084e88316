package com.ixdaro.database.api.types;

import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.format.impl.ATemporalParser;

/**
 * Represents a literal type.
 * <li>Each literal has a name.
 * <li>Each literal has one of the known {@link #getType() types}.
 * <li>A literal can be an array. In this case, the literal contains
 * {@link #getType() space for multiple values}.
 */
public interface ILiteralType extends IPluginValue {

  /**
   * Object type.
   */
  String OBJECT = "Object";

  /**
   * String type
   */
  String STRING = "string";

  /**
   * Boolean type
   */
  String BOOLEAN = "boolean";

  /**
   * Int type
   */
  String INT = "int";

  /**
   * Long type
   */
  String LONG = "long";

  /**
   * Float type
   */
  String FLOAT = "float";

  /**
   * Double type
   */
  String DOUBLE = "double";

  /**
   * Date type key, based on {@link java.util.Date}.
   */
  String DATE = ATemporalParser.buildKey(IParser.DATE, "yyyyMMdd");

  /**
   * Local time type key, based on {@link java.time.LocalTime}.
   */
  String LOCAL_TIME = ATemporalParser.buildKey(IParser.LOCAL_TIME, "HH:mm[:ss][.SSS]");
  /**
   * LocalDate type key, based on {@link java.time.LocalDate}.
   */
  String LOCAL_DATE = ATemporalParser.buildKey(IParser.LOCAL_DATE, "yyyy-MM-dd");

  /**
   * Local date and time type key, based on {@link java.time.LocalDateTime}.
   */
  String LOCAL_DATE_TIME = ATemporalParser
      .buildKey(IParser.LOCAL_DATE_TIME, "yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]");

  /**
   * Date type key, based on {@link java.time.ZonedDateTime}.
   */
  String ZONED_DATE_TIME = ATemporalParser.buildKey(
      IParser.ZONED_DATE_TIME,
      "yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']");

  /**
   * Timestamp type key, based on {@link java.time.Instant}.
   */
  String TIMESTAMP = ATemporalParser
      .buildKey(IParser.INSTANT, "yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]]['Z']");

  /**
   * Array object type.
   */
  String OBJECT_ARRAY = "Object[]";

  /**
   * String array.
   */
  String STRING_ARRAY = "string[]";

  /**
   * Boolean array type
   */
  String BOOLEAN_ARRAY = "boolean[]";

  /**
   * Integer array type.
   */
  String INT_ARRAY = "int[]";

  /**
   * Long array type.
   */
  String LONG_ARRAY = "long[]";

  /**
   * Float array type.
   */
  String FLOAT_ARRAY = "float[]";

  /**
   * Double array type.
   */
  String DOUBLE_ARRAY = "double[]";

  /**
   * @return The literal to parse in order to declare a field of this literal type.
   */
  String getLiteral();

  /**
   * Returns the type of the elements of this literal.
   */
  int getContentType();

  /**
   * Returns whether or not the literal type is an array. In this case, it holds multiple
   * {@link #getType() elements.}
   */
  boolean isArray();

  /**
   * @return Is this type a Java primitive type.
   */
  boolean isPrimitive();

  /**
   * @return The {@link IParser} {@link IPluginValue#key() key} used to
   * convert the raw data form (could be string, byte array, etc) into the expected
   * {@link #getContentClass()}.
   */
  String getParser();

  /**
   * @return The class that should be used to manipulate values for this type (handled return type
   * or use value's {@link Object#getClass()}). This may differ from the parser handled return
   * type.
   */
  Class<?> getContentClass();

  /**
   * {@link com.ixdaro.tech.chunks.api.types.Types} of the literal.
   */
  int getType();

  /**
   * Gets a {@link ILiteralType literal type} from the {@link Registry plugin registry}.
   *
   * @param key the key of the literal type
   * @return The literal type
   * @throws IllegalArgumentException if the key is not associated to a living plugin
   */
  static ILiteralType fromRegistry(String key) throws IllegalArgumentException {
    // Unlike LiteralType.getType, this throws for an unknown key rather than returning null.
    // Temporal keys are built by ATemporalParser.buildKey, so callers must pass the constant, such
    // as DATE or LOCAL_DATE. A bare pattern like "yyyy-MM-dd" is not the registered key.
    return Registry.getPluginValue(ILiteralType.class, key);
  }

}
