package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for the building of queries.
 */
public final class QueryBuilderUtils {

  private QueryBuilderUtils() {}

  /**
   * Makes the aliases of the given fields unique, since a query rejects two fields with the same
   * alias: a field whose alias is already taken by a previous field gets the first free alias made
   * of its alias and a number ({@code a}, {@code a0}, {@code a1}...). The fields keep their order
   * and their paths, so the result has one field per given field.
   *
   * @param fields the fields
   * @return the fields, with unique aliases
   */
  public static List<AliasedField> deduplicateAliases(final List<AliasedField> fields) {
    // All given aliases are collected first, so a renamed field never takes an alias that a later
    // field brings itself. For example, with a, a, a0 the second a becomes a1, not a0, and a0
    // stays as it is.
    final Set<String> givenAliases = new HashSet<>();
    for (final AliasedField field : fields) {
      givenAliases.add(field.getAlias());
    }
    final Set<String> usedAliases = new HashSet<>();
    final List<AliasedField> result = new ArrayList<>(fields.size());
    for (final AliasedField field : fields) {
      if (usedAliases.add(field.getAlias())) {
        result.add(field);
      } else {
        // A number is appended until the alias is neither taken nor given to a later field.
        int i = 0;
        // The suffix is checked against both sets, so a generated alias never matches an earlier
        // field, an earlier generated alias or a later field.
        while (givenAliases.contains(field.getAlias() + i) || usedAliases.contains(field.getAlias() + i)) {
          i++;
        }
        final String alias = field.getAlias() + i;
        usedAliases.add(alias);
        result.add(AliasedField.create(alias, field.getFieldPath()));
      }
    }
    return result;
  }
}
