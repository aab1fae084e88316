package com.ixdaro.activepivot.core.impl.internal.cube.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.private_.contribution.impl.AggregatesContributionPipeline;
import com.ixdaro.activepivot.core.impl.private_.contribution.impl.HierarchyContributionPipeline;
import com.ixdaro.activepivot.core.impl.private_.transaction.feed.impl.ActivePivotFeedHolder;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.internal.selection.AggregatedSelection;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.time.impl.Timestamp;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Specialized factory to generate {@link ActivePivotFeedHolder}. All connections between the hierarchies, the selection
 * mapping and the view going from one to the other are initialized once for all, and quickly injected in every newly
 * generated feed holder.
 */
public final class FeedHolderFactory {

	/**
	 * Id of the feed refreshing the main facts
	 */
	protected final StreamingViewId factFeedId;
	/**
	 * Mapping describing the view to feed for each hierarchy of the cube.
	 */
	protected final Map<StreamingViewId, Collection<HierarchyIdentifier>> feedToHierMapping;

	/**
	 * Mapping describing the id of the specific feed for each provider coordinate having a selection.
	 */
	private final Map<ProviderCoordinate, StreamingViewId> providerToFeedMapping;
	/**
	 * Holder of all providers of the cube.
	 */
	protected final IMultiVersionAggregateProviderHolder aggregateProviderHolder;
	/**
	 * Mapping source selections of this cube to internal hierarchies and providers.
	 */
	protected final ISelectionMapping mapping;
	/**
	 * Field names and dictionaries of the aggregate store fields.
	 */
	private final Map<String, IDictionary<Object>> measureDictionaries;
	/**
	 * Provider of the dictionaries of the base stores.
	 */
	private final IDomainDictionaryProvider dictionaryProvider;

	/**
	 * Constructor.
	 */
	public FeedHolderFactory(
			final IMultiVersionAggregateProviderHolder aggregateProviderHolder,
			final StreamingViewId factFeedId,
			final Map<StreamingViewId, Collection<HierarchyIdentifier>> feedToHierMapping,
			final Map<ProviderCoordinate, StreamingViewId> providerToFeedMapping,
			final ISelectionMapping mapping,
			final IStreamedView factFeedView,
			final IDomainDictionaryProvider dictionaryProvider) {
		this.aggregateProviderHolder = aggregateProviderHolder;
		this.factFeedId = factFeedId;
		this.feedToHierMapping = feedToHierMapping;
		this.mapping = mapping;
		this.providerToFeedMapping = providerToFeedMapping;
		this.dictionaryProvider = dictionaryProvider;

		IInternalHierarchicalMapping hierarchicalMapping =
				this.aggregateProviderHolder.getBase().getHierarchicalMapping();
		// Only fields of aggregated measures that the fact view actually dictionarizes get an
		// entry; fields without a dictionary are dropped, so the resulting map may be smaller than
		// the field list and is never modified afterwards. The test factory has no fact view, so it
		// gets no dictionary.
		this.measureDictionaries = hierarchicalMapping.getAggregatedMeasureMembers()
				.stream()
				.map(IAggregatedElement::getFieldNames)
				.flatMap(Collection::stream)
				.distinct()
				.map(f -> new Pair<>(
						f,
						factFeedView == null ? null : factFeedView.getQueryResultFormat().getDictionary(f).orElse(null)
				))
				.filter(p -> p.getRight() != null)
				.collect(StreamUtil.entriesToUnmodifiableMap());
	}

	/**
	 * Hook to create a {@link FeedHolderFactory} from tests.
	 * <p>
	 * Should not be used for anything besides tests, use the constructor in other code.
	 *
	 * @param dimensions               the dimensions used to feed the cube
	 * @param aggregateProviderHolder  the {@link IMultiVersionAggregateProviderHolder} that will receive data coming
	 *                                 from the feed holders produced
	 * @param dictionaryProvider       the dictionary that will contain the dictionary ordinals of the granularities
	 * @return a new {@link FeedHolderFactory}
	 */
	public static FeedHolderFactory forTests(
			final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			final IMultiVersionAggregateProviderHolder aggregateProviderHolder,
			final IDomainDictionaryProvider dictionaryProvider) {
		StreamingViewId factFeedId = StreamingViewId.create();
		List<HierarchyIdentifier> hierarchyIdentifiers = dimensions.stream()
				.flatMap(dim -> dim.getHierarchies().stream())
				.map(hierarchy -> hierarchy.getHierarchyInfo().getIdentifier())
				.toList();
		// Tests feed every hierarchy through the single fact feed and register no partial-provider
		// feeds, so every provider coordinate falls back to that fact feed id.
		return new FeedHolderFactory(
				aggregateProviderHolder,
				factFeedId,
				Map.of(factFeedId, hierarchyIdentifiers),
				Map.of(),
				null,
				null,
				dictionaryProvider
		);
	}

