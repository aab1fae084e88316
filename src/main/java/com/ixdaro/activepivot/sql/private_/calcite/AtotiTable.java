package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.LevelInfoNaturalOrderComparator;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.QueryContext;
import com.ixdaro.activepivot.sql.internal.QueryContextHolder;
import com.ixdaro.activepivot.sql.internal.pivot.PivotUtils;
import com.ixdaro.activepivot.sql.private_.calcite.runner.QueryTypeResolver;
import com.ixdaro.activepivot.sql.private_.calcite.runner.SlicingHierarchiesResolver;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.apache.calcite.adapter.java.AbstractQueryableTable;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.linq4j.Queryable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTableQueryable;
import org.jspecify.annotations.Nullable;

/**
 * Atoti table holds the state of an Atoti cube at the time of query.
 */
public class AtotiTable extends AbstractQueryableTable implements TranslatableTable {

	/** Pivot represented by this table. */
	@Getter
	private final IMultiVersionActivePivot pivot;
	/** Pivot version when the table was created. */
	private final IActivePivotVersion pivotVersion;
	/** Levels information used during query planing and execution. */
	@Getter
	private final LevelResolver levelResolver;
	/** Measure map. */
	@Getter
	private final Map<String, IndexedField<IMeasureMember>> measures;

	/**
	 * Creates the table for a pivot, using its head version.
	 *
	 * @param pivot         pivot
	 * @param levelNameMode mode used to determine level names used as field names
	 */
	protected AtotiTable(
			final IMultiVersionActivePivot pivot,
			final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
		super(Object[].class);
		this.pivot = pivot;
		// The head version is captured once, so this table describes the cube as it was when the
		// table was built.
		this.pivotVersion = pivot.getHead();

		final Map<String, IMeasureMember> rawMeasures = createExposedMeasures(pivot);
		// Level names are computed with measure names known, so any clash can be detected; all
		// valid alias names are kept here.
		this.levelResolver =
				getLevelInfos(pivot, levelNameMode, rawMeasures.keySet(), true);
		// Level columns start at 1, so measures start right after the last level. With 3 levels,
		// the first measure gets index 4.
		this.measures = indexFields(rawMeasures, (short) (this.levelResolver.levels().size() + 1));
	}

	@Override
	public <T> Queryable<T> asQueryable(
			final QueryProvider queryProvider, final SchemaPlus schema, final String tableName
	) {
		return new AtotiQueryable<>(queryProvider, schema, this, tableName);
	}

	/** {@inheritDoc} */
	@Override
	public RelNode toRel(
			final RelOptTable.ToRelContext context, final RelOptTable relOptTable
	) {
		final RelOptCluster cluster = context.getCluster();
		// Switching the trait set to the Atoti convention lets planner rules pick this scan and
		// convert it.
		return new AtotiTableScan(cluster, cluster.traitSet().replace(AtotiRel.CONVENTION), relOptTable);
	}

	/**
	 * Gets the current version used by this table.
	 *
	 * <p>Since all fields are pre-computed, this gets fixed at initialization time.
	 *
	 * @return pivot version
	 */
	public IActivePivotVersion currentVersion() {
		return this.pivotVersion;
	}

	/**
	 * Resolves a level.
	 *
	 * @param levelName level name
	 * @return level info
	 */
	public @Nullable ILevelInfo retrieveLevelInfo(final String levelName) {
		return this.levelResolver.resolveLevel(levelName);
	}

	/**
	 * Creates a field for each level and hierarchy.
	 * <br>
	 * The name of each field is the name of the level.
	 *
	 * @param pivot         pivot to get the level information from
	 * @param levelNameMode mode used to determine level names used as field names
	 * @return new level resolver for fields, indexed from 1 to {@link Short#MAX_VALUE}, sorted in the
	 * order of the pivot hierarchy
	 */
	public static LevelResolver getLevelInfos(
			final IMultiVersionActivePivot pivot, final IAtotiSqlExecutor.LevelNameMode levelNameMode,
			final Collection<String> measureNames
	) {
		return getLevelInfos(pivot, levelNameMode, measureNames, false);
	}

