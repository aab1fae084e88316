/*
 * Turns an ActivePivot description into a CubeInfo by filling three maps: dimensions, hierarchies,
 * and each hierarchy's ordered level list. The private constructor seeds the measure dimension and
 * hierarchy; createCubeInfo then passes each axis dimension to addDimensionAndItsElements, which
 * adds the dimension, then each hierarchy, then that hierarchy's levels. Each step reads what the
 * previous one stored, so this order is required. Dimension, hierarchy and level ordinals are the
 * current map or list sizes, so the order of the descriptions decides them. The selection session
 * supplies factless status, field types and hierarchy views for the level data types.
 */
package com.ixdaro.activepivot.core.impl.internal.cube;

import com.ixdaro.activepivot.core.impl.api.description.impl.AxisDimensionDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ComparatorDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ComparatorOrderDescription;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.impl.DimensionInfo;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.HierarchyInfo;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.LevelInfo;
import com.ixdaro.activepivot.core.impl.internal.description.DefinitionUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchemaBuilder;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.AnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.chunks.internal.types.FieldTypeUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.property.ICustomProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.IPropertyInfo;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.records.api.IRecordFormat;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.NonNull;

/**
 * Builder of {@link CubeInfo}s.
 */
public final class CubeInfoBuilder {

  /**
   * Passed to the CubeInfo and used as the pivot key when asking the selection mapping whether a
   * hierarchy is factless.
   */
  private final String pivotId;
  /**
   * Source of factless status, STANDARD level types resolved by field alias, and hierarchy views
   * for levels on isolated stores.
   */
  private final IPivotSelectionSession selectionSession;

  /**
   * The size of this map gives the next dimension ordinal, and it already holds the measure
   * dimension, so the first axis dimension gets ordinal 1.
   */
  private final Map<DimensionIdentifier, IDimensionInfo> dimensionInfos = new HashMap<>();
  /**
   * The size of this map gives each hierarchy's global ordinal across all dimensions; the seeded
   * measure hierarchy counts, so the first axis hierarchy gets 1.
   */
  private final Map<HierarchyIdentifier, IHierarchyInfo> hierarchyInfos = new HashMap<>();
  /**
   * The position in each list is the level ordinal. A hierarchy gets an entry only once its first
   * level or all-member level is added; the measure hierarchy never gets one here.
   */
  private final Map<HierarchyIdentifier, List<ILevelInfo>> levelInfos = new HashMap<>();

  /**
   * Creates the {@link CubeInfo} from the provided description.
   *
   * @param pivotId            the id of the pivot for which to create this info
   * @param pivotDescription   the {@link IActivePivotDescription} with information
   *                           about the schema
   * @param selectionSession   the {@link IPivotSelectionSession} of the pivot
   * @return an {@link CubeInfo}
   */
  public static CubeInfo createCubeInfo(
      @NonNull  String pivotId,
      @NonNull IActivePivotDescription pivotDescription,
      @NonNull IPivotSelectionSession selectionSession
  ) {
    final var cubeInfoBuilder = new CubeInfoBuilder(pivotId, selectionSession);

    // Dimensions are added in the order the description returns them, which fixes their ordinals.
    for (final IAxisDimensionDescription dimensionDescription : pivotDescription.getAxisDimensions()
        .getValues()) {
      cubeInfoBuilder.addDimensionAndItsElements(dimensionDescription);
    }

    // The builder is used for a single CubeInfo and then dropped.
    return cubeInfoBuilder.build();
  }

  private CubeInfoBuilder(
      @NonNull  String pivotId,
      @NonNull IPivotSelectionSession selectionSession
  ) {
    this.pivotId = pivotId;
    this.selectionSession = selectionSession;

    // The measure dimension is stored before any axis dimension, so an axis dimension with the
    // same identifier hits the duplicate check in addDimensionInfo.
    final IDimensionInfo measureDimensionInfo = InternalHierarchiesUtil.buildMeasureDimensionInfo();
    final IHierarchyInfo measureHierarchyInfo =
        InternalHierarchiesUtil.buildMeasureHierarchyInfo(measureDimensionInfo);
    this.dimensionInfos.put(measureDimensionInfo.getIdentifier(), measureDimensionInfo);
    this.hierarchyInfos.put(measureHierarchyInfo.getIdentifier(), measureHierarchyInfo);
  }

