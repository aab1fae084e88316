package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.AggregatedMeasure;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IBasicAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

/**
 * Definition of a partial aggregate provider of a cube.
 */
public final class PartialProviderDefinition extends AggregateProviderDefinition implements IPartialProviderDefinition {

	/** Serial version UID. */
	private static final long serialVersionUID = 51100L;

	// ID generator for this provider definition
	private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

	private static final Logger LOGGER = MessagesCore.getLogger(PartialProviderDefinition.class);

	/** Name of this provider definition */
	private String name;

	/** Whether or not the provider contains all the hierarchies */
	private boolean includeHierarchies = true;

	/**
	 * Scope of the partial provider.
	 * <p>
	 * If {@link #includeHierarchies} is true and the scope is null or empty, the scope is the union of all the
	 * hierarchies in the cube, i.e. all the hierarchies but the measure one.
	 * </p>
	 * else the scope contains the hierarchies to exclude, with the level if is specified.
	 *
	 * <p>
	 * If the scope is NOT null or empty and the value of a hierarchy is null then the whole hierarchy is in scope
	 * (if includeHierarchy is true)
	 * </p>
	 */
	private Map<HierarchyIdentifier, String> scope;

	/** Measures that the provider should contains */
	private Collection<String> measures;

	/** Whether or not the provider contains all the measures */
	private boolean includeMeasures = true;

	public PartialProviderDefinition() {
		// Nothing
	}

	/**
	 * Creates a definition with the only defined aggregate provider plugin key.
	 *
	 * @param pluginKey of the aggregate provider plugin
	 */
	public PartialProviderDefinition(final String pluginKey) {
		this(getDefaultName(pluginKey),
				pluginKey,
				(Map<HierarchyIdentifier, String>) null,
				null,
				PartialProviderFilters.noFilter(),
				null,
				null);
	}

	public PartialProviderDefinition(final String name,
			final String pluginKey,
			final Collection<LevelIdentifier> scope,
			final Collection<String> measures,
			@NonNull final IPartialProviderFilters filters,
			final Properties props,
			final IPartitioningDescription partitioning) {
		this(name,
				pluginKey,
				scope == null ? null : getScopeFromLevels(scope),
				measures,
				filters,
				props,
				partitioning);
	}

	public PartialProviderDefinition(final String name,
			final String pluginKey,
			final Map<HierarchyIdentifier, String> scope,
			final Collection<String> measures,
			@NonNull final IPartialProviderFilters filters,
			final Properties props,
			final IPartitioningDescription partitioning) {
		super(pluginKey, props, null);
		// The measures are copied into an unmodifiable list; null is kept as null, which means "no
		// explicit measure list".
		this.measures = measures == null ? null : measures.stream().toList();
		// A null name falls back to a generated default, which consumes one value of the shared
		// counter.
		this.name = name == null ? getDefaultName(pluginKey) : name;
		this.scope = scope;
		this.partitioning = partitioning;
		this.filters = filters;
	}

	/**
	 * Creates a definition with the {@link HierarchyIdentifier scope} defined with hierarchies identifiers.
	 * If a null list of measures is given, all the measures will be kept.
	 *
	 * @param name     of the partial provider
	 * @param pluginKey of the aggregate provider plugin
	 * @param scope    of the provider
	 * @param measures to include
	 * @param props    of the provider
	 *
	 * @return a new definition of partial provider with the scope from hierarchies and the specified measures
	 */
	public static PartialProviderDefinition createFromHierarchies(final String name,
			final String pluginKey,
			final Collection<HierarchyIdentifier> scope,
			final Collection<String> measures,
			final Properties props) {
		// Every hierarchy maps to null, meaning the whole hierarchy is in scope; a null scope
		// collection throws here.
		final Map<HierarchyIdentifier, String> scopeAsMap = new HashMap<>(scope.size());
		for (final HierarchyIdentifier hierarchy : scope) {
			scopeAsMap.put(hierarchy, null);
		}
		return new PartialProviderDefinition(name, pluginKey, scopeAsMap, measures, PartialProviderFilters.noFilter(), props, null);
	}