	/**
	 * Creates a field for each level and hierarchy.
	 * <br>
	 * The name of each field is the name of the level, if possible, or the level's fully qualified
	 * name otherwise.
	 *
	 * @param pivot         pivot to get the level information from
	 * @param levelNameMode mode used to determine level names used as field names
	 * @param allValidNames whether to include all valid fields considering the profile; otherwise,
	 *                      only include the shortest name for each level
	 * @return new level resolver for fields, indexed from 1 to {@link Short#MAX_VALUE}, sorted in the
	 * order of the pivot hierarchy
	 */
	@SuppressWarnings("checkstyle:MagicNumber")
	private static LevelResolver getLevelInfos(
			final IMultiVersionActivePivot pivot, final IAtotiSqlExecutor.LevelNameMode levelNameMode,
			final Collection<String> measureNames, final boolean allValidNames
	) {
		final Stream<ILevelInfo> levelStream =
				PivotUtils.getVisibleHierarchiesAsStream(pivot)
						.map(PivotUtils::getHierarchyLevels)
						.flatMap(Collection::stream)
						.filter(level -> level.getClassificationType() != ILevelInfo.ClassificationType.ALL);
		// The switch is exhaustive over LevelNameMode, so adding a mode is a compile error here
		// until it is handled.
		final RawLevelsMappings raw = switch (levelNameMode) {
			case COMPLETE -> getLevelInfosWithCompleteNames(levelStream);
			case SHORTEST -> getLevelInfosWithShortNames(levelStream, measureNames, allValidNames);
		};

		// Check there is no conflict with measure names.
		if (raw.canonical().keySet().stream().anyMatch(measureNames::contains)) {
			throw new IllegalStateException(
					"Measure names must not conflict with level names: " + raw.canonical().keySet().stream()
							.filter(measureNames::contains)
							.collect(Collectors.joining(", "))
			);
		}

		// Level fields are numbered from 1 in sorted order, and the short index overflows past
		// Short.MAX_VALUE levels.
		return new LevelResolver(indexFields(raw.canonical(), (short) 1), raw.aliases());
	}

	/**
	 * Returns the mapping of levels using their fully qualified names as keys.
	 *
	 * @param levelStream stream of levels
	 * @return mapping of level information
	 * @see #getLevelWithHierarchyName(ILevelInfo)
	 */
	private static RawLevelsMappings getLevelInfosWithCompleteNames(
			final Stream<ILevelInfo> levelStream
	) {
		return new RawLevelsMappings(
				sortedByNaturalOrder(levelStream)
						.collect(levelInfoCollector(l -> l.getIdentifier().toDescription())),
				Map.of()
		);
	}

	/**
	 * Sort the levels in natural order.
	 * <br>
	 * This sorting is not a problem, since we don't support multiple fields with the same level name.
	 *
	 * @param levels stream of levels to sort
	 * @return sorted stream
	 */
	static Stream<ILevelInfo> sortedByNaturalOrder(final Stream<ILevelInfo> levels) {
		return levels.sorted(LevelInfoNaturalOrderComparator.INSTANCE);
	}

	/**
	 * Returns the mapping of levels using the shortest valid names: level only, or level and hierarchy
	 * fully if there are conflicts; and returns the canonical levels with their shortest name, and
	 * valid aliases are added only if they are the only choice for their mapping.
	 *
	 * @param levelStream   stream of levels
	 * @param measureNames  names of measures
	 * @param allValidNames whether to include all valid fields considering the profile; otherwise,
	 *                      only include the shortest name for each level
	 * @return mapping of level information
	 * @see #getLevelWithHierarchyName(ILevelInfo)
	 */
	private static RawLevelsMappings getLevelInfosWithShortNames(
			final Stream<ILevelInfo> levelStream,
			final Collection<String> measureNames, final boolean allValidNames
	) {
		final List<ILevelInfo> levels = sortedByNaturalOrder(levelStream).toList();

		// Find the duplicates first. It wouldn't be possible to deduce them only from the map, since a
		// measure named "Year@HC_H" could conflict with a level "Year" in hierarchy "HC_H".
		final Set<String> duplicateLevelNames =
				CollectionUtil.findDuplicates(
						Stream.concat(
								levels.stream().map(IOlapElement::getName),
								measureNames.stream()
						).toList()
				);
		final Set<String> duplicateLevelWithHierarchyNames = CollectionUtil.findDuplicates(
				Stream.concat(
						levels.stream().map(AtotiTable::getLevelWithHierarchyName),
						measureNames.stream()
				).toList()
		);

		if (allValidNames) {
			return getLevelInfosWithAllValidNames(levels, duplicateLevelNames, duplicateLevelWithHierarchyNames);
		} else {
			return getLevelInfosWithShortestValidName(levels, duplicateLevelNames, duplicateLevelWithHierarchyNames);
		}
	}

