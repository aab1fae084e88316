package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.AnalysisAxisHierarchy;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.AnalysisAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.store.IActivePivotSchemaSelectionSessionAware;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.ObjLongConsumer;

/**
 * Base class for an {@link IAnalysisHierarchy Analysis hierarchy}, allowing contribution.
 */
public abstract class AMultiVersionAnalysisHierarchy
    extends AMultiVersionAxisHierarchy<
        AnalysisHierarchyBase, IAxisHierarchyTransaction, AnalysisAxisHierarchyVersion>
    implements IAnalysisHierarchy, IActivePivotSchemaSelectionSessionAware {

  private static final long serialVersionUID = 60_104L;

  /** Hierarchy holding the static members built from the discriminator paths. */
  protected AxisHierarchy staticMembersHierarchy;

  /** Database used to build the hierarchy. */
  protected transient @Nullable IDatabase database;

  /** Flag set when {@link #staticMembersHierarchy} has been built for the first time. */
  protected boolean firstBuild = false;

  /** Whether the all member is enabled for this hierarchy. */
  protected final boolean isAllMembersEnabled;

  /**
   * Constructor.
   *
   * @param hierarchyInfo Information about the hierarchy
   * @param levelInfos Description of hierarchy's levels
   * @param levelDictionaries dictionary of each level
   */
  protected AMultiVersionAnalysisHierarchy(
      IAnalysisHierarchyInfo hierarchyInfo,
      List<ILevelInfo> levelInfos,
      IWritableDictionary<Object>[] levelDictionaries) {
    super(
        new AnalysisHierarchyBase(hierarchyInfo, levelInfos, levelDictionaries), null, null);
    this.isAllMembersEnabled =
        hierarchyInfo.isAllMembersEnabled();
    this.base.setMvHierarchy(this);
  }

  @Override
  public final AnalysisHierarchyBase getBase() {
    return super.getBase();
  }

  @Override
  protected final void beforeTransactionPrepareCommit(
      IAxisHierarchyTransaction t, IEpoch newHeadEpoch) {
    // The database is transient and may never have been set. In that case a null version is passed
    // on, so getNeedRebuild and buildDiscriminatorPathsIterator must accept null. Otherwise the
    // head of the new epoch's branch is used.
    final IDatabaseVersion dbVersion =
        this.database == null ? null : this.database.getHead(newHeadEpoch.getBranch());
    try {
      this.collectStaticMembers(t.getAddedDelta(), t.getRemovedDelta(), dbVersion);
    } catch (MergeException | ContributionException ex) {
      // The checked exceptions are wrapped because this override cannot declare them. A failure
      // here aborts the commit preparation.
      throw new IxdaRoRuntimeException(ex);
    }
  }

  @Override
  public final void setSelectionSession(IPivotSelectionSession session) {}

  /**
   * Sets the database to use to build the hierarchy.
   *
   * @param database Database containing the records to add as members
   */
  @Override
  public void setDatabase(IDatabase database) {
    this.database = database;
  }

  @Override
  public void init() {
    if (this.base.levelInfos == null) {
      throw new IllegalStateException("Levels must be set before init");
    }
    // The order matters. Levels are validated first, then the initial version is created. The
    // transaction is created last and captures staticMembersHierarchy, which is still null at this
    // point.
    this.processLevels();
    this.createAndSetInitialVersion(Epoch.INITIAL_EPOCH);
    this.transaction = this.createNewTransaction();
  }

  /**
   * Check the consistency of the levels.
   *
   * <p>Throws an {@link IxdaRoRuntimeException} if:
   *
   * <ul>
   *   <li>an introspecting level is located under a non-introspecting level.
   * </ul>
   */
  private void processLevels() {
    // Once a non-introspecting level has been met, every deeper level must also be
    // non-introspecting. For example, levels [All, A(introspect), B(static), C(introspect)] fail
    // at C. Level 0 is skipped when the AllMember is enabled.
    final int nbLevels = this.base.getLevelInfos().size();
    int lvl = 0;
    // If all members, skip the first level
    if (this.isAllMembersEnabled) {
      lvl++;
    }
    boolean canUseInstrospection = true;
    for (; lvl < nbLevels; lvl++) {
      final boolean useIntrospection = this.getHierarchyInfo().getUseIntrospection(lvl);
      if (useIntrospection) {
        // If NOT Analysis, check that introspection is allowed (see level order)
        if (!canUseInstrospection) {
          throw new IxdaRoRuntimeException(
              "Cannot create a regular introspecting level under "
                  + "an analysis (non-introspecting) level");
        }
      } else {
        // First Analysis (non-introspective) level
        canUseInstrospection = false;
      }
    }
  }

  /**
   * Contributes a member for an introspection hierarchy to the hierarchy.
   *
   * @param hierarchyColl The {@link AnalysisAxisHierarchy} to which the member is added
   * @param memberPath the name of each discriminator of the new member in the order of the levels
   * @param contributionCount Number of contributions to commit for this member
   * @throws ContributionException If the contribution cannot be done, an exception is thrown.
   * @deprecated since 6.1.0, use {@link #processIntrospectedMember(Object[], long,
   *     ObjLongConsumer)}.
   */
  @InternalApi(since = "6.1.0")
  @Deprecated(since = "6.1.0", forRemoval = true)
  public final void contributeIntrospectedMember(
      final AnalysisAxisHierarchy hierarchyColl, final Object[] memberPath, final long contributionCount)
      throws ContributionException {

    this.processIntrospectedMember(memberPath, contributionCount, hierarchyColl::doContributeMember);
  }

  /**
   * Performs the contribution of a member for an introspection hierarchy to the given contributor.
   *
   * @param memberPath the name of each discriminator of the new member in the order of the levels
   * @param contributionCount Number of contributions to commit for this member
   * @param contributor the contributor to which the member will be contributed.
   */
  protected abstract void processIntrospectedMember(
      final Object[] memberPath,
      final long contributionCount,
      final ObjLongConsumer<Object[]> contributor);

  /**
   * Contributes a member for a static hierarchy to the hierarchy.
   *
   * @param hierarchyColl The {@link AnalysisAxisHierarchy} to which the member is added
   * @param memberPath the name of each discriminator of the new member in the order of the levels
   * @throws ContributionException if the contribution cannot be done.
   */
  protected final void contributeStaticMember(
      final AnalysisAxisHierarchy hierarchyColl, final Object[] memberPath)
      throws ContributionException {
    // Each static member is contributed exactly once, whatever the number of source records.
    long contributionCount = 1;
    hierarchyColl.doContributeMember(memberPath, contributionCount);
  }

  // *****************************************************************************************
  // ANALYSIS HIERARCHY CONTRIBUTION
  // *****************************************************************************************
  @Override
  public final IAnalysisHierarchyInfo getHierarchyInfo() {
    return this.base.getHierarchyInfo();
  }

  /**
   * Collects all members of a static hierarchy using a database version.
   *
   * @param added the delta in which to add the members of the collection.
   * @param removed the delta in which to remove the members of the collection.
   * @param database the database version on which to collect static members
   * @throws MergeException if the delta cannot be merged
   * @throws ContributionException if the contribution cannot be done
   * @deprecated since 6.1.0
   */
  @InternalApi(since = "6.1.0")
  @Deprecated(since = "6.1.0", forRemoval = true)
  protected void collectStaticMembers(
      final IAxisHierarchyCollector added,
      final IAxisHierarchyCollector removed,
      final IDatabaseVersion database)
      throws MergeException, ContributionException {
    // A rebuild happens on the first build, after a remove-all, or when the subclass asks for it.
    // getNeedRebuild is only called when the first two conditions are both false.
    final boolean rebuild = !this.firstBuild || this.transaction.containsRemoveAll() || this
        .getNeedRebuild(database);
    if (rebuild) {
      if (this.staticMembersHierarchy != null) {
        // The old members are merged into the removed delta before the clear. Clearing first would
        // leave nothing to remove.
        removed.merge(this.staticMembersHierarchy);
        this.staticMembersHierarchy.clear();
      }
      // This may be null, in which case nothing is added and the field stays null until a later
      // rebuild.
      this.staticMembersHierarchy = this.fillStaticHierarchy(database);
      if (this.staticMembersHierarchy != null) {
        added.merge(this.staticMembersHierarchy);
      }
      // The flag is set even when no hierarchy was produced. Later commits then rebuild only on a
      // remove-all or when getNeedRebuild asks for it.
      this.firstBuild = true;
    }
  }

  protected final AnalysisAxisHierarchy createStaticHierarchy() {
    return this.base.asAxisHierarchy();
  }

  /**
   * Builds the static hierarchy from the paths returned by {@link
   * #buildDiscriminatorPathsIterator(IDatabaseVersion) buildDiscriminatorPathsIterator}.
   *
   * @param database Database containing the records to create a hierarchy from
   * @return The resulting hierarchy, or <code>null</code> if {@link #buildDiscriminatorPathsIterator(IDatabaseVersion)
   *     buildDiscriminatorPathsIterator} has returned null.
   * @throws ContributionException if the contribution cannot be done.
   */
  private AxisHierarchy fillStaticHierarchy(final IDatabaseVersion database)
      throws ContributionException {
    final Iterator<Object[]> discriminatorPaths = this.buildDiscriminatorPathsIterator(database);
    if (null != discriminatorPaths) {
      final AnalysisAxisHierarchy staticHierarchy = this.createStaticHierarchy();
      while (discriminatorPaths.hasNext()) {
        final Object[] member = discriminatorPaths.next();
        this.checkDiscriminatorPath(member);
        if (this.isAllMembersEnabled) {
          // Whatever the iterator put at position 0 is overwritten. This also changes the caller's
          // array.
          member[0] = "AllMember";
        }
        this.contributeStaticMember(staticHierarchy, member);

        // Contribute to level dictionaries
        this.contributeToDictionaries(member);
      }
      return staticHierarchy;
    } else {
      return null;
    }
  }

  private void contributeToDictionaries(final Object[] contribution) {
    final IWritableDictionary<Object>[] dics = this.base.levelDictionaries;
    final int numLevels = dics.length;
    // The all level's dictionary is skipped when the AllMember is enabled. The path length was
    // checked above, so contribution[l] exists for every level.
    int l = this.isAllMembersEnabled ? 1 : 0;
    for (; l < numLevels; l++) {
      final IWritableDictionary<Object> dic = dics[l];
      dic.map(contribution[l]);
    }
  }

  /**
   * Checks a discriminator path and throws exception if the path is not correct.
   *
   * @param path path to check
   */
  protected void checkDiscriminatorPath(final Object[] path) throws ContributionException {
    // A null path fails with NullPointerException rather than ContributionException.
    if (path == null) {
      throw new NullPointerException("buildDiscriminatorPaths() cannot return null paths.");
    }
    // Only paths shorter than the number of levels are rejected, and longer ones are accepted. For
    // example, with 3 levels a 2-element path fails.
    if (path.length < this.base.getLevelInfos().size()) {
      throw new ContributionException(
          "buildDiscriminatorPaths() should return Object[] path of the same length as the number of levels ("
              + this.base.getLevelInfos().size()
              + "). The following Object[] size is only "
              + path.length
              + ": "
              + Arrays.deepToString(path));
    }
  }

  /**
   * Must return the path to every member of the hierarchy. Each member is identified by a path of
   * "discriminators" which uniquely identifies the member in the hierarchy. Discriminators are
   * ordered by increasing depth.
   *
   * <p>If null is returned, no static member is built.
   *
   * @param database the database version on which to collect static members
   * @return an iterator over the paths of discriminator values.
   */
  protected abstract Iterator<Object[]> buildDiscriminatorPathsIterator(IDatabaseVersion database);

  /**
   * Returns whether the hierarchy needs to be rebuilt.
   *
   * @param database the database on which to test rebuild need
   * @return <code>true</code> if the hierarchy needs to be rebuilt, <code>false</code> otherwise
   */
  protected abstract boolean getNeedRebuild(IDatabaseVersion database);

  @Override
  protected final IAxisHierarchyTransaction createNewTransaction() {
    // At init this receives a null static hierarchy, since nothing has been built yet.
    return new AnalysisHierarchyTransaction(this.base, this.staticMembersHierarchy);
  }

  @Override
  protected final AnalysisAxisHierarchyVersion createVersion(
      final IEpoch epoch, @Nullable final IAxisHierarchyTransaction transaction) {
    return new AnalysisAxisHierarchyVersion(this.base, epoch);
  }

  // *****************************************************************************************
  // OTHERS
  // *****************************************************************************************

  /**
   * Returns a hierarchy version between 2 epochs.
   *
   * @param epoch1 first epoch
   * @param epoch2 second epoch
   * @return the target hierarchy version.
   */
  @Override
  public final IAxisHierarchy getRange(final long epoch1, final long epoch2) {
    return new RangeAxisHierarchy(this.base, epoch1, epoch2);
  }

  /**
   * Copies the given members to a new hierarchy.
   *
   * @param baseMembers List of members to copy
   * @return the new hierarchy
   */
  @Override
  public final IAxisHierarchy cloneWithMembers(final List<? extends IMember> baseMembers) {
    return this.base.asAxisHierarchy().cloneWithMembers(baseMembers);
  }

  /**
   * Rewrites this hierarchy.
   *
   * @param baseRewriteContext the current rewrite context
   */
  @Override
  public final void rewriteMultiVersion(IPivotMultiVersionRewriteContext baseRewriteContext) {
    BaseRewriteContext rewriteContext = baseRewriteContext.getBaseRewriteContext();
    // The next base is derived from the current base before the field is replaced.
    AnalysisHierarchyBase newBase = rewriteContext.getNextBase(this.base);

    // rewrite latest version
    this.latest = baseRewriteContext.getRewrittenVersion(this.latest);
    // The latest version is rewritten before the base is swapped, so both refer to the same
    // rewrite step.
    this.base = newBase;
  }

  @Override
  public final void rewriteMetadata(
      final BaseRewriteContext baseRewriteContext, StructuralTransactionMetadataConfig config) {
    final IAxisHierarchyBase previousBase = this.base;
    // The base is replaced by a copy carrying the new metadata. The rewrite context decides when
    // the replacement takes effect.
    baseRewriteContext.updateBase(
        previousBase, currentBase -> currentBase.spawnWithNewMetadata(config));
  }

  @Override
  public void rewriteEpochs(
      BaseRewriteContext baseRewriteContext, StructuralTransactionEpochConfig config) {
    baseRewriteContext.updateBase(
        this.base, currentBase -> (AnalysisHierarchyBase) currentBase.rewriteMembers(config));
  }
}
