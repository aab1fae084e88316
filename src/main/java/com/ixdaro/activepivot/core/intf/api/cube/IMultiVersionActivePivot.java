package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.internal.IRebuildable;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;
import com.ixdaro.tech.core.api.query.realtime.IContinuouslyQueryable;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.mvcc.api.IHasId;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * Multi-version ActivePivot cube. A multi-version cube is an in-memory multi-dimensional view,
 * auto-updated via the database plugin and supporting multiple read-write branches that can
 * be snapshotted.
 *
 * <p>
 * Typically, this class is not used directly but accessed using the relevant
 * {@link IActivePivotManager <code>ActivePivotManager</code>} (retrieved by name for instance).
 */
public interface IMultiVersionActivePivot extends
    IContinuouslyQueryable,
    IHasId,
    IRebuildable<IActivePivotVersion>,
    IExtendedPluginValue {

  /**
   * Type for LifecycleAgent property value in plugin value id, repeatedly launching the datastore on rebuild.
   * Caution: When used on a {@link IDatastoreSchemaDescription} with multiple {@link IDatastore datastores} attached,
   * each datastore will repeatedly rebuild for the number of datastores
   * (known also as the NDD case which could imply implementing
   * the {@link com.ixdaro.database.api.whitelist.TransactionsData} whitelist for more info).
   * The datastore description will have its attached and rebuild properties set to true,
   * but they require to trigger the rebuild of the ActivePivot through this plugin.
   */
  String DATA_TYPE = "ActivePivot-DIST";

  /**
   * Type for LifecycleAgent property name in plugin value id
   */
  String DEFAULT_TYPE = "ActivePivot";

  /**
   * Type for LifecycleAgent property name in plugin value id
   */
  String AGGREGATE_PROVIDER = "AggregateProvider";

  /**
   * Type for LifecycleAgent property name in plugin value id
   */
  String QUERY_MANAGER = "QueryManager";

  /**
   * Type for LifecycleAgent property name in plugin value id
   */
  String CONTINUOUS_QUERY_ENGINE = "ContinuousQueryEngine";

  /**
   * Type for LifecycleAgent property name in plugin value id
   */
  String AGGREGATES_CACHE = "AggregatesCache";

  /**
   * Type for LifecycleAgent property name in plugin value id
   */
  String QUERY_PLAN = "QueryPlan";

  /**
   * Accessor to the list of available branches
   *
   * @return the list of available branches
   */

  Set<String> getBranches();

  /**
   * Returns the {@link IActivePivotVersion} corresponding to the
   * head of the double-ended assignable history (aka trunk) in IxdaRo {@link IDatastore}. That
   * head must be non null and will never change.
   */
  IActivePivotVersion getHead();

  /**
   * Returns the {@link IActivePivotVersion} version associated to the given branch name.
   *
   * @param branchName name of the branch from which to return an ActivePivot version
   */
  IActivePivotVersion getHead(String branchName) throws UnknownBranchException;

  /**
   * Return the heads for the pivot.
   */
  Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

  /**
   * @return the identifier of the cube
   */
  @Override
  String getId();

  /**
   * Accessor to the cube's context and configuration
   *
   * @return the context
   */
  IContext getContext();

  /**
   * Accessor to the cube's configuration description
   *
   * @return the description
   */
  IActivePivotDescription getDescription();

  /**
   * Blocks the calling thread until all internal notifications have been completed.
   */
  void awaitNotifications();

  /**
   * Blocks the calling thread until all internal notifications have been completed.
   *
   * @param timeoutMillis the timeout after which {@link AggregateCacheRegisterUpdater#TIMED_OUT_ON_AWAIT_NOTIFICATIONS_ERROR}
   *                         error is thrown
   *
   * @throws TimeoutException if the termination was not reached in time
   */
  void awaitNotifications(long timeoutMillis) throws TimeoutException;

  /**
   * Blocks the calling thread until all internal notifications have been completed.
   *
   * @param timeout the timeout after which {@link AggregateCacheRegisterUpdater#TIMED_OUT_ON_AWAIT_NOTIFICATIONS_ERROR}
   *                         error is thrown
   *
   * @throws TimeoutException if the termination was not reached in time
   */
  default void awaitNotifications(final Duration timeout) throws TimeoutException {
    // The Duration is truncated to whole milliseconds by toMillis. A timeout below one millisecond
    // becomes 0.
    awaitNotifications(timeout.toMillis());
  }

  /**
   * Accessor to the listeners
   *
   * @return the list of listeners
   */
  List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners();

  /**
   * Updates the transaction properties of this cube.
   *
   * @param properties the new properties
   */
  void setTransactionProperties(Properties properties);

  /**
   * Accessor to the {@link IMultiVersionHierarchy} instances of this cube
   *
   * @return the hierarchies
   */
  List<? extends IMultiVersionHierarchy> getHierarchies();

  /**
   * @return the version history of this cube.
   */
  IVersionHistory<? extends IActivePivotVersion> getVersionHistory();

  /**
   *
   * @return the time of the last activity (either in terms of query or update)
   */
  long getLastActivityTime();

  /**
   * @return the number of running queries at the time of the call
   */
  int getRunningQueryCount();

  /**
   *
   * @return true if this cube is distributed
   */
  boolean isDistributed();

  /**
   * @return The manager for branch access permissions.
   */
  IBranchPermissionsManager getBranchPermissionsManager();

  /**
   * @param userNameAndRoles the user name and roles of the user
   * @return all branches that the given user can read
   */
  default Set<String> getReadableBranches(Set<String> userNameAndRoles) {
    // Readable branches come from two sources: the branches the permissions manager already lists,
    // plus every existing branch that passes canReadBranch for these user names and roles.
    final IBranchPermissionsManager branchPermissionsManager = getBranchPermissionsManager();
    // The returned set has branches added to it below, so it must be mutable. Whether this changes
    // state inside the permissions manager depends on whether this is a fresh copy.
    final Set<String> authorizedBranches = branchPermissionsManager.getReadableBranches(userNameAndRoles);
    // Checks each branch the cube currently knows about, because the permissions manager's list
    // may leave out branches that are still readable.
    for(final String branchName : getBranches()) {
      if(branchPermissionsManager.canReadBranch(userNameAndRoles, branchName)) {
        authorizedBranches.add(branchName);
      }
    }
    // The result is a set, so a branch found by both sources appears only once.
    return authorizedBranches;
  }

}
