package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.private_.store.JoinKey;
import com.ixdaro.activepivot.copper.private_.store.JoinedStoreField;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;

import java.util.List;

/** Interface that implements the join functionality of a join hierarchy in Copper. */
public interface ICopperJoinHierarchy extends ICopperAnalysisHierarchy {

  /**
   * Gets whether this hierarchy is user-defined.
   *
   * @return {@code true} if the hierarchy is user-defined.
   */
  boolean isUserDefined();

  /**
   * Gets the list of fields to join to the source store.
   *
   * @return The fields to join, from the 1st level to the last.
   */
  List<JoinedStoreField> getJoinedFields();

  /**
   * Creates the level identifiers associated to this implementation of a join-style hierarchy.
   *
   * @return The level identifiers of the hierarchy.
   */
  List<LevelIdentifier> createLevelIdentifiers();

  /**
   * Gets the join key associated to the join.
   *
   * @return A join key object describing the join.
   */
  JoinKey getJoinKey();
}
