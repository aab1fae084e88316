package com.ixdaro.database.api.types.impl;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayObjectVector;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import lombok.NonNull;

/**
 * A literal type that is also a plugin value. An instance of literal type is a type, and the
 * plugin key is the name of that type. The {@link LiteralType#LiteralType(Class)} constructor may
 * be used to create a simple non-primitive, non-array literal type named after the simple name of
 * the class.
 */
public class LiteralType extends PluginValue implements ILiteralType {

  /**
   * Lookup is by exact class, and only boxed wrappers are listed. IVector and ArrayDoubleVector
   * both map to DOUBLE_ARRAY. Any other vector class falls back to its simple name in
   * getLiteralPluginKey.
   */
  @SuppressWarnings("squid:S1479")
  private static final Map<Class<?>, String> CLASS_TO_LITERAL_PLUGIN_VALUE = Collections
          .unmodifiableMap(ArrayUtil.mutableMap(
                  Integer.class, INT,
                  Long.class, LONG,
                  Float.class, FLOAT,
                  Double.class, DOUBLE,
                  Boolean.class, BOOLEAN,
                  LocalDate.class, LOCAL_DATE,
                  LocalDateTime.class, LOCAL_DATE_TIME,
                  LocalTime.class, LOCAL_TIME,
                  Date.class, DATE,
                  ZonedDateTime.class, ZONED_DATE_TIME,
                  Instant.class, TIMESTAMP,
                  IVector.class, DOUBLE_ARRAY,
                  ArrayDoubleVector.class, DOUBLE_ARRAY,
                  ArrayFloatVector.class, FLOAT_ARRAY,
                  ArrayIntegerVector.class, INT_ARRAY,
                  ArrayLongVector.class, LONG_ARRAY,
                  ArrayObjectVector.class, OBJECT_ARRAY
          ));


  /**
   * The literal to parse in order to declare a field of this literal type.
   */
  protected final String literal;

  /**
   * See {@link #getContentType()}.
   */
  protected final int contentType;

  /**
   * Whether or nor this type is an array.
   */
  protected final boolean isArray;

  /**
   * @see #getParser()
   */
  protected final String pluginParser;

  /**
   * Whether or not this type is a Java primitive type.
   */
  protected final boolean isPrimitive;

  /**
   * @see #getContentClass()
   */
  protected final Class<?> contentClass;

  /**
   * @see #getType()
   */
  protected final int type;

  /**
   * Same as the full constructor, with the content class inferred from the type.
   *
   * @throws ConfigurationException When a type is created as both primitive and array.
   */
  public LiteralType(
          final String literal,
          final int contentType,
          final boolean isArray,
          final String pluginParser,
          final boolean isPrimitive) throws ConfigurationException {
    // A null content class makes the full constructor derive it from the composed type.
    this(literal, contentType, isArray, pluginParser, isPrimitive, null);
  }

  /**
   * @param literal       see {@link #getLiteral()}
   * @param contentType   see {@link #getContentType()}
   * @param isArray       Whether or not this type is an array.
   * @param pluginParser  The plugin key of the parser used to convert the raw input into the
   *                      {@link #getContentClass()} parser handled return type.
   * @param isPrimitive   Whether the type is a Java primitive type or not.
   * @param contentClass requested content class matching the input arguments, or {@code null} to
   *                     infer it from the type.
   * @throws ConfigurationException When a type is created as both primitive and array.
   */
  public LiteralType(
          final String literal,
          final int contentType,
          final boolean isArray,
          final String pluginParser,
          final boolean isPrimitive,
          Class<?> contentClass) throws ConfigurationException {
    // The parser key is passed to the PluginValue constructor, so it also serves as this value's
    // plugin name.
    super(pluginParser);
    // Primitive and array are mutually exclusive. The check runs before any field is set, so no
    // instance with both flags can exist.
    if (isPrimitive && isArray) {
      throw new ConfigurationException(
              "A " + LiteralType.class.getName() + " cannot be both primitive and array.",
              "Please verify isPrimitive and isArray properties of the type " + getClass().getName()
                      + ".");
    }
    this.pluginParser = pluginParser;
    this.contentType = contentType;
    this.literal = literal;
    this.isArray = isArray;
    this.isPrimitive = isPrimitive;
    // The composed type encodes the array and primitive flags together with the content type. Both
    // getType and the inferred content class depend on it.
    this.type = Types.createType(contentType, false, true, true, isArray, isPrimitive);
    // An explicit content class wins even when it differs from the class Types would derive.
    this.contentClass = contentClass != null ? contentClass : Types.getTypeClass(this.type);
  }

  /**
   * Creates a non-primitive, non-array literal type named after the simple name of the given
   * class.
   */
  public LiteralType(
          final Class<?> contentClass,
          final String pluginKey) {
    // The literal is the simple class name. For example, LiteralType(LocalDate.class, k) gets the
    // literal "LocalDate", and k is used as both plugin name and parser key.
    this(
            contentClass.getSimpleName(),
            128,
            false,
            pluginKey,
            false,
            contentClass);
  }

  /**
   * Same as {@link #LiteralType(Class, String)} with a {@code null} plugin key.
   */
  public LiteralType(
          final Class<?> contentClass) {
    // The plugin key and parser key are both null here.
    this(contentClass, null);
  }

  @Override
  public String description() {
    return this.literal + " description";
  }

  /** {@inheritDoc} */
  @Override
  public String getLiteral() {
    return this.literal;
  }

  /** {@inheritDoc} */
  @Override
  public int getContentType() {
    return this.contentType;
  }

  @Override
  public String toString() {
    // toString and key() both return the inherited name, so they always agree.
    return this.name;
  }

  @Override
  public boolean isArray() {
    return this.isArray;
  }

  @Override
  public String getParser() {
    return this.pluginParser;
  }

  @Override
  public String key() {
    return this.name;
  }

  @Override
  public boolean isPrimitive() {
    return this.isPrimitive;
  }

  @Override
  public Class<?> getContentClass() {
    return this.contentClass;
  }

  @Override
  public int getType() {
    return this.type;
  }

  /**
   * Convenient method to get the literal for the given name.
   *
   * @param dataType The name of the type.
   * @return The literal or <code>null</code>.
   */
  @Nullable
  public static ILiteralType getType(final String dataType) {
    // A null name returns null without touching the registry. Any other name is passed to valueOf
    // unchanged.
    return dataType == null ? null : Registry.getPlugin(ILiteralType.class)
            .valueOf(dataType);
  }

  /**
   * Convenient method to get the literal for the given name.
   *
   * @param dataType The name of the DataType.
   * @return The literal.
   * @throws IllegalArgumentException If the type couldn't be found.
   */
  public static ILiteralType checkAndGetType(@NonNull final String dataType) {
    // Lombok's @NonNull rejects a null name with a NullPointerException before the lookup, unlike
    // getType, which returns null.
    return ILiteralType.fromRegistry(dataType);
  }

  /**
   * @param clazz The class for which to have a corresponding plugin.
   * @return The plugin key.
   */
  // Only exact classes are looked up; sub classes are not resolved to the plugin key of their
  // closest super type.
  public static String getLiteralPluginKey(final Class<?> clazz) {
    final String plugin = CLASS_TO_LITERAL_PLUGIN_VALUE.get(clazz);
    // The fallback can still land on a registered key by name. For example, int.class gives "int",
    // which equals INT, while String.class gives "String", which differs from STRING ("string").
    return plugin != null ? plugin : clazz.getSimpleName();
  }

}
