/*
 * Chooses which partial aggregate providers answer a query, using the query location, its
 * measures, its cube restriction and its security-and-filter subcube. selectProvider and select
 * share getAffinityOfCompatibleProviders. It keeps providers that hold the measures, are deep
 * enough for the subcube and restriction, have a non-negative location affinity and whose level
 * filters pass one of two scope checks. The two methods then take the maximum under an affinity
 * comparator or a cardinality-first comparator. selectSet groups providers by ProviderGroupingKey,
 * turns restriction, location and subcube into per-level value constraints through
 * IsRestrictedByVisitor and SingleLevelConstraint, then solves a weighted set cover per filtered
 * hierarchy and keeps the set with the smallest total cardinality. Level depths and hierarchy
 * ordinals are memoised in two instance HashMaps filled lazily during selection, so
 * fillLevelDepthCache must run before any lookup that unboxes a cached depth.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl;

import static java.util.Comparator.comparingLong;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.AndCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.EqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.FalseCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterOrEqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.InHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessOrEqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.OrCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.TrueCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.filter.CubeRestrictionUtil;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.internal.setcover.GreedySolver;
import com.ixdaro.tech.core.internal.setcover.PartialSetCoverSolution;
import com.ixdaro.tech.core.internal.setcover.SetCoverInstance;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Partial provider selector.
 */
public class PartialProviderSelector implements IPartialProviderSelector {

  /** Plugin key. */
  public static final String PLUGIN_KEY = "DEFAULT";

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  /**
   * Returns the compatible provider with the highest location affinity, or null when none passes
   * the checks in getAffinityOfCompatibleProviders.
   */
  @Override
  public <ProviderT extends IPartialProvider> ProviderT selectProvider(
      Collection<? extends ProviderT> availableProviders,
      ILocation location,
      AllFilters filter,
      Collection<? extends IMeasureMember> measures,
      List<? extends IHierarchy> hierarchies) {
    final Map<ProviderT, Integer> compatibleProviders = getAffinityOfCompatibleProviders(
        availableProviders,
        location,
        measures,
        filter,
        hierarchies
    );
    // Stream.max keeps the earlier entry on ties, and entries come from an IdentityHashMap whose
    // iteration order is unspecified, so which of several equal-affinity providers wins is not
    // fixed.
    return pickBestProvider(compatibleProviders, affinityComparator());
  }

  /**
   * Same filtering as selectProvider, but ranked by VERSION_COMPARATOR. Because max is taken over
   * negated cardinality, the smallest provider wins first. For example, A with cardinality 100 and
   * affinity 2 loses to B with cardinality 50 and affinity 0. Remaining ties go to higher
   * affinity, then to a partitioning with more partitions.
   */
  @Override
  public <ProviderT extends IPartialAggregateProviderVersion> ProviderT select(
      Collection<? extends ProviderT> availableProviders,
      ILocation location,
      AllFilters filter,
      Collection<? extends IMeasureMember> measures,
      List<? extends IHierarchy> hierarchies) {
    final Map<ProviderT, Integer> compatibleProviders = getAffinityOfCompatibleProviders(
        availableProviders,
        location,
        measures,
        filter,
        hierarchies
    );
    return pickBestProvider(compatibleProviders, providerVersionComparator());
  }

  /**
   * Returns a set of providers that together cover the query scope, or an empty set when no group
   * yields a cover. Providers of one group differ only in their level-filter values, so a union of
   * them can stand in for a single unfiltered provider.
   */
  @Override
  public <ProviderT extends IPartialAggregateProviderVersion> Collection<ProviderT> selectSet(
      Collection<ProviderT> availableProviders,
      ILocation location,
      AllFilters filter,
      Collection<? extends IMeasureMember> measures,
      List<? extends IHierarchy> hierarchies) {

    // Unlike getAffinityOfCompatibleProviders, no filter-scope check is made per provider here;
    // coverage of the query scope is established later by the covering-set search over the whole
    // group.
    final List<ProviderT> candidateProviders = availableProviders
        .stream()
        .filter(
            partial -> isPartialProviderCompatible(measures, filter, partial)
                && partial.getLocationAffinity(location) >= 0
        )
        .toList();
    // Building each key fills levelDepthCache for the provider's filtered levels.
    // getAllRestrictions and isProviderFilterCompatible read that cache later, so the grouping
    // must happen before them.
    final Map<ProviderGroupingKey, List<ProviderT>> providersByGroup = candidateProviders
        .stream()
        .collect(Collectors.groupingBy(p -> providerGroupingKey(p, hierarchies)));
    final ISubCubeProperties subCubeProperties = CubeFilter.getUnderlyingSubCube(filter.getSecurityAndFilter());

    // Starting at Long.MAX_VALUE pairs with computeScore returning Long.MAX_VALUE for an empty
    // set: with the strict comparisons below, an empty covering set can never become the answer.
    Collection<ProviderT> bestProviderSet = Collections.emptySet();
    long bestScore = Long.MAX_VALUE;
    for (Entry<ProviderGroupingKey, List<ProviderT>> groupProvidersEntry : providersByGroup.entrySet()) {
      final ProviderGroupingKey groupKey = groupProvidersEntry.getKey();
      // One constraint map per group, because the levels worth constraining are the filtered
      // levels of that group's key.
      final Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> allQueryRestrictions =
          getAllRestrictions(groupKey, location, filter, hierarchies, subCubeProperties);
      // When a group has no filtered levels, every source of constraints in getAllRestrictions is
      // empty, so this test is true exactly when the group's providers carry level filters.
      if (!allQueryRestrictions.isEmpty() || !groupKey.filteredLevels().isEmpty()) {
        // Each filtered hierarchy is tried in turn as the hierarchy to cover by several providers,
        // while findCoveringSet requires the other filtered hierarchies to be covered by every
        // chosen provider. The cheapest result across hierarchies and groups is kept.
        for (Entry<HierarchyIdentifier, Collection<Integer>> hierarchyIdentifierCollectionEntry : groupKey
            .filteredLevels()
            .entrySet()) {
          final HierarchyIdentifier hierarchyIdentifier = hierarchyIdentifierCollectionEntry.getKey();
          final Set<ProviderT> coveringSet = findCoveringSet(
              hierarchyIdentifier,
              allQueryRestrictions,
              groupKey,
              groupProvidersEntry.getValue()
          );
          final long score = computeScore(coveringSet);
          if (score < bestScore) {
            bestProviderSet = coveringSet;
            bestScore = score;
          }
        }
      } else {
        // Providers without level filters each span the whole scope, so the single cheapest one
        // suffices. groupingBy never creates an empty list, which is why the orElseThrow branch is
        // not expected to fire.
        final Set<ProviderT> bestProvider = Set.of(groupProvidersEntry
            .getValue()
            .stream()
            .min(comparingLong(IAggregateProviderVersion::getCardinality))
            .orElseThrow(() -> new NoSuchElementException("Provider group should never be empty.")));
        final long score = computeScore(bestProvider);
        if (score < bestScore) {
          bestProviderSet = bestProvider;
          bestScore = score;
        }
      }

    }
    return bestProviderSet;
  }