	/**
	 * Returns a level resolver with as many levels as possible, including ambiguous fields.
	 *
	 * @param levels                         levels
	 * @param duplicateLevelNames            levels with identical level names
	 * @param duplicateLevelWithHierarchyNames levels with identical level and hierarchy name
	 * @return level resolver, with as many levels as possible, including ambiguous fields
	 */
	private static RawLevelsMappings getLevelInfosWithAllValidNames(
			final List<ILevelInfo> levels,
			final Set<String> duplicateLevelNames,
			final Set<String> duplicateLevelWithHierarchyNames
	) {
		final SequencedMap<String, ILevelInfo> canonical = new LinkedHashMap<>();
		final Map<String, String> aliases = new HashMap<>();

		levels.forEach(level -> {
			final String levelName = level.getName();
			final String levelWithHierarchyName = getLevelWithHierarchyName(level);

			// Try adding level name.
			if (!duplicateLevelNames.contains(levelName)) {
				// The first eligible name becomes canonical and any longer form becomes an alias
				// of it, so each level has exactly one canonical entry.
				canonical.put(levelName, level);
			}

			// Add level name and hierarchy, unless it is a duplicate level + hierarchy name.
			if (!duplicateLevelWithHierarchyNames.contains(levelWithHierarchyName)) {
				if (canonical.containsKey(levelName)) {
					aliases.put(levelWithHierarchyName, levelName);
				} else {
					canonical.put(levelWithHierarchyName, level);
				}
			}

			// Add the complete level description (hierarchy.level)
			final String levelDescription = level.getIdentifier().toDescription();
			// The full description is always reachable: it is either an alias or, when both
			// shorter names clash, the canonical name itself.
			if (canonical.containsKey(levelName)) {
				aliases.put(levelDescription, levelName);
			} else if (canonical.containsKey(levelWithHierarchyName)) {
				aliases.put(levelDescription, levelWithHierarchyName);
			} else {
				canonical.put(levelDescription, level);
			}
		});

		return new RawLevelsMappings(canonical, aliases);
	}

	/**
	 * Returns the map of level information, with the shortest valid names: if the level name is not
	 * ambiguous, use it; otherwise, use the level and hierarchy name, or the complete hierarchy and
	 * level name if it were still ambiguous.
	 *
	 * @param levels                         levels
	 * @param duplicateLevelNames            levels with identical level names
	 * @param duplicateLevelWithHierarchyNames levels with identical level and hierarchy name
	 * @return map with the shortest valid levels of information
	 */
	private static RawLevelsMappings getLevelInfosWithShortestValidName(
			final List<ILevelInfo> levels,
			final Set<String> duplicateLevelNames,
			final Set<String> duplicateLevelWithHierarchyNames
	) {
		return new RawLevelsMappings(
				levels.stream().collect(levelInfoCollector(l -> {
					final String levelName = l.getName();
					if (duplicateLevelNames.contains(levelName)) {
						final String levelWithHierarchyName = getLevelWithHierarchyName(l);
						// Names escalate from the level name to level@hierarchy to the full
						// description, stopping at the first that is not a duplicate.
						return duplicateLevelWithHierarchyNames.contains(levelWithHierarchyName) ?
								l.getIdentifier().toDescription() : levelWithHierarchyName;
					} else {
						return levelName;
					}
				})),
				Map.of()
		);
	}

	/**
	 * Returns the name of a level and its hierarchy: {@code levelName@hierarchyName}, including escape
	 * characters if necessary.
	 *
	 * @param level level
	 * @return name of the level and its hierarchy
	 */
	private static String getLevelWithHierarchyName(final ILevelInfo level) {
		// Escaping with '/' stops an '@' inside a level or hierarchy name from producing an
		// ambiguous join.
		return StringUtil.joinAndEscape(
				'@', '/', level.getName(), level.getIdentifier().getHierarchy().getHierarchyName()
		);
	}

