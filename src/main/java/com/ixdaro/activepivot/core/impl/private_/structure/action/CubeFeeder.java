/*
 * Builds the contributor that feeds data into the hierarchies and partial aggregate providers that
 * a structural rewrite adds to a pivot. The constructor only stores its inputs.
 * createHierarchiesAndProvidersContributor returns the no-op contributor when there is no schema
 * selection session or nothing to feed. Otherwise it maps each rewritten epoch to its cube version
 * and calls extractNewCubeElementsToFeed, which compares the rewritten cube base with the previous
 * base's metadata. It then joins the hierarchies of new dimensions with the new hierarchies of
 * existing dimensions and passes them, with a SubVersionRecorder, to a
 * HierarchyAndProviderDataContributor. The bases must already be rewritten in the rewrite context
 * before that call.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.AxisDimensionBase;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.MultiVersionAxisDimension;
import com.ixdaro.activepivot.core.impl.internal.cube.impl.FeedHolderFactory;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.impl.private_.contribution.impl.HierarchyAndProviderDataContributor;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeBase;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeVersion;
import com.ixdaro.activepivot.core.impl.private_.structure.SubVersionRecorder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.contribution.IHierarchiesAndProvidersContributor;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Responsible for the creation of {@link IHierarchiesAndProvidersContributor} for {@link
 * MultiVersionActivePivot}.
 *
 */
public class CubeFeeder {

  /** The pivot being fed. */
  private final MultiVersionActivePivot pivot;

  /**
   * Only the emptiness of this map is read in this class: together with providersToFeed it decides
   * the no-op case.
   */
  private final Map<StreamingViewId, Collection<HierarchyIdentifier>> newHierarchiesPerStreamingView;
  /**
   * Serves both as the provider list given to the contributor and as the filter that selects which
   * rewritten partial providers count as new.
   */
  private final List<ProviderCoordinate> providersToFeed;
  private final IMultiVersionAggregateProviderHolder aggregateProviderHolder;
  private final FeedHolderFactory feedHolderFactory;
  private final ISchemaSelectionSession schemaSelectionSession;
  private final VersionRewriteContext versionRewriteContext;
  /**
   * Each element must be an ActivePivotVersion whose cube is a CubeVersion, because the
   * contributor method casts to both.
   */
  private final List<? extends IInternalActivePivotVersion> pivotVersionsToRewrite;

  /**
   * @param pivot The pivot to feed
   * @param newHierarchiesPerStreamingView New hierarchy identifiers per streaming view
   * @param newProviderCoordinates the providers to feed
   * @param aggregateProviderHolder The aggregate provider holder
   * @param feedHolderFactory The factory for the feed contributor
   * @param schemaSelectionSession The (current) schema selection session
   * @param versionRewriteContext The context of the pivot base rewrite
   * @param pivotVersionsToRewrite The pivot versions to rewrite
   */
  public CubeFeeder(
      final MultiVersionActivePivot pivot,
      final Map<StreamingViewId, Collection<HierarchyIdentifier>> newHierarchiesPerStreamingView,
      final List<ProviderCoordinate> newProviderCoordinates,
      final IMultiVersionAggregateProviderHolder aggregateProviderHolder,
      final FeedHolderFactory feedHolderFactory,
      final ISchemaSelectionSession schemaSelectionSession,
      final VersionRewriteContext versionRewriteContext,
      final List<? extends IInternalActivePivotVersion> pivotVersionsToRewrite) {
    this.pivot = pivot;
    this.newHierarchiesPerStreamingView = newHierarchiesPerStreamingView;
    this.providersToFeed = newProviderCoordinates;
    this.aggregateProviderHolder = aggregateProviderHolder;
    this.feedHolderFactory = feedHolderFactory;
    this.schemaSelectionSession = schemaSelectionSession;
    this.versionRewriteContext = versionRewriteContext;
    this.pivotVersionsToRewrite = pivotVersionsToRewrite;
  }

