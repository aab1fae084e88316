/*
 * Collects the hierarchy options shared by all hierarchy builders into a caller-supplied
 * CopperHierarchyMetadata, which is later read when publication metadata is added to hierarchy and
 * dimension descriptions. Each setter writes one option and returns this builder cast to B, so
 * chained calls keep the subclass type.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;

import java.util.Arrays;

/**
 * Concrete implementation of {@link MultiLevelHierarchyBuilder.CommonHierarchyBuilder}.
 *
 * @param <B> Generic type of this builder, needed to enable proper chaining calls.
 */
public class ACopperCommonHierarchyBuilder<B>
    implements MultiLevelHierarchyBuilder.CommonHierarchyBuilder<B> {

  /** Metadata that have been setup by chained calls to the builder. */
  protected final CopperHierarchyMetadata metadata;

  public ACopperCommonHierarchyBuilder(CopperHierarchyMetadata metadata) {
    this.metadata = metadata;
  }

  @SuppressWarnings("unchecked")
  private B getThis() {
    // Unchecked cast: subclasses must bind B to their own type, or chained callers get a
    // ClassCastException.
    return ( B ) this;
  }

  @Override
  public B slicing(boolean slicing) {
    // Only true is recorded; false leaves the metadata untouched, and unset slicing publishes with
    // all members enabled.
    if (slicing) {
      this.metadata.setSlicing();
    }

    return this.getThis();
  }

  @Override
  public B withinFolder(String folder) {
    this.metadata.setFolder(folder);
    return this.getThis();
  }

  @Override
  public B withMeasureGroups(final String... groups) throws IllegalArgumentException {
    // Checked before storing anything, so a rejected call such as ("a,b") leaves the metadata
    // unchanged.
    if (Arrays.stream(groups).anyMatch(g -> g.contains(","))) {
      throw new IllegalArgumentException("The measure groups cannot contain a comma");
    }

    this.metadata.setMeasureGroups(groups);

    return this.getThis();
  }

  @Override
  public B withDescription(String description) {
    this.metadata.setDescription(description);
    return this.getThis();
  }

  @Override
  public B isVisible(boolean visible) {
    this.metadata.setVisible(visible);
    return this.getThis();
  }

  public B indexByName() {
    this.metadata.indexByName();
    return this.getThis();
  }
}
