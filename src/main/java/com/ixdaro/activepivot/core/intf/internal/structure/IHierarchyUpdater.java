package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.List;

/** Allows to modify a {@link IHierarchy} of an existing {@link IMultiVersionActivePivot PIVOT}. */
public interface IHierarchyUpdater {

  /**
   * Flag that marks whether the hierarchy may be updated in place; it is stored as given.
   */
  void setSafeToUpdate(boolean safeToUpdate);

  /**
   * Identifies the hierarchy that every setter of this updater applies to.
   */
  HierarchyIdentifier getIdentifier();

  /** Returns the identifiers of the levels of the hierarchy. */
  List<LevelIdentifier> getLevels();

  /** Returns if the hierarchy is slicing. */
  boolean isSlicing();

  /**
   * Updates the descriptions of the {@link ILevel LEVEL} with the given name.
   *
   * @param levelName name of the level to update.
   * @return the object that can update the level with the given name
   */
  ILevelUpdater getLevelUpdater(String levelName);

  /** Changes the folder of the hierarchy identified by the provided identifier. */
  void folder(String folder);

  /** Changes the visibility of the hierarchy identified by the provided identifier. */
  void visible(boolean visible);

  /** Changes the virtual state of the hierarchy identified by the provided identifier. */
  void virtual(boolean virtual);

  /** Changes the factless state of the hierarchy identified by the provided identifier. */
  void factless(boolean factless);

  /** Changes the slicing state of the hierarchy identified by the provided identifier. */
  void slicing(boolean slicing);

  /** Adds or sets a {@link IProperty PROPERTY} associated to a given {@link IHierarchy}. */
  void withProperty(String key, String value);

  /** Sets the description property. */
  default void description(String description) {
    // Stored as an ordinary hierarchy property under the key "description", so it overwrites any
    // property already set with that key.
    withProperty("description", description);
  }
}
