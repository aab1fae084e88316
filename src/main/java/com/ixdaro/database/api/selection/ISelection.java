package com.ixdaro.database.api.selection;

import com.ixdaro.database.api.query.AliasedField;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A {@link ISelection} is very similar to a SQL {@code SELECT} clause. Given a base store and a
 * collection of fields to retrieve, the {@link ISelection} describes the values of those fields
 * to retrieve.
 */
public interface ISelection extends Serializable {

  /**
   * @return the base store of the {@link ISelection}.
   */
  String getBaseStore();

  /**
   * The {@link #getFields() fields} of a {@link ISelection} are the fields whose values we want to
   * retrieve.
   *
   * @return the fields to retrieve
   */
  List<AliasedField> getFields();

  /**
   * Find the field with a given alias.
   *
   * @return the field with a given alias.
   * @throws IllegalArgumentException if no field has the given alias
   */
  default AliasedField findFieldByAlias(final String alias) {
    // Aliases are not checked for uniqueness here. If several fields share the alias, any one of
    // them may be returned. An empty field list always throws. A field whose alias is null makes
    // equals fail with a NullPointerException.
    return getFields()
            .stream()
            .filter(f -> f.getAlias().equals(alias))
            .findAny()
            .orElseThrow(() -> new IllegalArgumentException(
                    "No field with alias " + alias + " in the selection."));
  }


  /**
   * @return an immutable map with String keys as aliases and AliasedField as values
   */
  default Map<String, AliasedField> getFieldsByAlias() {
    // Collectors.toUnmodifiableMap throws IllegalStateException when two fields share an alias,
    // and NullPointerException on a null alias. This lookup therefore relies on the uniqueness
    // that Selection.checkFields enforces.
    return getFields().stream().collect(Collectors.toUnmodifiableMap(AliasedField::getAlias, Function.identity()));
  }

}
