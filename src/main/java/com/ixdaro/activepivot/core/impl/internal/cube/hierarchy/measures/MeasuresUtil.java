package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.MeasureTypeByName;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAdvancedAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMeasureInitializationExceptionHandler;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

/** Util class for measures. */
public class MeasuresUtil {

	/** Configuration entry to force measure partial distribution configuration. */
	public static final String ENSURE_PP_DISTRIBUTION = "forceDistribution";
	/** Configuration entry to disable measure logic execution in query cube mode. */
	public static final String DISABLE_LOGIC_EXECUTION_IN_QUERY_CUBE = "disableInQueryCube";

	private MeasuresUtil() {
	}

	/**
	 * Returns the first measure hierarchy from the list provided in parameter. This hierarchy
	 * does not take context value into account.
	 *
	 * @param hierarchies List of Hierarchies
	 * @return First measure Hierarchy of the list provided in parameter
	 */
	public static IMeasureHierarchy getUnfilteredMeasureHierarchy(final List<? extends IHierarchy> hierarchies) {
		// Assumes the measure hierarchy is always at index 0; an empty list throws and a
		// non-measure first hierarchy fails the cast.
		IMeasureHierarchy measureHier = (IMeasureHierarchy) hierarchies.get(0);

		// A sub-cube hierarchy filters members by context, so it is unwrapped to its base to see
		// every measure.
		if (measureHier instanceof ISubCubeHierarchy){
			measureHier = (IMeasureHierarchy) ((ISubCubeHierarchy) measureHier).getBaseHierarchy();
		}

		return measureHier;
	}

	/**
	 * Returns the first measure hierarchy from the the given {@link IActivePivot}. This hierarchy
	 * does not take context value into account.
	 *
	 * @param pivot A pivot
	 * @return The first measure hierarchy from the the given {@link IActivePivot}.
	 */
	public static IMeasureHierarchy getUnfilteredMeasureHierarchy(final IActivePivot pivot) {
		return getUnfilteredMeasureHierarchy(pivot.getHierarchies());
	}

	/**
	 * Returns the list of aggregated measures while removing calculated measures.
	 *
	 * @param measures Measures
	 * @return Selected aggregated measures
	 */
	public static Collection<IAggregatedMeasure> getAggregatedMeasures(
			final Collection<? extends IMeasureMember> measures) {
		return getAggregatedMeasures(measures, true);
	}

	/**
	 * Returns the list of aggregated measures while removing calculated measures.
	 *
	 * @param measures Measures
	 * @param includeJoinMeasures include the join measures? Join measures are used internally and not
	 *     all procedures can handle them.
	 * @return Selected aggregated measures
	 */
	public static Collection<IAggregatedMeasure> getAggregatedMeasures(
			final Collection<? extends IMeasureMember> measures,
			final boolean includeJoinMeasures) {
		// Maybe improvement to have a dedicated method to ask the type of measures (calculated
		// versus aggregated) for performance concerns.
		if (measures == null || measures.isEmpty()) {
			// The empty set is immutable; callers must not add to the result on this path.
			return Collections.emptySet();
		} else {
			// A set, so a measure listed twice is returned once, and the input order is not kept.
			final Set<IAggregatedMeasure> aggregatedMeasures = new HashSet<>(measures.size());
			for (final IMeasureMember measure : measures) {
				// Join measures are also aggregated measures, so the flag alone decides whether
				// they pass.
				if (measure instanceof IAggregatedMeasure aggregatedMeasure
						&& (includeJoinMeasures || !(measure instanceof IJoinMeasure))) {
					aggregatedMeasures.add(aggregatedMeasure);
				}
			}
			return aggregatedMeasures;
		}
	}

	/**
	 * Returns the aggregated measures as an array.
	 *
	 * @param measures Measures
	 * @return Selected aggregated measures
	 */
	public static IAggregatedMeasure[] getAggregatedMeasuresAsArray(
			final Collection<? extends IMeasureMember> measures) {
		final Collection<? extends IAggregatedMeasure> aggMeasures = getAggregatedMeasures(measures);
		if (aggMeasures.isEmpty()) {
			// Returns null rather than an empty array when no aggregated measure is found; callers
			// must check for it.
			return null;
		}
		return aggMeasures.toArray(new IAggregatedMeasure[0]);
	}

