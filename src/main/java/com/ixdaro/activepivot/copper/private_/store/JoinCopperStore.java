/*
 * Describes a store joined to the cube: its name, the join type with per-field default values, and
 * the field-to-level mapping. withMapping returns a new store with an extended Mapping but keeps
 * the same JoinData. withDefaultValue therefore changes that JoinData in place, and the change
 * shows in every store derived from the same join. JoinKey.from reads the name, type and mapping
 * from here.
 */
package com.ixdaro.activepivot.copper.private_.store;

import com.ixdaro.activepivot.copper.api.CopperStore;
import com.ixdaro.activepivot.copper.api.CopperStoreField;
import com.ixdaro.activepivot.copper.api.UnlinkedCopperStore;
import com.ixdaro.activepivot.copper.internal.store.BasicStoreField;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.database.api.schema.FieldPath;

import lombok.Getter;

public class JoinCopperStore implements CopperStore {

  @Getter
  private final Mapping mapping;
  @Getter
  private final String storeName;
  private final Mapping.JoinData joinData;


  public JoinCopperStore(String storeName, Mapping.JoinData joinData, Mapping mapping) {
    this.storeName = storeName;
    this.joinData = joinData;
    this.mapping = mapping;
  }

  @Override
  public CopperStore withMapping(
      FieldPath field,
      CopperLevel level) {
    // The level must be an IInternalCopperLevel; its identifier is used just as in the
    // LevelIdentifier overload.
    return new JoinCopperStore(storeName, joinData, mapping.enrich(field, ((IInternalCopperLevel) level).getIdentifier()));
  }

  @Override
  public CopperStore withMapping(FieldPath field, LevelIdentifier level) {
    return new JoinCopperStore(storeName, joinData, mapping.enrich(field, level));
  }

  @Override
  public CopperStore withDefaultValue(FieldPath field, Object defaultValue) {
    // Changes the shared JoinData and returns this store rather than a new one.
    this.joinData.withDefaultValue(field, defaultValue);
    return this;
  }

  @Override
  public CopperStoreField field(FieldPath fieldPath) {
    return new BasicStoreField(fieldPath, this);
  }

  public UnlinkedCopperStore.JoinType getJoinType() {
    return this.joinData.getType();
  }

  public Object getDefaultValue(FieldPath field) {
    // Returns null for a field with no default set.
    return this.joinData.getDefaultValues().get(field);
  }

  @Override
  public String toString() {
    return "JoinCopperStore { " + "mapping= " + mapping + " , storeName= " + storeName + " , joinType= " + joinData.type + " }";
  }
}
