package com.ixdaro.activepivot.copper.api;

import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.database.api.schema.FieldPath;

/**
 * A store of the database joined to the cube: its rows match the locations whose members equal
 * the mapped fields.
 */
public interface CopperStore {

  /**
   * @param field a field of the store
   * @param level the level whose members the field matches
   * @return the store with that mapping
   */
  CopperStore withMapping(FieldPath field, CopperLevel level);

  /**
   * @param field a field of the store
   * @param level the level whose members the field matches
   * @return the store with that mapping
   */
  CopperStore withMapping(FieldPath field, LevelIdentifier level);

  /**
   * @param field a field of the store
   * @param defaultValue the value read for that field where no row matches
   * @return this store
   */
  CopperStore withDefaultValue(FieldPath field, Object defaultValue);

  /**
   * @param fieldPath a field of the store
   * @return that field
   */
  CopperStoreField field(FieldPath fieldPath);
}