	/**
	 * Creates a new {@link ActivePivotFeedHolder} with the provided set of hierarchies. Each hierarchy brings a
	 * dedicated {@link IContributionPipeline}.
	 *
	 * @param hierarchiesToFeed set of hierarchies to feed, can only contain hierarchies attached to the current cube.
	 * @param pivotId Id of the cube.
	 * @return a fresh feed holder ready to be committed.
	 */
	public ActivePivotFeedHolder create(final String pivotId, final Collection<? extends IMultiVersionHierarchy> hierarchiesToFeed) {
		// Hierarchy pipelines are built before the provider pipelines, so both kinds end up in one
		// mapping keyed by view id.
		Map<StreamingViewId, Collection<IContributionPipeline>> resultMapping =
				createHierarchyPipelines(pivotId, this.mapping, this.dictionaryProvider, hierarchiesToFeed);
		// The global provider pipeline is returned on its own as well as placed in the mapping,
		// because the feed holder must commit it last.
		AggregatesContributionPipeline aggContP = registerAggregateProviders(resultMapping);
		return new ActivePivotFeedHolder(
				new Timestamp(),
				resultMapping,
				aggContP
		);
	}

	/**
	 * Creates a mapping of hierarchy viewId to their respective {@link IContributionPipeline}.
	 *
	 * @param pivotId Id of the cube.
	 * @param mapping Mapping from views to hierarchies.
	 * @param dictionaryProvider Dictionaries of the aggregate store.
	 * @param hierarchiesToFeed Hierarchies to be fed.
	 * @return a map associating the viewIds to their corresponding hierarchy contribution pipeline
	 */
	public static Map<StreamingViewId, Collection<IContributionPipeline>> createHierarchyPipelines(
			final String pivotId,
			final ISelectionMapping mapping,
			final IDomainDictionaryProvider dictionaryProvider,
			final Collection<? extends IMultiVersionHierarchy> hierarchiesToFeed) {
		Map<StreamingViewId, Collection<IContributionPipeline>> resultMapping = new HashMap<>();
		hierarchiesToFeed.forEach(hierarchy -> {
			// Measure hierarchies and hierarchies with no contributable level get no pipeline, so
			// they are absent from the result and never fed here.
			if (shouldContributeToHierarchy(hierarchy)) {
				// The transaction is opened here so that the pipeline writes into the hierarchy's
				// pending version and not into its committed state.
				IHierarchyTransaction hierarchyTransaction = hierarchy.getOrCreateTransaction();
				// Several hierarchies may share one view id; the set lets all of their pipelines
				// be fed from that single view. Without a selection mapping (test factory) no view
				// is known, as for a hierarchy the mapping does not support.
				putIntoMultiMapOfSets(
						resultMapping,
						mapping == null ? null : mapping.getHierarchyViewId(pivotId, hierarchy.getHierarchyInfo().getIdentifier()),
						new HierarchyContributionPipeline(List.of(hierarchyTransaction), dictionaryProvider)
				);
			}
		});
		return resultMapping;
	}

	/**
	 * Inserts a value into a multimap where each key is associated to a collection of values. The collection is assumed to be a
	 * {@link HashSet} and might be created on the fly if the key is not yet present in the map.
	 *
	 * @param map Multimap to insert into.
	 * @param key Key to associate to the value.
	 * @param value Value to insert in the map.
	 * @param <K> Type of keys in the map.
	 * @param <V> Type of values in the map.
	 */
	private static <K, V> void putIntoMultiMapOfSets(Map<K, Collection<V>> map, K key, V value) {
		// Each key's set is created lazily, so a key is present only once it holds at least one
		// value; pipelines are distinct objects, so the set never merges two of them.
		map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
	}

	/**
	 * Creates and registers the provider contribution pipelines to their corresponding feed. The global and partial
	 * provider pipelines are added to the given mapping, and the global one is also returned.
	 *
	 * @param resultMapping Mapping which is being built to represent the contribution this particular transaction.
	 *                      It is updated in place.
	 * @return The global provider contribution pipeline, which has to be committed last.
	 */
	private AggregatesContributionPipeline registerAggregateProviders(Map<StreamingViewId, Collection<IContributionPipeline>> resultMapping) {
		IInternalHierarchicalMapping aggregateProviderMapping = aggregateProviderHolder.getBase().getHierarchicalMapping();
		// A single provider-holder transaction is shared by the global and every partial provider
		// pipeline, so one feed holder writes all providers in the same transaction.
		IAggregateProviderHolderTransaction transaction = aggregateProviderHolder.getOrCreateTransaction();

		AggregatesContributionPipeline aggContP = createFullProviderPipeline(aggregateProviderMapping, transaction);
		// The global provider always listens to the fact feed, whatever feeds the partial
		// providers are mapped to.
		putIntoMultiMapOfSets(resultMapping, this.factFeedId, aggContP);

		// For each existing partial provider, create its specific AggregatesContributionPipeline
		// They are registered to different feedId
		Map<StreamingViewId, Collection<IContributionPipeline>> providerPipelines = createPartialProviderPipelines(aggregateProviderHolder.getBase().getPartialProviders().keySet(), transaction);
		// Partial pipelines are merged into existing sets rather than replacing them, because a
		// partial provider may share the fact feed id or a hierarchy view id.
		providerPipelines.forEach((key, value) -> resultMapping.computeIfAbsent(key, k -> new HashSet<>()).addAll(value));
		return aggContP;
	}

