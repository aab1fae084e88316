package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Utilities to manipulate database API.
 */
public class DeprecatedDatabaseApi {

  /** The default path separator. */
  public static final String DEFAULT_PATH_SEPARATOR = "/";

  private DeprecatedDatabaseApi() {
    // Prevent instantiation
  }

  /** The separator for paths. */
  public static final String PATH_SEPARATOR =
      PropertyRegistry.getString(
          IxdaRoProperty.PATH_SEPARATOR_SYSTEM_PROPERTY, DEFAULT_PATH_SEPARATOR);

  /** The pattern to split paths with. */
  public static final String PATH_SPLIT_PATTERN = createPathSplitPattern(PATH_SEPARATOR);

  /**
   * Converts a string to a {@link FieldPath}.
   *
   * <pre>
   * A possible pattern is
   *  <code>ds/ta/fr/myField</code> that is converted to
   *  <ul>
   *    <li><code>["ds", "ta", "fr", "myField"]</code> with path separator <code>"/"</code>.
   *  </ul>
   * <b>The return list will always contain at least 1 element.</b>
   * The split will not deduplicate any path element.
   * </pre>
   *
   * @param fieldExpression Expression to split.
   * @return The path through the fields, it is never empty.
   * @deprecated Use {@link FieldPath#of(String...)} instead.
   */
  @Deprecated(since = "6.0.0")
  public static FieldPath toPath(final String fieldExpression) {
    // The limit -1 keeps trailing empty strings, so "a/b/" gives ["a","b",""]; the result always
    // has at least one element, even for an empty expression.
    final String[] path = fieldExpression.split(PATH_SPLIT_PATTERN, -1);
    return FieldPath.of(path);
  }

  /**
   * Since the path separator can be any string it is important to escape all regex special
   * characters. Otherwise, they can introduce unwanted behaviors when splitting a path.
   *
   * @param pattern the path separator to escape
   * @return the pattern when all regex special characters (unless escaped) are escaped to ensure
   *     correct path splitting behaviors
   */
  static String createPathSplitPattern(final String pattern) {
    // A single ordinary character is used as a regex as is; a single regex metacharacter, e.g.
    // ".", or any longer separator is quoted so that it matches literally.
    if (pattern.length() == 1) {
      final Pattern tester = Pattern.compile("[.$|()\\[{^?*+\\\\]");
      // check if it's a single character special symbol
      return tester.matcher(pattern).find() ? Pattern.quote(pattern) : pattern;
    }
    // otherwise, it needs to be escaped
    return Pattern.quote(pattern);
  }

  /**
   * @param baseStore Base store name for the new field
   * @param fieldExpression Expression to be split
   * @return The {@link ReachableField} described by the given expressions.
   */
  @Deprecated(since = "6.0.0")
  public static ReachableField createReachableFieldFrom(
      final String baseStore, final String fieldExpression) {
    return new ReachableField(baseStore, toPath(fieldExpression));
  }

  private static AliasedField createAliasedFieldFromExpression(final String fieldExpression) {
    // The alias is the raw expression, so two expressions naming the same path still get distinct
    // aliases.
    return AliasedField.create(fieldExpression, toPath(fieldExpression));
  }

  /**
   * Converts a list of splittable expressions to a list of {@link AliasedField fields}.<br>
   * The alias for each field will be the expression itself.
   *
   * @param expressions The expressions to convert.
   * @return The converted fields.
   */
  @Deprecated(since = "6.0.0")
  public static List<AliasedField> convert(final List<String> expressions) {
    // Duplicate expressions would give duplicate aliases, so they are rejected before conversion.
    if (expressions.stream().distinct().count() != expressions.size()) {
      throw new IllegalStateException("Duplicates: " + expressions);
    }
    return expressions.stream()
        .map(DeprecatedDatabaseApi::createAliasedFieldFromExpression)
        .toList();
  }

  /**
   * Returns the expression element of a selection field.
   *
   * @param selectionField The selection field.
   * @return The expression representing the path of the selection field.
   */
  @Deprecated(since = "6.0.0")
  public static String getExpression(final AliasedField selectionField) {
    return getExpression(selectionField.getFieldPath());
  }

  /**
   * Returns the expression corresponding to the given field path, using the path separator.
   *
   * @param fieldPath The path of the field.
   * @return The expression representing the path of the field.
   */
  @Deprecated(since = "6.0.0")
  public static String getExpression(final FieldPath fieldPath) {
    // No joins means the expression is just the field name, with no separator.
    if (fieldPath.getPath().isEmpty()) {
      // Avoids creating the string builder.
      return fieldPath.getField();
    }
    final StringBuilder builder = new StringBuilder();
    for (final String join : fieldPath.getPath()) {
      // A separator follows every join, so joins ["a","b"] and field "x" give "a/b/x" with "/" as
      // separator.
      builder.append(join).append(PATH_SEPARATOR);
    }
    builder.append(fieldPath.getField());
    return builder.toString();
  }
}
