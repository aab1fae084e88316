/*
 * Builds a cube's multi-version dimensions from its pivot description: a measure dimension first,
 * then one axis dimension for each axis dimension description. Each hierarchy's metadata comes
 * from cubeInfo, and each non-ALL level gets a writable dictionary from the dictionary provider.
 * Hierarchies are created through Registry plugin factories; analysis hierarchies may also receive
 * the selection session and database and are then initialised. Measure members are typed from the
 * cube streamed view's dictionarized record format and registry aggregation functions. Join
 * measures are typed from the current database schema. The session-dependent paths need a non-null
 * selection session.
 */
package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.AxisDimensionBase;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.MultiVersionAxisDimension;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl.MeasureDimensionBase;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl.MultiVersionMeasureDimension;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.JoinAggregatedMeasure;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasureHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MultiVersionMeasureHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.LevelDomainDictionaryKey;
import com.ixdaro.activepivot.core.impl.internal.impl.ADimensionsFactory;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.AnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAdvancedAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasuresDescription;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.copper.ITypedValuesSupplier;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAdvancedAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.store.IActivePivotSchemaSelectionSessionAware;
import com.ixdaro.database.api.IDatabaseAware;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordFormat;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Factory of dimensions creating dimensions from their descriptions.
 *
 */
public final class DimensionsFactory extends ADimensionsFactory {

	/** Session */
	@Nullable
	private final IPivotSelectionSession selectionSession;


	/**
	 * Supplies the dictionary for each non-ALL level, keyed by LevelDomainDictionaryKey; if a
	 * dictionary is absent, hierarchy creation fails with IllegalStateException("Missing
	 * dictionary").
	 */
	private final IDomainDictionaryProvider dictionaryProvider;

	/**
	 * Constructor.
	 * 
	 * @param pivotId     The identifier of the pivot for which dimensions are created.
	 * @param description The description of the pivot from which the dimensions are created.
	 * @param session     The schema session that allows to create missing measures. This parameter
	 *                        can be null if the pivot is not created on top of a pivot schema.
	 */
	public DimensionsFactory(String pivotId,
			IActivePivotDescription description,
			@Nullable final IPivotSelectionSession session,
			IDomainDictionaryProvider dictionaryProvider,
			CubeInfo cubeInfo) {
		// The base class keeps the description and cubeInfo that the methods below read as fields.
		super(pivotId, description, cubeInfo);
		// This is stored as given, even when null, so any later call that dereferences it needs a
		// pivot built on a schema.
		this.selectionSession = session;
		this.dictionaryProvider = dictionaryProvider;
	}

	/**
	 * The measure dimension is added before the loop, so it always sits at index 0 and the axis
	 * dimensions follow in the description's order.
	 */
	@Override
	public List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> createDimensions(
			IEpoch initialEpoch) {
		final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions =
				new ArrayList<>();

		// Measures
		mvDimensions.add(createMeasureDimension(initialEpoch));
		// Axis
		for (final IAxisDimensionDescription dimDesc : description.getAxisDimensions().getValues()) {
			mvDimensions.add(createAxisDimension(dimDesc, initialEpoch));
		}
		return mvDimensions;
	}

	/**
	 * Create an {@link MultiVersionAxisDimension} from a {@link IAxisDimensionDescription}.
	 *
	 * @param dimensionDescription The axis dimension description
	 * @param initialEpoch         The initial epoch for the dimension
	 * @return The {@link MultiVersionAxisDimension}
	 */
	public MultiVersionAxisDimension createAxisDimension(IAxisDimensionDescription dimensionDescription,
			IEpoch initialEpoch) {
		// Hierarchies keep the description's order, which the default hierarchy index passed below
		// refers to.
		final List<IMultiVersionAxisHierarchy> hierarchies = new ArrayList<>();
		for (final IHierarchyDescription hierDesc : dimensionDescription.getHierarchies()) {
			hierarchies.add(createHierarchy(dimensionDescription.getName(), hierDesc));
		}

		// Only the name identifies the dimension, so cubeInfo must already hold a dimension with
		// that name.
		final DimensionIdentifier identifier = new DimensionIdentifier(dimensionDescription.getName());
		AxisDimensionBase dimensionBase = new AxisDimensionBase(
				this.cubeInfo.getCubeId(),
				this.cubeInfo.getDimension(identifier),
				hierarchies,
				dimensionDescription.getDefaultHierarchyIndex());
		// Every hierarchy and the dimension start at the same initial epoch.
		return new MultiVersionAxisDimension(dimensionBase, initialEpoch);

	}