	/**
	 * Returns an index of measure hierarchy member by names. The hierarchy is the first one that is a
	 * measure hierarchy.
	 *
	 * @param localHierarchies List of hierarchies
	 * @return Measure index
	 */
	public static Map<String, IMeasureMember> getMeasureMembers(
			final List<? extends IHierarchy> localHierarchies) {
		final List<? extends IMeasureMember> measureMembers =
				getUnfilteredMeasureHierarchy(localHierarchies).retrieveMembers();
		final Map<String, IMeasureMember> measureIndex =
				new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (final IMeasureMember measure : measureMembers) {
			measureIndex.put(measure.getName(), measure);
		}
		return measureIndex;
	}

	/**
	 * Returns the set of names of measures provided in parameter.
	 *
	 * @param measures IMeasure to scan for its names
	 * @return Set of names of the measures
	 */
	public static Set<String> getMeasureNames(final Collection<? extends IMeasureMember> measures) {
		// Duplicate names collapse into one entry; a null collection throws.
		final Set<String> names = new HashSet<>(measures.size());
		for (final IMeasureMember measure : measures) {
			names.add(measure.getName());
		}
		return names;
	}

	/**
	 * Indexes the given measures by name.
	 *
	 * @param <T> Measure type
	 * @param measures Measures to index
	 * @return Indexed measures
	 */
	public static <T extends IMeasureMember> Map<String, T> indexMeasuresByName(
			final Collection<? extends T> measures) {
		if (measures == null || measures.isEmpty()) {
			return Collections.emptyMap();
		}

		// Keys are case-sensitive here, unlike getMeasureMembers; on duplicate names the last
		// measure wins.
		final Map<String, T> indexedMeasures = new HashMap<>(measures.size());

		for (final T measure : measures) {
			indexedMeasures.put(measure.getName(), measure);
		}

		return indexedMeasures;
	}

	/**
	 * Indexes the given measures types by name
	 *
	 * @param measures measure to index
	 * @return Indexed measures type
	 */
	public static MeasureTypeByName indexMeasureTypesByName(
			final Collection<? extends IMeasureMember> measures) {
		if (measures == null || measures.isEmpty()) {
			return MeasureTypeByName.empty();
		}

		// Maps each name to its data type code; on duplicate names the last measure's type wins.
		final Map<String, Integer> indexedMeasures = new HashMap<>(measures.size());

		for (final IMeasureMember measure : measures) {
			indexedMeasures.put(measure.getName(), measure.getDataType());
		}

		return new MeasureTypeByName(indexedMeasures);
	}

	/**
	 * Returns <code>true</code> if a measure is a native (like count or bitemporal) measure.
	 *
	 * @param measure Measure
	 * @return <code>true</code> if the measure is a native measure
	 */
	public static boolean isNativeMeasure(final IMeasureMember measure) {
		// Both the type and the name must match, so a calculated measure named like a native one
		// is not native.
		return measure instanceof IAggregatedMeasure && isNativeMeasure(measure.getName());
	}

	/**
	 * Returns <code>true</code> if a measure is a native (such as the count or bitemporal) measure.
	 *
	 * @param measureName Name of the measure
	 * @return <code>true</code> if the measure is a native measure
	 */
	public static boolean isNativeMeasure(final String measureName) {
		return isCountMeasure(measureName) || "update.TIMESTAMP".equals(measureName);
	}

	/**
	 * Returns <code>true</code> if a measure is a count measure.
	 *
	 * @param measureName Name of the measure
	 * @return <code>true</code> if a measure is a count measure
	 */
	public static boolean isCountMeasure(final String measureName) {
		// Uses endsWith, so any name ending with "contributors.COUNT", including
		// application-suffixed forms built elsewhere, counts; a null name throws.
		return measureName.endsWith("contributors.COUNT");
	}

