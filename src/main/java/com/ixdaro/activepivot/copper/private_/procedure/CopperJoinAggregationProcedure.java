package com.ixdaro.activepivot.copper.private_.procedure;

import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.ICopperJoinHierarchy;
import com.ixdaro.activepivot.copper.private_.store.JoinKey;
import com.ixdaro.activepivot.copper.private_.store.JoinedStoreField;
import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds a join procedure description for the join hierarchies that share one join key.
 */
public class CopperJoinAggregationProcedure implements ICopperAggregationProcedure {

  /** The join key. */
  protected final JoinKey joinKey;
  /** The underlying join hierarchies. */
  protected final Collection<ICopperJoinHierarchy> joinHierarchies;

  /** The measures that has to be added to ActivePivot (already computed by the store join). */
  protected final Collection<IJoinMeasureDescription> measureDescriptions;

  /**
   * Constructor.
   *
   * @param joinKey the join key of the store
   * @param joinHierarchies the underlying join hierarchies
   * @param measureDescriptions the measures that has to be added to ActivePivot (already computed
   *     by the store join). Can be empty.
   */
  public CopperJoinAggregationProcedure(
      final JoinKey joinKey,
      final Collection<ICopperJoinHierarchy> joinHierarchies,
      final Collection<IJoinMeasureDescription> measureDescriptions) {
    this.joinKey = joinKey;
    this.joinHierarchies = joinHierarchies;
    this.measureDescriptions = measureDescriptions;
  }

  @Override
  public IAnalysisAggregationProcedureDescription createAnalysisAggregationProcedureDescription(
      final DataCubeContext context) {
    // change the mapping based on the fields that are mapped by the join hierarchies

    final Set<LevelToField> mapping =
        computeJoinProcedureMapping(context, this.joinKey, this.joinHierarchies);

    final Set<HierarchyIdentifier> handledHierarchies =
        this.joinHierarchies.stream()
            .map(IInternalCopperHierarchy::getIdentifier)
            .collect(Collectors.toSet());

    String storeName = this.joinKey.getStoreName();

    Properties props = new Properties();
    props.put("mapping", mapping);
    props.put("store", storeName);
    // The unicity fields are looked up again here even though the mapping step already read them.
    props.put("unicityFields", context.dbHelper().getUnicityFields(storeName));

    // also provide the join key
    props.put("joinKey", this.joinKey);

    // Levels of the join hierarchies themselves are dropped, because this procedure produces them.
    // distinct keeps a level mapped to several fields from appearing twice.
    List<LevelIdentifier> underlyingLevels =
        mapping.stream()
            .map(LevelToField::getLevel)
            .filter(l -> !handledHierarchies.contains(l.getHierarchy())) // exclude in/out hierarchies
            .distinct()
            .collect(Collectors.toList());

    final String pluginKey;
    // Only INNER and LEFT map to a plugin; any other join type throws IllegalArgumentException.
    switch (this.joinKey.getJoinType()) {
      case INNER:
        pluginKey = "CopperII.InnerJoinProcedure";
        break;
      case LEFT:
        pluginKey = "CopperII.LeftJoinProcedure";
        break;
      default:
        throw new IllegalArgumentException(
            "The provided JoinType is currently unsupported : " + this.joinKey.getJoinType());
    }

    // Create the implicit hierarchy map
    return new AnalysisAggregationProcedureDescription(
            pluginKey,
            // No explicit hierarchies (empty)
            Collections.emptyList(),
            // list of underlying levels
            underlyingLevels,
            // list of underlying measures

             measureDescriptions == null ? Collections.emptyList() : measureDescriptions,
            props)
        // Mark as implicit hierarchy
        .withHandledHierarchies(handledHierarchies);
  }

  /**
   * Computes the {@link LevelToField} from a collection of {@link ICopperJoinHierarchy}.
   *
   * @param context The current {@link DataCubeContext}.
   * @param joinKey The join key of the store.
   * @param hierarchies The join hierarchies.
   * @return The mapping between levels and fields.
   */
  public static Set<LevelToField> computeJoinProcedureMapping(
      DataCubeContext context,
      final JoinKey joinKey,
      final Collection<ICopperJoinHierarchy> hierarchies) {
    String storeName = joinKey.getStoreName();
    Collection<LevelToField> originalMapping = joinKey.getMapping();
    Collection<String> keyFieldNames = context.dbHelper().getUnicityFields(storeName);
    // A HashSet collapses identical level-to-field pairs coming from the key and the hierarchies.
    Set<LevelToField> newMapping = new HashSet<>(originalMapping);

    for (ICopperJoinHierarchy join : hierarchies) {
      List<LevelIdentifier> levels = join.createLevelIdentifiers();
      List<JoinedStoreField> fields = join.getJoinedFields();
      // Levels and fields are paired by index, so both lists must have the same order and length.
      // This is checked only when assertions are enabled.
      assert fields.size() == levels.size();

      for (int i = 0; i < fields.size(); ++i) {
        newMapping.add(new LevelToField(levels.get(i), fields.get(i).getFieldPath()));
      }
    }

    // Each unicity field must map to some level. For example, a store keyed on id and date fails
    // when only id is mapped.
    for (String keyField : keyFieldNames) {
      if (!newMapping.stream().anyMatch(l -> l.getField().equals(FieldPath.of(keyField)))) {
        throw new IxdaRoRuntimeException(
            "One of the key fields of the store "
                + storeName
                + " is not used in any Copper join hierarchy.");
      }
    }

    return newMapping;
  }
}
