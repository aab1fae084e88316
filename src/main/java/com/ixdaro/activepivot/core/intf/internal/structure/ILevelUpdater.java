package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.tech.core.api.property.IPropertyInfo;

/**
 * Mutates one level of an existing hierarchy; each setter replaces the stored value.
 */
public interface ILevelUpdater {

  /**
   * Returns the identifier of the updated {@link ILevel LEVEL}.
   *
   * @return the {@link LevelIdentifier} of the updated level
   */
  LevelIdentifier getIdentifier();

  /**
   * Changes the type {@link ILevel LEVEL}.
   *
   * @param type of the level
   */
  void type(final ILevelInfo.LevelType type);

  /**
   * Changes the {@link ILevel LEVEL} formatter.
   *
   * @param formatter of the level
   */
  void formatter(final String formatter);

  /**
   * Changes the {@link ILevel LEVEL} comparator.
   *
   * @param comparator of the level
   */
  void comparator(final IComparatorDescription comparator);

  /**
   * Sets the {@link ILevel LEVEL} member name parser.
   *
   * @param memberNameParser the name of the member name parser
   */
  void memberNameParser(final String memberNameParser);

  /**
   * Adds or sets a {@link IProperty PROPERTY} associated to a given {@link ILevel level}.
   *
   * @param key The key to identify the property.
   * @param value The value of the property
   */
  void withProperty(final String key, final String value);

  /**
   * Adds a {@link IProperty PROPERTY} associated to a given {@link ILevel level}.
   *
   * @param property property to add
   */
  void withMemberProperty(final IPropertyInfo property);

  /** Sets the description property. */
  default void description(String description) {
    // Stored as an ordinary level property under the key "description", so it overwrites any
    // property already set with that key.
    withProperty("description", description);
  }
}