  void addDimensionAndItsElements(final IAxisDimensionDescription dimension) {
    addDimensionInfo(dimension);

    // Rebuilt from the name, so it equals the key addDimensionInfo just stored; addHierarchy uses
    // it to find this dimension's info.
    final DimensionIdentifier dimensionIdentifier = new DimensionIdentifier(dimension.getName());
    for (final IHierarchyDescription hierarchy : dimension.getHierarchies()) {
      addHierarchyAndItsElements(dimensionIdentifier, hierarchy);
    }
  }

  private void addDimensionInfo(final IAxisDimensionDescription dimension) {
    final DimensionIdentifier dimensionIdentifier = new DimensionIdentifier(dimension.getName());
    // A repeated dimension name is rejected before any of its hierarchies or levels are added.
    if (this.dimensionInfos.containsKey(dimensionIdentifier)) {
      throw new IllegalArgumentException("Dimension already exists");
    }
    // Example: with the measure dimension and one axis dimension already stored, the size is 2, so
    // this dimension gets ordinal 2.
    final int dimensionOrdinal = this.dimensionInfos.size();
    final IDimensionInfo dimensionInfo = createDimensionInfo(dimension, dimensionOrdinal);
    this.dimensionInfos.put(dimensionIdentifier, dimensionInfo);
  }

  private void addHierarchyAndItsElements(
      final DimensionIdentifier dimensionIdentifier,
      final IHierarchyDescription hierarchy) {
    final HierarchyIdentifier hierarchyIdentifier =
        dimensionIdentifier.hierarchy(hierarchy.getName());
    // The hierarchy must be stored before the lookup below and before addLevel, which both read it
    // from hierarchyInfos.
    addHierarchy(hierarchyIdentifier, hierarchy);
    final IHierarchyInfo hierarchyInfo = this.hierarchyInfos.get(hierarchyIdentifier);

    // The all-member level takes ordinal 0, so addLevel, which counts existing entries, numbers
    // the described levels from 1. Example: all-member enabled with levels A and B gives ordinals
    // 0, 1, 2.
    if (hierarchy.isAllMembersEnabled()) {
      // Build "all" level
      final ILevelInfo allMember = InternalHierarchiesUtil.buildAllMemberLevelInfo(
          hierarchyInfo,
          0
      );
      this.levelInfos.computeIfAbsent(hierarchyIdentifier, __ -> new ArrayList<>()).add(allMember);

    }

    // Levels are added in description order, each taking the next ordinal in this hierarchy.
    for (final IAxisLevelDescription level : hierarchy.getLevels()) {
      final ILevelInfo.ClassificationType classificationType =
          computeClassificationTypeForLevel(hierarchy, level);
      addLevel(hierarchyIdentifier, classificationType, level);
    }
  }

  /**
   * For an analysis hierarchy built from a store, every level is FACTLESS_ON_ISOLATED_STORE. For
   * other analysis hierarchies, a level without a selection field is NO_CLASSIFICATION and one
   * with a field is STANDARD. Non-analysis levels are always STANDARD, even without a selection
   * field.
   */
  private  ILevelInfo.ClassificationType computeClassificationTypeForLevel(final IHierarchyDescription hierarchy,
      final IAxisLevelDescription level) {
    if (hierarchy instanceof IAnalysisHierarchyDescription) {
      // Specific mapping logic for Factless hierarchies
      final IAnalysisHierarchyDescription analysisHierarchyDescription =
          (IAnalysisHierarchyDescription) hierarchy;
      if (ActivePivotSchemaBuilder.isFromStore(analysisHierarchyDescription)) {
        return ILevelInfo.ClassificationType.FACTLESS_ON_ISOLATED_STORE;
      }
      return level.getSelectionField() == null
          ? ILevelInfo.ClassificationType.NO_CLASSIFICATION
          : ILevelInfo.ClassificationType.STANDARD;
    }

    return ILevelInfo.ClassificationType.STANDARD;
  }