  /**
   * Builds, for each filtered hierarchy of the group and each filtered depth, the set of member
   * values the query can reach. It intersects what the cube restriction allows, the location
   * coordinates and the granted subcube members. A level constrained by only one source keeps that
   * source's constraint, since intersectConstraints merges levels only where both sides have them.
   */
  private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> getAllRestrictions(
      ProviderGroupingKey groupKey,
      ILocation location,
      AllFilters filter,
      List<? extends IHierarchy> hierarchies,
      ISubCubeProperties subCubeProperties) {
    final IsRestrictedByVisitor isRestrictedByVisitor = new IsRestrictedByVisitor(groupKey.filteredLevels());
    final Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> cubeRestrictions = isRestrictedByVisitor
        .visitRestriction(filter.getOr());
    // Collectors.toUnmodifiableMap throws IllegalStateException if two hierarchies share an
    // identifier.
    final Map<HierarchyIdentifier, IHierarchy> hierarchyMap = hierarchies
        .stream()
        .collect(Collectors.toUnmodifiableMap(h -> h.getHierarchyInfo().getIdentifier(), h -> h));
    final Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> locationRestrictions = getLocationRestrictions(
        groupKey,
        location,
        hierarchyMap
    );
    final Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> cubeFilterRestrictions = getSubCubeRestrictions(
        groupKey,
        subCubeProperties,
        hierarchyMap
    );
    return isRestrictedByVisitor.intersectConstraints(
        cubeRestrictions,
        isRestrictedByVisitor.intersectConstraints(locationRestrictions, cubeFilterRestrictions)
    );
  }

  /**
   * Turns the location's coordinates on each filtered level into an inclusive constraint. Levels
   * for which getLocationCleanCoordinates returns null get no entry and so stay unconstrained in
   * this map.
   */
  private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> getLocationRestrictions(
      ProviderGroupingKey groupKey, ILocation location, Map<HierarchyIdentifier, IHierarchy> hierarchyMap) {
    Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> locationRestrictions = new HashMap<>();
    for (Entry<HierarchyIdentifier, Collection<Integer>> hierarchyIdentifierCollectionEntry : groupKey
        .filteredLevels()
        .entrySet()) {
      final HierarchyIdentifier hierarchyIdentifier = hierarchyIdentifierCollectionEntry.getKey();
      final IHierarchy hierarchy = hierarchyMap.get(hierarchyIdentifier);
      final int hierarchyOrdinal = hierarchy.getOrdinal();
      for (final int levelDepth : hierarchyIdentifierCollectionEntry.getValue()) {
        Set<Object> locationCleanCoordinates = InternalLocationUtil.getLocationCleanCoordinates(
            location,
            hierarchyOrdinal,
            levelDepth
        );
        if (locationCleanCoordinates != null) {
          // getOrDefault hands back a fresh map for a new hierarchy, which only becomes part of
          // the result through the put below.
          Map<Integer, SingleLevelConstraint> locationRestrictionsByLevel =
              locationRestrictions.getOrDefault(hierarchyIdentifier, new HashMap<>());
          locationRestrictionsByLevel.put(
              levelDepth,
              new SingleLevelConstraint(locationCleanCoordinates, true)
          );
          locationRestrictions.put(hierarchyIdentifier, locationRestrictionsByLevel);
        }
      }
    }
    return locationRestrictions;
  }

  /**
   * Turns the subcube's granted members on each filtered level into an inclusive constraint.
   * Hierarchies the subcube does not restrict are skipped, and a level with no granted member gets
   * no entry.
   */
  private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> getSubCubeRestrictions(
      ProviderGroupingKey groupKey,
      ISubCubeProperties subCubeProperties,
      Map<HierarchyIdentifier, IHierarchy> hierarchyMap) {
    Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> cubeFilterRestrictions = new HashMap<>();
    for (Entry<HierarchyIdentifier, Collection<Integer>> hierarchyIdentifierCollectionEntry : groupKey
        .filteredLevels()
        .entrySet()) {
      final HierarchyIdentifier hierarchyIdentifier = hierarchyIdentifierCollectionEntry.getKey();
      final IHierarchy hierarchy = hierarchyMap.get(hierarchyIdentifier);
      if (!subcubeHasNoRestriction(subCubeProperties, hierarchy)) {
        // Throws InternalServiceException for a hierarchy that is not an IAxisHierarchy.
        final IAxisHierarchy axisHierarchy = toAxisHierarchy(hierarchy);
        for (final int levelDepth : hierarchyIdentifierCollectionEntry.getValue()) {
          final Iterator<?> grantedMembers = getGrantedMembersIterator(subCubeProperties, axisHierarchy, levelDepth);
          if (grantedMembers.hasNext()) {
            Set<Object> members = new HashSet<>();
            while (grantedMembers.hasNext()) {
              members.add(grantedMembers.next());
            }
            Map<Integer, SingleLevelConstraint> filterRestrictionsByLevel =
                cubeFilterRestrictions.getOrDefault(hierarchyIdentifier, new HashMap<>());
            filterRestrictionsByLevel.put(levelDepth, new SingleLevelConstraint(members, true));
            cubeFilterRestrictions.put(hierarchyIdentifier, filterRestrictionsByLevel);
          }
        }
      }
    }
    return cubeFilterRestrictions;
  }

  /**
   * Returns providers whose level filters, taken together, contain every value the query reaches
   * on the given hierarchy, while each chosen provider alone covers the other filtered
   * hierarchies. Returns an empty set when the hierarchy is unconstrained, when some level
   * constraint can never match (a negated, range or pattern restriction), or when a level has no
   * upper bound (included is null). Those cases leave no finite list of values to cover.
   */
  private <ProviderT extends IPartialAggregateProviderVersion> Set<ProviderT> findCoveringSet(
      HierarchyIdentifier hierarchyIdentifier,
      Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> allQueryRestrictions,
      ProviderGroupingKey groupKey,
      List<ProviderT> groupProviders) {

    final Map<Integer, SingleLevelConstraint> hierarchyQueryConstraints = allQueryRestrictions.get(hierarchyIdentifier);
    if (hierarchyQueryConstraints == null
        || hierarchyQueryConstraints
        .values()
        .stream()
        .anyMatch(levelConstraint -> !levelConstraint.canBeCompatible() || levelConstraint.included() == null)) {
      return Set.of();
    }
    // The other filtered hierarchies must be covered by each provider on its own; only the current
    // hierarchy may be split across providers.
    final Set<HierarchyIdentifier> hierarchiesToCheck = groupKey
        .filteredLevels()
        .keySet()
        .stream()
        .filter(e -> !e.equals(hierarchyIdentifier))
        .collect(Collectors.toSet());

    final List<ProviderT> suitableProviders = filterCompatibleProviders(
        allQueryRestrictions,
        hierarchiesToCheck,
        groupProviders
    );
    if (suitableProviders.isEmpty()) {
      return Set.of();
    }
    // the optimal is the one with the lowest cardinality
    if (hierarchyQueryConstraints.size() > 1) {
      return suitableProviders
          .stream()
          .filter(
              partialProvider -> isProviderFilterCompatible(
                  Map.of(hierarchyIdentifier, hierarchyQueryConstraints),
                  Set.of(hierarchyIdentifier),
                  partialProvider
              )
          )
          .min(comparingLong(IAggregateProviderVersion::getCardinality))
          .map(Set::of)
          .orElse(Set.of());
    } else {

      // In this branch at most one level is constrained, so every included value of that level
      // becomes one element to cover. For example, included {A, B, C} gives three matrix rows.
      final int numConstraints = hierarchyQueryConstraints
          .values()
          .stream()
          .mapToInt(levelConstraint -> levelConstraint.included().size())
          .sum();
      final boolean[][] coverMatrix =
          fillCoverMatrix(groupKey, hierarchyIdentifier, suitableProviders, hierarchyQueryConstraints, numConstraints);

      // Weights sit at the same indices as the matrix columns and suitableProviders, so a selected
      // subset index maps straight back to its provider.
      final double[] weights = new double[suitableProviders.size()];
      for (int j = 0; j < suitableProviders.size(); j++) {
        weights[j] = suitableProviders.get(j).getCardinality();
      }

      final SetCoverInstance setCoverInstance = new SetCoverInstance(coverMatrix, weights);
      // A null solution is treated the same as no cover and yields an empty set.
      final PartialSetCoverSolution solution = new GreedySolver(setCoverInstance).solve();
      if (solution == null) {
        return Set.of();
      }
      return solution
          .getSelectedSubsets()
          .stream()
          .map(suitableProviders::get)
          .collect(Collectors.toUnmodifiableSet());
    }
  }