	/**
	 * Create a multi version axis hierarchy based on a {@link IHierarchyDescription}.
	 *
	 * @param dimension The name of the dimension owning the hierarchy
	 * @param hierarchyDescription The description of the hierarchy
	 * @return The instantiated multi version axis hierarchy
	 */
	public IMultiVersionAxisHierarchy createHierarchy(String dimension,
			IHierarchyDescription hierarchyDescription) {
		// Only IxdaRoRuntimeException is rewrapped with the hierarchy name; IllegalStateException
		// for a missing dictionary and ClassCastException propagate unchanged.
		try {
			IHierarchyInfo hierarchyInfo = this.cubeInfo
					.getHierarchy(new HierarchyIdentifier(dimension, hierarchyDescription.getName()));

			// If the hierarchy is an Analysis Hierarchy, the hierarchy creation is different
			if (hierarchyDescription.isAnalysisHierarchyDescription()) {

				// This cast requires cubeInfo to hold an AnalysisHierarchyInfo for every analysis
				// hierarchy description, or it throws ClassCastException.
				return createAnalysisHierarchy((IAnalysisHierarchyDescription) hierarchyDescription,
						(AnalysisHierarchyInfo) hierarchyInfo);

			} else {
				return createAxisHierarchy(hierarchyInfo);
			}
		} catch (final IxdaRoRuntimeException e) {
			throw new IxdaRoRuntimeException(
					"The creation of the hierarchy " + hierarchyDescription.getName() + " failed.",
					e);
		}
	}

	private IMultiVersionAxisHierarchy createAxisHierarchy(IHierarchyInfo hierarchyInfo) {

		// Slot i of the dictionary array matches position i in this level list.
		List<ILevelInfo> levels = this.cubeInfo.getLevels(hierarchyInfo.getIdentifier());

		// Slots for ALL levels stay null because those levels get no dictionary.
		@SuppressWarnings("unchecked")
		IWritableDictionary<Object>[] dictionaries = new IWritableDictionary[levels.size()];

		for (int i = 0; i < levels.size(); i++) {
			ILevelInfo levelInfo = levels.get(i);

			// The ALL level is skipped, so a hierarchy made only of an ALL level gets an array of
			// nulls.
			if (levelInfo.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
				dictionaries[i] = (IWritableDictionary<Object>) dictionaryProvider
						.getDictionary(LevelDomainDictionaryKey.of(levels.get(i).getIdentifier()))
						.orElseThrow(
								() -> new IllegalStateException("Missing dictionary"));
			}
		}


		// Plain axis hierarchies always use the "Axis" plugin, with no key taken from the
		// description.
		IFactoryValue<IMultiVersionHierarchy> factoryValue = Registry.getExtendedPluginValue(IMultiVersionHierarchy.class, "Axis");
		return (IMultiVersionAxisHierarchy) factoryValue.create(hierarchyInfo, levels, dictionaries);
	}

