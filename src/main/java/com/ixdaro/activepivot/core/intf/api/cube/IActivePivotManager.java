package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * ActivePivot Manager Interface
 */
public interface IActivePivotManager extends IAgent, IExtendedPluginValue {

  /**
   * @return the name of this manager
   */
  String getName();

  /**
   * Returns the current version of ActivePivot
   */
  String getActivePivotVersion();

  /**
   * @return the schemas in this manager
   */
  Map<String, ? extends IActivePivotSchema> getSchemas();

  /**
   * @return the catalogs in this manager
   */
  Map<String, ICatalog> getCatalogs();

  /**
   * @return the active pivots in this manager, mapping from their id
   */
  Map<String, IMultiVersionActivePivot> getActivePivots();

  /**
   * Retrieve a cube given its identifier
   *
   * @param id the identifier of the cube to retrieve
   *
   * @return the cube matching the given identifier
   *
   * @throws NullPointerException if no cube with the specified id is found in the manager
   */
  default IMultiVersionActivePivot getActivePivot(final String id) {
    // A missing id fails fast with a NullPointerException whose message names both the id and the
    // manager, instead of returning null to the caller.
    return Objects.requireNonNull(
        getActivePivots().get(id),
        () -> "No ActivePivot named " + id + " in manager " + getName());
  }

  /**
   * @return description of this manager
   */
  IActivePivotManagerDescription getDescription();

  /**
   * Rebuild the ActivePivots with the given ids, on all their branches.
   * If the argument is missing or empty, all the ActivePivots are rebuilt on all their branches.
   *
   * The operation works as follows:
   * <ol>
   * <li>
   * Before the starting the rebild, it retrieves the branches and version history
   * of all the pivots that will be rebuilt.
   * </li>
   * <li>
   * For each pivot, it rebuilds its aggregates caches.
   * </li>
   * <li>
   * It aggregates the versioning operations <b>per branch</b>, ignoring any operation
   * performed before the version the branch was attached to.
   * The aggregation aims at optimizing the memory consumption during replay:
   * <ul>
   *   <li>
   *   Epoch versions are grouped together if they are consecutive by taking their <b>last</b>
   *   property set. If a range of epoch versions contains properties sets which are all equals,
   *   this range of epoch versions is replaced by the first epoch version of the range.
   *   </li>
   *   <li>
   *   Epoch version copies are removed. Writing in a branch that has been copied
   *   from a version in another branch is ignored during the rebuild.
   *   </li>
   *   <li>
   *   Data version commits are grouped together as a single information
   *   that stores all the data versions between the starting version and the final one.
   *   </li>
   * </ul>
   * This step requires many synchronizations with the data version history.
   * This implies that epoch or data versions could be deleted by a retention worker during this step.
   * If a version is missing during this step it means it has been deleted by another thread,
   * so the rebuild of the corresponding partial or full branch is ignored :
   * the version has then become useless, as it only served for optimize the rebuild.
   * </li>
   * <li>
   * The last step was mandatory for optimization purpose. Even if it can take some time, it remains
   * ultimately very quick compared to the final branch rebuilding.
   * Before this final rebuild of the branch, an update of the aggregate caches is done to ensure that
   * if a branch rebuild is forced to redo the aggregation step, the new result will be applied
   * to a more up to date caches snapshot, shortening the recovery time.
   * For each branch impacted by the rebuild, a new data version is committed: the first version in the aggregated
   * versioning operations above. From this commit, we can retrieve from the data version history
   * the last useful versions (see optimization above) to load. Then a new rebuild of the branch is forced,
   * replacing the only one that was launched in the aggregated operations replay.
   * </li>
   * </ol>
   *
   * @param activePivotIds List of the identifiers of the {@link IActivePivot} to rebuild. If
   *                       empty will rebuild all the ActivePivots of all the schemas.
   */
  default void rebuild(final String... activePivotIds) {
    // With no ids given, every schema rebuilds all of its pivots. Calling rebuild() with an empty
    // array therefore means "rebuild everything", not "rebuild nothing".
    if (activePivotIds.length == 0) {
      this.getSchemas().values().stream().forEach(IActivePivotSchema::rebuild);
    } else {
      // Each schema is given only the requested ids it owns. Ids that no schema owns are dropped
      // silently, without any error.
      for (final IActivePivotSchema schema : this.getSchemas().values()) {
        final Set<String> ids = schema.getPivotIds();
        // The distinct() step makes sure an id passed twice is rebuilt only once. For example,
        // with ids {"A","A","B"} and a schema owning {"A","C"}, the intersection is ["A"].
        final String[] intersection = Arrays.stream(activePivotIds)
            .filter(ids::contains)
            .distinct()
            .toList()
            .toArray(String[]::new);

        // Schemas that own none of the requested ids are skipped. Calling rebuild on them with an
        // empty array would rebuild all of their pivots.
        if (intersection.length > 0) {
          schema.rebuild(intersection);
        }
      }
    }
  }

}