	/**
	 * Returns the global name of a native measure name for the given application id.
	 *
	 * @param nativeMeasureName Native measure name
	 * @param applicationId Application id
	 * @return Global name of the application native measure
	 */
	public static String getGlobalMeasureName(
			final String nativeMeasureName,
			final String applicationId) {
		// Example: "contributors.COUNT" with application "app1" gives "contributors.COUNT.app1";
		// cleanseMeasureName reverses this.
		return nativeMeasureName + "." + applicationId;
	}

	/**
	 * Cleanses names of the given measures (that remove suffixes due to applications).
	 *
	 * @param measures Measures to cleanse
	 * @param useApplicationMeasureNames Whether application measures names should be used
	 * @param applicationId Application id
	 * @return Cleansed measures (clone of the list provided in parameter)
	 */
	public static List<String> cleanseMeasureNames(
			final Collection<String> measures,
			final boolean useApplicationMeasureNames,
			final String applicationId) {
		// Works on a copy so the caller's collection is never modified.
		final List<String> clonedMeasures = new ArrayList<>(measures);
		final ListIterator<String> it = clonedMeasures.listIterator();

		while (it.hasNext()) {
			// set replaces the element just returned by next, so the list size and order are
			// unchanged.
			it.set(cleanseMeasureName(it.next(), useApplicationMeasureNames, applicationId));
		}

		return clonedMeasures;
	}

	/**
	 * Method that cleanses the name of a measure from any of its application suffixes.
	 *
	 * @param measure Measure
	 * @param useApplicationMeasureNames Whether application measures names should be used
	 * @param applicationId Application id of the query
	 * @return Cleansed measure
	 */
	public static String cleanseMeasureName(
			final String measure,
			final boolean useApplicationMeasureNames,
			final String applicationId) {

		final String suffix = "." + applicationId;

		// With application names on, any measure ending in the suffix is stripped, e.g. "pnl.app1"
		// becomes "pnl" for application "app1".
		if (useApplicationMeasureNames && measure.endsWith(suffix)) {
			return measure.substring(0, measure.length() - suffix.length());
		} else if (measure.equals("contributors.COUNT" + suffix)) {
			return "contributors.COUNT";
		} else if (measure.equals("update.TIMESTAMP" + suffix)) {
			return "update.TIMESTAMP";
		}
		return measure;
	}

	/**
	 * Returns the IMember with the given name in the given list of IMembers. The check is case
	 * sensitive.
	 *
	 * @param members List of IMember
	 * @param memberName Name of the member
	 * @return IMember with the name memberName, <code>null</code> otherwise
	 */
	public static IMeasureMember getMemberNamed(
			final List<? extends IMeasureMember> members,
			final Object memberName) {
		// A null name matches nothing; comparison is exact and case-sensitive, and the first match
		// in list order is returned.
		if (memberName != null) {
			for (final IMeasureMember member : members) {
				if (member.getName().equals(memberName)) {
					return member;
				}
			}
		}
		return null;
	}