	private IMultiVersionAxisHierarchy createAnalysisHierarchy(
			IAnalysisHierarchyDescription description,
			IAnalysisHierarchyInfo hierarchyInfo) {

		// Unlike the plain axis path, dictionaries here are stored by level ordinal, so each
		// ordinal must lie between 0 and levelInfos.size() - 1.
		List<ILevelInfo> levelInfos = this.cubeInfo.getLevels(hierarchyInfo.getIdentifier());

		@SuppressWarnings("unchecked")
		IWritableDictionary<Object>[] dictionaries = new IWritableDictionary[levelInfos.size()];

		// Create the dictionaries for the levels
		for (final ILevelInfo level : levelInfos) {

			final var classType = level.getClassificationType();
			if (classType == ILevelInfo.ClassificationType.ALL) {
				continue;
			}

			@SuppressWarnings("unchecked")
			IWritableDictionary<Object> dico = (IWritableDictionary<Object>) dictionaryProvider
					.getDictionary(LevelDomainDictionaryKey.of(level.getIdentifier()))
					.orElseThrow(() -> new IllegalStateException("Missing dictionary"));
			// Store the dictionary of the level
			dictionaries[level.getOrdinal()] = dico;

			// Only NO_CLASSIFICATION levels get a default member registered before the hierarchy
			// exists. For example, with no properties or no "memberSupplier", the type is
			// TYPE_OBJECT and its global default value is mapped.
			if (classType == ILevelInfo.ClassificationType.NO_CLASSIFICATION) {
				final int type;
				// A null property map and a missing "memberSupplier" entry both fall back to
				// TYPE_OBJECT. A value that is not an ITypedValuesSupplier throws
				// ClassCastException.
				if (description.getProperties() != null
						&& description.getProperties().get("memberSupplier") != null) {
					type = ((ITypedValuesSupplier) description.getProperties()
							.get("memberSupplier")).getOutputType();
				} else {
					type = Types.TYPE_OBJECT;
				}

				// Register the default value in the dictionary
				final Object defaultVal = TypeValues.getGlobalDefaultValue(type);
				// The dictionary is filled before the hierarchy is built, so the hierarchy
				// receives it already holding the default value.
				dico.map(defaultVal);
			}

		}

		// Build the hierarchy

		final IMultiVersionHierarchy hierarchy = buildAnalysisHierarchyFromRegistry(
				description.getPluginKey(), hierarchyInfo, levelInfos, dictionaries);

		// Perform few initialization steps
		if (hierarchy instanceof IActivePivotSchemaSelectionSessionAware) {
			((IActivePivotSchemaSelectionSessionAware) hierarchy)
					.setSelectionSession(this.selectionSession);
		}

		// This needs a non-null selection session, because the database is read from it without a
		// check. init() below runs only after both injections.
		if (hierarchy instanceof IDatabaseAware) {
			((IDatabaseAware) hierarchy).setDatabase(selectionSession.getDatabase());
		}

		if (hierarchy instanceof IAnalysisHierarchy) {
			((IAnalysisHierarchy) hierarchy).init();
		}

		// Whichever plugin built it, the result must implement IMultiVersionAxisHierarchy, or this
		// cast fails.
		return (IMultiVersionAxisHierarchy) hierarchy;
	}


	/**
	 * The key "Axis" selects the IMultiVersionHierarchy plugin, and any other key selects an
	 * IAnalysisHierarchy plugin whose result is cast. A null key throws NullPointerException at
	 * equals.
	 */
	@SuppressWarnings("unchecked")
	private static IMultiVersionHierarchy buildAnalysisHierarchyFromRegistry(
			String pluginKey,
			IHierarchyInfo axisHierarchyInfo,
			List<ILevelInfo> levelInfos,
			IWritableDictionary<Object>[] levelDictionaries) {

		if (pluginKey.equals("Axis")) {
			IFactoryValue<IMultiVersionHierarchy> factoryValue = Registry.getExtendedPluginValue(
					IMultiVersionHierarchy.class,
					pluginKey);
			return factoryValue.create(
					axisHierarchyInfo,
					levelInfos,
					levelDictionaries);
		} else {
			IFactoryValue<IAnalysisHierarchy> factoryValue = Registry.getExtendedPluginValue(
					IAnalysisHierarchy.class,
					pluginKey);
			return (IMultiVersionHierarchy) factoryValue.create(
					axisHierarchyInfo,
					levelInfos,
					levelDictionaries);
		}

	}

