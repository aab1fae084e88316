package com.ixdaro.activepivot.core.impl.internal.transaction.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ICompositeActivePivotTransactionInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/**
 * Abstract implementation of a transaction info that holds the results from multiple transactions.
 *
 * @param <InfoT> type of the holded transaction handlers
 * @param <PivotT> type of the MV pivot
 * @see ActivePivotTransactionInfo
 * @see com.ixdaro.activepivot.core.intf.internal.transaction.ICompositeActivePivotTransactionInfo
 */
public abstract class ACompositeActivePivotTransactionInfo<
        InfoT extends IActivePivotTransactionInfo, PivotT extends IMultiVersionActivePivot>
    implements ICompositeActivePivotTransactionInfo {

  // This attribute is never modified after the instance is constructed, no sync is required.
  /** Multi-version pivot the transaction applies on. */
  protected final PivotT mvPivot;

  /**
   * synchronized list of transaction info handlers.
   *
   * <p>Assumed that it is also thread safe so not actually synchronized before iteration.
   */
  protected final List<InfoT> infos = Collections.synchronizedList(new ArrayList<>());

  /**
   * Returns the latest version of the merged list of new Members of the merged infos. Can be {@code
   * null}.
   */
  protected Map<IHierarchy, List<? extends IMember>> newMembers;

  /**
   * Returns the latest version of the merged list of removed Members of the merged infos. Can be
   * {@code null}.
   */
  protected Map<IHierarchy, List<? extends IMember>> removedMembers;

  /** Time, in nanoseconds, at which the first info was added; {@code 0} while none was added. */
  protected long firstInfoAddTime = 0L;

  /**
   * Constructor.
   *
   * @param pivot MV pivot the transaction applies on
   */
  protected ACompositeActivePivotTransactionInfo(final PivotT pivot) {
    this.mvPivot = pivot;
  }

  @Override
  public boolean isEmpty() {
    return infos.isEmpty();
  }

  @Override
  public int getSize() {
    return infos.size();
  }

  /**
   * Get the first managed transaction info.
   *
   * @return first info
   */
  protected InfoT getFirstInfo() {
    return infos.get(0);
  }

  /**
   * Get the last managed transaction info, i.e. the latest added.
   *
   * @return last info
   */
  protected InfoT getLastInfo() {
    return infos.get(infos.size() - 1);
  }

  /**
   * Adds a transaction info.
   *
   * <p>This is thread safe unlike all the other methods dealing with merging the infos.
   *
   * <p>The methods must be called in the order of application of the transactions.
   *
   * @param info the info to add for the next published transaction
   */
  @Override
  public void addInfo(final IActivePivotTransactionInfo info) {
    // The zero check makes only the first added info set the start time; a later call never
    // overwrites it.
    if (this.firstInfoAddTime == 0L) {
      this.firstInfoAddTime = System.nanoTime();
    }
    // The list order is the application order, which getFirstInfo, getLastInfo and the epoch-id
    // methods rely on.
    this.infos.add((InfoT) info);
  }

  /**
   * Merges the new and removed members of all the added infos. The method is not thread safe.
   *
   * @return the only info if a single one was added, the current instance otherwise
   */
  @Override
  public IActivePivotTransactionInfo complete() {
    final int numInfos = this.infos.size();
    // With a single info, no merge is done and newMembers and removedMembers stay null on this
    // instance, so callers must use the returned info.
    if (numInfos == 1) {
      // a single info is returned directly
      return this.infos.get(0);
    }

    // Member maps are gathered per info, in application order, so mergeMembers can union them per
    // hierarchy.
    @SuppressWarnings("unchecked")
    final Map<IHierarchy, List<? extends IMember>>[] newMembersArray = new Map[numInfos];
    for (int i = 0; i < numInfos; i++) {
      newMembersArray[i] = this.infos.get(i).getNewMembers();
    }
    // A member present in several infos appears once in the merged list, since the union goes
    // through a set.
    this.newMembers = mergeMembers(newMembersArray);

    @SuppressWarnings("unchecked")
    final Map<IHierarchy, List<? extends IMember>>[] removedMembersArray = new Map[numInfos];
    for (int i = 0; i < numInfos; i++) {
      removedMembersArray[i] = this.infos.get(i).getRemovedMembers();
    }
    this.removedMembers = mergeMembers(removedMembersArray);
    // With zero infos both merges yield an empty map, and this instance is returned rather than
    // any info.
    return this;
  }

  /**
   * This method merges the members for all arrays removing the duplicates between the arrays.
   *
   * @param membersArray the arrays to merge
   * @return the merged list
   */
  protected Map<IHierarchy, List<? extends IMember>> mergeMembers(
      final Map<IHierarchy, List<? extends IMember>>[] membersArray) {
    // Sets remove duplicates across infos; the order of the resulting lists is not the order in
    // which members were added.
    Map<IHierarchy, Set<IMember>> uniqueMembers = new HashMap<>();
    for (int i = 0, len = membersArray.length; i < len; i++) {
      final Map<IHierarchy, List<? extends IMember>> members = membersArray[i];
      // Null or empty maps from an info are skipped, so an info without members adds no hierarchy
      // key.
      if (members != null && !members.isEmpty()) {

        for (final Entry<IHierarchy, List<? extends IMember>> entry : members.entrySet()) {
          final IHierarchy hier = entry.getKey();
          Set<IMember> hierMembers = uniqueMembers.get(hier);
          if (hierMembers == null) {
            // The set is copied from the first list seen for the hierarchy, so the infos' own
            // lists are never modified.
            hierMembers = new HashSet<>(entry.getValue());
            uniqueMembers.put(hier, hierMembers);
          } else {
            hierMembers.addAll(entry.getValue());
          }
        }
      }
    }
    if (uniqueMembers.isEmpty()) {
      // An empty result is an immutable shared map, so callers must not add to it.
      return Collections.emptyMap();
    } else {
      Map<IHierarchy, List<? extends IMember>> mergedMembers = new HashMap<>(uniqueMembers.size());
      for (final Entry<IHierarchy, Set<IMember>> entry : uniqueMembers.entrySet()) {
        mergedMembers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }
      return mergedMembers;
    }
  }

  /** The methods take place once all transaction info have been added and {@link #complete()}. */

  @Override
  public long getId() {
    // Id, epoch, properties, version and heads all reflect the last info, i.e. the state after
    // every merged transaction; this throws if no info was added.
    return getLastInfo().getId();
  }

  @Override
  public IEpoch getEpoch() {
    return getLastInfo().getEpoch();
  }

  @Override
  public Properties getProperties() {
    return getLastInfo().getProperties();
  }

  @Override
  public IInternalActivePivotVersion getActivePivotVersion() {
    return getLastInfo().getActivePivotVersion();
  }

  @Override
  public long getNbAddedFacts() {
    // The total is accumulated in an int, although each count and the returned value are longs.
    int count = 0;
    for (int i = 0, numInfos = this.infos.size(); i < numInfos; i++) {
      count += this.infos.get(i).getNbAddedFacts();
    }
    return count;
  }

  @Override
  public long getNbRemovedFacts() {
    int count = 0;
    for (int i = 0, numInfos = this.infos.size(); i < numInfos; i++) {
      count += this.infos.get(i).getNbRemovedFacts();
    }
    return count;
  }

  @Override
  public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
    return getLastInfo().getHeads();
  }

  @Override
  public void setHeads(
      final String branchName, final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
    // Heads are owned by the individual infos, so they cannot be set on the composite.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the oldest epoch ID of all managed transactions.
   *
   * @return oldest ID
   */
  public long getOldestEpochId() {
    // The first info is the oldest because infos are added in application order.
    return this.infos.get(0).getEpoch().getId();
  }

  @Override
  public long getLatestEpochId() {
    return getLastInfo().getEpoch().getId();
  }

  @Override
  public long[] getAllEpochIds() {
    final long[] result = new long[this.infos.size()];
    // Iterating a synchronized list without holding its lock relies on no concurrent addInfo
    // during the call.
    final Iterator<InfoT> iterator = this.infos.iterator();
    int index = 0;
    while (iterator.hasNext()) {
      result[index++] = iterator.next().getEpoch().getId();
    }
    return result;
  }

  /**
   * Returns the level positions (ordinals) in the pivot of the hierarchies which have new members
   * deduced in this publish action.
   *
   * @return indexes of new members' hierarchies
   */
  @Override
  public int[] getHierarchiesWithNewMember() {
    // Throws if complete() has not merged the members, because newMembers is still null then.
    return InternalHierarchiesUtil.extractOrdinals(newMembers.keySet());
  }

  /**
   * Returns the level positions (ordinals) in the pivot of the hierarchies which have removed
   * members deduced in this publish action.
   *
   * @return indexes of removed members' hierarchies
   */
  @Override
  public int[] getHierarchiesWithRemovedMember() {
    return InternalHierarchiesUtil.extractOrdinals(removedMembers.keySet());
  }

  /**
   * Returns the merged new members, per hierarchy.
   *
   * @return the merged new members
   */
  @Override
  public Map<IHierarchy, List<? extends IMember>> getNewMembers() {
    return newMembers;
  }

  @Override
  public Map<IHierarchy, List<? extends IMember>> getRemovedMembers() {
    return removedMembers;
  }

  @Override
  public void setProcessingTask(final ForkJoinTask<?> task) {
    // The same task is registered on every merged info, so each of their versions tracks it.
    for (final IActivePivotTransactionInfo info : this.infos) {
      info.setProcessingTask(task);
    }
  }

  @Override
  public void notifyProcessingTaskCompletion(final ForkJoinTask<?> task) {
    // Completion is forwarded to every info, matching the registrations made in setProcessingTask.
    for (final IActivePivotTransactionInfo info : this.infos) {
      info.notifyProcessingTaskCompletion(task);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [infos=" + infos + "]";
  }

  /**
   * Returns the time at which the first info was added.
   *
   * @return time at which the first info was added, in nanoseconds
   */
  @Override
  public long getFirstInfoAddTime() {
    return this.firstInfoAddTime;
  }
}
