package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IEvaluator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownUnderlyingMeasureException;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.concurrency.api.interrupt.InterruptionUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import gnu.trove.map.TIntIntMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base of the post-processors: reads the common properties of a post-processor (underlying
 * measures, evaluator, output type, analysis levels, continuous query handlers) and builds its
 * prefetchers and context dependencies through hooks that subclasses override.
 *
 * <p>Analysis levels: a post-processor can ask for some levels to be removed from the locations
 * it prefetches (the "analysisLevels" property, or {@link #registerAnalysisLevelsToExpand}); the
 * prefetched aggregates are then expanded back on those levels by
 * {@link #retrieveNamedPrefetchAggregatesWithAnalysisLevels}.
 */
public abstract class AAdvancedPostProcessor implements IPostProcessor {

	/** Name of the property holding the output type of the post-processor. */
	public static final String OUTPUT_TYPE = OUTPUT_TYPE_PROPERTY;

	/** Property holding the plugin key of the {@link IEvaluator} of the post-processor. */
	private static final String EVALUATOR_PROPERTY = "evaluator";

	/** Property holding the levels removed from the prefetched locations and expanded afterwards. */
	private static final String ANALYSIS_LEVELS_PROPERTY = "analysisLevels";

	/** Property telling whether the post-processor logs its timings. */
	private static final String PRINT_TIMINGS_PROPERTY = "printTimings";

	/** The logger of the post-processor. */
	protected final Logger logger = Logger.getLogger(getClass().getName());

	/** The name of the post-processor, which is the name of its measure. */
	protected final String name;

	/** The cube of the post-processor. */
	protected final IActivePivot pivot;

	/** The provider of the measures of the cube. */
	protected final IMeasuresProvider measuresProvider;

	/** The properties the post-processor was initialized with. */
	protected Properties properties;

	/** The names of the underlying measures. */
	protected List<String> underlyingMeasures;

	/** The evaluator defined in the properties, {@code null} if none is. */
	protected IEvaluator evaluator;

	/** The type of the values written by the post-processor. */
	protected int outputType = Types.TYPE_OBJECT;

	/** The prefetchers of the post-processor. */
	protected List<IPrefetcher<?>> prefetchers;

	/** The context values the post-processor depends on. */
	protected Set<Class<? extends IContextValue>> contextDependencies;

	/** The keys of the continuous query handlers of the post-processor. */
	protected Set<String> continuousQueryHandlers;

	/**
	 * The analysis levels: for a location hierarchy index (hierarchy ordinal minus one), the depth
	 * the prefetched locations are restricted to on that hierarchy. {@code null} if none.
	 */
	protected TIntIntMap analysisLevelsToExpand;

	/** Whether the post-processor logs its timings. */
	protected boolean printTimings;

	/**
	 * Constructor.
	 *
	 * @param name the name of the post-processor
	 * @param creationContext the context giving the cube and its measures
	 */
	protected AAdvancedPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		// Properties and all derived fields stay unset until init runs, so their getters return
		// null before that.
		this.name = name;
		this.pivot = creationContext.getPivot();
		this.measuresProvider = creationContext.getMeasuresProvider();
	}

	@Override
	public void init(final Properties properties) throws IxdaRoException {
		this.properties = properties;
		// Any value other than "true", ignoring case, leaves timings off.
		this.printTimings = Boolean.parseBoolean(properties.getProperty(PRINT_TIMINGS_PROPERTY, "false"));
		this.underlyingMeasures = initializeUnderlyingMeasures(properties);
		// Every underlying measure must exist in the cube. The first unknown one fails init before
		// the evaluator or prefetchers are created.
		for (final String measure : this.underlyingMeasures) {
			if (!this.measuresProvider.containsMeasure(measure)) {
				throw new UnknownUnderlyingMeasureException(
						measure,
						"The underlying measure " + measure + " of the post-processor " + this.name + " does not exist.");
			}
		}
		this.evaluator = initializeEvaluator(properties);
		this.outputType = computeOutputType(properties);
		// When analysis levels are not supported, the field stays null and the restriction and
		// filter helpers return their input unchanged.
		if (supportsAnalysisLevels()) {
			this.analysisLevelsToExpand = registerAnalysisLevelsToExpand(properties);
		}
		// The prefetchers, context dependencies and handlers are built last, so their hooks can
		// rely on the underlying measures, evaluator, output type and analysis levels set above.
		this.prefetchers = initializePrefetchers(properties);
		this.contextDependencies = initializeContextDependencies(properties);
		this.continuousQueryHandlers = initializeContinuousQueryHandlers(properties);
	}

	/**
	 * Reads the underlying measures: the comma-separated names of the
	 * {@link #UNDERLYING_MEASURES} property.
	 *
	 * @param properties the properties of the post-processor
	 * @return a mutable list of the names, empty if the property is not set
	 * @throws PostProcessorInitializationException if the property is wrong
	 */
	protected List<String> initializeUnderlyingMeasures(final Properties properties)
			throws PostProcessorInitializationException {
		final List<String> measures = new ArrayList<>();
		final String value = properties.getProperty(UNDERLYING_MEASURES);
		if (value != null) {
			for (final String measure : value.split(SEPARATOR)) {
				// Empty items from doubled or trailing separators are skipped, and the others are
				// trimmed. An unset or blank property gives an empty list.
				if (!measure.isBlank()) {
					measures.add(measure.trim());
				}
			}
		}
		return measures;
	}

	/**
	 * Creates the evaluator whose plugin key is the "evaluator" property, initialized with the
	 * properties of the post-processor without that key.
	 *
	 * @param properties the properties of the post-processor
	 * @return the evaluator, {@code null} if the property is not set
	 * @throws IxdaRoException if the key is unknown or the evaluator fails to initialize
	 */
	protected IEvaluator initializeEvaluator(final Properties properties) throws IxdaRoException {
		final String evaluatorKey = properties.getProperty(EVALUATOR_PROPERTY);
		// Without the property there is no evaluator, and subclasses must handle a null one.
		if (evaluatorKey == null) {
			return null;
		}
		final IFactoryValue<IEvaluator> factory = Registry.getExtendedPlugin(IEvaluator.class).valueOf(evaluatorKey);
		// An unknown evaluator key fails initialization rather than leaving the evaluator null.
		if (factory == null) {
			throw new PostProcessorInitializationException(
					"The evaluator " + evaluatorKey + " of the post-processor " + this.name + " is not in the Registry.");
		}
		final IEvaluator newEvaluator = factory.create();
		// The evaluator gets every property of the post-processor except its own key.
		newEvaluator.init(filterOutEvaluatorFrom(properties));
		return newEvaluator;
	}

	/**
	 * @param properties the properties of the post-processor
	 * @return a copy of the properties without the key of the evaluator
	 */
	protected Properties filterOutEvaluatorFrom(final Properties properties) {
		// Works on a clone so that removing the key leaves the properties of the post-processor
		// untouched.
		final Properties filtered = (Properties) properties.clone();
		filtered.remove(EVALUATOR_PROPERTY);
		return filtered;
	}

	/**
	 * Computes the output type of the post-processor from its {@link #OUTPUT_TYPE} property.
	 *
	 * @param properties the properties of the post-processor
	 * @return the type, {@link Types#TYPE_OBJECT} if the property is not set
	 * @throws PostProcessorInitializationException if the type is wrong
	 */
	protected int computeOutputType(final Properties properties) throws PostProcessorInitializationException {
		final ILiteralType literalType;
		try {
			literalType = getOutputTypeFromProperties(properties);
		} catch (final IllegalArgumentException e) {
			throw new PostProcessorInitializationException(
					"Wrong output type " + properties.getProperty(OUTPUT_TYPE) + " for the post-processor " + this.name, e);
		}
		// An unset output type falls back to the object type, matching the field's default.
		return literalType == null ? Types.TYPE_OBJECT : getTypeFromLiteralType(literalType);
	}

	/**
	 * @param properties the properties of a post-processor
	 * @return the literal type named by the output type property, {@code null} if it is not set
	 * @throws IllegalArgumentException if no literal type has that name
	 */
	public static ILiteralType getOutputTypeFromProperties(final Properties properties) {
		final String outputType = properties.getProperty(OUTPUT_TYPE);
		return outputType == null ? null : LiteralType.checkAndGetType(outputType);
	}

	/**
	 * The type of the values of a literal type, as written by a post-processor: nullable, since a
	 * post-processor may write no value.
	 *
	 * @param literalType a literal type
	 * @return the corresponding type of {@link Types}
	 */
	public static int getTypeFromLiteralType(final ILiteralType literalType) {
		return Types.createType(
				literalType.getContentType(),
				false,
				true,
				true,
				literalType.isArray(),
				literalType.isPrimitive());
	}

	/**
	 * @return whether the post-processor expands its prefetched aggregates on analysis levels
	 */
	protected boolean supportsAnalysisLevels() {
		return true;
	}

	/**
	 * Reads the analysis levels of the "analysisLevels" property: a collection of
	 * {@link LevelIdentifier} or of level descriptions. Each level restricts the prefetched
	 * locations on its hierarchy to the levels above it.
	 *
	 * @param properties the properties of the post-processor
	 * @return for each location hierarchy index (hierarchy ordinal minus one), the depth the
	 *         prefetched locations are restricted to; {@code null} if the property is not set
	 * @throws PostProcessorInitializationException if a level is unknown
	 */
	protected TIntIntMap registerAnalysisLevelsToExpand(final Properties properties)
			throws PostProcessorInitializationException {
		final Object value = properties.get(ANALYSIS_LEVELS_PROPERTY);
		if (value == null) {
			return null;
		}
		// The property may hold a collection set programmatically, or a string split on SEPARATOR.
		final Collection<?> levels = value instanceof Collection<?> collection
				? collection
				: Arrays.asList(value.toString().split(SEPARATOR));
		final TIntIntMap restrictions = new QIntIntHashMap();
		for (final Object level : levels) {
			final ILevelInfo levelInfo;
			try {
				levelInfo = level instanceof LevelIdentifier identifier
						? HierarchiesUtil.getLevel(this.pivot, identifier)
						: getLevel(level.toString().trim());
			} catch (final RuntimeException e) {
				throw new PostProcessorInitializationException(
						"Unknown analysis level " + level + " in the post-processor " + this.name, e);
			}
			// Location coordinates are indexed by hierarchy ordinal minus one, so a hierarchy of
			// ordinal 3 uses index 2. removeAnalysisLevelsFromFilter adds the one back to find the
			// hierarchy.
			final int hierarchyIndex = levelInfo.getHierarchyInfo().getOrdinal() - 1;
			final int current = restrictions.get(hierarchyIndex);
			// Keeps the smallest level ordinal per hierarchy, so the highest analysis level wins.
			// With levels of ordinals 3 and 2 on the same hierarchy, the locations are cut to
			// depth 2 whatever order the levels come in.
			if (current == restrictions.getNoEntryValue() || current > levelInfo.getOrdinal()) {
				restrictions.put(hierarchyIndex, levelInfo.getOrdinal());
			}
		}
		return restrictions;
	}

	/**
	 * Restricts a location to the levels above the analysis levels.
	 *
	 * @param location a location
	 * @return the location without its coordinates on the analysis levels, the given location itself
	 *         if it has none
	 */
	protected ILocation restrictLocationAnalysisLevels(final ILocation location) {
		if (this.analysisLevelsToExpand == null || this.analysisLevelsToExpand.isEmpty()) {
			return location;
		}
		// The cut coordinates are written into this array, and a new Location is built from it
		// only if one was cut.
		final Object[][] coordinates = location.arrayCopy();
		// A one-element array, because the lambda can only capture effectively final locals.
		final boolean[] restricted = {false};
		this.analysisLevelsToExpand.forEachEntry((hierarchyIndex, depth) -> {
			// Only locations deeper than the analysis depth are cut. With a depth of 2, a
			// hierarchy with three coordinates keeps its first two, and one with two or fewer is
			// left as is.
			if (location.getLevelDepth(hierarchyIndex) > depth) {
				coordinates[hierarchyIndex] = Arrays.copyOf(coordinates[hierarchyIndex], depth);
				restricted[0] = true;
			}
			// Returning true keeps the iteration going over every analysis hierarchy.
			return true;
		});
		// Returns the very same instance when nothing was cut.
		// retrieveNamedPrefetchAggregatesWithAnalysisLevels compares by identity to decide whether
		// to expand.
		return restricted[0] ? new Location(coordinates) : location;
	}

	/**
	 * @param filter a filter
	 * @return the filter without its conditions on the hierarchies of the analysis levels
	 */
	protected ICubeFilter removeAnalysisLevelsFromFilter(final ICubeFilter filter) {
		if (this.analysisLevelsToExpand == null || this.analysisLevelsToExpand.isEmpty()) {
			return filter;
		}
		final ICubeFilterBuilder builder = filter.edit();
		final List<? extends IHierarchy> hierarchies = this.pivot.getHierarchies();
		for (final int hierarchyIndex : this.analysisLevelsToExpand.keys()) {
			// Adds back the one subtracted when the analysis levels were registered, to get the
			// cube hierarchy at that ordinal.
			final HierarchyIdentifier hierarchy = hierarchies.get(hierarchyIndex + 1).getHierarchyInfo().getIdentifier();
			// Only hierarchies that the filter restricts are cleared. The others are left as the
			// filter had them.
			if (filter.isHierarchyRestricted(hierarchy)) {
				builder.clear(hierarchy);
			}
		}
		return builder.build();
	}

	/**
	 * Retrieves the aggregates of a prefetcher, whose locations were restricted by
	 * {@link #restrictLocationAnalysisLevels(ILocation)}, and expands them back on the analysis
	 * levels of the location, under the filter of the query.
	 *
	 * @param location the location computed by the post-processor
	 * @param prefetcherName the name of the prefetcher
	 * @param retriever the retriever of the query
	 * @return the aggregates on the points of the location, {@code null} if none were prefetched
	 */
	protected IIterableAggregatesRetrievalResult retrieveNamedPrefetchAggregatesWithAnalysisLevels(
			final ILocation location,
			final String prefetcherName,
			final IAdvancedAggregatesRetriever retriever) {
		final IIterableAggregatesRetrievalResult result = retriever.retrieveAggregates(prefetcherName);
		final ILocation restrictedLocation = restrictLocationAnalysisLevels(location);
		// The identity test relies on restrictLocationAnalysisLevels returning its argument
		// unchanged when no coordinate was cut. An equal but new location would still be expanded.
		if (result == null || restrictedLocation == location) {
			return result;
		}
		// Expansion goes from the restricted location back to the full location, under the cube
		// filter of the current context.
		return result.expandResult(
				this.pivot.getHierarchies(),
				location,
				CubeFilter.getFromContext(getContext()),
				getExpansionProcedure(location, restrictedLocation));
	}

	/**
	 * @param queryLocation the location computed by the post-processor
	 * @param restrictedLocation that location restricted by
	 *        {@link #restrictLocationAnalysisLevels(ILocation)}
	 * @return the procedure computing the members the prefetched aggregates are expanded on,
	 *         {@code null} to expand them on the members of the hierarchies
	 */
	protected ILocationExpansionProcedure getExpansionProcedure(
			final ILocation queryLocation,
			final ILocation restrictedLocation) {
		// The default expands on the members of the hierarchies. Subclasses override it to choose
		// the members.
		return null;
	}

	/**
	 * @return the mutable list of the prefetchers of the post-processor
	 * @param properties the properties of the post-processor
	 * @throws PostProcessorInitializationException if the properties are wrong
	 */
	protected abstract List<IPrefetcher<?>> initializePrefetchers(Properties properties)
			throws PostProcessorInitializationException;

	/**
	 * @param properties the properties of the post-processor
	 * @return the mutable set of the context values the post-processor depends on
	 */
	protected Set<Class<? extends IContextValue>> initializeContextDependencies(final Properties properties) {
		// A new mutable set that subclasses may fill. Empty by default.
		return new HashSet<>();
	}

	/**
	 * Reads the comma-separated keys of the {@link #CONTINUOUS_QUERY_HANDLER_KEYS} property.
	 *
	 * @param properties the properties of the post-processor
	 * @return the mutable set of the keys of the continuous query handlers
	 */
	protected Set<String> initializeContinuousQueryHandlers(final Properties properties) {
		// A LinkedHashSet keeps the keys in property order and drops repeated ones.
		final Set<String> handlers = new LinkedHashSet<>();
		final String value = properties.getProperty(CONTINUOUS_QUERY_HANDLER_KEYS);
		if (value != null) {
			for (final String handler : value.split(SEPARATOR)) {
				if (!handler.isBlank()) {
					handlers.add(handler.trim());
				}
			}
		}
		return handlers;
	}

	/**
	 * @param propertyKey a property holding a hierarchy description
	 * @return the hierarchy of the cube the property names
	 * @throws IxdaRoRuntimeException if the property is not set
	 */
	protected IHierarchy getHierarchyAssociatedWithProperty(final String propertyKey) {
		// Reads the properties stored by init, so calling this before init throws a
		// NullPointerException.
		final String description = this.properties.getProperty(propertyKey);
		if (description == null) {
			throw new IxdaRoRuntimeException(
					"The property " + propertyKey + " of the post-processor " + this.name + " must name a hierarchy.");
		}
		return getHierarchy(description);
	}

	/**
	 * @param hierarchyDescription a hierarchy description ("hierarchy@dimension")
	 * @return the hierarchy of the cube
	 */
	protected IHierarchy getHierarchy(final String hierarchyDescription) {
		return HierarchiesUtil.getHierarchy(this.pivot, HierarchyIdentifier.fromDescription(hierarchyDescription));
	}

	/**
	 * @param levelDescription a level description ("level@hierarchy@dimension")
	 * @return the level of the cube
	 */
	protected ILevelInfo getLevel(final String levelDescription) {
		return HierarchiesUtil.getLevel(this.pivot, LevelIdentifier.fromDescription(levelDescription));
	}

	/** Throws if the thread running the post-processor was interrupted. */
	protected void checkInterruption() {
		InterruptionUtil.checkInterruption();
	}

	/** @return the context of the cube, holding the context values of the running query */
	protected IContext getContext() {
		return this.pivot.getContext();
	}

	/** @return the cache of the running query */
	protected IQueryCache getQueryCache() {
		return getContext().get(IQueryCache.class);
	}

	/** @return the version of the database the running query reads */
	protected IDatabaseVersion getDatabaseVersion() {
		return getQueryCache().getDatabaseVersion();
	}

	/** @return the cube of the post-processor */
	public IActivePivot getActivePivot() {
		return this.pivot;
	}

	/** @return the provider of the measures of the cube */
	public IMeasuresProvider getMeasuresProvider() {
		return this.measuresProvider;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public int getOutputType() {
		return this.outputType;
	}

	@Override
	public List<IPrefetcher<?>> getPrefetchers() {
		return this.prefetchers;
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		return this.contextDependencies;
	}

	@Override
	public Set<String> getContinuousQueryHandlerKeys() {
		return this.continuousQueryHandlers;
	}
}
