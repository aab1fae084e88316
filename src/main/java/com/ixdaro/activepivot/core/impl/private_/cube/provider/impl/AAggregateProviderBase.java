package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.PartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.mvcc.internal.impl.TransactionalBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Superclass of aggregate providers.
 *
 * <p>Contains information used to partially describe the provider (e.g. which hierarchies will
 * require the provider).
 */
public abstract class AAggregateProviderBase
    extends TransactionalBase<ISquashableAggregateProviderVersion> implements IAggregateProviderBase {

  /**
   * @deprecated Use {@code PartialProviderDefinition} mdp namespace property to define this.
   */
  @Deprecated(since = "6.1.0", forRemoval = true)
  public static final String CHUNK_SIZE = "chunkSize";

  /**
   * @deprecated Use {@code PartialProviderDefinition} mdp namespace property to define this.
   */
  @Deprecated(since = "6.1.0", forRemoval = true)
  public static final String VECTOR_BLOCK_SIZE = "vectorsBlockSize";

  /** @deprecated Use {@code PartialProviderDefinition} mdp namespace property to define this. */
  @Deprecated(since = "6.1.0", forRemoval = true)
  public static final String REBUILD_LIMIT = "rebuildLimit";

  /**
   * Property that can be used in the provider definition. If set to {@code true}, the provider (if
   * supported) will print timings in the logs related to the stored data.
   */
  public static final String PRINT_TIMINGS = "printTimings";

  /**
   * Shared by every provider subclass, so log records name this class rather than the concrete
   * provider.
   */
  protected static final Logger logger = MessagesCore.getLogger(AAggregateProviderBase.class);

  /** The default chunk size. */
  protected static final int DEFAULT_CHUNK_SIZE = Chunks.DEFAULT_CHUNK_SIZE;

  /** The default vector block size. */
  public static final int DEFAULT_VECTOR_BLOCK_SIZE = Vectors.DEFAULT_BLOCK_SIZE;

  /** Unique id of the provider. */
  protected final long id;

  /** Coordinates of this provider. */
  protected final ProviderCoordinate coordinate;

  /** Description of this provider. */
  protected final IAggregateProviderDefinition providerDefinition;

  /** The parameters of the provider. */
  protected final Properties properties;

  /** The internal measure hierarchy. */
  protected final IMultiVersionMeasureHierarchy measureHierarchy;

  /**
   * The names of the measures this provider maintains, or {@code null} if the provider maintains
   * all measures.
   */
  protected final Collection<String> definedMeasureNames;

  /** The measure names this provider maintains. */
  protected final Collection<String> aggregatedMeasureNames;

  /** Hierarchical Mapping for this provider. */
  protected final IInternalHierarchicalMapping mapping;

  /** Hierarchies underlying the hierarchical mapping. */
  protected final List<? extends IMultiVersionHierarchy> mvHierarchies;

  /** Whether this provider should print timings. */
  public final boolean printTimings;

  /**
   * Constructor for new Aggregate providers.
   *
   * @param coordinate Coordinate of the provider that is built
   * @param providerDefinition Description of the provider
   * @param mapping Hierarchical mapping for the provider being built (and its epochs)
   * @param mvHierarchies List of hierarchies to use for the coordinates
   */
  protected AAggregateProviderBase(
      final ProviderCoordinate coordinate,
      final IAggregateProviderDefinition providerDefinition,
      final IInternalHierarchicalMapping mapping,
      final List<? extends IMultiVersionHierarchy> mvHierarchies) {
    // Each new provider draws a fresh id from the shared generator, whereas the persistence
    // constructor reuses a stored id.
    this.id = IAggregateProvider.ID_GENERATOR.getAsLong();
    this.coordinate = coordinate;
    this.providerDefinition = providerDefinition;
    // The first hierarchy is always taken to be the measure hierarchy; a list whose element 0 is
    // not one fails here with a ClassCastException.
    this.measureHierarchy = (IMultiVersionMeasureHierarchy) mvHierarchies.get(0);
    // A definition without properties gets an empty set, so PRINT_TIMINGS lookups never hit null.
    this.properties = Objects.requireNonNullElseGet(providerDefinition.getProperties(), Properties::new);
    this.mapping = mapping;
    {
      final List<? extends IHierarchyInfo> hierarchiesFromMapping = mapping.getHierarchies();
      // Filtering runs only when the sizes differ; with equal sizes the given list is kept as is,
      // order included.
      if (hierarchiesFromMapping.size() != mvHierarchies.size()) {
        // Keep only the hierarchies present in the mapping
        final List<IMultiVersionHierarchy> restrictedMvHierarchies = new ArrayList<>(mvHierarchies.size());
        for (final IMultiVersionHierarchy mvHier : mvHierarchies) {
          // Filtering keeps the order of mvHierarchies, not the order of the mapping. For example,
          // five given hierarchies against a three-hierarchy mapping leave those three in their
          // original relative order.
          if (hierarchiesFromMapping.contains(mvHier.getHierarchyInfo())) {
            restrictedMvHierarchies.add(mvHier);
          }
        }
        this.mvHierarchies = restrictedMvHierarchies;
      } else {
        this.mvHierarchies = mvHierarchies;
      }
    }
    // Only a partial definition restricts measures; any other definition leaves the names null,
    // which means all measures.
    if (providerDefinition instanceof PartialProviderDefinition) {
      this.definedMeasureNames = ((PartialProviderDefinition) providerDefinition).getMeasures();
    } else {
      this.definedMeasureNames = null;
    }
    // This must follow the assignment of measureHierarchy, since the builder reads that field.
    this.aggregatedMeasureNames = buildAggregatedMeasureNamesList(this.definedMeasureNames);
    this.printTimings = Boolean.parseBoolean(properties.getProperty(PRINT_TIMINGS, "false"));
  }

  /**
   * Constructor for providers coming from a persistent store.
   *
   * @param id Id of the aggregate provider
   * @param coordinate Coordinate of this provider
   * @param providerDefinition Description of this provider
   * @param properties Properties of this provider
   * @param mapping Hierarchical mapping for the provider being built (and its epochs)
   * @param mvHierarchies List of hierarchies to use for the coordinates
   */
  protected AAggregateProviderBase(
      final long id,
      final ProviderCoordinate coordinate,
      final IAggregateProviderDefinition providerDefinition,
      final Properties properties,
      final IInternalHierarchicalMapping mapping,
      final List<? extends IMultiVersionHierarchy> mvHierarchies) {
    // Unlike the other constructor, this one keeps the properties and hierarchy list exactly as
    // given: no null default and no restriction to the mapping.
    this.id = id;
    this.coordinate = coordinate;
    this.providerDefinition = providerDefinition;
    this.properties = properties;
    if (providerDefinition instanceof PartialProviderDefinition) {
      this.definedMeasureNames = ((PartialProviderDefinition) providerDefinition).getMeasures();
    } else {
      this.definedMeasureNames = null;
    }
    this.mapping = mapping;
    this.mvHierarchies = mvHierarchies;
    this.measureHierarchy = (IMultiVersionMeasureHierarchy) mvHierarchies.get(0);
    this.aggregatedMeasureNames = buildAggregatedMeasureNamesList(this.definedMeasureNames);
    // A missing or non-"true" value parses to false.
    this.printTimings = Boolean.parseBoolean(this.properties.getProperty(PRINT_TIMINGS, "false"));
  }

  /**
   * Builds the names of the aggregated measures maintained by the provider: the supported
   * aggregated measures listed in the given names, or all supported aggregated measures if the
   * names are {@code null}.
   *
   * @param measureNames List of measure names required by the provider
   * @return the names of the aggregated measures
   */
  protected List<String> buildAggregatedMeasureNamesList(final Collection<String> measureNames) {
    final List<String> newMeasures = new ArrayList<>();
    measureHierarchy
        .retrieveMembers()
        .stream()
        .filter(member -> {
          // A null name collection includes every member; an empty collection includes none.
          boolean isIncluded = measureNames == null || measureNames.contains(member.getName());
          // Non-aggregated members are always dropped, even when listed by name.
          return isIncluded && member instanceof IAggregatedMeasure && isSupportedMeasure((IAggregatedMeasure) member);
        }).forEach(m -> newMeasures.add(m.getName()));
    return newMeasures;
  }

  /**
   * States if the aggregate provider supports the measure.
   *
   * <p>Override this method to declare some measures as not supported by the provider. Be aware
   * that this method 1) may be called with any aggregated measure, 2) results must be consistent
   * across the whole epoch set of the base.
   *
   * @param measureMember a measure to check.
   * @return {@code true}
   */
  protected boolean isSupportedMeasure(final IAggregatedMeasure measureMember) {
    // By default all measures are supported
    return true;
  }

  /**
   * Gets the id of this provider.
   *
   * @return the id of this provider
   */
  public long getId() {
    return this.id;
  }

  /** {@inheritDoc} */
  @Override
  public ProviderCoordinate getProviderCoordinate() {
    return this.coordinate;
  }

  /** {@inheritDoc} */
  @Override
  public IInternalHierarchicalMapping getHierarchicalMapping() {
    return this.mapping;
  }

  /**
   * Gets this provider's properties.
   *
   * @return this provider's properties
   */
  public Properties getProperties() {
    return this.properties;
  }

  /**
   * Each call builds a new list holding the current most recent version of each hierarchy, in
   * mvHierarchies order.
   */
  @Override
  public List<? extends IHierarchyVersion> getLatestHierarchies() {
    final List<IHierarchyVersion> result = new ArrayList<>(this.mvHierarchies.size());
    for (final IMultiVersionHierarchy d : this.mvHierarchies) {
      result.add(d.getMostRecentVersion());
    }
    return result;
  }
}