	/**
	 * Creates a definition with the {@link HierarchyIdentifier scope} defined with hierarchies identifiers and a default name.
	 * If a null list of measures is given, all the measures will be kept.
	 *
	 * @param pluginKey of the aggregate provider plugin
	 * @param scope    of the provider
	 * @param measures to include
	 * @param props    of the provider
	 *
	 * @return a new definition of partial provider with the scope from hierarchies and the specified measures and a default name
	 * @see #getDefaultName(String)
	 */
	public static PartialProviderDefinition createFromHierarchies(final String pluginKey,
			final Collection<HierarchyIdentifier> scope,
			final Collection<String> measures,
			final Properties props) {
		return createFromHierarchies(getDefaultName(pluginKey), pluginKey, scope, measures, props);
	}

	/**
	 * Creates a definition with the {@link HierarchyIdentifier scope} defined with hierarchies identifiers and a default name.
	 * All the measures will be kept.
	 *
	 * @param pluginKey of the aggregate provider plugin
	 * @param scope    of the provider
	 * @param props    of the provider
	 *
	 * @return a new definition of partial provider with the scope from hierarchies
	 * @see #getDefaultName(String)
	 */
	public static PartialProviderDefinition createFromHierarchies(final String pluginKey,
			final Collection<HierarchyIdentifier> scope,
			final Properties props) {
		return createFromHierarchies(getDefaultName(pluginKey), pluginKey, scope, null, props);
	}

	/**
	 * Create a name based on the given pluginKey and ID_GENERATOR
	 *
	 * @param pluginKey the aggregate provider plugin key
	 * @return a new default name
	 */
	private static String getDefaultName(final String pluginKey) {
		return String.format("%s-Provider-%d", pluginKey, ID_GENERATOR.getAndIncrement());
	}

	private static Map<HierarchyIdentifier, String> getScopeFromLevels(final Collection<LevelIdentifier> levels) {
		final Map<HierarchyIdentifier, String> scope = new HashMap<>();
		levels.forEach(level -> {
			// When several levels of one hierarchy are given, the first one iterated wins and
			// later ones are only logged, so the kept level depends on the iteration order of the
			// input collection.
			final String previousLevel = scope.putIfAbsent(level.getHierarchy(), level.getLevelName());
			if (previousLevel != null) {
				LOGGER.warning(() -> String.format("Found two levels from the same hierarchy %s: %s and %s. Selecting %s.",
						level.getHierarchy().toDescription(),
						level.getLevelName(),
						previousLevel,
						previousLevel));
			}
		});
		// The level-based scope map cannot be modified afterwards; a null level value is never
		// produced here, since each entry carries a level name.
		return Collections.unmodifiableMap(scope);
	}

	@Override
	public PartialProviderDefinition clone() {
		// The superclass clone copies fields shallowly; measures and scope are rebuilt below so
		// the clone does not share those collections with this definition.
		final PartialProviderDefinition clone = (PartialProviderDefinition) super.clone();
		clone.name = this.name;
		if (this.measures != null) {
			clone.measures = Collections.unmodifiableList(new ArrayList<>(this.measures));
		}
		if (this.scope != null) {
			clone.scope = Collections.unmodifiableMap(new HashMap<>(this.scope));
		}
		return clone;
	}

	@Override
	public void setPluginKey(final String pluginKey) {
		super.setPluginKey(pluginKey);
		// Only fills a missing name; an existing name is kept even when the plugin key changes.
		if (this.name == null) {
			this.name = getDefaultName(pluginKey);
		}
	}

