package com.ixdaro.activepivot.core.impl.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationInterpreter;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.selection.ISelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * This implementation of {@link ILocationInterpreter} generates a condition for each level present
 * in each coordinate of the given {@link ILocation location}. If the coordinate is null at a level,
 * an always-true condition is generated. {@link Collection Collections} are treated as ranges, and
 * the generator adds a "IN (...)" clause instead of "=".
 *
 * <p>This builder supports no {@link Properties properties}.
 *
 */
public class DefaultLocationInterpreter implements ILocationInterpreter {

  /** The underlying view. */
  protected final ISelection underlyingView;

  /** Unused */
  protected final Properties properties;

  /**
   * @param underlyingView Underlying view
   * @param properties Properties for the location interpreter
   */
  public DefaultLocationInterpreter(
      final ISelection underlyingView, final Properties properties) {
    this.underlyingView = underlyingView;
    this.properties = properties;
  }

  @Override
  public ICondition buildCondition(
      final IActivePivot pivot,
      final Collection<ILocation> locations,
      final Collection<String> measures) {
    // One entry per location that yields conditions; locations made only of non-provider levels
    // add nothing.
    final ArrayList<ICondition> allLocationConditions = new ArrayList<>();

    for (final ILocation location : locations) {
      final List<ICondition> ops = locationConditions(pivot.getHierarchies(), location);
      if (ops != null && !ops.isEmpty()) {
        if (ops.size() == 1) {
          allLocationConditions.add(ops.get(0));
        } else {
          allLocationConditions.add(BaseConditions.and(ops));
        }
      }
    }
    // Null, not TRUE, means no location constrained anything, including an empty location
    // collection.
    if (allLocationConditions.isEmpty()) {
      return null;
    } else if (allLocationConditions.size() == 1) {
      return allLocationConditions.get(0);
    }
    // Locations are alternatives, so their conditions are combined with OR, each location being an
    // AND of its levels.
    return BaseConditions.or(allLocationConditions);
  }

  /**
   * Generates the conditions corresponding to the given {@link ILocation location}.
   *
   * <p>A location coordinate is composed of an {@link Object} value or an {@link
   * java.util.Collection Collection} to represent a range.
   *
   * <p>Null values are considered as "Total" (ALL level).
   *
   * @param hierarchies hierarchies of the cube to consider for which this service generates a
   *     condition
   * @param location the location for which a condition is generated
   * @return the conditions that represent the "where" clause of the query
   */
  protected List<ICondition> locationConditions(
      final List<? extends IHierarchy> hierarchies, final ILocation location) {
    final Map<String, AliasedField> fieldsByAlias = underlyingView.getFieldsByAlias();
    final List<ICondition> operands = new ArrayList<>();

    // Hierarchy d of the location maps to hierarchies.get(d + 1), so the cube hierarchy list is
    // expected to hold one extra leading entry.
    for (int d = location.getHierarchyCount() - 1; d >= 0; d--) {
      final List<ILevelInfo> levels = hierarchies.get(d + 1).getLevels();
      for (int l = location.getLevelDepth(d) - 1; l >= 0; l--) {
        final ILevelInfo level = levels.get(l);

        // Levels that cannot be in a provider have no underlying field and are skipped entirely.
        if (level.getClassificationType().canBeInProvider()) {
          final Object value = location.getCoordinate(d, l);
          final String selectionFieldName =
              Objects.requireNonNull(
                  level.getSelectionField(),
                  () ->
                      "Level "
                          + level.getIdentifier()
                          + " does not have an underlying selection field");
          // Looked up by alias; an alias missing from the view leaves a null field and the
          // condition building below fails.
          final AliasedField selectionField = fieldsByAlias.get(selectionFieldName);

          final ICondition cond;
          // A null coordinate means the total, which matches every row.
          if (value == null) {
            cond = BaseConditions.TRUE;
          } else if (value instanceof Collection) {
            cond = BaseConditions.in(selectionField.getFieldPath(), (Collection<?>) value);
          } else {
            cond = BaseConditions.equal(selectionField.getFieldPath(), value);
          }
          operands.add(cond);
        }
      }
    }
    return operands;
  }
}