  /**
   * Builds a matrix with one row per included value and one column per provider. A cell is true
   * when the provider's filter value on that level contains the row's value, meaning it equals
   * that value or is a collection holding it. Rows follow the iteration order of the constraint
   * map and of each included set.
   */
  private <ProviderT extends IPartialAggregateProviderVersion> boolean[][] fillCoverMatrix(
      ProviderGroupingKey groupKey,
      HierarchyIdentifier hierarchyIdentifier,
      List<ProviderT> suitableProviders,
      Map<Integer, SingleLevelConstraint> hierarchyConstraints,
      int numConstraints) {

    final boolean[][] coverMatrix = new boolean[numConstraints][suitableProviders.size()];
    int i = 0;
    for (Entry<Integer, SingleLevelConstraint> levelConstraintEntry : hierarchyConstraints.entrySet()) {
      final SingleLevelConstraint levelConstraint = levelConstraintEntry.getValue();
      for (final Object includedValue : levelConstraint.included()) {
        final SingleLevelConstraint singleValueConstraint = new SingleLevelConstraint(Set.of(includedValue), true);
        // Providers of one group filter the same depths of the hierarchy, so the identifier stored
        // in the group key names a filtered level of every provider in the column loop.
        final LevelIdentifier levelIdentifier =
            groupKey.levelIdentifier(hierarchyIdentifier, levelConstraintEntry.getKey());
        // Check compatibility between the query constraints and each provider
        for (int j = 0; j < suitableProviders.size(); j++) {
          final Object filterValue = suitableProviders.get(j).getFilters().getLevelFilters().get(levelIdentifier);
          // A singleton constraint makes isCompatible test plain membership: filter [A, C] covers
          // value A but not B.
          coverMatrix[i][j] = singleValueConstraint.isCompatible(filterValue);
        }
        i++;
      }
    }
    return coverMatrix;
  }

  /**
   * Scores a set by its summed cardinality. For example, providers of cardinality 40 and 60 score
   * 100, and an empty set scores Long.MAX_VALUE so it never wins.
   */
  private <ProviderT extends IPartialAggregateProviderVersion> long computeScore(Set<ProviderT> compatibleSet) {
    if (compatibleSet.isEmpty()) {
      return Long.MAX_VALUE;
    } else {
      return compatibleSet.stream().mapToLong(IAggregateProviderVersion::getCardinality).sum();
    }
  }

  /**
   * Returns the key of the greatest entry under the comparator, or null for an empty map.
   */
  private <ProviderT extends IPartialProvider> ProviderT pickBestProvider(
      Map<ProviderT, Integer> compatibleProviders,
      Comparator<Entry<ProviderT, Integer>> comparator) {
    return compatibleProviders.entrySet().stream().max(comparator).map(Entry::getKey).orElse(null);
  }

  /**
   * Returns all compatible {@link IPartialProvider providers} with their score of affinity to
   * <code>Location</code>.
   *
   * @param availableProviders Available providers to filter and rank.
   * @param location Location to base calculating the affinity on.
   * @param measures Measures requested for the operation.
   * @param filters Filters requested for the operation.
   * @param hierarchies Hierarchies of the cube.
   * @return Map of scored elements.
   */
  public <ProviderT extends IPartialProvider> Map<ProviderT, Integer> getAffinityOfCompatibleProviders(
      final Collection<? extends ProviderT> availableProviders,
      ILocation location,
      final Collection<? extends IMeasureMember> measures,
      final AllFilters filters,
      List<? extends IHierarchy> hierarchies) {
    // Computed once here, although isPartialProviderCompatible recomputes it for each provider.
    final ISubCubeProperties securityAndFilters = CubeFilter.getUnderlyingSubCube(filters.getSecurityAndFilter());
    // Keys are compared by reference, so two distinct providers that are equal under equals still
    // get separate entries.
    final Map<ProviderT, Integer> affinitiesPerProvider = new IdentityHashMap<>();
    final Collection<? extends ProviderT> compatibleProviders = availableProviders
        .stream()
        .filter(partial -> isPartialProviderCompatible(measures, filters, partial))
        .toList();
    for (ProviderT partialProvider : compatibleProviders) {
      final int affinity = partialProvider.getLocationAffinity(location);
      // A negative affinity excludes the provider for this location.
      if (affinity < 0) {
        continue;
      }

      // Either check is enough. The first tests the location and subcube against the provider's
      // level filters; the second tests the cube restriction together with the location. The
      // second check only runs when the first fails.
      boolean isMatchingProviderScope = checkQueryIncludedInProviderFilterScope(
          partialProvider.getFilters(),
          location,
          securityAndFilters,
          hierarchies
      ) || checkCubeRestrictionIncludedInProviderFilterScope(
          partialProvider.getFilters(),
          location,
          filters.getOr(),
          hierarchies
      );
      if (isMatchingProviderScope) {
        affinitiesPerProvider.put(partialProvider, affinity);
      }
    }
    return affinitiesPerProvider;
  }

  /** A version of the comparator to allow calling {@link IAggregateProviderVersion#getCardinality()}. */
  private static final Comparator<Entry<IPartialAggregateProviderVersion, Integer>> VERSION_COMPARATOR =
      comparingLong((Entry<IPartialAggregateProviderVersion, Integer> entry) -> -entry.getKey().getCardinality())
          .thenComparingInt(Entry::getValue)
          .thenComparingInt(p -> p.getKey().getPartitioning().getCardinality());

