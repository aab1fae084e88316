package com.ixdaro.activepivot.copper.api;

/**
 * A store of the database not yet joined to the cube.
 */
public interface UnlinkedCopperStore {

  /** How the rows of a joined store match the facts of the cube. */
  enum JoinType {

    /** Only the facts with a matching row contribute. */
    INNER,

    /** Every fact contributes; the facts with no matching row take the default values. */
    LEFT
  }

  /**
   * Joins this store to the cube.
   *
   * @param join the kind of join
   * @return the joined store, to be mapped to the levels of the cube
   */
  CopperStore joinToCube(JoinType join);
}