	/**
	 * Creates an {@link AggregatesContributionPipeline} for the global provider of the cube.
	 *
	 * @param mapping Hierarchical mapping of the global provider.
	 * @param transaction Transaction of all providers.
	 * @return An {@link AggregatesContributionPipeline} ready to receive data streams.
	 */
	private AggregatesContributionPipeline createFullProviderPipeline(IInternalHierarchicalMapping mapping, IAggregateProviderHolderTransaction transaction) {
		ProviderCoordinate globalCoordinate = this.aggregateProviderHolder.getBase().getFallbackProviderCoordinate();
		IGlobalAggregateCollector mainAddCollector = transaction.getAllAddCollectors().get(globalCoordinate);
		IGlobalAggregateCollector mainRemovalCollector = transaction.getAllRemovalCollectors().get(globalCoordinate);
		// The global provider reads the whole base-store selection with no filter, using TRUE as
		// the condition, and aggregates every measure member of its mapping. The test factory has
		// no selection mapping, hence no selection.
		AggregatedSelection selection = this.mapping == null ? null : new AggregatedSelection(
				this.mapping.getSchemaSelection().getBaseStore(),
				this.mapping.getSchemaSelection().getFields(),
				mapping.getAggregatedMeasureMembers().stream().map(IAggregatedElement.class::cast).toList(),
				BaseConditions.TRUE
		);
		return new AggregatesContributionPipeline(
				mapping,
				measureDictionaries,
				mainAddCollector,
				mainRemovalCollector,
				selection
		);
	}

	/**
	 * Creates and registers the provider AggregatesContributionPipeline of the specified providers to their provider
	 * view.
	 *
	 * @param newProviders New partial providers that need to be fed.
	 * @param transaction Provider transaction to use.
	 * @return Mapping of the provider contribution pipelines which need to be fed to their corresponding feed.
	 */
	public Map<StreamingViewId, Collection<IContributionPipeline>> createPartialProviderPipelines(
			final Collection<ProviderCoordinate> newProviders,
			final IAggregateProviderHolderTransaction transaction) {
		Map<StreamingViewId, Collection<IContributionPipeline>> partialProviderPipelines = new HashMap<>();
		Map<ProviderCoordinate, IGlobalAggregateCollector> removalCollectors = transaction.getAllRemovalCollectors();
		transaction.getAllAddCollectors()
				.entrySet()
				.stream()
				.filter(entry -> newProviders.contains(entry.getKey()))
				.forEach(entry -> {
					ProviderCoordinate coordinate = entry.getKey();
					// Providers with no dedicated selection feed fall back to the main fact feed.
					StreamingViewId feedId = providerToFeedMapping.getOrDefault(coordinate, factFeedId);
					IGlobalAggregateCollector addCollector = entry.getValue();
					IGlobalAggregateCollector removalCollector = removalCollectors.get(coordinate);
					// The selection mapping has to store an aggregated selection for each partial
					// provider coordinate.
					IAggregatedSelection selection = mapping == null ? null : mapping.getPartialProviderSelections().get(coordinate);
					AggregatesContributionPipeline pipeline = new AggregatesContributionPipeline(
							getProviderMapping(coordinate),
							measureDictionaries,
							addCollector,
							removalCollector,
							selection
					);
					putIntoMultiMapOfSets(partialProviderPipelines, feedId, pipeline);
				});
		return partialProviderPipelines;
	}

	/**
	 * Retrieves the hierarchical mapping of a specific partial aggregate provider.
	 *
	 * @param coordinate Provider.
	 * @return Its hierarchical mapping.
	 */
	private IInternalHierarchicalMapping getProviderMapping(ProviderCoordinate coordinate) {
		// The cast assumes every partial provider is wrapped as an IPartialAggregateProvider,
		// whose delegate holds the restricted mapping.
		return ((IPartialAggregateProvider) aggregateProviderHolder.getBase().getPartialProviders().get(coordinate))
				.getDelegate()
				.getHierarchicalMapping();
	}

	/**
	 * Indicates whether a given hierarchy should contribute to its feed.
	 *
	 * @param hierarchy the hierarchy.
	 * @return Whether the hierarchy should be contributed to.
	 */
	public static boolean shouldContributeToHierarchy(final IHierarchy hierarchy) {
		if (HierarchiesUtil.isMeasureHierarchy(hierarchy)) {
			return false;
		}
		// A single level whose classification allows contribution is enough for the whole
		// hierarchy to be fed.
		for (ILevelInfo level : hierarchy.getLevels()) {
			if (level.getClassificationType().shouldBeContributedTo()) {
				return true;
			}
		}
		return false;
	}
}
