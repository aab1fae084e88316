package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.Set;
import java.util.concurrent.CompletionStage;

/**
 * An {@link IActivePivotSchema} is an external service managed by an
 * {@link IActivePivotManager}. It can create and expose a number of {@link IMultiVersionActivePivot ActivePivots}.
 * While it has no functional role for the core of ActivePivot, it provides a convenient way to
 * trigger the rebuild of all its {@link IMultiVersionActivePivot ActivePivots} at once.
 * <p>
 * Referencing the {@link IActivePivotSchemaDescription description} of the schema
 * on the manager description, and bean description of its pivots on the schema description,
 * all beans descriptions are correctly associated to their corresponding beans on rebuild, see
 * {@link IExtendedPluginValue}.
 * It also leverages the versioned type storage in the context values,
 * to reference the cube descriptions of the created pivots.
 */
public interface IActivePivotSchema extends IExtendedPluginValue {

  /**
   * Type for LifecycleAgent property name in plugin value id
   */
  String TYPE = "ActivePivotSchema";

  /**
   * Type for LifecycleAgent property value in plugin value id, repeatedly launching the datastore on rebuild.
   * Caution: When used on a {@link IDatastoreSchemaDescription} with multiple {@link IDatastore datastores} attached,
   * each datastore will repeatedly rebuild for the number of datastores
   * (known also as the NDD case which could imply implementing
   * the {@link com.ixdaro.database.api.whitelist.TransactionsData} whitelist for more info).
   * The datastore description will have its attached and rebuild properties set to true,
   * but they require to trigger the rebuild of the ActivePivot through this plugin.
   */
  String TYPE_DIST = "ActivePivotSchemaDist";

  /**
   * @return id of this schema
   */
  String getId();

  /**
   * @return description of this schema
   */
  IActivePivotSchemaDescription getDescription();

  /**
   * @return ids of the ActivePivots owned by this schema
   */
  Set<String> getPivotIds();

  /**
   * Returns the ActivePivot whose id is provided in parameter
   *
   * @param id of the multi-version pivot
   *
   * @return the ActivePivot whose id is provided in parameter
   */
  IMultiVersionActivePivot retrieveActivePivot(String id);

  /**
   * Recovers all the user data, both transactions and version operations, from the history in storage,
   * and replays them on {@link IActivePivot ActivePivots} managed by this schema.
   * <p>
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
   */
  void rebuild(String... activePivotIds);

  /**
   * Completed when the tables have been attached for all the pivots in the schema.
   *
   * @return Completed when the tables have been attached
   */
  CompletionStage<Void> getAttachDatabaseCompletion();

}
