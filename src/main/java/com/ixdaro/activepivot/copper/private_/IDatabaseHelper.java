package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.database.api.schema.ReachableField;

import java.util.Collection;

/**
 * DatabaseHelper in order to access database resources.
 */
public interface IDatabaseHelper {

  /**
   * @param reachableField the field to check.
   */
  public void ensureFieldExists(ReachableField reachableField);

  /**
   * @param reachableField the field.
   * @return the type of the reachableField.
   */
  public int getType(ReachableField reachableField);

  /**
   * @param reachableField the field.
   * @return the default value of the reachableField.
   */
  public Object getDefaultValue(ReachableField reachableField);

  /**
   * @param storeName The name of the store.
   * @return the key fields of the store, or all its fields if it has no key field.
   */
  public Collection<String> getUnicityFields(String storeName);

  /**
   * @param storeName The name of the store.
   * @return the key fields in the database of the store.
   */
  public Collection<String> getKeyFields(String storeName);

  /**
   * @param storeName The name of the store.
   * @return the dictionarized fields of the store.
   */
  public Collection<String> getDictionarizedFields(String storeName);

}
