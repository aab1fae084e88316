/*
 * Starts a fluent hierarchy definition by collecting the dimension name, hierarchy name and
 * indexing choice into one metadata object. Choosing a source (a store, a store field or level
 * values) hands that same metadata object to the matching next-step builder.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.api.CopperStore;
import com.ixdaro.activepivot.copper.api.CopperStoreField;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelValues;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;

/**
 * Internal implementation of {@link MultiLevelHierarchyBuilder}.
 *
 */
public class UnamedCopperHierarchyBuilder
    implements MultiLevelHierarchyBuilder, MultiLevelHierarchyBuilder.Definition {

  /**
   * One metadata object per builder, changed in place by withName and indexByName before a source
   * is chosen.
   */
  protected final CopperHierarchyMetadata metadata = new CopperHierarchyMetadata();

  @Override
  public SelectHierarchyType withName(String dimensionName, String hierarchyName) {
    metadata.setDimensionName(dimensionName);
    metadata.setHierarchyName(hierarchyName);
    return this;
  }

  @Override
  public JoinHierarchyBuilder fromStore(CopperStore store) {
    return new CopperJoinHierarchyBuilder(metadata, store);
  }

  @Override
  public JoinHierarchyBuilderWithField fromField(CopperStoreField field) {
    return new CopperJoinHierarchyBuilderWithField(metadata, field);
  }

  @Override
  public BucketingHierarchyBuilder fromValues(CopperLevelValues values) {
    return new CopperBucketingHierarchyBuilder(metadata, values);
  }

  /**
   * Returns the concrete builder type, so the call can be chained before withName or a source
   * method.
   */
  public UnamedCopperHierarchyBuilder indexByName() {
    metadata.indexByName();
    return this;
  }
}
