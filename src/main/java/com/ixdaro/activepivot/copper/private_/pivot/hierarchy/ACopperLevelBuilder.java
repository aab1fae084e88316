package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;

/**
 * Abstraction of a {@link MultiLevelHierarchyBuilder.CommonLevelBuilder} that rely on a
 * {@link CopperLevelMetadata} to hold all the necessary information.
 *
 * @param <R> Generic type for recursive builders, in order to enable the correct chaining of calls
 *     across subclasses.
 */
public abstract class ACopperLevelBuilder<R>
    implements MultiLevelHierarchyBuilder.CommonLevelBuilder<R> {

  /**
   * Underlying metadata holder.
   */
  protected final CopperLevelMetadata level;

  /**
   * Default constructor.
   *
   * @param level Level metadata associated to this builder.
   */
  protected ACopperLevelBuilder(CopperLevelMetadata level) {
    this.level = level;
  }

  /**
   * Unchecked cast: R must be the concrete builder's own type, or chained calls fail with a
   * ClassCastException.
   */
  @SuppressWarnings("unchecked")
  private R getThis() {
    return ( R ) this;
  }

  @Override
  public R withFormatter(String formatter) {
    this.level.setFormatter(formatter);
    return this.getThis();
  }

  @Override
  public R withComparator(IComparatorDescription comparator) {
    this.level.setComparator(comparator);
    return this.getThis();
  }

  /**
   * Gives the comparator by plugin key rather than by description; which one wins when both are
   * set is up to CopperLevelMetadata.
   */
  @Override
  public R withComparator(String pluginKey) {
    this.level.setComparatorPluginKey(pluginKey);
    return this.getThis();
  }

  @Override
  public R withFirstObjects(Object... firstObjects) {
    this.level.setFirstObjects(firstObjects);
    return this.getThis();
  }

  @Override
  public R withLastObjects(Object... lastObjects) {
    this.level.setLastObjects(lastObjects);
    return this.getThis();
  }

  @Override
  public R withType(ILevelInfo.LevelType type) {
    this.level.setLevelType(type);
    return this.getThis();
  }

  @Override
  public R withDescription(String description) {
    // The description is stored as a level property under the key "description", the same key
    // hierarchies use.
    this.level.addProperty("description", description);
    return this.getThis();
  }
}
