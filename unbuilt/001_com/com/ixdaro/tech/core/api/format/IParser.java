package com.ixdaro.tech.core.api.format;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.format.impl.AVectorParser;
import com.ixdaro.tech.core.internal.registry.impl.VariableExtendedPlugin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Generic parser interface used to parse <code>CharSequence</code> objects into objects of a given
 * type.
 *
 * @param <T> Type of object to parse
 */
public interface IParser<T> extends IPluginValue {

  /** Plugin identifier for the string parser. */
  String STRING = "string";

  /** Plugin identifier for the int parser. */
  String INT = "int";

  /** Plugin identifier for the short parser. */
  String SHORT = "short";

  /** Plugin identifier for the long parser. */
  String LONG = "long";

  /** Plugin identifier for the double parser. */
  String DOUBLE = "double";

  /** Plugin identifier for the float parser. */
  String FLOAT = "float";

  /** Plugin identifier for the boolean parser. */
  String BOOLEAN = "boolean";

  /** Plugin identifier for the date parser. */
  String DATE = Date.class.getSimpleName();

  /** Default pattern to use to parse dates. */
  String DATE_DEFAULT_PATTERN = "yyyyMMdd";

  /** Plugin identifier for the fast LocalDate parser. */
  String FAST_LOCAL_DATE = "fastLocalDate";

  /** Default pattern to use to parse FastLocalDate. */
  String FAST_LOCAL_DATE_DEFAULT_PATTERN = "yyyy-MM-dd";

  /** Plugin identifier for the {@link java.time.LocalDate} parser. */
  String LOCAL_DATE = LocalDate.class.getSimpleName();

  /** Default pattern to use to parse {@link java.time.LocalDate}. */
  String LOCAL_DATE_DEFAULT_PATTERN = "yyyy-MM-dd";

  /** Plugin identifier for the {@link java.time.LocalTime} parser. */
  String LOCAL_TIME = LocalTime.class.getSimpleName();

  /** Default pattern to use to parse {@link java.time.LocalTime}. */
  String LOCAL_TIME_DEFAULT_PATTERN = "HH:mm[:ss][.SSS]";

  /** Plugin identifier for the {@link java.time.LocalDateTime} parser. */
  String LOCAL_DATE_TIME = LocalDateTime.class.getSimpleName();

  /** Default pattern to use to parse {@link java.time.LocalDateTime}. */
  String LOCAL_DATE_TIME_DEFAULT_PATTERN = "yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]";

  /** Plugin identifier for the {@link java.time.ZonedDateTime} parser. */
  String ZONED_DATE_TIME = ZonedDateTime.class.getSimpleName();

  /** Default pattern to use to parse {@link java.time.ZonedDateTime}. */
  String ZONED_DATE_TIME_DEFAULT_PATTERN =
      "yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']";

  /** Plugin identifier for the {@link java.time.Instant} parser. */
  String INSTANT = Instant.class.getSimpleName();

  /** Default pattern to use to parse {@link java.time.Instant}. */
  String INSTANT_DEFAULT_PATTERN = "yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]]['Z']";

  /** Plugin identifier for the double vector parser. */
  String DOUBLE_VECTOR = "double[]";

  /** Plugin identifier for the float vector parser. */
  String FLOAT_VECTOR = "float[]";

  /** Plugin identifier for the int vector parser. */
  String INT_VECTOR = "int[]";

  /** Plugin identifier for the generic vector parser. */
  String VECTOR = "vector";

  /** Plugin identifier for the long vector parser. */
  String LONG_VECTOR = "long[]";

  /** Plugin identifier for the string vector parser. */
  String STRING_VECTOR = "string[]";

  /** Plugin identifier for the boolean vector parser. */
  String BOOLEAN_VECTOR = "boolean[]";