  private void addHierarchy(
      final HierarchyIdentifier hierarchyIdentifier,
      final IHierarchyDescription hierarchy
  ) {
    final IDimensionInfo dimensionInfo =
        this.dimensionInfos.get(hierarchyIdentifier.getDimension());
    // Taken before the put below, so hierarchies are numbered 1, 2, 3... after the measure
    // hierarchy, in the order they are added.
    final int globalOrdinal = this.hierarchyInfos.size();
    // Either the description's own properties or a copy with the factless default added.
    Properties hierarchyProperties = setFactlessPropertiesIfNeeded(hierarchyIdentifier, hierarchy);

    if (hierarchy instanceof final IAnalysisHierarchyDescription analysisHierarchyDescription) {
      // Wrap as an analysis hierarchy.
      final int allOffset = analysisHierarchyDescription.isAllMembersEnabled() ? 1 : 0;
      final boolean isFromStore =
          ActivePivotSchemaBuilder.isFromStore(analysisHierarchyDescription);
      final List<IAxisLevelDescription> levels = analysisHierarchyDescription.getLevels();
      // The array has one slot per level plus a leading slot for the all-member level when it is
      // enabled. That slot stays false. Example: all-member enabled and 3 levels give length 4,
      // where index 0 is false and indexes 1 to 3 follow the rule below.
      final boolean[] introspection = new boolean[allOffset + levels.size()];
      for (int i = 0; i < levels.size(); i++) {
        // A level is introspected only if
        // - the hierarchy is not from the store
        // - and the level is linked to a field
        introspection[allOffset + i] =
            !isFromStore && levels.get(i).getSelectionField() != null;
      }
      final IHierarchyInfo hierarchyInfo = new AnalysisHierarchyInfo(
          analysisHierarchyDescription.getName(),
          hierarchyProperties,
          globalOrdinal,
          analysisHierarchyDescription.getFolder(),
          analysisHierarchyDescription.isVisible(),
          analysisHierarchyDescription.isAllMembersEnabled(),
          introspection,
          dimensionInfo);
      this.hierarchyInfos.put(hierarchyIdentifier, hierarchyInfo);
    } else if (hierarchy instanceof final IAxisHierarchyDescription axisHierarchy) {
      // Wrap as a simple hierarchy
      final IHierarchyInfo hierarchyInfo = new HierarchyInfo(
          hierarchy.getName(),
          hierarchyProperties,
          globalOrdinal,
          hierarchy.getFolder(),
          hierarchy.isVisible(),
          axisHierarchy.isVirtual(),
          dimensionInfo);
      this.hierarchyInfos.put(hierarchyIdentifier, hierarchyInfo);
    } else {
      // Only analysis and axis hierarchy descriptions can be turned into a hierarchy info; any
      // other type stops the build.
      throw new IllegalArgumentException(
          "Hierarchy named %s implements unknown interface %s".formatted(
              hierarchy.getName(),
              hierarchy.getClass().getSimpleName()
          ));
    }
  }

  private Properties setFactlessPropertiesIfNeeded(final HierarchyIdentifier hierarchyIdentifier,
      final IHierarchyDescription hierarchy) {
    // A null properties object becomes an empty one, so callers always get a non-null Properties.
    final Properties initialProperties =
        hierarchy.getProperties() == null ? new Properties() : hierarchy.getProperties();
    // Only non-virtual hierarchies linked to the base store go on to the factless check; all
    // others keep their properties unchanged.
    if (!ActivePivotSchemaBuilder.isLinkedToBaseStore(hierarchy)) {
      return initialProperties;
    } else if (InternalHierarchiesUtil.isVirtual(hierarchy)) {
      return initialProperties;
    } else {
      if (this.selectionSession
          .getSelectionMapping()
          .isFactless(this.pivotId,
              hierarchyIdentifier)) {
        // The copy leaves the description's own Properties object untouched. An existing
        // AUTO_CONTRIBUTE_UNKNOWN_MEMBER value is kept; if there is none, it is set to "always".
        final Properties hierarchyProps = (Properties) initialProperties.clone();
        hierarchyProps.setProperty(
            "AUTO_CONTRIBUTE_UNKNOWN_MEMBER",
            hierarchyProps.getProperty("AUTO_CONTRIBUTE_UNKNOWN_MEMBER", "always")
        );
        return hierarchyProps;
      } else {
        return initialProperties;
      }
    }
  }

