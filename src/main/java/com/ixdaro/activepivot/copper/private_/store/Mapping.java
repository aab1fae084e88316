/*
 * Holds a map from store fields to cube levels, plus the nested JoinData with a join type and
 * per-field default values. enrich never changes this map: it copies it, adds one pair and returns
 * a new Mapping, and each withMapping call on a store relies on that. createMappingForProcedure
 * flattens the map into the LevelToField set that JoinKey compares.
 */
package com.ixdaro.activepivot.copper.private_.store;

import com.ixdaro.activepivot.copper.api.UnlinkedCopperStore;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

public class Mapping {

  /**
   * Wraps an unmodifiable empty map; enrich copies before adding, so enriching EMPTY works and
   * leaves it empty.
   */
  public final static Mapping EMPTY = new Mapping(Collections.emptyMap());

  protected final Map<FieldPath, LevelIdentifier> fieldToLevel;

  public Mapping(final Map<FieldPath, LevelIdentifier> fieldToLevel) {
    this.fieldToLevel = fieldToLevel;
  }

  public Mapping enrich(FieldPath field, LevelIdentifier level) {
    final HashMap<FieldPath, LevelIdentifier> copy = new HashMap<>(fieldToLevel);
    // Putting the same field again replaces its level; for example enrich(f, L1).enrich(f, L2)
    // maps f to L2 only.
    copy.put(field, level);
    return new Mapping(copy);
  }

  public boolean containField(FieldPath field) {
    return this.fieldToLevel.containsKey(field);
  }

  public Set<LevelToField> createMappingForProcedure() {
    // Builds a fresh HashSet on each call, with one pair per field.
    final Set<LevelToField> mapping = new HashSet<>();
    for (Map.Entry<FieldPath, LevelIdentifier> entry : this.fieldToLevel.entrySet()) {
      final LevelIdentifier level = entry.getValue();
      final FieldPath field = entry.getKey();
      mapping.add(new LevelToField(level, field));
    }
    return mapping;
  }

  @Getter
  public static class JoinData {

    protected final UnlinkedCopperStore.JoinType type;

    protected final Map<FieldPath, Object> defaultValues;

    public JoinData(UnlinkedCopperStore.JoinType type) {
      this.type = type;
      this.defaultValues = new HashMap<>();
    }

    /**
     * A second default for the same field replaces the first; returns this same instance.
     */
    protected JoinData withDefaultValue(FieldPath fieldPath, Object value) {
      this.defaultValues.put(fieldPath, value);
      return this;
    }

    public Object getValue(final FieldPath field) {
      return this.defaultValues.get(field);
    }

  }

  @Override
  public String toString() {
    return "Mapping{fieldToLevel=" + fieldToLevel + "}";
  }
}