  /**
   * Creates a {@link IHierarchiesAndProvidersContributor} to feed the cube state, depending on the
   * new hierarchies and providers to feed.
   *
   * @return a new {@link IHierarchiesAndProvidersContributor} feeding the new hierarchies and
   *     providers, or <code>NOOP_CONTRIBUTOR</code> if there is no schema selection session or
   *     nothing new to feed.
   */
  public IHierarchiesAndProvidersContributor createHierarchiesAndProvidersContributor() {
    // Read before the early return, but used only as the contributor's flag for whether epoch
    // branches are taken into account.
    final boolean shouldConsiderBranches = this.pivot.getDescription().getEpochDimensionDescription().isEnabled();

    // The contributor is still built when the hierarchy map is empty but providers are listed, or
    // the reverse; the no-op is returned only when both are empty.
    if (this.schemaSelectionSession == null
        || (this.newHierarchiesPerStreamingView.isEmpty() && this.providersToFeed.isEmpty())) {
      return HierarchyAndProviderDataContributor.NOOP_CONTRIBUTOR;
    }

    // Keys are the epochs after the rewrite, so if versions at epochs E1 and E2 rewrite to R1 and
    // R2, the map is {R1 -> cube of E1, R2 -> cube of E2}. Collectors.toMap throws
    // IllegalStateException if two versions rewrite to the same epoch.
    final Map<IEpoch, CubeVersion> newEpochToPivotVersionToRewrite =
        this.pivotVersionsToRewrite.stream()
            .map(ActivePivotVersion.class::cast)
            .map(ActivePivotVersion::getCube)
            .map(CubeVersion.class::cast)
            .collect(
                Collectors.toMap(
                    version -> this.versionRewriteContext.getRewrittenEpoch(version.getEpoch()),
                    Function.identity()));

    final NewCubeElements newElementsToFeed =
        extractNewCubeElementsToFeed(this.pivot, this.versionRewriteContext, this.providersToFeed);

    // Copies the record's list, so the additions below leave newElementsToFeed unchanged when it
    // goes to the SubVersionRecorder.
    final Collection<IMultiVersionHierarchy> hierarchiesToFeed =
        new ArrayList<>(newElementsToFeed.newHierarchiesInExistingDimensions());
    // A dimension that is wholly new contributes all its hierarchies. For example, one new
    // hierarchy in an existing dimension plus a new dimension with two hierarchies gives three
    // hierarchies to feed.
    newElementsToFeed
        .newDimensions()
        .forEach(newDimension -> hierarchiesToFeed.addAll(newDimension.getHierarchies()));

    return new HierarchyAndProviderDataContributor(
        this.feedHolderFactory,
        this.pivot,
        hierarchiesToFeed,
        this.providersToFeed,
        this.aggregateProviderHolder,
        this.schemaSelectionSession,
        shouldConsiderBranches,
        new SubVersionRecorder(
            this.versionRewriteContext, newEpochToPivotVersionToRewrite, newElementsToFeed));
  }

  /**
   * Extract new elements in the current cube.
   *
   * @param pivot the pivot under feed
   * @param versionRewriteContext the context to apply for the cube rewrite
   * @param providersToFeed the aggregate provider to feed
   * @return the new elements created
   */
  public static NewCubeElements extractNewCubeElementsToFeed(
      final MultiVersionActivePivot pivot,
      final VersionRewriteContext versionRewriteContext,
      final Collection<ProviderCoordinate> providersToFeed) {
    // Both accumulators are mutable ArrayLists and go straight into the returned record.
    final Collection<IMultiVersionDimension<? extends IMultiVersionHierarchy>> newDimensions =
        new ArrayList<>();
    final Collection<IMultiVersionHierarchy> newHierarchiesInExistingDimensions = new ArrayList<>();

    // The pivot's base from before the rewrite; its metadata is the reference that decides what
    // counts as new.
    final CubeBase previousCubeBase = pivot.getBase().getCube().getBase();
    final CubeInfo previousCubeMetadata = previousCubeBase.getMetadata();
    // Predicate to test if the hierarchy is a new hierarchy.
    final Predicate<IMultiVersionHierarchy> isNewHierarchyPredicate =
        Predicate.not(
            h -> previousCubeMetadata.containsHierarchy(h.getHierarchyInfo().getIdentifier()));

    // Requires the rewrite context to already hold a rewritten version of the previous cube base;
    // the dimensions scanned below come from that version.
    final CubeBase currentCubeBase = versionRewriteContext.getRewrittenBase(previousCubeBase);

    for (final var dimension : currentCubeBase.getDimensions()) {
      // The measure dimension is never reported as new, and none of its hierarchies is either.
      if (HierarchiesUtil.isMeasureDimension(dimension.getDimensionInfo())) {
        continue;
      }
      final DimensionIdentifier dimensionIdentifier = dimension.getDimensionInfo().getIdentifier();

      // A dimension already known to the old metadata is cast to MultiVersionAxisDimension, so any
      // non-measure dimension found here must be of that type. Its rewritten base is searched for
      // hierarchies that the old metadata lacks.
      if (previousCubeMetadata.containsDimension(dimensionIdentifier)) {
        final AxisDimensionBase previousDimensionBase =
            ((MultiVersionAxisDimension) dimension).getBase();
        final AxisDimensionBase nextDimensionBase =
            versionRewriteContext.getRewrittenBase(previousDimensionBase);

        nextDimensionBase
            .getHierarchies()
            .stream()
            .filter(isNewHierarchyPredicate)
            .forEach(newHierarchiesInExistingDimensions::add);
      } else {
        // The whole dimension is recorded; its hierarchies are not added to the other list here
        // but flattened by the caller.
        newDimensions.add(dimension);
      }
    }

    // Rewritten provider holder; providers removed by the rewrite are not in it and so can never
    // be selected.
    final IAggregateProviderHolderBase currentAggregateProviderHolder =
        versionRewriteContext.getRewrittenBase(
            pivot.getBase().getCube().getAggregateProvider().getBase());
    // A provider is kept when ProviderCoordinate.at(pivot id, provider name) equals one of the
    // requested coordinates. For example, requesting (cube1, p2) while the holder has p1 and p2
    // keeps only p2. Requested coordinates with no matching provider are ignored.
    final Collection<IPartialAggregateProvider> newProviders =
        currentAggregateProviderHolder
            .getPartialProviders()
            .values()
            .stream()
            .filter(
                provider ->
                    providersToFeed.contains(
                        ProviderCoordinate.at(pivot.getId(), provider.getName())))
            .collect(Collectors.toUnmodifiableList());

    // The provider list is unmodifiable; the two hierarchy and dimension collections stay mutable.
    return new NewCubeElements(newHierarchiesInExistingDimensions, newDimensions, newProviders);
  }
}