	/**
	 * Initializes the given measures. More precisely:
	 *
	 * <ol>
	 *   <li>adds measure to the given measure provider
	 *   <li>for post-processors:
	 *       <ol>
	 *         <li>creates the post-processor
	 *         <li>prepares the post-processor
	 *         <li>stores the post-processor into the measure provider
	 *         <li>initialize the post-processor
	 *       </ol>
	 * </ol>
	 *
	 * @param measures Measures to activate
	 * @param pivot Pivot to which measures belong
	 * @param measuresProvider Measure provider
	 * @param initializationExceptionHandler Initialization exception handler
	 * @throws PostProcessorInitializationException If something goes wrong
	 */
	public static void initMeasures(
			final Collection<? extends IMeasureMember> measures,
			final IActivePivot pivot,
			final IWriteableMeasuresProvider measuresProvider,
			final IMeasureInitializationExceptionHandler initializationExceptionHandler)
			throws PostProcessorInitializationException {
		// One creation context is shared by all post-processors built in this call.
		final IPostProcessorCreationContext ppCreationContext =
				new PostProcessorCreationContext(pivot, measuresProvider);

		// Sorts post-processed measures by name so init runs in a stable order; nulls sort first.
		// Two measures with the same name share one key, and the later one replaces the earlier in
		// this map.
		final Map<IPostProcessedMeasure, IPostProcessor> postProcessors = new TreeMap<>((o1, o2) -> {
			if (o1 == null || o1.getName() == null) {
				return -1;
			}
			if (o2 == null || o2.getName() == null) {
				return 1;
			}
			return o1.getName().compareTo(o2.getName());
		});

		for (final IMeasureMember measure : measures) {
			// Every measure is registered before any init runs, so a post-processor can look up
			// any other measure during init.
			measuresProvider.addMeasure(measure);
			if (measure instanceof IPostProcessedMeasure ppMeasure) {
				final IPostProcessor pp = ppMeasure.createPostProcessor(ppCreationContext);
				ppMeasure.prepareInit(pp);

				postProcessors.put(ppMeasure, pp);
				// The post-processor is stored in the provider before init, so it is visible even
				// if its init later fails.
				measuresProvider.addPostProcessor(ppMeasure, pp);
			}
		}

		// Init is a second pass, run only after all measures and post-processors are registered.
		for (final IPostProcessedMeasure measure : postProcessors.keySet()) {
			try {
				measure.init();
			} catch (final Exception exception) {
				// If the handler accepts the exception, initialization goes on with the next
				// measure; otherwise the first failure stops the loop.
				if (!initializationExceptionHandler.handleException(exception, measure)) {
					final String nameToDisplay =
							measure.getName() + " - " + measure.getPostProcessorType();
					throw new PostProcessorInitializationException(exception,
							"PostProcessor {0}: an exception occurred during initialization with the following properties {1}",
							nameToDisplay,
							measure.getProperties());
				}
			}
		}
	}

	/**
	 * Tries to retrieve the data type of a measure without having to build it.
	 *
	 * @param description a description of the measure
	 * @param cubeSelection the selection of the cube
	 * @param schema the database schema
	 * @return the data type of the measure, or else {@link OptionalInt#empty()}
	 */
	public static OptionalInt getType(
			final IMeasureMemberDescription description,
			final ISelectionDescription cubeSelection,
			final IDatabaseSchema schema) {
		// Resolves a selection alias to its field type through the base store; an unknown alias
		// throws NotFoundException.
		final ToIntFunction<String> aliasToType = alias -> {
			final AliasedField aliasedField = cubeSelection.getFields().stream()
					.filter(candidate -> candidate.getAlias().equals(alias))
					.findAny()
					.orElseThrow(() -> new NotFoundException("Cannot find " + alias + " in " + cubeSelection));
			final ReachableField reachableField = new ReachableField(
					cubeSelection.getBaseStore(),
					aliasedField.getFieldPath()
			);
			return schema.getField(reachableField).getType().getUndictionarizedDataType();
		};
		if (description instanceof IJoinMeasureDescription joinMeasureDescription) {
			final ReachableField field = new ReachableField(
					joinMeasureDescription.getStore(),
					joinMeasureDescription.getFieldPath()
			);
			// Join measures read their field from their own store, not through the cube
			// selection's aliases.
			final int inputType = schema.getField(field).getType().getUndictionarizedDataType();
			final String pluginKey = joinMeasureDescription.getPreProcessedAggregation();
			final int type = IAggregationFunction.retrieveType(
					pluginKey,
					inputType
			);
			return OptionalInt.of(type);
		} else if (description instanceof IAggregatedMeasureDescription aggregatedMeasureDescription) {
			final String alias = aggregatedMeasureDescription.getFieldName();
			final int inputType = aliasToType.applyAsInt(alias);
			final String pluginKey = aggregatedMeasureDescription.getPreProcessedAggregation();
			final int type =
					IAggregationFunction.retrieveType(pluginKey, Types.undictionarize(inputType));
			return OptionalInt.of(type);
		} else if (description instanceof IAdvancedAggregatedMeasureDescription advancedAggregatedMeasureDescription) {
			final String[] aliases = advancedAggregatedMeasureDescription.getFieldNames();
			final String pluginKey = advancedAggregatedMeasureDescription.getPreProcessedAggregation();
			// Each alias is resolved in order, so inputDataTypes lines up position by position
			// with aliases.
			final int[] inputDataTypes = Arrays.stream(aliases).mapToInt(aliasToType).toArray();
			final int type = IGenericAggregationFunction.getFunction(pluginKey)
					.createAggregation(List.of(aliases), inputDataTypes)
					.getAggregatedDataType();
			return OptionalInt.of(type);
		} else if (description instanceof INativeMeasureDescription) {
			// Native measures are always long, whatever their name.
			return OptionalInt.of(getNativeMeasureType());
		} else if (description instanceof IPostProcessorDescription postProcessorDescription) {
			// The only branch that can return empty, when the post-processor declares no
			// "outputType".
			return getPostProcessorOutputType(postProcessorDescription);
		} else {
			// Any other description subtype fails instead of returning empty.
			throw new IllegalArgumentException(
					"Unsupported description type for measure "
							+ description.getName()
							+ ": "
							+ description.getClass().getSimpleName()
			);
		}
	}

