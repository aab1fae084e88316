package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.database.api.schema.ReachableField;

/**
 * Service allowing Copper hierarchies to contribute dictionary-related information to the higher
 * level context.
 */
public interface IDictionaryContext {

  /**
   * Specifies a shared dictionary.
   *
   * @param levelIdentifier The level sharing the dictionary.
   * @param reachableField The field leading to the chain target (typically the field at the end of
   *     a store path).
   */
  void sameDictionary(LevelIdentifier levelIdentifier, ReachableField reachableField);
}