  private void addLevel(
      final HierarchyIdentifier hierarchyIdentifier,
      final ILevelInfo.ClassificationType levelClassificationType,
      final IAxisLevelDescription level
  ) {
    final IHierarchyInfo hierarchyInfo = this.hierarchyInfos.get(hierarchyIdentifier);
    // Get the level ordinal
    final List<ILevelInfo> levelInfosForHierarchy = this.levelInfos.get(hierarchyIdentifier);
    // The ordinal is the number of levels already stored for this hierarchy, or 0 when none are.
    // This includes the all-member level added earlier.
    final int levelOrdinal = levelInfosForHierarchy == null
        ? 0 : levelInfosForHierarchy.size();

    // Convert the level member properties to introspecting properties.
    final Map<String, IProperty> memberProperties =
        convertToIntrospectingProperty(level.getMemberProperties());

    LevelInfo.LevelInfoBuilder builder = LevelInfo
        .builder(level.getLevelName(), levelOrdinal, hierarchyInfo)
        .properties(level.getProperties())
        .formatter(level.getFormatter())
        .classificationType(levelClassificationType)
        .levelType(level.getLevelType())
        .memberProperties(memberProperties);

    final String selectionFieldExpression;
    final IFieldType levelDataType;
    // The classification decides where the selection field and data type come from. STANDARD
    // resolves the field alias through the session. FACTLESS_ON_ISOLATED_STORE takes the
    // expression from the level's fieldPath property and reads its column type, class and default
    // from the hierarchy view's record format. Anything else has no field and the OBJECT type.
    switch (levelClassificationType) {
      case STANDARD -> {
        selectionFieldExpression = level.getSelectionField();
        levelDataType = this.selectionSession.findFieldByAlias(selectionFieldExpression).type();
      }
      case FACTLESS_ON_ISOLATED_STORE -> {
        // The level's fieldPath property must hold a FieldPath, or this cast fails.
        selectionFieldExpression = DeprecatedDatabaseApi.getExpression((FieldPath) level
            .getProperties()
            .get("fieldPath"));
        final IStreamedView hierarchyView = this.selectionSession
            .getHierarchyStreamedView(hierarchyIdentifier);
        final IRecordFormat hierarchyViewFormat = hierarchyView
            .getQueryResultFormat()
            .getPlainRecordFormat();
        // The expression's column index in the view is used for all three lookups below.
        final int indexInView = hierarchyViewFormat.getFieldIndex(selectionFieldExpression);
        levelDataType = FieldTypeUtil
            .from(hierarchyViewFormat.getType(indexInView))
            .dataClass(hierarchyViewFormat.getContentClass(indexInView))
            .defaultValue(hierarchyViewFormat.getDefault(indexInView))
            .build();
      }
      default -> {
        selectionFieldExpression = null;
        levelDataType = StandardTypes.OBJECT;
      }
    }

    // NO_CLASSIFICATION levels are built explicitly without a selection field.
    if (selectionFieldExpression == null) {
      builder = builder.withoutSelectionField();
    } else {
      builder = builder.selectionField(selectionFieldExpression);
    }

    // Built after the switch because the comparator depends on the level's final data type.
    final IComparator<?> comparator =
        generateOptimizedComparator(level, levelDataType, hierarchyInfo);
    final ILevelInfo levelInfo = builder.comparator(comparator).dataType(levelDataType).build();
    this.levelInfos.computeIfAbsent(hierarchyIdentifier, __ -> new ArrayList<>()).add(levelInfo);
  }

  private static IDimensionInfo createDimensionInfo(
      final IAxisDimensionDescription desc,
      final int dimensionOrdinal
  ) {
    // Measure groups are split from the description's raw value before being stored.
    return DimensionInfo
        .builder(desc.getName(), dimensionOrdinal)
        .dimensionType(desc.getDimensionType())
        .measureGroups(AxisDimensionDescription.splitDimensionMeasureGroups(desc.getMeasureGroups()))
        .properties(desc.getProperties())
        .visible(InternalHierarchiesUtil.isDimensionVisible(desc))
        .build();
  }