	/**
	 * Computes the type of native measures, which is to say the combination of count + all timestamp
	 * measures (bitemporal, update timestamp...) sharing their visibility. Which actually means the
	 * long type.
	 *
	 * @return the data type of native measures.
	 */
	private static int getNativeMeasureType() {
		return Types.TYPE_LONG;
	}

	/**
	 * Returns the output type of the given {@link IPostProcessorDescription} if it is already known
	 * i.e. if the "outputType" property is correctly set.
	 *
	 * @param description a description of a post-processor
	 * @return the data type of the post-processor if the "outputType" property is set, or
	 *     else {@link OptionalInt#empty()}.
	 */
	private static OptionalInt getPostProcessorOutputType(final IPostProcessorDescription description) {
		final ILiteralType outputTypeProperty = getOutputType(description);
		if (outputTypeProperty != null) {
			return OptionalInt.of(outputTypeProperty.getType());
		}
		return OptionalInt.empty();
	}

	/**
	 * Returns the output type of the given post-processor description if it is set, else {@code null}.
	 *
	 * @param desc The post-processor description.
	 * @return The output type of the given post-processor description if it is set, else {@code null}.
	 */
	private static ILiteralType getOutputType(final IPostProcessorDescription desc) {
		final Properties props = desc.getProperties();
		// Missing properties and a missing "outputType" entry both give null, i.e. an unknown
		// type.
		final String outputType = null != props
				? props.getProperty("outputType")
				: null;
		if (null == outputType) {
			return null;
		}
		// The property text is parsed as a literal type name, with checkAndGetType validating it.
		return LiteralType.checkAndGetType(outputType);
	}

	/**
	 * Retrieve the stream of measures from the pivot description, provided copper calculations were not
	 * yet processed.
	 *
	 * @param pivotDescription the cube description
	 * @return the stream of measures
	 */
	public static Stream<IMeasureMemberDescription> retrieveMeasuresFromCubeDescription(
			final IActivePivotDescription pivotDescription) {
		// Copper calculations must already be processed, which is signalled by a null value here;
		// otherwise the measures they define would be absent from the stream.
		if (pivotDescription.getCopperCalculations() != null) {
			throw new IllegalStateException(
					"Cannot retrieve the measures from the cube description using this method if the copper measures have not yet been processed.");
		}
		final Stream<IMeasureMemberDescription> measures =
				pivotDescription.getMeasuresDescription().getValues().stream();
		final Stream<IJoinMeasureDescription> joinMeasuresDescription =
				pivotDescription.getAggregationProcedures().stream()
						.flatMap(pd -> pd.getJoinMeasures().stream());
		// Cube measures come first, then the join measures of every aggregation procedure.
		return Stream.concat(measures, joinMeasuresDescription);
	}
}