  /**
   * Default character used to separate the elements of a stringified version of a vector. This is
   * the default delimiter when it is not set in the properties, see {@link
   * IxdaRoProperty#VECTOR_PARSER_DELIMITER_PROPERTY}.
   */
  char DEFAULT_VECTOR_DELIMITER_DEFAULT_VALUE = ';';

  /**
   * Parses the given <code>CharSequence</code> into an object of type <code>T</code>.
   *
   * @param source Object to parse
   * @return Object of type <code>T</code> or <code>null</code> if parsing failed
   * @throws NumberFormatException If parsing fails
   */
  T parse(CharSequence source) throws NumberFormatException;

  /**
   * Creates a parser based on the object to parse and the parsing pattern.
   *
   * @param type String indicating the parser type to instantiate
   * @param <U> Type of object to parse
   * @return Parser or <code>null</code> if no parser could be found
   */
  @SuppressWarnings("unchecked")
  static <U> @Nullable IParser<U> create(final String type) {
    // The parser is looked up from the global registry on every call. Nothing is cached here.
    IPlugin<IParser<?>> parserPlugin = Registry.getPlugin(IParser.class);
    // The unchecked cast trusts the caller's U. A wrong type only fails later, where a parsed
    // value is used. valueOf may return null for an unknown key, as the Javadoc notes.
    return (IParser<U>) parserPlugin.valueOf(type);
  }

  /**
   * Builds the plugin key to use for a plugin lookup, given the type of the object to parse
   * and an optional parameter such as a pattern to use to parse the object. For example, parsing
   * strings based on patterns is not default and is implemented by providing a custom parser for
   * the type <code>String</code>. To lookup this string parser, one should provide the plugin key
   * "string" and a custom parameter to indicate the pattern to use to do the parsing.
   *
   * @param type Type of object to parse
   * @param parameter The parameter, <code>null</code> if unset
   * @return The appropriate plugin key
   */
  static String createPluginKey(String type, @Nullable String parameter) {
    // The type and parameter are joined into the variable plugin key format used for the registry
    // lookup. A null parameter gives the key for the plain type.
    return VariableExtendedPlugin.createVariablePluginKey(type, parameter);
  }

  /**
   * Builds the plugin key for the given vector type: if it ends in "[]", remove it and put it in
   * parentheses.
   *
   * @param type the type of the vector
   * @param vectorSize the size of the vector to parse, null if the size is variable (parsing
   *     "isn't" checked)
   * @param delimiter the separator of the vector elements in the string
   * @return the plugin key of the vector parser
   */
  static String createPluginKeyForVector(
      String type, @Nullable Integer vectorSize, @Nullable Character delimiter) {
    // The generic vector parser has no element type, so it cannot be keyed by this method and is
    // rejected early.
    if (type.equals(VECTOR)) {
      // IllegalArgumentException points callers to createPluginKey instead.
      throw new IllegalArgumentException(
          "Use createPluginKey for the generic vector parser");
    }
    // Every "[]" is stripped from the type, for example "double[]" becomes "double" before the key
    // is built. A null size or delimiter is passed through to buildKey.
    return AVectorParser.buildKey(type.replace("[]", ""), vectorSize, delimiter);
  }

  /**
   * Gets the default vector delimiter, see {@link #DEFAULT_VECTOR_DELIMITER_DEFAULT_VALUE}.
   *
   * @return the default vector delimiter
   */
  static char getVectorDefaultDelimiter() {
    // An unset property is read as an empty string, so a missing property and an empty one are
    // treated the same way.
    String prop = PropertyRegistry
        .getString(IxdaRoProperty.VECTOR_PARSER_DELIMITER_PROPERTY, "");
    // An empty value falls back to ';'.
    if (prop.isEmpty()) {
      return DEFAULT_VECTOR_DELIMITER_DEFAULT_VALUE;
    }
    // Only the first character counts. A property value of "|;" gives '|' and the rest is ignored
    // silently.
    return prop.charAt(0);
  }
}