	/**
	 * The resulting order is: plain aggregated measures, then advanced ones, then the base class's
	 * members. Checked IxdaRoException from either loop is rethrown as IxdaRoRuntimeException.
	 */
	@Override
	protected List<IMeasureMember> createMeasureMembers(IMeasuresDescription measureDesc) {
		// The streamed view is read from the selection session, so measure creation requires that
		// session.
		IStreamedView factStreamedView = this.selectionSession.getCubeStreamedView();
		final List<IMeasureMember> measureMembers = new ArrayList<>();
		try {
			for (IAggregatedMeasureDescription desc : measureDesc.getAggregatedMeasuresDescription()) {
				measureMembers.add(toMeasureMember(desc, factStreamedView));
			}
			for (IAdvancedAggregatedMeasureDescription desc : measureDesc.getAdvancedAggregatedMeasuresDescription()) {
				measureMembers.add(toMeasureMember(desc, factStreamedView));
			}
		} catch (IxdaRoException e) {
			throw new IxdaRoRuntimeException(e);
		}
		measureMembers.addAll(super.createMeasureMembers(measureDesc));
		return measureMembers;
	}

	private IMeasureMember toMeasureMember(IAggregatedMeasureDescription desc,
			IStreamedView factStreamedView)
			throws IxdaRoException {
		final String fieldName = desc.getFieldName();
		// as the stream comes from a query, all fields are dictionarized
		IRecordFormat streamFormat = factStreamedView
				.getQueryResultFormat()
				.getDictionarizedRecordFormat();
		// A negative index means the field is absent. For example, a field "pnl" missing from the
		// format gives -1, and the exception lists the format's field names.
		final int fieldPosition = streamFormat.getFieldIndex(fieldName);
		if (fieldPosition < 0) {
			// wrong path
			throw new IxdaRoException(
					"The measure {0} can not find its property {1} from the owning schema. The schema fields are: {2}",
					desc.getName(),
					desc.getFieldName(),
					streamFormat.getFieldNames());
		}

		// The preprocessed aggregation key is looked up in the IGenericAggregationFunction plugin,
		// and the result is cast to the single-source IAggregationFunction.
		final String aggregationFunctionKey = desc.getPreProcessedAggregation();

		final IAggregationFunction aggregationFunction = (IAggregationFunction) Registry
				.getPlugin(IGenericAggregationFunction.class)
				.valueOf(aggregationFunctionKey);

		if (aggregationFunction == null) {
			throw new AgentException(
					"ERROR on measure {0}: the aggregation function {1} is not defined in the Registry.",
					desc.getName(),
					aggregationFunctionKey);
		}

		// The query format reports dictionarized types, so the measure is given the underlying
		// data type instead.
		final int fieldDataType = Types.undictionarize(streamFormat.getType(fieldPosition));

		// The measure's output type is derived by the function from a one-element array of source
		// types.
		final int measureAggregatedType = aggregationFunction.getAggregatedType(
				new int[] { fieldDataType });

		final IAggregatedMeasure measure = IAggregatedMeasure.create(
				fieldName,
				new int[] { fieldDataType },
				desc.getName(),
				measureAggregatedType,
				aggregationFunction,
				desc.getFolder(),
				desc.getFormatter(),
				desc.getGroup(),
				desc.isVisible());

		// Description properties are attached after creation, so create does not see them.
		measure.setProperties(desc.getProperties());

		return measure;
	}

