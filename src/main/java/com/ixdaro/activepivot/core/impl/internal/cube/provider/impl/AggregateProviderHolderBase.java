/*
 * Holds one cube's aggregate providers: a fallback provider built from the main definition, plus a
 * read-only map of partial providers that each wrap a delegate provider over a narrower
 * hierarchical mapping. The first constructor builds the fallback provider first, because each
 * delegate's mapping is cut down from the fallback's mapping and each delegate is committed at the
 * fallback's latest epoch. Partial definitions are recorded while the providers are built, then
 * kept with them. Rewrite and spawn methods return new holders that share the fallback provider,
 * selector, properties and contexts, and replace only the hierarchies and partial providers.
 * Compression collects tasks from the fallback and every partial provider.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.AggregateProviderDefinition;
import com.ixdaro.activepivot.core.impl.api.description.impl.PartialProviderDefinition;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialAggregateProvider;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.store.IActivePivotSchemaSelectionSessionAware;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.internal.registry.impl.RegistryUtils;
import com.ixdaro.tech.mvcc.internal.impl.TransactionalBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;

public class AggregateProviderHolderBase
		extends TransactionalBase<ISquashableAggregateProviderHolderVersion>
		implements
			IAggregateProviderHolderBase,
			ICompressible,
			IPivotBaseTreeRewriting<AggregateProviderHolderBase> {

	public static final String STATISTIC_NAME = "HOLDER";

	/**
	 * Property key naming the selector plugin; when absent, the constructor asks the registry for
	 * the "DEFAULT" selector.
	 */
	public static final String PARTIAL_PROVIDER_SELECTOR_PLUGIN_KEY_PROPERTY =
			"partialProviderSelector";

	/** Class logger */
	protected static final Logger LOGGER = MessagesCore.getLogger(AggregateProviderHolderBase.class);

	/**
	 * Definition of the provider that is used as baseline for the {@link IPartialAggregateProvider}
	 * instances created.
	 */
	protected final IAggregateProviderDefinition fallbackProviderDefinition;
	/**
	 * Provider used for the queries that no partial provider is selected for
	 */
	protected final IMultiVersionGlobalAggregateProvider fallbackProvider;

	/**
	 * Hierarchies handed to every delegate provider this holder creates, including those added
	 * later by spawnWithNewAggregateProviders.
	 */
	protected final List<? extends IMultiVersionHierarchy> mvHierarchies;

	/** The definitions of all partial aggregate providers */
	protected final Map<ProviderCoordinate, IPartialProviderDefinition> partialProviderDefinitions;
	/**
	 * The list of all partial aggregate providers. This list does not contain the {@link
	 * #fallbackProvider}
	 */
	protected final Map<ProviderCoordinate, PartialAggregateProvider> partialProviders;
	/**
	 * The implementation of the algorithm used to choose partial providers to answer queries
	 */
	protected final IPartialProviderSelector partialProviderSelector;

	/**
	 * Result format of the cube, taken from {@link
	 * IPivotSelectionSession#getCubeStreamedView()}.
	 */
	private final IQueryResultFormat cubeSelectionResultFormat;

	/** User specific properties associated with the aggregate provider */
	private final Properties properties;

	/** All attributes of the provider that can change in relation to versioning */
	private volatile int rangeSharingLimit;

	/**
	 * Creation context of the first constructor, passed unchanged to spawned holders;
	 * spawnWithNewAggregateProviders reuses its partitioning manager with a fresh selection
	 * session.
	 */
	private final AggregateProviderCreationContext context;

	/**
	 * Lombok generates the public getter; the holder only stores and forwards this context.
	 */
	@Getter
	private final IActivePivotContext pivotContext;

	/**
	 * Order matters here: fallbackProviderDefinition must be set before createFallbackProvider
	 * reads its partitioning description, and fallbackProvider plus the empty
	 * partialProviderDefinitions map must exist before createPartialProviders reads the fallback's
	 * mapping and writes into that map.
	 */
	public AggregateProviderHolderBase(
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context,
			final IActivePivotContext pivotContext) {
		this.context = context;
		this.pivotContext = pivotContext;
		this.mvHierarchies = parts.getHierarchies();
		// A definition without properties gets an empty Properties, so the lookups below fall back
		// to their defaults instead of failing.
		this.properties =
				Objects.requireNonNullElseGet(parts.getDefinition().getProperties(), Properties::new);
		this.cubeSelectionResultFormat =
				context.getSelectionSession().getCubeStreamedView().getQueryResultFormat();

		final String partialProviderSelectorPluginKey =
				this.properties.getProperty(PARTIAL_PROVIDER_SELECTOR_PLUGIN_KEY_PROPERTY, "DEFAULT");
		this.partialProviderSelector =
				IPartialProviderSelector.create(
						RegistryUtils.getRegistry(), partialProviderSelectorPluginKey);
		this.fallbackProviderDefinition = parts.getDefinition();

		this.fallbackProvider = createFallbackProvider(parts, context);
		this.partialProviderDefinitions = new HashMap<>();
		this.partialProviders = createPartialProviders(parts, context);

		// The default limit is 1000000; a value such as "abc" fails Integer.parseInt and is
		// rethrown as an IllegalArgumentException that quotes the text, stopping construction.
		final String rangeSharingAsString =
				this.properties.getProperty(
						"rangeSharing",
						Integer.toString(1000000));
		try {
			this.rangeSharingLimit = Integer.parseInt(rangeSharingAsString);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					"The rangeSharing property must be an integer: " + rangeSharingAsString);
		}
	}

	/**
	 * Assigns every argument as given without copying or validation; the spawn methods use it to
	 * share most state with the holder they came from.
	 */
	public AggregateProviderHolderBase(
			final Properties properties,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final IQueryResultFormat cubeSelectionResultFormat,
			final IPartialProviderSelector partialProviderSelector,
			final IAggregateProviderDefinition fallbackProviderDefinition,
			final IMultiVersionGlobalAggregateProvider multiVersionGlobalAggregateProvider,
			final Map<ProviderCoordinate, IPartialProviderDefinition> partialProviderDefinitions,
			final Map<ProviderCoordinate, PartialAggregateProvider> spawnedDelegates,
			final int rangeSharingLimit,
			final IActivePivotContext pivotContext,
			final AggregateProviderCreationContext context) {
		this.properties = properties;
		this.cubeSelectionResultFormat = cubeSelectionResultFormat;
		this.partialProviderSelector = partialProviderSelector;
		this.fallbackProviderDefinition = fallbackProviderDefinition;
		this.fallbackProvider = multiVersionGlobalAggregateProvider;
		this.partialProviderDefinitions = partialProviderDefinitions;
		this.partialProviders = spawnedDelegates;
		this.mvHierarchies = mvHierarchies;
		this.rangeSharingLimit = rangeSharingLimit;
		this.pivotContext = pivotContext;
		this.context = context;
	}

	@Override
	public Map<ProviderCoordinate, ? extends IPartialAggregateProvider> getPartialProviders() {
		// Read-only view over the live map; callers cannot add or remove partial providers through
		// it.
		return Collections.unmodifiableMap(this.partialProviders);
	}

	/**
	 * Builds a fresh definition with the same plugin key, copying the properties directly from the
	 * creation definition and the partitioning from the stored fallback definition, then creates
	 * the provider over the full mapping and hierarchies given in parts.
	 */
	private IMultiVersionGlobalAggregateProvider createFallbackProvider(
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		final String fallbackProviderPluginKey = parts.getDefinition().getPluginKey();

		// Copy the provider properties and partitioners from the parent definition
		final AggregateProviderDefinition underlyingDefinition =
				new AggregateProviderDefinition(fallbackProviderPluginKey)
						.setProperties(parts.getDefinition().getProperties())
						.setPartitioningDescription(this.fallbackProviderDefinition.getPartitioningDescription());

		return IMultiVersionGlobalAggregateProvider.create(
				fallbackProviderPluginKey,
				new AggregateProviderCreationParts(
						parts.getProviderCoordinate(),
						underlyingDefinition,
						parts.getHierarchicalMapping(),
						parts.getHierarchies()),
				context);
	}

	/**
	 * Each partial definition becomes one entry keyed by the pivot id and the definition's name;
	 * Collectors.toUnmodifiableMap throws IllegalStateException if two definitions share a name,
	 * so names must be unique within a pivot.
	 */
	private Map<ProviderCoordinate, PartialAggregateProvider> createPartialProviders(
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		final List<IPartialProviderDefinition> definitions =
				this.fallbackProviderDefinition.getPartialProviders();
		final var pivotId = parts.getProviderCoordinate().getPivotId();
		return definitions.stream()
				.collect(
						Collectors.toUnmodifiableMap(
								providerDefinition -> ProviderCoordinate.at(pivotId, providerDefinition.getName()),
								providerDefinition ->
										createPartialProvider(
												ProviderCoordinate.at(pivotId, providerDefinition.getName()),
												providerDefinition,
												parts,
												context)));
	}

	/**
	 * Side effect: the completed definition is stored in partialProviderDefinitions under the same
	 * coordinate, which is what later spawns look up to reuse definitions. The wrapper takes its
	 * filters from the completed definition but its name from the definition as passed in.
	 */
	private PartialAggregateProvider createPartialProvider(
			final ProviderCoordinate coordinate,
			final IPartialProviderDefinition partialProviderDefinition,
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		final PartialProviderDefinition completeDefinition =
				PartialProviderDefinition.createCompleteDefinition(
						partialProviderDefinition, parts.getHierarchicalMapping());
		this.partialProviderDefinitions.put(coordinate, completeDefinition);

		final IMultiVersionGlobalAggregateProvider delegate =
				createDelegateProvider(coordinate, completeDefinition, parts, context);

		return new PartialAggregateProvider(
				partialProviderDefinition.getName(),
				parts.getHierarchicalMapping(),
				delegate,
				completeDefinition.getFilters());
	}

	/**
	 * Overload that only pulls the hierarchies out of parts.
	 */
	private IMultiVersionGlobalAggregateProvider createDelegateProvider(
			final ProviderCoordinate coordinate,
			final IPartialProviderDefinition partialProviderDefinition,
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		return createDelegateProvider(
				coordinate, partialProviderDefinition, parts.getHierarchies(), context);
	}

	/**
	 * Needs fallbackProvider already set, since the delegate's mapping is derived from the
	 * fallback's mapping.
	 */
	private IMultiVersionGlobalAggregateProvider createDelegateProvider(
			final ProviderCoordinate coordinate,
			final IPartialProviderDefinition partialProviderDefinition,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final AggregateProviderCreationContext context) {
		final String pluginKey = partialProviderDefinition.getPluginKey();

		// Generate the mapping for the delegate provider, it is a restricted version of the mapping
		// used by the fallback provider
		final IInternalHierarchicalMapping childMapping =
				computeRestrictedMapping(this.fallbackProvider.getHierarchicalMapping(), partialProviderDefinition);

		// Generate the actual delegate provider

		final IMultiVersionGlobalAggregateProvider delegate =
				IMultiVersionGlobalAggregateProvider.create(
						pluginKey,
						new AggregateProviderCreationParts(
								coordinate, partialProviderDefinition, childMapping, mvHierarchies),
						context);
		// Delegates that take a selection session get the one from the creation context right
		// after creation.
		if (delegate
				instanceof
				IActivePivotSchemaSelectionSessionAware activePivotSchemaSelectionSessionAware) {
			activePivotSchemaSelectionSessionAware.setSelectionSession(context.getSelectionSession());
		}

		// An epoch id of 0 skips the commit; otherwise the new delegate is committed at the
		// fallback's latest epoch so both start at the same version, which is also how providers
		// added by spawnWithNewAggregateProviders catch up.
		if (this.fallbackProvider.getMostRecentVersion().getEpochId() > 0) {
			// Commit the delegate to the most recent epoch of the fallback provider
			delegate.commit(this.fallbackProvider.getMostRecentVersion().getEpoch());
		}

		return delegate;
	}

	/**
	 * Public static so the same restriction can be computed from any parent mapping and partial
	 * definition without a holder.
	 */
	public static IInternalHierarchicalMapping computeRestrictedMapping(
			IInternalHierarchicalMapping parentMapping,
			IPartialProviderDefinition partialProviderDefinition) {
		Map<String, Map<String, Integer>> restrictions =
				computeRestrictedLevels(parentMapping, partialProviderDefinition);
		return parentMapping.restrictMapping(restrictions);
	}

	/**
	 * Result maps dimension name to hierarchy name to a level ordinal, with null meaning all
	 * levels kept. A null scope yields an empty map. Example: scope {Time/Date -> "Month"} with
	 * Date levels ALL, Year, Month adds Month's ordinal for Date; a Currency hierarchy outside the
	 * scope whose first level is ALL is left out; an out-of-scope hierarchy starting at Year is
	 * added at level 0 with a warning.
	 */
	private static Map<String, Map<String, Integer>> computeRestrictedLevels(
			IHierarchicalMapping mapping,
			IPartialProviderDefinition partialProviderDefinition) {
		final Map<HierarchyIdentifier, String> scope = partialProviderDefinition.getScope();
		if (scope == null) {
			return new HashMap<>();
		}
		final Map<String, Map<String, Integer>> restrictedLevels = new HashMap<>();
		// Computed once so each hierarchy in the loop needs only a set lookup.
		final Set<Integer> analysisHierarchyOrdinals = getOrdinalsOfAnalysisHierarchies(mapping);

		// Iteration starts at hierarchy index 1, so the hierarchy at index 0 never gets an entry
		// in the restrictions.
		for (int i = 1; i < mapping.getHierarchyCount(); i++) {
			final IHierarchyInfo originalHierarchy = mapping.getHierarchy(i);

			final String dimension = originalHierarchy.getDimensionInfo().getName();
			final String hierarchy = originalHierarchy.getName();
			final var hierId = new HierarchyIdentifier(dimension, hierarchy);

			if (analysisHierarchyOrdinals.contains(originalHierarchy.getOrdinal())) {
				// Analysis hierarchies ignore the scope: all their levels are kept
				InternalHierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, null);
				// Logged only when the scope actually names this analysis hierarchy, so
				// unconfigured ones stay silent.
				if (LOGGER.isLoggable(Level.INFO) && scope.containsKey(hierId)) {
					LOGGER.info(
							String.format(
									"Analysis Hierarchies are ignored by Aggregation Providers. Ignored configuration"
											+ " for %s@%s",
									hierarchy, dimension));
				}
			} else {
				if (scope.containsKey(hierId)) {
					final String restrLevel = scope.get(hierId);
					// A scope entry with a null level name means the whole hierarchy is kept,
					// handled in the else branch.
					if (restrLevel != null) {
						// find level in this mapping and add it to the partial storage
						ILevelInfo level = null;
						// Level names are matched exactly and case-sensitively; the first match
						// wins.
						for (ILevelInfo l : mapping.getLevels(i)) {
							if (restrLevel.equals(l.getName())) {
								level = l;
								break;
							}
						}
						// An unknown level name only logs a warning and skips the hierarchy, so it
						// gets no entry rather than failing the build.
						if (level == null) {
							LOGGER.log(
									Level.WARNING,
									"Unkown level {0} within hierarchy {1}",
									new Object[] {restrLevel, originalHierarchy.getName()});
							continue;
						}
						InternalHierarchiesUtil.addToMap(
								restrictedLevels, dimension, hierarchy, level.getOrdinal());
					} else {
						// add all levels of the hierarchy to the partial storage
						InternalHierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, null);
					}
				} else {
					// hierarchy not present in the scope
					// Vanilla hierarchies must have at least the all level, or an exception occurs.
					// Slicing hierarchies, and other fancy hierarchies, may have no level at all.
					// If the first level is an All level, we can be reasonably sure that the hierarchy is a
					// vanilla one
					// and add it to the scope
					if (!ILevelInfo.ClassificationType.ALL.equals(
							mapping.getLevels(i).get(0).getClassificationType())) {
						// Ordinal 0 keeps just the first level of a hierarchy whose first level is
						// not ALL.
						InternalHierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, 0);
						LOGGER.log(
								Level.WARNING,
								"Hierarchy {0} is a slicer hierarchy and cannot be omitted from a partial"
										+ " storage scope. The first level will be included into the partial storage.",
								originalHierarchy.getName());
					}
				}
			}
		}
		return restrictedLevels;
	}

	/**
	 * Coordinates from the standard count up to the total count belong to analysis hierarchies.
	 * Example: 5 standard and 7 total coordinates map coordinates 5 and 6 to their hierarchies'
	 * ordinals; the set drops duplicates when one hierarchy owns several coordinates.
	 */
	private static Set<Integer> getOrdinalsOfAnalysisHierarchies(final IHierarchicalMapping mapping) {
		final int standardCount = mapping.getStandardCoordinateCount();
		final int totalCount = mapping.getCoordinateCount();
		if (standardCount < totalCount) {
			// There are analysis hierarchies, return their ordinals
			return IntStream.range(standardCount, totalCount)
					.map(
							c -> {
								final int hierarchyIdx = mapping.getHierarchyIndex(c);
								return mapping.getHierarchy(hierarchyIdx).getOrdinal();
							})
					.boxed()
					.collect(Collectors.toSet());
		}
		return Collections.emptySet();
	}

	/**
	 * Starts from the fallback provider's tasks and merges each partial provider's tasks into the
	 * same TasksPerNumaNode, returning one combined set for the caller.
	 */
	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		final ATasksPerNumaNode toRun = new TasksPerNumaNode().merge(this.fallbackProvider.compress(destroyOnly));
		this.partialProviders.values()
				.forEach(
						partialProvider ->
								toRun.merge(
										partialProvider.compress(destroyOnly)));
		return toRun;
	}

	@Override
	public IMultiVersionGlobalAggregateProvider getFallbackProvider() {
		return this.fallbackProvider;
	}

	/**
	 * The fallback's mapping is the holder's full mapping; partial providers added in
	 * spawnWithNewAggregateProviders are wrapped with it too.
	 */
	@Override
	public IInternalHierarchicalMapping getHierarchicalMapping() {
		return this.fallbackProvider.getHierarchicalMapping();
	}

	@Override
	public ProviderCoordinate getFallbackProviderCoordinate() {
		return this.fallbackProvider.getProviderCoordinate();
	}

	/**
	 * The field is volatile, so a new limit set here is seen by other threads without locking.
	 */
	@Override
	public void setRangeSharingLimit(int limit) {
		this.rangeSharingLimit = limit;
	}

	@Override
	public int getRangeSharingLimit() {
		return this.rangeSharingLimit;
	}

	/**
	 * Casts each delegate to IPivotMultiVersionTreeRewriting, so a delegate not implementing it
	 * fails with ClassCastException.
	 */
	public void rewritePartialProviderDelegates(
			final IPivotMultiVersionRewriteContext context) {
		this.partialProviders.values().stream()
				.map(IPartialAggregateProvider::getDelegate)
				.map(IPivotMultiVersionTreeRewriting.class::cast)
				.forEach(provider -> provider.rewriteMultiVersion(context));
	}

	/**
	 * The new global mapping is built from the rewrite context's new hierarchies and selection
	 * session before anything is rewritten, and becomes the mapping of the spawned partial
	 * providers.
	 */
	@Override
	public AggregateProviderHolderBase rewriteBase(
			final IPivotMultiVersionRewriteContext context) {

		final PivotMultiVersionRewriteContext rewriteContext = PivotMultiVersionRewriteContext.cast(context);

		// Rewrite wrapped delegates
		// Make sure the mapping is the same for both the holder's fallback provider and for the one
		// being rewritten

		final IInternalHierarchicalMapping globalMapping =
				HierarchicalMapping.fromSession(
						rewriteContext.getNewHierarchies(),
						rewriteContext.getNewSelectionSession(),
						rewriteContext.getDictionaryProvider());
		((IPivotMultiVersionTreeRewriting) this.fallbackProvider)
				.rewriteMultiVersion(context);

		// Any delegate whose latest epoch differs from the fallback's is committed at the
		// fallback's epoch, so every provider of the returned holder starts from one version.
		this.partialProviders
				.values()
				.forEach(
						provider -> {
							// We must make sure that all delegates are at the same committed epoch.
							if (!provider
									.getDelegate()
									.getMostRecentVersion()
									.getEpoch()
									.equals(this.fallbackProvider.getMostRecentVersion().getEpoch())) {
								// The epoch is not the same as the holder (this can happen when transactions are
								// 'late' and spans over multiple transactions)
								// Re-commit the delegate at the same level than the holder.
								provider.getDelegate().commit(this.fallbackProvider.getMostRecentVersion().getEpoch());
							}
						});

		// Create spawned copy with the new mapping
		return spawn(rewriteContext.getNewHierarchies(), globalMapping);
	}

	/**
	 * Each partial provider is spawned over the new mapping under its old key, while the fallback
	 * provider, definitions map and every other attribute are shared with this holder, not copied.
	 */
	private AggregateProviderHolderBase spawn(
			final List<IMultiVersionHierarchy> newHierarchies,
			final IInternalHierarchicalMapping newMapping
	) {
		final Map<ProviderCoordinate, PartialAggregateProvider> newSpawnedPartialProviders =
				this.partialProviders.entrySet().stream()
						.collect(
								Collectors.toUnmodifiableMap(
										Map.Entry::getKey, entry -> entry.getValue().spawn(newMapping)));
		return new AggregateProviderHolderBase(
				this.properties,
				newHierarchies,
				this.cubeSelectionResultFormat,
				this.partialProviderSelector,
				this.fallbackProviderDefinition,
				this.fallbackProvider,
				this.partialProviderDefinitions,
				newSpawnedPartialProviders,
				this.rangeSharingLimit,
				this.pivotContext,
				this.context
		);
	}

	/**
	 * Builds a holder whose partial providers are exactly the given definitions: providers missing
	 * from the list are dropped, existing ones are kept as they are, and only new names get
	 * delegates.
	 */
	public AggregateProviderHolderBase spawnWithNewAggregateProviders(
			final String pivotId,
			final IPivotSelectionSession selectionSession,
			final List<IPartialProviderDefinition> partialProviders) {
		// Update the partial provider definitions
		final Map<ProviderCoordinate, IPartialProviderDefinition> newPartialProviderDefinitions =
				new HashMap<>();
		for (final IPartialProviderDefinition newProviderDefinition : partialProviders) {
			// When a coordinate already has a definition, that definition is kept and the incoming
			// one with the same name is ignored, so a partial provider's definition cannot be
			// changed through this method.
			final IPartialProviderDefinition existingProviderDefinition =
					this.partialProviderDefinitions.get(
							ProviderCoordinate.at(pivotId, newProviderDefinition.getName()));
			newPartialProviderDefinitions.put(
					ProviderCoordinate.at(pivotId, newProviderDefinition.getName()),
					Objects.requireNonNullElse(existingProviderDefinition, newProviderDefinition));
		}
		// Create the partial providers
		final Map<ProviderCoordinate, PartialAggregateProvider> newPartialProviders =
				newPartialProviderDefinitions.entrySet().stream()
						.collect(
								Collectors.toUnmodifiableMap(
										Map.Entry::getKey,
										providerDefinition -> {
											// Reuse the existing providers
											final PartialAggregateProvider existingProvider =
													this.partialProviders.get(providerDefinition.getKey());
											// Existing wrappers are reused untouched; only new
											// coordinates get a new delegate over this holder's
											// mapping and hierarchies, built with the given
											// selection session and the existing partitioning
											// manager.
											return Objects.requireNonNullElseGet(
													existingProvider,
													() ->
															new PartialAggregateProvider(
																	providerDefinition.getValue().getName(),
																	this.getHierarchicalMapping(),
																	createDelegateProvider(
																			providerDefinition.getKey(),
																			providerDefinition.getValue(),
																			this.mvHierarchies,
																			new AggregateProviderCreationContext(
																					selectionSession, this.context.getPartitioningManager())),
																	providerDefinition.getValue().getFilters()));
										}));

		// Create the new Holder, reuse all existing attributes
		return new AggregateProviderHolderBase(
				this.properties,
				this.mvHierarchies,
				this.cubeSelectionResultFormat,
				this.partialProviderSelector,
				this.fallbackProviderDefinition,
				this.fallbackProvider,
				newPartialProviderDefinitions,
				newPartialProviders,
				this.rangeSharingLimit,
				this.pivotContext,
				this.context
		);
	}

}