	/**
	 * Returns a collector of a list of {@link ILevelInfo} into a sequenced map (ordered map) of
	 * names of levels etc., into levels.
	 *
	 * @param nameExtractor extractor of names for levels
	 * @return collector of a list of {@link ILevelInfo} into a sequenced map (ordered map) of names of
	 * levels etc., to levels
	 */
	private static Collector<ILevelInfo, ?, SequencedMap<String, ILevelInfo>> levelInfoCollector(
			final Function<ILevelInfo, String> nameExtractor
	) {
		return Collectors.toMap(
				nameExtractor,
				Function.identity(),
				(existing, replacement) -> {
					throw new IllegalStateException(
							"Levels with identical names found: " + existing + " and " + replacement);
				},
				LinkedHashMap::new
		);
	}

	/**
	 * Get multi-level hierarchies.
	 *
	 * @param levels map containing all level info indexed by name
	 * @return a map of {@link IHierarchyInfo} with the corresponding level names of the multi-level
	 * hierarchies
	 */
	public static Map<IHierarchyInfo, List<String>> getVisibleMultiLevelHierarchies(
			final Map<String, ILevelInfo> levels
	) {
		return levels
				.entrySet().stream()
				.collect(
						Collectors.groupingBy(
								e -> e.getValue().getHierarchyInfo(),
								Collectors.mapping(Map.Entry::getKey, Collectors.toList())
						)
				)
				.entrySet()
				.stream()
				.filter(e -> e.getValue().size() > 1)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Returns the map of all measures found on the provided pivot. The keys correspond to the measure
	 * names and the values correspond to the measures themselves.
	 *
	 * @param pivot the pivot to initialize the measures map from
	 * @return a map containing measure descriptions indexed by measure name
	 */
	public static Map<String, IMeasureMember> createExposedMeasures(
			final IMultiVersionActivePivot pivot
	) {
		final Map<String, IMeasureMember> measures =
				PivotUtils.createMappingOfVisibleMeasures(pivot);
		// Remove measure from types that are not supported by Calcite
		measures
				.entrySet()
				.removeIf(entry -> Types.getTypeClass(entry.getValue().getDataType()).equals(Object.class));
		return measures;
	}

	/**
	 * Index the given map of fields
	 *
	 * @param <T>        type of the objects represented by the fields
	 * @param fields     fields to index
	 * @param startIndex starting index
	 * @return a Map that gives the index of an ordered fields
	 */
	private static <T> Map<String, IndexedField<T>> indexFields(
			final Map<String, T> fields,
			final short startIndex
	) {
		final Map<String, IndexedField<T>> result =
				LinkedHashMap.newLinkedHashMap(fields.size());
		short idx = startIndex;
		for (final Map.Entry<String, T> entry : fields.entrySet()) {
			result.put(
					entry.getKey(),
					new IndexedField<>(entry.getValue(), idx++)
			);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Returns the row type of the table. This is the types of the table's levels and measures.
	 * <br>
	 * In most cases, the returned value is independent of the provided type factory, because there are
	 * no type parameters, and no type that has to be interned.
	 */
	@Override
	public RelDataType getRowType(final RelDataTypeFactory typeFactory) {
		final QueryContext ctx = QueryContextHolder.get();
		final var visibilities = this.extractVisibilities(ctx);

		// For SELECT * queries, the aliases are left out so that they do not appear in the select list.
		final boolean skipAliases = ctx != null && ctx.isSelectStar();

		final RelDataTypeFactory.Builder builder = typeFactory.builder();
		// Add all levels that should be readable, using the level name as column name...
		this.levelResolver.levels().forEach((levelName, level) -> {
			// Hidden levels are left out of the row type, yet their column index is kept, so later
			// indexes do not shift.
			if (isLevelVisible(level.field(), visibilities)) {
				this.addLevelTypeToBuilder(levelName, level.field(), builder, typeFactory);
			}
		});
		// ... and add redundant column names like the fully qualified level name so it can be queried.
		if (!skipAliases) {
			this.levelResolver.aliases().forEach((alias, canonical) -> {
				final IndexedField<ILevelInfo> entry = this.levelResolver.levels().get(canonical);
				// An alias is shown only when its canonical level exists and is visible.
				if (entry != null && isLevelVisible(entry.field(), visibilities)) {
					this.addLevelTypeToBuilder(alias, entry.field(), builder, typeFactory);
				}
			});
		}
		// Add all measures.
		this.measures
				.values()
				.forEach(measure -> this.addMeasureTypeToBuilder(measure.field(), builder, typeFactory));

		return builder.build();
	}

	/**
	 * Get the custom visibilities of levels for the pivot corresponding to this table, if something
	 * was set in the query; otherwise, return an empty map.
	 *
	 * @param ctx user query context
	 * @return map of custom level visibilities for the cube corresponding to this table
	 */
	private Map<HierarchyIdentifier, Boolean> extractVisibilities(
			final @Nullable QueryContext ctx
	) {
		if (ctx == null) {
			return Map.of();
		}
		return ctx.getVisibilities(this.pivot.getId());
	}

	/**
	 * Checks whether the level is visible, based on a map of custom level visibilities.
	 *
	 * @param level        level to check
	 * @param visibilities map of custom level visibilities
	 * @return true if the level is visible in the given visibilities
	 */
	private static boolean isLevelVisible(
			final ILevelInfo level,
			final Map<HierarchyIdentifier, Boolean> visibilities
	) {
		// Without custom visibilities every level is visible, and hierarchies missing from the map
		// also default to visible.
		if (visibilities.isEmpty()) {
			return true;
		} else {
			return visibilities.getOrDefault(
					level.getHierarchyInfo().getIdentifier(),
					true
			);
		}
	}

	/**
	 * Adds a level field to the provided builder. The type of the field depends on the level
	 * type.
	 *
	 * @param levelName   name of the level
	 * @param level       description of the level
	 * @param builder     builder to fill the field into
	 * @param typeFactory type factory, for Calcite types
	 */
	private void addLevelTypeToBuilder(
			final String levelName,
			final ILevelInfo level,
			final RelDataTypeFactory.Builder builder,
			final RelDataTypeFactory typeFactory
	) {
		builder.add(
				levelName,
				SqlLevelTypes.relDataType(level, typeFactory)
		);
	}

	/**
	 * Adds a measure field to the provided builder. The type of the field depends on the measure type.
	 *
	 * @param measure     measure description
	 * @param builder     builder to fill the field into
	 * @param typeFactory type factory, for Calcite types
	 */
	private void addMeasureTypeToBuilder(
			final IMeasureMember measure,
			final RelDataTypeFactory.Builder builder,
			final RelDataTypeFactory typeFactory
	) {
		final String measureName = measure.getName();
		final int measureDataType = measure.getDataType();
		if (Types.isArray(measureDataType)) {
			// In the case of array measures, a list of values is expected instead of a variant
			final Class<?> arrayClass = Types.getTypeClass(measureDataType);
			final Class<?> componentClass = arrayClass.getComponentType();
			final RelDataType innerDataType = typeFactory.createJavaType(componentClass);
			builder.add(
					measureName,
					typeFactory.createArrayType(innerDataType, -1L)
			);
		} else {
			final RelDataType javaType = typeFactory.createJavaType(
					Types.getTypeClass(measureDataType)
			);
			// Scalar measures are nullable, since a cell can hold no value.
			builder.add(measureName, typeFactory.createTypeWithNullability(javaType, true));
		}
	}

	/** Gets the query enumerable. */
	public Enumerable<Object[]> query(final String queryId) {
		final AtotiQueryParameters queryParameters = AtotiQueryParametersRegistry.get(queryId);

		this.logQuery(queryParameters);

		final QueryContext ctx = QueryContextHolder.get();
		// A version pinned in the context wins; otherwise the current head is queried, which may
		// be newer than the version used to build the row type.
		final IActivePivotVersion pivotVersionToQuery =
				(ctx != null && ctx.getPinnedPivotVersion() != null)
						? ctx.getPinnedPivotVersion()
						: this.pivot.getHead();

		final QueryTypeResolver queryTypeResolver =
				new QueryTypeResolver(
						new SlicingHierarchiesResolver(this.pivot, pivotVersionToQuery),
						pivotVersionToQuery,
						this::retrieveLevelInfo
				);

		return queryTypeResolver.resolveQueryType(queryParameters).run();
	}

	/**
	 * Helper method to log the queries received.
	 *
	 * @param queryParameters query parameters
	 */
	private void logQuery(final AtotiQueryParameters queryParameters) {
		final List<String> queryLevels = queryParameters.getQueryLevels();
		final List<String> queryMeasures = queryParameters.getQueryMeasures();

		SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER.atInfo().log(
				() -> "Query for " + this.pivot.getId()
						+ ", levels=" + queryLevels
						+ ", measures=" + queryMeasures
		);
	}

	/**
	 * Information about a particular field.
	 *
	 * @param <T>         type of the field
	 * @param field       information about the field, such as its level or measure information
	 * @param columnIndex index of the corresponding column, starting from 1
	 */
	public record IndexedField<T>(T field, short columnIndex) {
	}

	/**
	 * Information about the raw fields of the level, without the data corresponding to the pivot
	 * version.
	 *
	 * @param canonical shortest unique name for each level to level
	 * @param aliases   longer names for each level
	 */
	private record RawLevelsMappings(
			SequencedMap<String, ILevelInfo> canonical,
			Map<String, String> aliases
	) {
	}

	/**
	 * Resolver for ActivePivot levels.
	 *
	 * @param levels  map of field names to indexed fields for the canonical levels
	 * @param aliases map of field names to field names, with the first being an alias for the second
	 */
	public record LevelResolver(
			Map<String, IndexedField<ILevelInfo>> levels,
			Map<String, String> aliases
	) {

		/**
		 * Sequenced map of the actual canonical levels.
		 *
		 * @return map of canonical levels, in the same order as {@link #levels}, using the first valid
		 * name
		 */
		public SequencedMap<String, ILevelInfo> canonical() {
			final SequencedMap<String, ILevelInfo> result =
					LinkedHashMap.newLinkedHashMap(this.levels.size());
			this.levels.forEach((name, indexed) -> result.put(name, indexed.field()));
			return result;
		}

		/**
		 * Get the level from the given name if it matches, {@code null} otherwise.
		 *
		 * @param name the name to qualify as a level. Can be the simple level name or its fully qualified
		 *             name.
		 * @return the level associated with the given name
		 */
		public @Nullable ILevelInfo resolveLevel(final String name) {
			IndexedField<ILevelInfo> entry = this.levels.get(name);
			if (entry == null) {
				// Otherwise, try to resolve one of the aliases.
				final String canonical = this.aliases.get(name);
				if (canonical != null) {
					entry = this.levels.get(canonical);
				}
			}
			return entry != null ? entry.field() : null;
		}

		/** Gets a column index in this table, starting from 1. */
		public Optional<Short> getColumnNumber(final String name) {
			IndexedField<ILevelInfo> entry = this.levels.get(name);
			if (entry == null) {
				// Otherwise, try to resolve one of the aliases.
				final String canonical = this.aliases.get(name);
				if (canonical != null) {
					entry = this.levels.get(canonical);
				}
			}
			return entry != null ? Optional.of(entry.columnIndex()) : Optional.empty();
		}
	}

	/**
	 * The queryable class used to define {@link AtotiTable}s.<br> Used by Calcite to run queries.
	 *
	 * @param <T> row type (unused, and sometimes chosen to be {@link Object})
	 */
	public static class AtotiQueryable<T> extends AbstractTableQueryable<T> {

		public AtotiQueryable(
				final QueryProvider queryProvider,
				final SchemaPlus schema,
				final AtotiTable table,
				final String tableName
		) {
			super(queryProvider, schema, table, tableName);
		}

		/** Natural enumerator for the cube. Not supported. */
		@Override
		@SuppressWarnings("checkstyle:NoJavadocForOverriddenMethod")
		public Enumerator<T> enumerator() {
			// Rows can only be obtained through query(queryId); the plain enumeration path is
			// refused.
			throw new UnsupportedOperationException("enumerator");
		}

		/** Gets the underlying Atoti table. */
		private AtotiTable getTable() {
			return (AtotiTable) this.table;
		}

		/** Runs the query, returning the enumerable. */
		public Enumerable<Object[]> query(final String queryId) {
			return getTable().query(queryId);
		}
	}
}
