package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.core.impl.api.description.impl.AxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Properties;

/**
 * Abstract Copper hierarchy that only holds the options that can be shared between all hierarchy
 * types.
 *
 * @see CopperHierarchy
 * @see ICopperAnalysisHierarchy
 */
public abstract class ACopperAnalysisHierarchy implements ICopperAnalysisHierarchy, CopperHierarchy {

  /** Metadata to store options provided by the user */
  protected final CopperHierarchyMetadata metadata;

  protected ACopperAnalysisHierarchy(CopperHierarchyMetadata metadata) {
    this.metadata = metadata;
  }

  @Override
  public HierarchyIdentifier getIdentifier() {
    return new HierarchyIdentifier(this.getDimensionName(), this.getHierarchyName());
  }

  @Override
  public final CopperHierarchy publish(ICopperContext context) {
    ((IInternalCopperContext) context).publish(this);
    return this;
  }

  @Override
  public CopperHierarchyMetadata getMetadata() {
    return this.metadata;
  }

  /**
   * Creates the {@link IAnalysisHierarchyDescription hierarchy description} corresponding to this
   * Copper hierarchy.
   *
   * <p>Note that in order to share metadata between Copper context linked to the same pivot to
   * consolidate, {@link #createMergeableHierarchyDescription(IInternalCopperContext)} need to be
   * called.
   *
   * @param context Internal context to access to Copper state
   * @return hierarchy description corresponding
   * @see #createMergeableHierarchyDescription(IInternalCopperContext)
   */
  protected abstract IAnalysisHierarchyDescription createHierarchyDescription(
      IInternalCopperContext context);

  @Override
  public IAnalysisHierarchyDescription createMergeableHierarchyDescription(
      IInternalCopperContext context) {
    // The plain description comes first; publication metadata is layered on top so that the user's
    // options override whatever the subclass set.
    IAnalysisHierarchyDescription description = createHierarchyDescription(context);
    addPublicationMetadata(description);
    return description;
  }

  @Override
  public IAxisDimensionDescription createMergeableDimensionDescription(
      IInternalCopperContext context) {
    IAnalysisHierarchyDescription hierarchyDescription = createMergeableHierarchyDescription(context);
    // The dimension wraps the hierarchy description that already carries its metadata, then
    // receives its own dimension-level metadata.
    IAxisDimensionDescription dimensionDescription = createDefaultDimensionDescription(hierarchyDescription);
    addPublicationMetadata(dimensionDescription);
    return dimensionDescription;
  }

  /**
   * Create a simple dimension description, using the hierarchy description provided, with no other
   * considerations.
   *
   * @param hierarchyDescription Hierarchy description to embed in the dimension
   * @return Dimension description containing the hierarchy
   */
  protected IAxisDimensionDescription createDefaultDimensionDescription(
      IHierarchyDescription hierarchyDescription) {
    return new AxisDimensionDescription(
        this.getDimensionName(),
        ArrayUtil.mutableList(new IHierarchyDescription[] {hierarchyDescription}));
  }

  /** Add relevant Copper metadata to a dimension description. */
  public void addPublicationMetadata(IAxisDimensionDescription dimensionDescription) {
    // Measure groups are copied only when the user set them, so an unset option leaves the
    // description's existing value in place.
    if (metadata.isUserSpecified(CopperHierarchyMetadata.UserSpecific.MEASURE_GROUPS)) {
      dimensionDescription.setMeasureGroups(metadata.getMeasureGroups());
    }
  }

  /** Add relevant Copper metadata to a hierarchy description. */
  public void addPublicationMetadata(IAnalysisHierarchyDescription description) {
    // Slicing is the inverse of the all-members flag: a slicing hierarchy has no "All" member.
    if (metadata.isUserSpecified(CopperHierarchyMetadata.UserSpecific.SLICING)) {
      description.setAllMembersEnabled(!metadata.getSlicing());
    } else {
      // When slicing was never specified, the all-members flag is forced to true, overriding any
      // value the subclass description carried.
      description.setAllMembersEnabled(true);
    }

    // Only options the user specified are applied; the rest keep the values from
    // createHierarchyDescription.
    metadata.getUserSpecifiedMetadata().forEach(m -> {
      switch (m) {
        case FOLDER -> description.setFolder(metadata.getFolder());
        case VISIBLE -> description.setVisible(metadata.isVisible());
        case DESCRIPTION -> {
          var props = description.getProperties();
          // The properties object may be absent, so one is created and attached before the
          // description key is written.
          if (null == props) {
            props = new Properties();
            description.setProperties(props);
          }

          props.setProperty("description", metadata.getDescription());
        }
        // Only the presence of this option matters, so the property is always written as the
        // string "true".
        case INDEXED_BY_NAME -> description.putProperty("indexMembersByName", Boolean.toString(true));
        // Other user-specified options, such as slicing, measure groups and names, are handled
        // elsewhere and ignored here.
        default -> {
        }
      }
    });
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this)
        .append("dimension", this.getDimensionName())
        .append("hierarchy", this.getHierarchyName())
        .toString();
  }
}