  /**
   * A provider is compatible when it holds every requested measure, is deep enough on every
   * hierarchy the subcube restricts, and is deep enough on every hierarchy the cube restriction
   * mentions. The first failing check ends the evaluation.
   */
  private static <ProviderT extends IPartialProvider> boolean isPartialProviderCompatible(
      Collection<? extends IMeasureMember> measures,
      @NonNull AllFilters filters,
      @NonNull ProviderT partialProvider) {
    final ISubCubeProperties securityAndFilters = CubeFilter.getUnderlyingSubCube(filters.getSecurityAndFilter());

    // Does the provider have the requested measures ?
    if (!checkMeasureAvailability(partialProvider, measures)) {
      return false;
    }
    // Does the provider have a sufficient granularity to compute the security and filters restrictions ?
    if (!checkSubcubeCompatibility(partialProvider, securityAndFilters)) {
      return false;
    }
    return checkCubeRestrictionCompatibility(partialProvider, filters.getOr());
  }

  /**
   * Checks if a given provider is compatible on every hierarchy used in a cube restriction.
   *
   * @param provider the provider to check
   * @param restriction the restriction to check
   */
  public static boolean checkCubeRestrictionCompatibility(IPartialProvider provider, @NonNull ICubeRestriction restriction) {
    // Identity comparison: only the shared true-restriction instance takes this shortcut; any
    // other restriction goes through visitHierarchies.
    if (restriction == ICubeRestriction.trueRestriction()) {
      return true;
    }
    // Maps dimension name to hierarchy name to the deepest kept level, where a null depth is
    // accepted for any path.
    final Map<String, Map<String, Integer>> partialHierarchies = provider.getPartialHierarchies();
    return CubeRestrictionUtil.visitHierarchies(restriction, (h, path) -> {
      final Map<String, Integer> partialHierarchy = partialHierarchies.get(h.getDimensionName());
      if (partialHierarchy == null) {
        return false;
      }
      if (!partialHierarchy.containsKey(h.getHierarchyName())) {
        return false;
      } else {
        final Integer partialDepth = partialHierarchy.get(h.getHierarchyName());
        // A restriction path of length 3 needs a partial depth of at least 2; a provider missing
        // the dimension or hierarchy fails at once.
        return partialDepth == null || partialDepth >= path.length - 1;
      }
    });
  }

  /**
   * Returns true when the provider has no level filters. Otherwise the cube restriction, narrowed
   * to the provider's filtered levels and intersected with the location, must fit inside every
   * level filter.
   */
  private boolean checkCubeRestrictionIncludedInProviderFilterScope(
      IPartialProviderDefinition.IPartialProviderFilters providerFilters,
      ILocation location,
      ICubeRestriction restriction,
      List<? extends IHierarchy> hierarchies) {
    if (!providerFilters.getLevelFilters().isEmpty()) {
      // Must run before filteredLevels, which unboxes the cached depth of every filtered level and
      // would throw on a missing entry.
      fillLevelDepthCache(providerFilters.getLevelFilters().keySet(), hierarchies);
      final Map<HierarchyIdentifier, Collection<Integer>> toGrant = filteredLevels(providerFilters, levelDepthCache);
      final IsRestrictedByVisitor isRestrictedByVisitor = new IsRestrictedByVisitor(toGrant);
      final Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> restrictions = isRestrictedByVisitor
          .visitRestriction(restriction);
      return checkPartialFilterCompatibility(
          restrictions,
          providerFilters.getLevelFilters(),
          location,
          hierarchies
      );
    } else {
      return true;
    }
  }

  /**
   * Groups the depths of the provider's filtered levels by hierarchy. For example, filters on
   * depths 1 and 2 of one hierarchy give that hierarchy the list [1, 2], in the map's iteration
   * order.
   */
  private static Map<HierarchyIdentifier, Collection<Integer>> filteredLevels(
      IPartialProviderDefinition.IPartialProviderFilters providerFilters,
      Map<LevelIdentifier, Integer> levelDepthMap) {
    final Map<HierarchyIdentifier, Collection<Integer>> filteredLevels = new HashMap<>();
    providerFilters
        .getLevelFilters()
        .forEach(
            (level, partialRestriction) -> {
              final int levelDepth = levelDepthMap.get(level);
              filteredLevels.computeIfAbsent(level.getHierarchy(), h -> new ArrayList<>()).add(levelDepth);
            }
        );
    return filteredLevels;
  }