  /**
   * The builder's maps are handed over as they are; nothing else is added after this call.
   */
  private CubeInfo build() {
    return new CubeInfo(this.pivotId, this.dimensionInfos, this.hierarchyInfos, this.levelInfos);
  }

  private static Map<String, IProperty> convertToIntrospectingProperty(
      final List<IPropertyInfo> memberPropertyInfos
  ) {
    // A null or empty list gives an immutable empty map.
    if (memberPropertyInfos == null || memberPropertyInfos.isEmpty()) {
      return Collections.emptyMap();
    }
    final Map<String, IProperty> memberIntrospectingProperties = new HashMap<>();
    for (final IPropertyInfo memberPropertyInfo : memberPropertyInfos) {
      final String name = memberPropertyInfo.getName();
      final String expression = memberPropertyInfo.getExpression();
      // A missing plugin key falls back to the "DEFAULT" plugin.
      final String pluginKey = memberPropertyInfo.getPluginKey() != null
          ? memberPropertyInfo.getPluginKey()
          : "DEFAULT";
      final IProperty memberProperty;
      // Without an expression the property is created from its name alone; otherwise the
      // expression is passed as an extra argument.
      if (expression == null) {
        memberProperty =
            (IProperty) Registry.createExtendedPluginValue(ICustomProperty.class, pluginKey, name);
      } else {
        memberProperty = (IProperty) Registry.createExtendedPluginValue(
            ICustomProperty.class, pluginKey, name, expression);
      }
      // If two property infos share a name, the later one replaces the earlier.
      memberIntrospectingProperties.put(name, memberProperty);
    }
    return memberIntrospectingProperties;
  }


  /**
   * Generate a comparator for a level
   *
   * @param level       the current level.
   * @param type        the about to be type of the level.
   * @param hierarchyInfo the hierarchy info.
   * @return the built comparator.
   */
  @Nullable
  private static IComparator<?> generateOptimizedComparator(
      IAxisLevelDescription level,
      IFieldType type,
      final IHierarchyInfo hierarchyInfo
  ) {
    try {
      IComparator<?> comparator = DefinitionUtil.generateOptimizedComparator(level
          .getComparator(), type);
      // A comparator from the level description always wins. Only when it yields null does an
      // alternate hierarchy get the default below; for any other hierarchy the result stays null,
      // hence @Nullable.
      if (comparator == null) {
        // If we have a mapping alternate
        if (InternalHierarchiesUtil.isAlternate(hierarchyInfo)) {
          // Generate a default comparator for the mapping alternate
          comparator = generateDefaultComparatorForAlternateHierarchy(hierarchyInfo);
        }
      }
      return comparator;
    } catch (final IxdaRoException e) {
      throw new IxdaRoRuntimeException(level.toString(), e);
    }
  }

  /**
   * Generate a default comparator for alternate hierarchies.
   *
   * @param hierarchyInfo the about to be created hierarchy info.
   * @return the built comparator.
   */
  private static IComparator<?> generateDefaultComparatorForAlternateHierarchy(
      final IHierarchyInfo hierarchyInfo
  ) throws IxdaRoException {
    final Properties properties = hierarchyInfo.getProperties();
    // The "Custom" comparator puts the ALTERNATE_MAPPING_SOURCE_ROOT member first and the
    // ALTERNATE_MAPPING_TARGET_ROOT member last, reading both from the hierarchy's properties.
    final ComparatorDescription description = new ComparatorDescription("Custom").setOrders(List.of(
        new ComparatorOrderDescription("firstObjects",
            List.of(properties.get("ALTERNATE_MAPPING_SOURCE_ROOT"))),
        new ComparatorOrderDescription("lastObjects",
            List.of(properties.get("ALTERNATE_MAPPING_TARGET_ROOT")))));
    return DefinitionUtil.generateComparator(description);
  }
}