	private IMeasureMember toMeasureMember(IAdvancedAggregatedMeasureDescription desc,
			IStreamedView factStreamedView)
			throws IxdaRoException {

		final String[] aggregationSources = desc.getFieldNames();

		// as the stream comes from a query, all fields are dictionarized
		IRecordFormat streamFormat = factStreamedView
				.getQueryResultFormat()
				.getDictionarizedRecordFormat();

		// Source types are resolved in the order of the field names and undictionarized one by
		// one. For example, two fields give a two-element type array in the same order.
		int[] aggregateSourceTypes = Arrays
				.stream(aggregationSources)
				.mapToInt(sourceName -> streamFormat.getType(streamFormat.getFieldIndex(sourceName)))
				.map(Types::undictionarize)
				.toArray();

		String aggregationFunctionKey = desc.getPreProcessedAggregation();
		IMultiSourceAggregationFunction aggregationFunction = (IMultiSourceAggregationFunction) Registry
				.getPlugin(IGenericAggregationFunction.class)
				.valueOf(aggregationFunctionKey);

		if (aggregationFunction == null) {
			throw new AgentException(
					"ERROR on measure {0}: the aggregation function {1} is not defined in the Registry.",
					desc.getName(),
					aggregationFunctionKey);
		}

		// Here the output type comes from the static retrieveType on the key and all source types,
		// not from the function instance.
		int measureDataType = IMultiSourceAggregationFunction
				.retrieveType(aggregationFunctionKey, aggregateSourceTypes);

		final IAdvancedAggregatedMeasure measure = IAdvancedAggregatedMeasure.create(
				desc.getFieldNames(),
				aggregateSourceTypes,
				desc.getName(),
				measureDataType,
				aggregationFunction,
				desc.getFolder(),
				desc.getFormatter(),
				desc.getGroup(),
				desc.isVisible());

		measure.setProperties(desc.getProperties());

		return measure;
	}

	/**
	 * Join measures of every aggregation procedure are flattened in procedure order. Stream.toList
	 * returns an unmodifiable list.
	 */
	@Override
	protected List<IMeasureMember> createOtherMeasures() {
		return this.description
				.getAggregationProcedures()
				.stream()
				.flatMap(procedure -> procedure.getJoinMeasures().stream())
				.<IMeasureMember>map(this::createJoinMeasure)
				.toList();
	}

	private IJoinMeasure createJoinMeasure(IJoinMeasureDescription measureDescription) {
		// The schema is read from the session's internal database at each call, so types reflect
		// the schema current at that moment.
		final IDatabaseSchema resolver = this.selectionSession.getInternalDatabase().getCurrentSchema();
		final IDataTableField field =
				resolver.getField(new ReachableField(
						measureDescription.getStore(),
						measureDescription.getFieldPath()));
		// The field's undictionarized type is made nullable before it is used both as the source
		// type and as input to the aggregated type.
		final int type = Types.setNullable(field.getType().getUndictionarizedDataType());
		final int dataType = IGenericAggregationFunction
				.getFunction(measureDescription.getPreProcessedAggregation())
				.getAggregatedType(new int[] { type });
		return new JoinAggregatedMeasure(measureDescription, type, dataType);
	}

	/**
	 * The measure hierarchy uses cubeInfo's entry for IMeasureHierarchy.IDENTIFIER. Hierarchy and
	 * dimension share one epoch, and the dimension info is found through that identifier's
	 * dimension.
	 */
	@Override
	protected MultiVersionMeasureDimension createMeasureDimension(
			Collection<? extends IMeasureMember> members,
			IEpoch epoch) {
		final MeasureHierarchy mh = new MeasureHierarchy(this.cubeInfo.getHierarchy(
				IMeasureHierarchy.IDENTIFIER), members);
		final MultiVersionMeasureHierarchy mvh = new MultiVersionMeasureHierarchy(mh, epoch);

		final IDimensionInfo dimensionInfo = this.cubeInfo.getDimension(IMeasureHierarchy.IDENTIFIER.getDimension());
		final MeasureDimensionBase dimensionBase = new MeasureDimensionBase(dimensionInfo, mvh);
		return new MultiVersionMeasureDimension(dimensionBase, epoch);
	}
}