	/**
	 * Sets the name of this definition.
	 * <p>
	 * If null is passed, a default name will be assigned when a plugin key is set.
	 *
	 * @see #getDefaultName(String)
	 *
	 * @param name
	 *            Name of this definition
	 * @return this definition with the name set
	 */
	public PartialProviderDefinition setName(final String name) {
		if (name != null) {
			this.name = name;
		} else {
			// With no plugin key yet, the name stays null and is filled later by setPluginKey.
			this.name = this.pluginKey == null ? null : getDefaultName(this.pluginKey);
		}
		return this;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Sets whether or not to include all the hierarchies into the provider.
	 *
	 * @param includeHierarchies
	 *            Whether or not all the hierarchies will be included into the provider.
	 * @return this definition with includeHierarchies updated.
	 */
	public PartialProviderDefinition setIncludeHierarchies(final boolean includeHierarchies) {
		this.includeHierarchies = includeHierarchies;
		return this;
	}

	@Override
	public boolean getIncludeHierarchies() {
		return this.includeHierarchies;
	}

	/**
	 * Sets whether or not to include all the measures into the provider.
	 *
	 * @param includeMeasures
	 *            Whether or not all the measures will be included into the provider.
	 * @return this definition with includeMeasures updated.
	 */
	public PartialProviderDefinition setIncludeMeasures(final boolean includeMeasures) {
		this.includeMeasures = includeMeasures;
		return this;
	}

	@Override
	public boolean getIncludeMeasures() {
		return this.includeMeasures;
	}

	/**
	 * Sets the measures that will be kept or excluded into the provider (depends on the value stored into
	 * {@link #includeMeasures}).
	 *
	 * @param measures
	 *            The measures that will be kept or excluded into the provider.
	 * @return this definition with measures updated.
	 */
	public PartialProviderDefinition setMeasures(final Collection<String> measures) {
		// Copies the input into an unmodifiable list; a null argument throws, unlike the
		// constructor which accepts null.
		this.measures = Collections.unmodifiableList(new ArrayList<>(measures));
		return this;
	}

	@Override
	public Collection<String> getMeasures() {
		return this.measures;
	}

	@Override
	public PartialProviderDefinition setPartitioningDescription(final IPartitioningDescription partitioning) {
		return (PartialProviderDefinition) super.setPartitioningDescription(partitioning);
	}

	@Override
	public Map<HierarchyIdentifier, String> getScope() {
		return this.scope;
	}

	/**
	 * Sets the scope of the partial provider.
	 * <p>
	 * If {@link #includeHierarchies} is true and the scope is null or empty, the scope is the union of all the
	 * hierarchies in the cube, i.e. all the hierarchies but the measure one.
	 * </p>
	 * else the scope contains the hierarchies to exclude, with the level if is specified.
	 *
	 * <p>
	 * If the scope is NOT null or empty and the value of a hierarchy is null then the whole hierarchy is in scope
	 * (if includeHierarchy is true)
	 * </p>
	 *
	 * @param scope
	 *            the scope
	 * @return this definition with the scope modified
	 */
	public PartialProviderDefinition setScope(final Map<HierarchyIdentifier, String> scope) {
		// Wraps without copying, so the caller's map stays the backing store; a null argument
		// throws.
		this.scope = Collections.unmodifiableMap(scope);
		return this;
	}

	/**
	 * Sets the filter of the partial provider.
	 * <p>
	 * NB: filters are not modified by this method, only the reference is changed.
	 * </p>
	 *
	 * @param filters
	 *            the filter
	 * @return this definition with the filter modified
	 */
	@Override
	public PartialProviderDefinition setFilters(final IPartialProviderFilters filters) {
		this.filters = filters;
		return this;
	}

	@Override
	public PartialProviderDefinition setProperties(final Properties properties) {
		return (PartialProviderDefinition) super.setProperties(properties);
	}

	/**
	 * Validates the aggregate provider plugin key and the partial provider definition.
	 *
	 * @param parameters
	 *            parameters, should be of the form [|TypedCubeDefinition, List<IMeasureMemberDescription>|] for a
	 *            partial provider
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		super.validate(parameters);
		// The name is assumed non-null here; the check reserves "GLOBAL_PROVIDER" for the cube's
		// own provider.
		if (this.name.equals("GLOBAL_PROVIDER")) {
			throw new DescriptionException("The global provider name: GLOBAL_PROVIDER is reserved");
		}

		if (this.measures != null) {
			// Control the measures : must be aggregated measures
			verifyMeasures((List<IMeasureMemberDescription>) parameters[1], this.measures.toArray(new String[0]));
		}

		// A just-in-time provider used as a partial provider is most likely a mistake
		if ("JUST_IN_TIME".equalsIgnoreCase(this.getPluginKey())) {
			LOGGER.log(Level.WARNING,
					"A partial aggregate provider of type 'JUST_IN_TIME' has been defined. It is probably a mistake" +
							" as that can only impair the performance of queries.");
		}
		// An empty scope is rejected, while a null scope is allowed and means all hierarchies when
		// they are included.
		if (this.scope != null && this.scope.isEmpty()) {
			throw new DescriptionException(
					"The partial storage '" + pluginKey + "' must define a scope of hierarchies."
			);
		}
		// Excluding hierarchies needs an explicit list of what to exclude, so a null scope is
		// invalid in that mode.
		if(!this.includeHierarchies && this.scope == null){
			throw new DescriptionException(
					"The partial storage '" + pluginKey + "' must define a scope of hierarchies when includeHierarchies is false."
			);
		}
		// Runs after the scope checks, since it reads the scope to decide whether a filtered level
		// is kept.
		checkFiltersMatchHandledHierarchies();
		// Null measures mean all measures, but an empty list is rejected as it would keep none.
		if (this.measures != null && this.measures.isEmpty()) {
			throw new DescriptionException("The partial storage '" + pluginKey + "' must define a collection of measures.");
		}
	}

	/**
	 * Any filter on a level that the provider does not keep fails validation with the first such
	 * level found.
	 */
	private void checkFiltersMatchHandledHierarchies() {
		this.filters.getLevelFilters().keySet().stream()
				.filter(this::isExcludedLevel)
				.findAny()
				.ifPresent(lvl -> {
					throw new DescriptionException("A partial aggregate provider cannot be filtered on the level: " + lvl
							+ " while excluding it.");
				});
	}

	/**
	 * A level is in scope when its hierarchy is listed with a null level or with that exact level
	 * name. The XOR gives the exclusion: if hierarchies are included, an out-of-scope level is
	 * excluded; if not, an in-scope level is excluded.
	 */
	private boolean isExcludedLevel(final LevelIdentifier levelIdentifier) {
		final boolean levelInScope;
		if (this.scope == null) {
			levelInScope = true;
		} else if (this.scope.containsKey(levelIdentifier.getHierarchy())) {
			final String lvl = this.scope.get(levelIdentifier.getHierarchy());
			levelInScope = (lvl == null || lvl.equals(levelIdentifier.getLevelName()));
		} else {
			levelInScope = false;
		}
		return levelInScope ^ this.includeHierarchies;
	}

	/**
	 * Checks that each given measure is either a native measure or an aggregated measure of the cube.
	 *
	 * @param cubeMeasures the measure descriptions of the cube
	 * @param measures the measure names to check
	 */
	private void verifyMeasures(final List<IMeasureMemberDescription> cubeMeasures, final String... measures) {
		for (final String measure : measures) {
			// Native measure names are accepted without looking them up in the cube measures.
			if (!AggregatedMeasure.NATIVE_MEASURES_NAMES.contains(measure)) {
				// A name that is missing from the cube and a name that is found but not aggregated
				// or native raise different errors.
				cubeMeasures.stream().filter(m -> m.getName().equals(measure)).findAny().ifPresentOrElse(measureDesc -> {
					if (!(measureDesc instanceof IBasicAggregatedMeasureDescription) && !(measureDesc instanceof INativeMeasureDescription)) {
						throw new DescriptionException("Partial provider measures must be valid aggregated measures." + " Found measure " + measure + " (" + measureDesc.getClass().getSimpleName() + ").");
					}
				}, () -> {
					throw new DescriptionException("Measure " + measure + " should be a valid aggregated measure.");
				});
			}
		}

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hashCode(this.name);
		result = prime * result + ((this.scope == null) ? 0 : this.scope.hashCode());
		result = prime * result + ((this.measures == null) ? 0 : this.measures.hashCode());
		// 1231 and 1237 are the constants used by Boolean.hashCode for true and false.
		result = prime * result + (this.includeHierarchies ? 1231 : 1237);
		result = prime * result + (this.includeMeasures ? 1231 : 1237);
		result = prime * result + Objects.hashCode(this.filters);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PartialProviderDefinition other = (PartialProviderDefinition) obj;
		if (!super.equals(obj)) {
			return false;
		}
		return Objects.equals(this.name, other.name)
				&& this.includeHierarchies == other.includeHierarchies
				&& Objects.equals(this.scope, other.scope)
				&& this.includeMeasures == other.includeMeasures
				&& Objects.equals(this.measures, other.measures)
				&& Objects.equals(this.filters, other.filters);
	}

	@Override
	public String toString() {
		return "PartialProviderDefinition [name=" + this.name + ", pluginKey=" + this.pluginKey + "]";
	}

	/**
	 * Creates a "complete" definition of partial provider. In this definition, all values which are implicitly set
	 * (for instance when inclusion is true, and scope is empty)
	 * are set with all explicit values. This ease the comparison between different partial provider
	 * @param definition base definition
	 * @param mapping related mapping
	 * @return the created definition
	 */
	public static PartialProviderDefinition createCompleteDefinition(final IPartialProviderDefinition definition, final IHierarchicalMapping mapping) {
		final Map<HierarchyIdentifier, String> scope = definition.getScope();
		final int hierarchyCount = mapping.getHierarchyCount();
		final boolean includeHierarchy = definition.getIncludeHierarchies();
		final Map<HierarchyIdentifier, String> newScope = new HashMap<>();
		// Starts from every non-measure hierarchy at its deepest level; the loop starts at ordinal
		// 1 because ordinal 0 is skipped as the measure hierarchy.
		if (!includeHierarchy || scope == null) {
			// if we don't include hierarchy, or if scope is null
			// scope must contains ALL the hierarchies
			for (int i = 1; i < hierarchyCount; i++) {
				final HierarchyIdentifier hierarchy = mapping.getHierarchy(i).getIdentifier();
				final List<? extends ILevelInfo> levels = mapping.getLevels(i);
				final String leafLevel = levels.get(levels.size() - 1).getName();
				newScope.put(hierarchy, leafLevel);
			}
		}
		if (scope != null) {
			final ScopeValidator validator  = new ScopeValidator(mapping);
			for (final Map.Entry<HierarchyIdentifier, String> scopeEntry : scope.entrySet()) {
				final HierarchyIdentifier hierarchy = scopeEntry.getKey();
				final String level = scopeEntry.getValue();
				// Throws if the hierarchy is unknown in the mapping, and the level lookup below
				// throws if the level is unknown.
				final int hierarchyOrdinal = validator.getOrdinal(hierarchy);
				final int levelOrdinal;
				if (level == null) {
					levelOrdinal = -1;
				} else {
					levelOrdinal = validator.getOrdinal(hierarchy, level);

				}
				if (includeHierarchy) {
					newScope.put(hierarchy, level);
				} else {
					/*
					 * If we do not include hierarchy, the hierarchy may be in the
					 * scope if and only if we are upper than the level specified in
					 * scope.
					 * Being upper is complicated to handle with default values as level
					 * may be null, that is why we positive case and negative case
					 * separately
					 */
					final String levelFound;
					// With exclusion, only a level ordinal above 1 keeps the hierarchy; null
					// levels (-1) and ordinals 0 or 1 drop it from the full scope built above.
					if (levelOrdinal > 1) {
						levelFound = mapping.getLevels(hierarchyOrdinal).get(levelOrdinal - 1).getName();
					} else {
						levelFound = null;
					}
					if (levelFound != null) {
						newScope.put(hierarchy, levelFound);
					} else {
						// remove from scope as it was not included in the base definition
						newScope.remove(hierarchy);
					}
				}
			}
		}

		final boolean includeMeasure = definition.getIncludeMeasures();
		final Collection<String> definedMeasures = definition.getMeasures();
		// The mapping must be an internal mapping, or this cast fails.
		final List<? extends IAggregatedMeasure> allMeasures = ((IInternalHierarchicalMapping) mapping).getAggregatedMeasureMembers();
		final Collection<String> newMeasures = validateMeasures(definedMeasures, allMeasures, includeMeasure);

		// The result always has an explicit scope and measure list, so two definitions that mean
		// the same thing can be compared directly.
		return new PartialProviderDefinition(definition.getName(), definition.getPluginKey(), newScope, newMeasures, definition.getFilters(), definition.getProperties(), definition.getPartitioningDescription());
	}

	private static Collection<String> validateMeasures(final Collection<String> definedMeasures,
			final List<? extends IAggregatedMeasure> allMeasures,
			final boolean includeMeasure) {
		if (definedMeasures != null) {
			final Collection<String> newMeasures = new HashSet<>();
			// Measures come from the cube, so defined names that do not exist in the cube are
			// silently dropped.
			for (final var measure : allMeasures) {
				if (measure instanceof IJoinMeasure) {
					// discard jointure underlying measures
					continue;
				}
				final String measureName = measure.getName();
				if ((includeMeasure && definedMeasures.contains(measureName)) || (!includeMeasure
						&& !definedMeasures.contains(measureName))) {
					newMeasures.add(measureName);
				}
			}
			// These two names are always added to an explicit list, even when the selection
			// excluded them.
			newMeasures.add("contributors.COUNT");
			newMeasures.add("update.TIMESTAMP");
			return newMeasures;
		} else {
			// With no explicit list, every non-join aggregated measure is kept, in the mapping's
			// order.
			return allMeasures.stream().filter(m -> !(m instanceof IJoinMeasure)).map(IAggregatedElement::getName).toList();
		}
	}

	private static final class ScopeValidator {
		/** Mapping hierarchy/hierarchy infos. */
		private final Map<HierarchyIdentifier, IHierarchyInfo> infos = new HashMap<>();
		/** Mapping hierarchy/levels. */
		private final Map<HierarchyIdentifier, List<? extends ILevelInfo>> levelMap = new HashMap<>();

		/**
		 * Indexes hierarchies by identifier from ordinal 1 on, so the measure hierarchy at 0 is
		 * never accepted as scope.
		 */
		private ScopeValidator(final IHierarchicalMapping mapping) {
			final int hierarchyCount = mapping.getHierarchyCount();
			for (int i = 1; i < hierarchyCount; i++) {
				final IHierarchyInfo info = mapping.getHierarchy(i);
				final HierarchyIdentifier hierarchy = info.getIdentifier();

				final List<? extends ILevelInfo> levels = mapping.getLevels(i);
				levelMap.put(hierarchy, levels);
				infos.put(hierarchy, info);
			}
		}

		/**
		 * Gets the ordinal of the given hierarchy.
		 *
		 * @param hierarchy the hierarchy to get the ordinal from.
		 * @return the hierarchy ordinal.
		 * @throws IxdaRoRuntimeException if the hierarchy does not exist.
		 */
		private int getOrdinal(final HierarchyIdentifier hierarchy) {
			if(!this.infos.containsKey(hierarchy)){
				throw new IxdaRoRuntimeException("The hierarchy " + hierarchy + " used in the partial provider does not exist");
			}
			return infos.get(hierarchy).getOrdinal();
		}

		/**
		 * Gets the level index matching the hierarchy and level string.
		 *
		 * @param hierarchy the hierarchy to get the level index from.
		 * @param level the level to find the index.
		 * @return the level index.
		 */
		private int getOrdinal(final HierarchyIdentifier hierarchy, final String level) {
			// Called only after getOrdinal(hierarchy) has passed, so the level list for the
			// hierarchy exists.
			for (final var lvl : levelMap.get(hierarchy)) {
				if (lvl.getName().equals(level)) {
					return lvl.getOrdinal();
				}
			}
			final String msg = "The hierarchy " + hierarchy.getHierarchyName() + " in dimension " + hierarchy.getDimensionName() + " does not contain the level " + level;
			LOGGER.severe(msg);
			throw new IxdaRoRuntimeException(msg);
		}
	}
}