  /**
   * Resolves only levels not yet cached; getLevelDepth stores each depth as a side effect, and its
   * return value is ignored. Levels whose hierarchy is absent from the collection stay uncached.
   */
  private void fillLevelDepthCache(Set<LevelIdentifier> levelIdentifiers,
      Collection<? extends IHierarchy> hierarchies) {
    final Set<LevelIdentifier> levelIdentifiersToCheck = levelIdentifiers
        .stream()
        .filter(l -> !levelDepthCache.containsKey(l))
        .collect(Collectors.toUnmodifiableSet());
    final Map<LevelIdentifier, IHierarchy> levelToHierarchy = getHierarchies(
        hierarchies,
        levelIdentifiersToCheck
    );
    for (final Entry<LevelIdentifier, IHierarchy> entry : levelToHierarchy.entrySet()) {
      getLevelDepth(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Every provider level filter must be matched by a restriction constraint on the same depth. A
   * level the restriction leaves free fails, since the query would then reach values the filter
   * may exclude. For example, restriction {A, B} intersected with location {A} gives {A}, which
   * filter [A, C] contains.
   */
  private boolean checkPartialFilterCompatibility(
      Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> restrictionConstraints,
      Map<LevelIdentifier, Object> partialFilters,
      ILocation location,
      List<? extends IHierarchy> hierarchies) {
    for (Entry<LevelIdentifier, Object> levelIdentifierObjectEntry : partialFilters.entrySet()) {
      final int hierarchyOrdinal = getHierarchy(hierarchies, levelIdentifierObjectEntry.getKey()).getOrdinal();
      final Integer levelDepth = levelDepthCache.get(levelIdentifierObjectEntry.getKey());
      // A null result becomes an unbounded constraint below, and intersecting with it leaves the
      // restriction's values unchanged.
      final Set<Object> locationCleanCoordinates = InternalLocationUtil.getLocationCleanCoordinates(
          location,
          hierarchyOrdinal,
          levelDepth
      );
      final SingleLevelConstraint restrictionConstraint = restrictionConstraints
          .getOrDefault(levelIdentifierObjectEntry.getKey().getHierarchy(), Map.of())
          .get(levelDepth);
      if (restrictionConstraint == null) {
        return false;
      }
      if (!restrictionConstraint.inter(new SingleLevelConstraint(locationCleanCoordinates, true))
          .isCompatible(levelIdentifierObjectEntry.getValue())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Values a query may take on one level. A null included set means no bound; canBeCompatible
   * false means the level can never be proved covered, for instance under negation or range
   * restrictions.
   */
  private record SingleLevelConstraint(@Nullable Set<Object> included, boolean canBeCompatible) {

    /**
     * Shared result of any intersection or union that involves an incompatible side.
     */
    private static final SingleLevelConstraint INCOMPATIBLE_CONSTRAINT =
        new SingleLevelConstraint(Set.of(), false);

    private SingleLevelConstraint(@Nullable final Set<Object> included, final boolean canBeCompatible) {
      // An incompatible constraint always stores an empty set, so included can only be null for a
      // compatible one.
      this.included = canBeCompatible ? included : Set.of();
      this.canBeCompatible = canBeCompatible;
    }

    /**
     * Incompatibility wins over any bound; otherwise the value sets are intersected.
     */
    private SingleLevelConstraint inter(SingleLevelConstraint other) {
      if (canBeCompatible && other.canBeCompatible) {
        return new SingleLevelConstraint(inter(included, other.included), true);
      }
      return INCOMPATIBLE_CONSTRAINT;
    }

    /**
     * Null acts as the neutral element, so an unbounded side returns the other unchanged. For
     * example, {A, B} with {B, C} gives {B}, and {A} with null gives {A}.
     */
    @Nullable
    private static Set<Object> inter(@Nullable Set<Object> coords1, @Nullable Set<Object> coords2) {
      if (coords1 == null) {
        return coords2;
      }
      if (coords2 == null) {
        return coords1;
      }
      var result = new HashSet<>(coords1);
      result.retainAll(coords2);
      return result;
    }

    /**
     * Incompatibility wins here as well; otherwise the value sets are joined.
     */
    private SingleLevelConstraint union(SingleLevelConstraint other) {
      if (canBeCompatible && other.canBeCompatible) {
        return new SingleLevelConstraint(union(included, other.included), true);
      }
      return INCOMPATIBLE_CONSTRAINT;
    }

    /**
     * Null absorbs: if either side is unbounded, so is the union. For example, {A} with {B} gives
     * {A, B}, and {A} with null gives null.
     */
    @Nullable
    private static Set<Object> union(@Nullable Set<Object> coords1, @Nullable Set<Object> coords2) {
      if (coords1 == null || coords2 == null) {
        return null;
      }
      var result = new HashSet<>(coords1);
      result.addAll(coords2);
      return result;
    }

    /**
     * An unbounded or incompatible constraint never matches. A collection filter must hold every
     * included value. A single filter value only matches a one-value constraint equal to it: {A}
     * matches A, but {A, B} does not.
     */
    private boolean isCompatible(@NonNull Object coords) {
      if (!canBeCompatible || included == null) {
        return false;
      }
      if (coords instanceof Collection) {
        return ((Collection<?>) coords).containsAll(included);
      } else {
        return included.size() == 1 && included.contains(coords);
      }
    }
  }

  /**
   * Translates an ICubeRestriction tree into per-hierarchy, per-depth SingleLevelConstraint maps,
   * limited to the hierarchies and depths in memberToCheck. An empty map means the restriction
   * bounds none of those levels.
   */
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  private static final class IsRestrictedByVisitor {

    /**
     * Hierarchy to the depths worth constraining, normally the filtered levels of a provider or
     * group.
     */
    private final Map<HierarchyIdentifier, Collection<Integer>> memberToCheck;

    public Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> visitRestriction(ICubeRestriction restriction) {

      // Without a default branch the compiler accepts this switch only if the cases cover every
      // permitted subtype of ICubeRestriction. Equal and In yield enumerable values, while Like
      // and the comparison restrictions produce constraints marked incompatible because their
      // values cannot be listed.
      return switch (restriction) {
        // True and False both bound no level; False is not turned into an empty value set.
        case TrueCubeRestriction ignored -> Map.of();
        case FalseCubeRestriction ignored -> Map.of();
        case EqualHierarchyRestriction r -> collectRestrictedPath(r.getHierarchy(), r.getPath(), true);
        case InHierarchyRestriction r -> collectRestrictedPath(r.getHierarchy(), r.getPath(), true);
        case AndCubeRestriction r -> visit(r);
        case OrCubeRestriction r -> visit(r);
        case NotCubeRestriction r -> visit(r);
        case LikeHierarchyRestriction r -> collectRestrictedPath(r.getHierarchy(), r.getPath(), false);
        case LessHierarchyRestriction r -> collectRestrictedPath(r.getHierarchy(), r.getPath(), false);
        case LessOrEqualHierarchyRestriction r -> collectRestrictedPath(r.getHierarchy(), r.getPath(), false);
        case GreaterHierarchyRestriction r -> collectRestrictedPath(r.getHierarchy(), r.getPath(), false);
        case GreaterOrEqualHierarchyRestriction r -> collectRestrictedPath(r.getHierarchy(), r.getPath(), false);
      };
    }

    private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> visit(AndCubeRestriction restriction) {
      // Seeding with the empty map keeps the first operand as is, because intersectConstraints
      // copies its first argument and merges the second into it.
      return restriction
          .getSubRestrictions()
          .stream()
          .map(this::visitRestriction)
          .reduce(Map.of(), this::intersectConstraints);
    }

    /**
     * The reduction has no seed, so an OR of a single operand yields that operand. An OR with no
     * operand yields Map.of().
     */
    private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> visit(OrCubeRestriction restriction) {
      // unionConstraints returns an empty, unconstrained map as soon as one branch bounds nothing,
      // so a single unconstrained branch frees the whole OR.
      return restriction
          .getSubRestrictions()
          .stream()
          .map(this::visitRestriction)
          .reduce(this::unionConstraints)
          .orElse(Map.of());
    }

    private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> visit(NotCubeRestriction restriction) {
      // Keeps the hierarchies and depths the operand touches but marks each one incompatible, so a
      // negated restriction never proves that a provider's filter covers the query.
      return visitRestriction(restriction.getSubRestriction())
          .entrySet()
          .stream()
          .collect(Collectors.toMap(
              Entry::getKey,
              m -> m
                  .getValue()
                  .entrySet()
                  .stream()
                  .collect(Collectors.toMap(Entry::getKey, i -> SingleLevelConstraint.INCOMPATIBLE_CONSTRAINT))
          ));
    }

    /**
     * Only depths shorter than the path get a constraint. For a two-element path and filtered
     * depths [1, 2], only depth 1 receives the set built from the second path element. A hierarchy
     * not in memberToCheck yields an empty map.
     */
    private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> collectRestrictedPath(
        HierarchyIdentifier hierarchy,
        Object[] path,
        boolean canBeCompatible) {
      if (!memberToCheck.containsKey(hierarchy)) {
        return Map.of();
      }
      final Collection<Integer> restrictionsOnHierarchy = memberToCheck.get(hierarchy);
      final Map<Integer, SingleLevelConstraint> hierarchyRestriction = new HashMap<>();
      for (final int i : restrictionsOnHierarchy) {
        if (i < path.length) {
          hierarchyRestriction.put(i, new SingleLevelConstraint(createRangeCoordinate(path[i]), canBeCompatible));
        }
      }
      return Map.of(hierarchy, hierarchyRestriction);
    }

    @Nullable
    private Set<Object> createRangeCoordinate(@Nullable Object coords) {
      // A null coordinate means no bound; a collection becomes its set of values; a single value
      // becomes a one-element set.
      if (coords == null) {
        return null;
      }
      if (coords instanceof Collection) {
        return Set.copyOf((Collection<?>) coords);
      }
      return Set.of(coords);
    }

    /**
     * Levels present on only one side keep that side's constraint, and levels present on both are
     * combined with inter. The outer map is a new HashMap, but the inner level maps taken over
     * from constraints1 are the same objects and merge writes into them.
     */
    private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> intersectConstraints(
        Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> constraints1,
        Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> constraints2) {
      Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> result = new HashMap<>(constraints1);
      constraints2.forEach((h, choices) -> {
        var resultChoices = result.computeIfAbsent(h, k -> new HashMap<>());
        choices.forEach((depth, choice) -> resultChoices.merge(depth, choice, SingleLevelConstraint::inter));
      });
      return result;
    }

    private Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> unionConstraints(
        Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> constraints1,
        Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> constraints2) {
      // An empty side means no constraint at all, so the union is unconstrained as well.
      if (constraints1.isEmpty()) {
        return Map.of();
      }
      if (constraints2.isEmpty()) {
        return Map.of();
      }
      // Collects, per hierarchy, every depth constrained on either side; a hierarchy on one side
      // only gets the other side's depths treated as unbounded.
      final Map<HierarchyIdentifier, Set<Integer>> allLevels = new HashMap<>();
      constraints1.forEach((h, levelMap) -> allLevels.put(h, levelMap.keySet()));
      constraints2.forEach((h, levelMap) -> allLevels.merge(
          h,
          levelMap.keySet(),
          (s1, s2) -> {
            Set<Integer> union = new HashSet<>(s1);
            union.addAll(s2);
            return union;
          }
      ));
      // A level missing on one side is unconstrained there, so the union on that level is
      // unconstrained as well.
      Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> result = new HashMap<>();
      for (final Entry<HierarchyIdentifier, Set<Integer>> hierarchyLevelsEntry : allLevels.entrySet()) {
        final HierarchyIdentifier hierarchy = hierarchyLevelsEntry.getKey();
        final Map<Integer, SingleLevelConstraint> hierarchyConstraints1 = constraints1.getOrDefault(
            hierarchy,
            Map.of()
        );
        final Map<Integer, SingleLevelConstraint> hierarchyConstraints2 = constraints2.getOrDefault(
            hierarchy,
            Map.of()
        );
        Map<Integer, SingleLevelConstraint> hierarchyResults = new HashMap<>();
        for (Integer levelDepth : hierarchyLevelsEntry.getValue()) {
          // The default is an unbounded constraint, so a level constrained on one side only comes
          // out unbounded from union.
          final SingleLevelConstraint constraint1 =
              hierarchyConstraints1.getOrDefault(levelDepth, new SingleLevelConstraint(null, true));
          final SingleLevelConstraint constraint2 =
              hierarchyConstraints2.getOrDefault(levelDepth, new SingleLevelConstraint(null, true));
          hierarchyResults.put(levelDepth, constraint1.union(constraint2));
        }
        result.put(hierarchy, hierarchyResults);

      }
      return result;
    }
  }

  /**
   * Returns <code>true</code> if the additional hierarchies restricted by the <i>subCube</i> are
   * contained by the <i>provider</i>.
   */
  public static boolean checkSubcubeCompatibility(IPartialProvider provider, final ISubCubeProperties subCube) {
    // A null subcube restricts nothing.
    if (subCube == null) {
      return true;
    }
    // Maps each restricted dimension to the names of its restricted hierarchies.
    final Map<String, Set<String>> restrictedAxisHierarchies = subCube.getRestrictedHierarchies();
    if (restrictedAxisHierarchies.isEmpty()) {
      return true;
    }
    final Map<String, Map<String, Integer>> partialHierarchies = provider.getPartialHierarchies();
    for (Entry<String, Set<String>> restrictedAxisDimension : restrictedAxisHierarchies.entrySet()) {
      final String dimension = restrictedAxisDimension.getKey();
      final Map<String, Integer> partialHierByDim = partialHierarchies.get(dimension);
      // A provider lacking the whole dimension cannot evaluate any restriction on it.
      if (partialHierByDim == null) {
        return false;
      }
      for (String restrictedAxisHierarchy : restrictedAxisDimension.getValue()) {
        if (!partialHierByDim.containsKey(restrictedAxisHierarchy)) {
          return false;
        } else {
          final Integer restrictionDepth = partialHierByDim.get(restrictedAxisHierarchy);
          final HierarchyIdentifier hierarchyIdentifier = new HierarchyIdentifier(dimension, restrictedAxisHierarchy);
          // The provider's depth must reach the depth the subcube restricts, while a null depth
          // always passes. For example, a provider kept to depth 2 fails against a restriction at
          // depth 3.
          if (restrictionDepth != null && restrictionDepth < subCube.isHierarchyRestricted(hierarchyIdentifier)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns true when the provider has no level filters; otherwise every level filter must be
   * respected by the location and subcube, as judged in isLevelFilterRespected.
   */
  private boolean checkQueryIncludedInProviderFilterScope(IPartialProviderDefinition.IPartialProviderFilters providerFilters,
      ILocation location, ISubCubeProperties subcube, List<? extends IHierarchy> hierarchies) {
    final Map<LevelIdentifier, Object> levelFilters = providerFilters.getLevelFilters();
    if (levelFilters == null || levelFilters.isEmpty()) {
      return true;
    }
    return levelFilters
        .entrySet()
        .stream()
        .allMatch(
            levelEntry -> isLevelFilterRespected(
                location,
                subcube,
                levelEntry.getKey(),
                getHierarchy(hierarchies, levelEntry.getKey()),
                levelEntry.getValue()
            )
        );
  }

  /**
   * Cache hits index the list by ordinal, so this relies on each hierarchy sitting at the list
   * position equal to its ordinal. A miss searches the list by identifier and throws
   * IllegalStateException when none matches.
   */
  private IHierarchy getHierarchy(List<? extends IHierarchy> hierarchies, LevelIdentifier level) {
    if (hierarchyOrdinalsCache.containsKey(level.getHierarchy())) {
      return hierarchies.get(hierarchyOrdinalsCache.get(level.getHierarchy()));
    } else {
      final IHierarchy hierarchy = hierarchies
          .stream()
          .filter(h -> h.getHierarchyInfo().getIdentifier().equals(level.getHierarchy()))
          .findFirst()
          .orElseThrow(
              () -> new IllegalStateException("Missing hierarchy for level " + level.toDescription())
          );
      hierarchyOrdinalsCache.put(level.getHierarchy(), hierarchy.getOrdinal());
      return hierarchy;
    }
  }

  /**
   * Maps each requested level to the hierarchy in the collection with the same identifier; levels
   * whose hierarchy is absent get no entry.
   */
  private static Map<LevelIdentifier, IHierarchy> getHierarchies(Collection<? extends IHierarchy> hierarchies,
      Set<LevelIdentifier> levels) {
    final Map<HierarchyIdentifier, List<LevelIdentifier>> hierarchyToLevelIdentifiers = levels
        .stream()
        .collect(Collectors.groupingBy(LevelIdentifier::getHierarchy, Collectors.toList()));
    final Map<LevelIdentifier, IHierarchy> levelToHierarchy = new HashMap<>();
    for (final IHierarchy hierarchy : hierarchies) {
      if (hierarchyToLevelIdentifiers.containsKey(hierarchy.getHierarchyInfo().getIdentifier())) {
        for (final LevelIdentifier level : hierarchyToLevelIdentifiers.get(hierarchy.getHierarchyInfo().getIdentifier())) {
          levelToHierarchy.put(level, hierarchy);
        }
      }
    }
    return levelToHierarchy;
  }

  /**
   * Level to its ordinal within its hierarchy, filled by getLevelDepth and read by filteredLevels
   * and isProviderFilterCompatible. No shown code removes entries.
   */
  private final Map<LevelIdentifier, Integer> levelDepthCache = new HashMap<>();
  /**
   * Hierarchy identifier to ordinal, filled by getHierarchy on the first lookup of each hierarchy.
   */
  private final Map<HierarchyIdentifier, Integer> hierarchyOrdinalsCache = new HashMap<>();

  /**
   * Returns <code>true</code> if the query location and security restrictions are included in the
   * filter scope of the provider for a given level member.
   */
  private boolean isLevelFilterRespected(
      ILocation location,
      ISubCubeProperties subcube,
      LevelIdentifier level,
      IHierarchy hierarchy,
      Object filterValue) {
    final int levelDepth = getLevelDepth(level, hierarchy);
    final int hierarchyIndex = hierarchy.getOrdinal() - 1;
    // Null means the location does not reach this level, so only the subcube can narrow the query
    // there.
    final Object locationRestriction = getLocationRestriction(location, levelDepth, hierarchyIndex);
    if (locationRestriction == null) {
      return isLevelFilterRespectedWithoutLocationRestriction(subcube, hierarchy, filterValue, levelDepth);
    }
    return isLevelFilterRespectedWithLocationRestriction(
        subcube,
        hierarchy,
        filterValue,
        levelDepth,
        locationRestriction
    );
  }

  /**
   * Without a location coordinate, the query spans the whole level unless the subcube narrows it.
   * If the subcube does not restrict the hierarchy, the filter cannot be shown to cover the query;
   * otherwise every granted member must lie in the filter scope.
   */
  private static boolean isLevelFilterRespectedWithoutLocationRestriction(
      ISubCubeProperties subcube,
      IHierarchy hierarchy,
      Object filterValue,
      int levelDepth) {
    if (subcubeHasNoRestriction(subcube, hierarchy)) {
      return false;
    }
    return isSubcubeImplyingLevelValue(subcube, hierarchy, levelDepth, filterValue);
  }

  /**
   * Succeeds at once when the location coordinate lies in the filter scope. Otherwise the subcube
   * must restrict the hierarchy, and every granted member that meets the location must lie in the
   * filter scope.
   */
  private static boolean isLevelFilterRespectedWithLocationRestriction(
      ISubCubeProperties subcube,
      IHierarchy hierarchy,
      Object filterValue,
      int levelDepth,
      Object locationRestriction) {
    if (LocationUtil.doesCoordinateBelongToScope(filterValue, locationRestriction)) {
      return true;
    }
    if (subcubeHasNoRestriction(subcube, hierarchy)) {
      return false;
    }
    return isIntersectionInFilterScope(subcube, locationRestriction, hierarchy, levelDepth, filterValue);
  }

  /**
   * Returns the location coordinates corresponding to a query value for a specific level,
   * <code>null</code> if:
   * <ul>
   *   <li>the location is not restricted for this hierarchy
   *   <li>the restriction is not as thin as the provider level
   * </ul>
   */
  private static Object getLocationRestriction(ILocation location, int levelDepth, int hierarchyIndex) {
    // A location of depth 2 gives null for level depth 2 and gives the coordinate at index 2 for a
    // location of depth 3.
    if (location.getLevelDepth(hierarchyIndex) <= levelDepth) {
      return null;
    }
    return location.getCoordinate(hierarchyIndex, levelDepth);
  }

  /**
   * Finds the level by name in the hierarchy and caches its ordinal as the depth. It throws
   * IllegalStateException when the hierarchy has no level of that name.
   */
  private int getLevelDepth(LevelIdentifier level, IHierarchy hierarchy) {
    if (levelDepthCache.containsKey(level)) {
      return levelDepthCache.get(level);
    } else {
      final int levelDepth = hierarchy
          .getLevels()
          .stream()
          .filter(lvl -> lvl.getName().equals(level.getLevelName()))
          .findFirst()
          .orElseThrow(
              () -> new IllegalStateException(
                  "Unknown level " + level + " in hierarchy " + hierarchy
              )
          )
          .getOrdinal();
      levelDepthCache.put(level, levelDepth);
      return levelDepth;
    }
  }

  /**
   * Returns true only if the subcube grants at least one member at this depth and every granted
   * member lies within the filter value. With no granted member at this depth it returns false.
   */
  private static boolean isSubcubeImplyingLevelValue(
      ISubCubeProperties subcube,
      IHierarchy hierarchy,
      int levelDepth,
      Object filterValue) {
    final IAxisHierarchy axisHierarchy = toAxisHierarchy(hierarchy);
    final Iterator<Object> grantedMembers = getGrantedMembersIterator(subcube, axisHierarchy, levelDepth);
    if (!grantedMembers.hasNext()) {
      return false;
    }
    do {
      final Object granted = grantedMembers.next();
      if (!LocationUtil.doesCoordinateBelongToScope(filterValue, granted)) {
        return false;
      }
    } while (grantedMembers.hasNext());
    return true;
  }

  /**
   * Granted members outside the location are ignored; only those inside it must also lie within
   * the filter. A scalar location value is wrapped in a list so both shapes go through the same
   * scope test. No granted member at this depth yields false.
   */
  private static boolean isIntersectionInFilterScope(ISubCubeProperties subcube, Object locationValue,
      IHierarchy hierarchy, int levelDepth, Object filterValue) {
    final IAxisHierarchy axisHierarchy = toAxisHierarchy(hierarchy);
    final Collection<?> locationValues =
        locationValue instanceof Collection ? ((Collection<?>) locationValue) : List.of(locationValue);
    final Iterator<?> grantedMembers = getGrantedMembersIterator(subcube, axisHierarchy, levelDepth);
    if (!grantedMembers.hasNext()) {
      return false;
    }
    do {
      final Object granted = grantedMembers.next();
      if (LocationUtil.doesCoordinateBelongToScope(locationValues, granted)
          && !LocationUtil.doesCoordinateBelongToScope(filterValue, granted)) {
        return false;
      }
    } while (grantedMembers.hasNext());
    return true;
  }

  /**
   * Reads the subcube tree of the hierarchy, keeps members whose depth is exactly levelDepth, and
   * returns their discriminators, which are the values compared against level filters.
   */
  private static Iterator<Object> getGrantedMembersIterator(
      final ISubCubeProperties subcube,
      final IAxisHierarchy hierarchy,
      final int levelDepth) {
    final String hierarchyName = hierarchy.getHierarchyInfo().getName();
    final String dimensionName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();
    return CubeFilterUtil
        .getSubCubeTree(subcube, dimensionName, hierarchyName)
        .retrieveAxisMembers(levelDepth, hierarchy)
        .stream()
        .filter(m -> m.getDepth() == levelDepth)
        .map(IAxisMember::getDiscriminator)
        .iterator();
  }

  /**
   * True when the subcube is null or does not list this hierarchy among the restricted hierarchies
   * of its dimension.
   */
  private static boolean subcubeHasNoRestriction(ISubCubeProperties subcube, IHierarchy hierarchy) {
    if (subcube == null) {
      return true;
    }
    final String dimensionName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();
    final String hierarchyName = hierarchy.getHierarchyInfo().getName();
    Set<String> restrictedHierarchies = subcube.getRestrictedHierarchies().get(dimensionName);
    return restrictedHierarchies == null || !restrictedHierarchies.contains(hierarchyName);
  }

  /**
   * Returns <code>true</code> if the <i>provider</i> contains every <i>measures</i> given.
   */
  public static boolean checkMeasureAvailability(
      IPartialProvider provider,
      Collection<? extends IMeasureMember> measures) {
    // A provider or call without a measure collection passes, and null entries in measures are
    // skipped.
    if (provider.getMeasures() != null && measures != null) {
      for (final IMeasureMember measure : measures) {
        if (measure != null && !provider.getMeasures().containsMeasure(measure.getName())) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Throws InternalServiceException for any other hierarchy type, since subcube member retrieval
   * needs an axis hierarchy.
   */
  private static IAxisHierarchy toAxisHierarchy(IHierarchy hierarchy) {
    if (!(hierarchy instanceof IAxisHierarchy)) {
      throw new InternalServiceException(
          "Invalid hierarchy "
              + hierarchy
              + " is not an instance of "
              + IAxisHierarchy.class.getName()
      );
    }
    return (IAxisHierarchy) hierarchy;
  }

  /**
   * Implements a provider comparator that sorts entries according to the affinity.
   */
  private static <T> Comparator<Entry<T, Integer>> affinityComparator() {
    // Orders by affinity ascending, so max in pickBestProvider picks the highest affinity.
    return Entry.comparingByValue();
  }

  /**
   * Implements a provider version comparator that sorts entries according to the cardinality,
   * affinity, and number of partitions of the provider version.
   */
  @SuppressWarnings("unchecked")
  private static <T extends IPartialAggregateProviderVersion> Comparator<Entry<T, Integer>> providerVersionComparator() {
    // The double cast lets the one static comparator serve any T; it only calls
    // IPartialAggregateProviderVersion methods on the keys.
    return (Comparator<Entry<T, Integer>>) (Comparator<?>) VERSION_COMPARATOR;
  }

  /** Represents a group of compatible providers: they have the same partial hierarchies, the same level filters levels, and the same partitioning. */
  @Accessors(fluent = true)
  @AllArgsConstructor
  @EqualsAndHashCode
  private static class ProviderGroupingKey {
    /**
     * Dimension to hierarchy to kept depth, copied from the provider.
     */
    @Getter
    private final Map<String, Map<String, Integer>> partialHierarchies;
    /**
     * Hierarchy to filtered depths, built by filteredLevels from the shared depth cache.
     */
    @Getter
    private final Map<HierarchyIdentifier, Collection<Integer>> filteredLevels;
    @Getter
    private final IPartitioning partitioning;
    /**
     * Left out of equality, so the first provider that creates a group supplies the map used by
     * levelIdentifier for the whole group; equal filteredLevels guarantee the same depths are
     * present.
     */
    @EqualsAndHashCode.Exclude
    private final Map<HierarchyIdentifier, Map<Integer, LevelIdentifier>> levelIdentifierMap;

    /**
     * Requires levelDepthMap to hold every filtered level of the provider, because the depths are
     * unboxed and used as keys.
     */
    private ProviderGroupingKey(IPartialAggregateProviderVersion provider,
        Map<LevelIdentifier, Integer> levelDepthMap) {
      this.partialHierarchies = provider.getPartialHierarchies();
      this.filteredLevels = PartialProviderSelector.filteredLevels(provider.getFilters(), levelDepthMap);
      this.partitioning = provider.getPartitioning();
      levelIdentifierMap = new HashMap<>();
      // Hierarchy to depth to level identifier, the reverse of the depth lookup, used to read
      // provider filters when filling the cover matrix.
      for (final LevelIdentifier levelIdentifier : provider.getFilters().getLevelFilters().keySet()) {
        levelIdentifierMap.computeIfAbsent(levelIdentifier.getHierarchy(), h -> new HashMap<>())
            .put(levelDepthMap.get(levelIdentifier), levelIdentifier);
      }
    }

    /**
     * Expects the hierarchy to be among the filtered ones, as callers only pass hierarchies taken
     * from filteredLevels.
     */
    private LevelIdentifier levelIdentifier(HierarchyIdentifier hierarchyIdentifier, Integer levelDepth) {
      return levelIdentifierMap.get(hierarchyIdentifier).get(levelDepth);
    }

    @Override
    public String toString() {
      // Partitioning and the identifier map are left out of the text.
      return new ToStringBuilder(this)
          .append("partialHierarchies", partialHierarchies)
          .append("filteredLevels", filteredLevels)
          .toString();
    }
  }

  /**
   * Fills the depth cache for the provider's filtered levels first, then passes the live cache to
   * the key constructor.
   */
  private ProviderGroupingKey providerGroupingKey(IPartialAggregateProviderVersion provider,
      Collection<? extends IHierarchy> hierarchies) {
    fillLevelDepthCache(provider.getFilters().getLevelFilters().keySet(), hierarchies);
    return new ProviderGroupingKey(provider, levelDepthCache);
  }

  /**
   * Keeps the input order, so positions in the result match the weights and matrix columns built
   * from it.
   */
  private <ProviderT extends IPartialAggregateProviderVersion> List<ProviderT> filterCompatibleProviders(
      Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> allQueryRestrictions,
      Set<HierarchyIdentifier> hierarchiesToCheck,
      List<ProviderT> providers) {
    final List<ProviderT> compatibleProviders = new ArrayList<>();
    for (final ProviderT provider : providers) {
      if (isProviderFilterCompatible(allQueryRestrictions, hierarchiesToCheck, provider)) {
        compatibleProviders.add(provider);
      }
    }
    return compatibleProviders;
  }

  /**
   * Only filters on hierarchiesToCheck are examined. A provider fails if the query leaves such a
   * hierarchy unconstrained, leaves the filtered level free, or reaches a value outside the
   * filter. For example, a level constraint {A, B} passes filter [A, B, C] and fails filter A.
   */
  private <ProviderT extends IPartialAggregateProviderVersion> boolean isProviderFilterCompatible(
      Map<HierarchyIdentifier, Map<Integer, SingleLevelConstraint>> allQueryRestrictions,
      Set<HierarchyIdentifier> hierarchiesToCheck,
      ProviderT provider) {
    final Map<LevelIdentifier, Object> providerFilters = provider.getFilters().getLevelFilters();
    for (Entry<LevelIdentifier, Object> providerFilter : providerFilters.entrySet()) {
      final HierarchyIdentifier hierarchyIdentifier = providerFilter.getKey().getHierarchy();
      if (!hierarchiesToCheck.contains(hierarchyIdentifier)) {
        continue;
      }
      final Map<Integer, SingleLevelConstraint> hierarchyQueryConstraints = allQueryRestrictions.get(hierarchyIdentifier);
      if (hierarchyQueryConstraints == null) {
        return false;
      }
      final Integer levelDepth = levelDepthCache.get(providerFilter.getKey());
      final SingleLevelConstraint levelQueryConstraint = hierarchyQueryConstraints.get(levelDepth);
      if (levelQueryConstraint == null || !levelQueryConstraint.isCompatible(providerFilter.getValue())) {
        return false;
      }
    }
    return true;
  }
}
