package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.private_.store.JoinedStoreField;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;
import com.ixdaro.database.api.schema.ReachableField;

/**
 * Abstract Copper hierarchy implementing {@link ICopperJoinHierarchy}, whose dimension and
 * hierarchy names fall back to default names unless specified by the user.
 *
 * @see ICopperJoinHierarchy
 */
public abstract class ACopperJoinHierarchy extends ACopperAnalysisHierarchy
    implements ICopperJoinHierarchy {

  /** Flag indicating whether this hierarchy is user defined */
  protected final boolean userDefined;

  /** Name of the dimension to which this hierarchy should belong by default. */
  protected final String defaultDimName;

  /** Default name of this hierarchy. */
  protected final String defaultHierName;

  /**
   * Constructor.
   *
   * @param metadata Metadata instance to hold the hierarchy options.
   * @param userDefined Flag indicating whether this hierarchy was defined by the user.
   * @param dimensionName Default name for the dimension.
   * @param hierarchyName Default name for the hierarchy.
   */
  protected ACopperJoinHierarchy(
      CopperHierarchyMetadata metadata,
      boolean userDefined,
      String dimensionName,
      String hierarchyName
  ) {
    super(metadata);
    this.userDefined = userDefined;
    this.defaultDimName = dimensionName;
    this.defaultHierName = hierarchyName;
  }

  @Override
  public String getDimensionName() {
    // A dimension name given by the user wins; otherwise the default passed to the constructor is
    // used.
    return this.metadata.isUserSpecified(CopperHierarchyMetadata.UserSpecific.DIMENSION_NAME)
        ? this.metadata.getDimensionName()
        : this.defaultDimName;
  }

  @Override
  public String getHierarchyName() {
    // Same fallback rule as the dimension name: the user-specified hierarchy name first, else the
    // constructor default.
    return this.metadata.isUserSpecified(CopperHierarchyMetadata.UserSpecific.HIERARCHY_NAME)
        ? this.metadata.getHierarchyName()
        : this.defaultHierName;
  }

  @Override
  public boolean isUserDefined() {
    return this.userDefined;
  }

  /**
   * Get the output type of a level from its field information.
   *
   * @param context data cube context instance
   * @param field joined store field
   * @return the type of the field
   */
  protected int getLevelOutputType(DataCubeContext context, JoinedStoreField field) {
    // The type is resolved from the database schema through the store name and field path, so the
    // level type follows the joined field's declared type.
    return context
        .dbHelper()
        .getType(new ReachableField(field.getStoreName(), field.getFieldPath()));
  }
}
