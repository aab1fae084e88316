/*
 * Defines a Copper analysis hierarchy with exactly one level, whose members, required measures,
 * level dependencies and aggregation procedure all come from the wrapped
 * InternalCopperLevelValues. The constructor requires non-null dimension, hierarchy and level
 * names. validate checks that some source of members was given before delegating to the values.
 * createHierarchyDescription then builds the cube description: one level, plus a serialized member
 * supplier stored in the hierarchy properties. getLevelOutputType feeds both that description and
 * createLevelInformationList, so an override changes both together.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.internal.pivot.hierarchy.CopperLevelIdentifier;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.copper.private_.procedure.CopperBucketingAnalysisAggregationProcedure;
import com.ixdaro.activepivot.copper.private_.procedure.ICopperAggregationProcedure;
import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.AxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Generic implementation of a single-level (bucketing) hierarchy.
 */
public class CopperSingleLevelBucketingHierarchy extends ACopperAnalysisHierarchy
    implements ICopperBucketingHierarchy, CopperHierarchy {

  /**
   * Shared source for the members, the exported measures, the level dependencies and the
   * aggregation procedure.
   */
  protected final InternalCopperLevelValues values;
  protected final CopperLevelMetadata levelMetadata;

  /**
   * Constructor with metadata.
   *
   * @param values The values of the level
   * @param metadata  The metadata of the hierarchy
   * @param levelMetadata metadata of the level
   */
  public CopperSingleLevelBucketingHierarchy(
      InternalCopperLevelValues values,
      CopperHierarchyMetadata metadata,
      CopperLevelMetadata levelMetadata) {
    super(metadata);
    this.values = values;
    this.levelMetadata = levelMetadata;
    // These checks run after the fields are assigned, so a missing dimension, hierarchy or level
    // name fails construction with a NullPointerException.
    Objects.requireNonNull(
        metadata.getDimensionName(), () -> "Dimension name cannot be null: " + metadata);
    Objects.requireNonNull(
        metadata.getHierarchyName(), () -> "Hierarchy name cannot be null: " + metadata);
    Objects.requireNonNull(
        levelMetadata.getLevelName(), () -> "Level name cannot be null: " + metadata);
  }

  @Override
  public String getDimensionName() {
    return this.metadata.getDimensionName();
  }

  @Override
  public String getHierarchyName() {
    return this.metadata.getHierarchyName();
  }

  @Override
  public IInternalCopperLevel level(final String levelName) {
    // Besides the hierarchy's own level, "AllMember" is also accepted when the hierarchy is not
    // slicing.
    if (!this.getLevelName().equals(levelName)
        && (!"AllMember".equals(levelName) || this.metadata.getSlicing())) {
      // For example, with level "Bucket" and slicing enabled, level("AllMember") throws here
      // because slicing hierarchies expose no all-member level.
      throw new UserErrorException("Invalid level name: " + levelName);
    }
    return new CopperLevelIdentifier(getIdentifier().level(levelName));
  }

  @Override
  public CopperLevelMetadata getLevelMetadata(final String levelName) {
    // Objects.equals lets a null levelName simply fail to match, since the constructor guarantees
    // the stored level name is non-null, so null ends in the exception below.
    if (Objects.equals(this.levelMetadata.getLevelName(), levelName)) {
      return this.levelMetadata;
    }
    throw new UserErrorException("Invalid level name: " + levelName);
  }

  @Override
  public List<IInternalCopperMeasure> getMeasuresToExport() {
    return this.values.getMeasuresToExport();
  }

  @Override
  public List<IInternalCopperLevel> getLevelDependencies() {
    return this.values.getLevels();
  }

  @Override
  public ICopperAggregationProcedure getAggregationProcedureToExport() {
    return new CopperBucketingAnalysisAggregationProcedure(this.getIdentifier(), this.values);
  }

  @Override
  public void validate(final IInternalCopperContext context) {
    try {
      // Throws only when no member list was given, the field path and store name were not both
      // given, and the values are not level-only. For example, a field path without a store name
      // on non-level-only values fails.
      if (!this.levelMetadata.isUserSpecified(CopperLevelMetadata.UserSpecific.MEMBERS)
          && (!this.levelMetadata.isUserSpecified(CopperLevelMetadata.UserSpecific.FIELD_PATH)
              || !this.metadata.isUserSpecified(CopperHierarchyMetadata.UserSpecific.STORE_NAME))
          && !values.isLevelOnly()) {
        throw new IllegalStateException(
            "A member list, or store and field name, must be specified when creating a Copper"
                + " single-level hierarchy involving more than just one level. See"
                + " CopperSingleLevelHierarchy#withMemberList().");
      }
      values.validate(context, getHierarchyName());
    } catch (Exception e) {
      throw new UserErrorException("Issue with %s hierarchy in %s dimension".formatted(getHierarchyName(), getDimensionName()), e);
    }
  }

  @Override
  protected IAnalysisHierarchyDescription createHierarchyDescription(IInternalCopperContext context) {
    final AnalysisHierarchyDescription hierarchyDescription =
        new AnalysisHierarchyDescription("CopperII.CalculatedMember", this.getHierarchyName());
    // The context must be a DataCubeContext, because the value supplier needs it; any other
    // implementation fails here with a ClassCastException.
    DataCubeContext dataCubeContext = (DataCubeContext) context;
    SerializableFunction<IDatabaseVersion, Iterator<Object>> valueSupplier =
        values.getValueSupplier(this.metadata, this.levelMetadata, dataCubeContext);
    var hierProperties = new Properties();
    hierProperties.setProperty("AUTO_CONTRIBUTE_UNKNOWN_MEMBER", "ifEmpty");
    // The supplier is a SerializableFunction, so it can be encoded into the hierarchy properties
    // under "memberSupplier". Given a database version, it yields the level's members.
    new PropertiesCodec(hierProperties).write("memberSupplier", valueSupplier);
    final IAxisLevelDescription bucketingLevel = new AxisLevelDescription();
    bucketingLevel.setLevelType(this.levelMetadata.getLevelTypeOrDefault());
    bucketingLevel.setLevelName(this.getLevelName());
    bucketingLevel.setComparator(this.levelMetadata.getComparatorOrDefault());
    bucketingLevel.setFormatter(this.levelMetadata.getFormatterOrDefault());
    var levelProperties = new Properties();
    // Records the level output type as text, for example String.valueOf(Types.TYPE_OBJECT) by
    // default, so subclasses overriding getLevelOutputType change this property too.
    levelProperties.put("analysis_level_type", String.valueOf(this.getLevelOutputType()));
    bucketingLevel.setProperties(levelProperties);
    hierarchyDescription.setLevels(List.of(bucketingLevel));
    hierarchyDescription.setProperties(hierProperties);
    return hierarchyDescription;
  }

  /**
   * Overridable type of the level's members; the default means values are handled as generic
   * objects.
   */
  protected int getLevelOutputType() {
    return Types.TYPE_OBJECT;
  }

  protected String getLevelName() {
    return this.levelMetadata.getLevelName();
  }

  @Override
  public List<LevelInformation> createLevelInformationList(IInternalCopperContext context,
          IAxisDimensionDescription dimensionDescription,
          IAnalysisHierarchyDescription hierarchyDescription) {

    final var levelOutputType = this.getLevelOutputType();
    // This level description comes from the level metadata itself, not from the
    // AxisLevelDescription built in createHierarchyDescription; both must agree on the output type
    // taken from getLevelOutputType.
    IAxisLevelDescription levelDescription = this.levelMetadata.toDescription();
    return Collections.singletonList(new LevelInformation(dimensionDescription, hierarchyDescription,
            levelDescription, levelOutputType));
  }

}
