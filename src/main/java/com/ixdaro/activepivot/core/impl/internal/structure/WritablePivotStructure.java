/*
 * Mutable view over a cube's live description: each change edits the
 * IActivePivotInstanceDescription in place and records a matching action, or an unsupported-change
 * message, in the inherited update plan through addAction and addUnsupportedAction. On an existing
 * cube (isNewCube false), changes that cannot be applied to a running cube are recorded as
 * unsupported instead of thrown, and the edit is still made to the description. Hierarchy levels
 * are bound to database fields, either through a hierarchy "storeName" plus level "fieldPath" or
 * through a selection alias. The schema updater then tightens those fields (no empty strings,
 * non-nullable, dictionarized), and the dictionary provider merges each level dictionary with its
 * field's dictionary. process() rebuilds the shared context values from default members and
 * procedures, and freeze() ends the editing phase by producing a PivotStructure.
 */
package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.impl.api.contextvalues.mdx.MdxContext;
import com.ixdaro.activepivot.core.impl.api.description.impl.AggregateProviderDefinition;
import com.ixdaro.activepivot.core.impl.api.description.impl.ContextValuesDescription;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.copper.agg.AJoinAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.LevelDomainDictionaryKey;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotContainer;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchemaBuilder;
import com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil;
import com.ixdaro.activepivot.core.impl.private_.structure.AWritablePivotStructure;
import com.ixdaro.activepivot.core.impl.private_.structure.action.AddDimensionAction;
import com.ixdaro.activepivot.core.impl.private_.structure.action.AddHierarchyAction;
import com.ixdaro.activepivot.core.impl.private_.structure.action.AddPartialProviderAction;
import com.ixdaro.activepivot.core.impl.private_.structure.action.RemovePartialProviderAction;
import com.ixdaro.activepivot.core.impl.private_.structure.action.UpdateClusterDefinitionAction;
import com.ixdaro.activepivot.core.impl.private_.structure.action.UpdateHierarchyMetaDataAction;
import com.ixdaro.activepivot.core.impl.private_.structure.action.UpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ICopperContextFactory;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IDimensionUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IHierarchyUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdatePlan;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.exceptions.service.ServiceException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.SneakyThrows;

/**
 * Mutable view of a {@link PivotStructure}.
 *
 */
public class WritablePivotStructure extends AWritablePivotStructure {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(WritablePivotStructure.class.getName());

	/** Just In time aggregate provider plugin key */
	private static final String JIT_PLUGIN_TYPE = "JUST_IN_TIME";

	/** The current description of the cube */
	private final IActivePivotInstanceDescription instanceDescription;

	/** Ongoing update association if any */
	private final IInternalDatabaseSchemaUpdater databaseSchemaUpdater;

	/** Current selection of the cube */
	private final ISelectionDescription selection;

	/**
	 * Constructor.
	 *
	 * @param plan                  Update plan to build
	 * @param selection             Current selection of the cube
	 * @param dictionaryProvider    The dictionary provider
	 * @param databaseSchemaUpdater Database schema updater
	 * @param instanceDescription   Current description of the cube
	 * @param isNewCube             Whether the cube does not exist already and is being created
	 */
	public WritablePivotStructure(
			@NonNull IPivotStructureUpdatePlan plan,
			@NonNull ISelectionDescription selection,
			@NonNull IApplicationDictionaryProvider dictionaryProvider,
			@NonNull IInternalDatabaseSchemaUpdater databaseSchemaUpdater,
			@NonNull IActivePivotInstanceDescription instanceDescription,
			boolean isNewCube) {
		// The base class keeps the pivot id, plan, dictionary provider and new-cube flag;
		// this.pivotId, this.plan-driven actions, this.dictionaryProvider and this.isNewCube used
		// below all come from this call.
		super(instanceDescription.getId(), plan, dictionaryProvider, isNewCube);

		this.instanceDescription = instanceDescription;
		this.databaseSchemaUpdater = databaseSchemaUpdater;
		this.selection = selection;
	}

	/**
	 * Sets the inherited frozen flag and wraps the same description object that every mutator has
	 * been editing; apart from process(), the public mutators here all start with ensureNotFrozen.
	 */
	public PivotStructure freeze() {
		this.frozen = true;
		return new PivotStructure(this.instanceDescription);
	}

	/**
	 * Returns the live description, not a snapshot, so later mutations through this structure are
	 * visible to holders of the returned object.
	 */
	public IActivePivotInstanceDescription toDescription() {
		return this.instanceDescription;
	}

	@Override
	@SneakyThrows
	public void addDimension(IAxisDimensionDescription originalDimension) {
		ensureNotFrozen();

		// The clone, not the caller's object, is what gets inserted into the description and
		// processed below.
		final IAxisDimensionDescription dim = originalDimension.clone();

		// Compatibility is checked for every hierarchy before the name check; on an existing cube
		// these checks only record unsupported actions, so they can be recorded even if the
		// ConflictException below is then thrown.
		for (IHierarchyDescription hier : dim.getHierarchies()) {
			// Check that we can add a new hierarchy
			checkCanAddNewHierarchy(hier);
		}

		final String dimName = dim.getName();
		// We check that there is no dimension with this name.
		final List<IAxisDimensionDescription> dimensions =
				getDescription().getAxisDimensions().getValues();
		// Names are compared exactly, so "Time" and "time" count as different dimensions.
		if (dimensions.stream()
				.map(IAxisDimensionDescription::getName)
				.anyMatch(dimName::equals)) {
			throw new ConflictException(
					String.format(
							"There is already a dimension with the name %s in cube %s",
							dimName,
							this.pivotId));
		} else {
			// The dimension is appended to the list returned by getValues(); the code relies on
			// that list being the description's own storage.
			dimensions.add(dim);
		}

		// Runs only after insertion, so each hierarchy gets its level dictionaries and default
		// members once the dimension is part of the description.
		dim.getHierarchies().forEach(hierarchy -> process(dimName, hierarchy));
		// The action is recorded last, so a dimension rejected by an exception above leaves no
		// action in the plan.
		addAction(
				new AddDimensionAction(
						this.pivotId,
						new DimensionIdentifier(dimName)));
	}

	@Override
	public IDimensionUpdater getDimensionUpdater(DimensionIdentifier id) {
		ensureNotFrozen();
		final IAxisDimensionDescription dimensionDescription = this.getDimensionDescription(id.getName());
		// Every change made through the returned updater goes through this acceptor: the change is
		// applied first, then on an existing cube it is also flagged as unsupported, so the
		// description and the plan stay in step.
		final Consumer<Runnable> changeAcceptor = changeAction -> {
			this.ensureNotFrozen();
			// Perform change action
			changeAction.run();
			// For a cube still being created, changing a dimension is allowed and records no
			// action here.
			if (!this.isNewCube) {
				// Mark as unsupported
				this.addUnsupportedAction(
						String.format("Cannot change an existing dimension [%s]", id.getName()));
			}
		};
		// Create and return the new dimension updater
		return new DimensionUpdater(id, dimensionDescription, changeAcceptor);
	}

	@Override
	@SneakyThrows
	public void addHierarchy(String dimensionName, IHierarchyDescription hierarchy) {
		// Order of steps: find the dimension, reject a duplicate name, check compatibility, reject
		// a default hierarchy, insert, process, then record the action.
		ensureNotFrozen();

		final IHierarchyDescription hierarchyDescription = hierarchy.clone();
		final String hierarchyName = hierarchyDescription.getName();

		final IAxisDimensionDescription dimDesc = this.getDescription().getAxisDimensions().getValues()
				.stream()
				.filter(desc -> desc.getName().equals(dimensionName))
				.findAny()
				.orElseThrow(() -> new NotFoundException(
						String.format("Dimension %s was not found in cube %s", dimensionName, this.pivotId)));

		// Duplicate detection is by exact hierarchy name within the target dimension only; the
		// same name in another dimension is accepted.
		if (dimDesc.getHierarchies()
				.stream()
				.map(IHierarchyDescription::getName)
				.anyMatch(hierarchyName::equals)) {
			throw new ConflictException(
					String.format(
							"There is already a hierarchy %s in the dimension %s of the cube %s",
							hierarchyName,
							dimensionName,
							this.pivotId));
		}

		// On an existing cube this may record unsupported actions even if the default-hierarchy
		// check just below then throws.
		checkCanAddNewHierarchy(hierarchyDescription);

		// Applies to new cubes as well: a hierarchy flagged as default is always refused here,
		// whatever isNewCube is.
		if (hierarchyDescription.isDefaultHierarchy()) {
			throw new UnsupportedOperationException(
					"Cannot change the default hierarchy. isDefaultHierarchy must be false");
		}

		// Create and store the metadata for the added hierarchy.
		final HierarchyIdentifier hierarchyIdentifier =
				new HierarchyIdentifier(dimensionName, hierarchyName);
		// Inserted before process() so that the hierarchy is already part of the description when
		// its constraints and default members are applied.
		dimDesc.getHierarchies().add(hierarchyDescription);

		// Perform validation and post-processing that are specific to this hierarchy.
		process(dimensionName, hierarchyDescription);

		addAction(new AddHierarchyAction(this.pivotId, hierarchyIdentifier));
	}

	@Override
	public IHierarchyUpdater getHierarchyUpdater(HierarchyIdentifier id) {
		this.ensureNotFrozen();
		final IAxisDimensionDescription dimensionDescription = this.getDimensionDescription(id.getDimensionName());
		final IHierarchyDescription hierarchyDescription = this.getHierarchyDescription(
				dimensionDescription,
				id.getHierarchyName());
		// Called by the updater with whether its change is safe: true records a metadata update
		// action, false on an existing cube records an unsupported change, and false on a new cube
		// records nothing.
		final Consumer<Boolean> postChangeAction = isSafeToUpdate -> {
			if (Boolean.TRUE.equals(isSafeToUpdate)) {
				// Notify that the hierarchy metadata has been updated
				this.addAction(new UpdateHierarchyMetaDataAction(this.pivotId));
			} else if (!this.isNewCube) {
				// Mark as unsupported
				this.addUnsupportedAction(
						String.format("Cannot change an existing hierarchy [%s].[%s]",
								id.getDimensionName(),
								id.getHierarchyName()));
			}
		};
		// The updater receives ensureNotFrozen as a callback, so it can check the frozen state
		// itself before each change.
		return new HierarchyUpdater(
				id,
				hierarchyDescription,
				this::ensureNotFrozen,
				postChangeAction);
	}

	/**
	 * Linear search by exact name; throws NotFoundException when no dimension matches.
	 */
	private IAxisDimensionDescription getDimensionDescription(String dimensionName) {
		return this.getDescription().getAxisDimensions().getValues()
				.stream()
				.filter(desc -> desc.getName().equals(dimensionName))
				.findAny()
				.orElseThrow(() -> new NotFoundException(
						String.format("Dimension %s was not found in cube %s", dimensionName, this.pivotId)));
	}

	/**
	 * Searches only the given dimension; the error message names the hierarchy, the dimension and
	 * the cube for diagnosis.
	 */
	private IHierarchyDescription getHierarchyDescription(
			IAxisDimensionDescription dimensionDescription,
			String hierarchyName) {
		return dimensionDescription.getHierarchies()
				.stream()
				.filter(hierarchyDesc -> hierarchyDesc.getName().equals(hierarchyName))
				.findAny()
				.orElseThrow(() -> new NotFoundException(
						String.format("The hierarchy %s in the dimension %s of the cube %s does not exist.",
								hierarchyName,
								dimensionDescription.getName(),
								this.pivotId)));
	}

	/**
	 * Level names are matched exactly within the single given hierarchy; throws NotFoundException
	 * if absent.
	 */
	private IAxisLevelDescription getLevelDescription(IHierarchyDescription hierarchyDescriptions, String levelName) {
		return hierarchyDescriptions.getLevels().stream()
				.filter(levelDesc -> levelDesc.getLevelName().equals(levelName))
				.findAny()
				.orElseThrow(() -> new NotFoundException(String.format(
						"The level %s in the hierarchy %s of the cube %s does not exist.",
						levelName,
						hierarchyDescriptions.getName(),
						this.pivotId)));
	}

	@Override
	protected IInternalCopperContext createCopperContext() {
		// The Copper context is built from the current schema of the updater, so fields added or
		// altered by pending schema changes in this update are visible to Copper calculations.
		return Registry.getPlugin(ICopperContextFactory.class)
				.valueOf("Copper.Context.DataCube")
				.create(
						this.selection,
						this.databaseSchemaUpdater.getCurrentSchema(),
						this.getDescription(),
						this.instanceDescription.getClusterDefinition());
	}

	@Override
	protected IActivePivotDescription getDescription() {
		// Every description edit in this class goes through this object, which lives inside
		// instanceDescription.
		return this.instanceDescription.getActivePivotDescription();
	}

	/**
	 * Checks if a new hierarchy can be added. Marks the change as unsupported if it cannot be done
	 * safely on an existing cube.
	 *
	 * @param desc the hierarchy
	 */
	private void checkCanAddNewHierarchy(IHierarchyDescription desc) {
		// A cube being created can take any hierarchy, so no checks are needed.
		if (this.isNewCube) {
			return;
		}

		// A hierarchy without the AllMember is treated as slicing.
		final boolean isSlicing = !desc.isAllMembersEnabled();
		final IAggregateProviderDefinition providerDef = this.getDescription().getAggregateProvider();
		// A missing aggregate provider counts as just-in-time, so only an explicit provider with
		// another plugin key blocks the addition.
		final boolean isJit = providerDef == null || providerDef.getPluginKey().equals(
				JIT_PLUGIN_TYPE);
		// Example: an existing cube whose provider uses a non-JUST_IN_TIME key and has one partial
		// provider, given a hierarchy with AllMember disabled, gets both unsupported messages
		// recorded.
		final boolean hasPartials = providerDef != null && !providerDef.getPartialProviders().isEmpty();

		if (!isJit) {
			addUnsupportedAction(
					"Cannot add a new hierarchy when the global aggregate provider is not the JUST_IN_TIME");
		}
		if (hasPartials && isSlicing) {
			addUnsupportedAction("Cannot add a slicing hierarchy when there are partial aggregate providers");
		}
	}

	/**
	 * Constraints come first so the level dictionaries exist before the default members are merged
	 * into the shared MDX context.
	 */
	private void process(String dimensionName, IHierarchyDescription hier) {
		this.applyConstraints(dimensionName, hier);
		this.addDefaultMembersToMdxContext(dimensionName, hier);
	}

	@Override
	public void process() {
		// Recomputes everything derived from the description: level constraints, default members,
		// measure and procedure processing, shared contexts, then Copper calculations.
		final IActivePivotDescription description = this.getDescription();
		// The previous shared contexts are kept aside so they can be merged back after the
		// recomputation.
		final List<IContextValue> initialSharedContextValues =
				description.getSharedContexts().getValues();
		// reset the shared context values, they shall be recomputed by this structure
		description.setSharedContexts(new ContextValuesDescription(new ArrayList<>()));
		// Post process and validation of every hierarchy configured in the structure.
		description.getAxisDimensions().getValues().forEach(dim ->
				dim.getHierarchies().forEach(hier -> this.process(dim.getName(), hier))
		);

		// A description without default measures yields an empty array, which
		// addDefaultMembersToMdxContext then ignores.
		String[] defaultMeasures = Objects.requireNonNullElse(
				description.getMeasuresDescription().getDefaultMeasures(),
				new String[0]);
		// Measure names are quoted for MDX before being stored as default members of the measures
		// hierarchy.
		defaultMeasures = Stream.of(defaultMeasures)
				.map(MdxNamingUtil::quote)
				.toArray(String[]::new);
		this.addDefaultMembersToMdxContext(
				IMeasureHierarchy.IDENTIFIER,
				defaultMeasures);
		// Each measure is handed to the process overload that takes a measure description.
		description.getMeasuresDescription().getValues().forEach(this::process);

		// Join procedures here bind their levels to store fields through sameDictionary.
		description.getAggregationProcedures().forEach(this::process);

		// merge the shared context values of this structure, new and old
		final List<IContextValue> allValues = new ArrayList<>();
		// Recomputed values are added before the initial ones, so each interface is first given
		// its recomputed value and then the earlier one, through ContextUtils.addToContext.
		allValues.addAll(description.getSharedContexts().getValues());
		allValues.addAll(initialSharedContextValues);
		// Keyed by context interface, so at most one value per interface remains after the merge.
		final Map<Class<? extends IContextValue>, IContextValue> map = new HashMap<>();
		for (IContextValue contextValue : allValues) {
			final Class<? extends IContextValue> intf = contextValue.getContextInterface();
			ContextUtils.addToContext(intf, contextValue, map, map);
		}
		// The list order follows the HashMap, so it is not the order in which values were added.
		description.setSharedContexts(new ContextValuesDescription(new ArrayList<>(map.values())));

		// Runs last, after shared contexts are final and all level dictionaries exist.
		this.processCopperCalculations();
	}

	private void process(IAnalysisAggregationProcedureDescription procedure) {
		// Only procedures whose plugin key is a join key are handled; others need no dictionary
		// work here.
		if (AJoinAnalysisAggregationProcedure.JOIN_KEYS.contains(procedure.getPluginKey())) {
			// The "mapping" property is read as a set of level-to-field pairs, and "store" names
			// the store from which each field is reached.
			final Set<LevelToField> mapping = (Set<LevelToField>) procedure.getProperties().get("mapping");
			final String store = procedure.getProperties().getProperty("store");
			// Each mapped level is made to share its dictionary with the matching store field,
			// resolved from the given store.
			mapping.forEach(
					levelToField -> this.sameDictionary(
							levelToField.getLevel(),
							new ReachableField(store, levelToField.getField())));
		}

	}

	private void addDefaultMembersToMdxContext(String dimensionName, IHierarchyDescription hier) {
		// Builds the hierarchy identifier from the dimension name and the hierarchy's own name
		// before delegating.
		this.addDefaultMembersToMdxContext(
				new HierarchyIdentifier(dimensionName, hier.getName()),
				hier.getDefaultMembers());
	}

	private void addDefaultMembersToMdxContext(HierarchyIdentifier hierarchy, String[] defaultMembers) {
		// Null or empty default members leave the shared context unchanged.
		if (defaultMembers == null || defaultMembers.length == 0) {
			return;
		}
		final List<String> defaultValues = Arrays.asList(defaultMembers);
		final MdxContext newMdxContext = new MdxContext();
		// Example: defaults ["A"] for hierarchy (Dim, Hier) yield an MdxContext holding the single
		// entry (Dim, Hier) -> ["A"], which is then merged into the shared contexts.
		newMdxContext.setDefaultMembers(Map.of(hierarchy, defaultValues));
		super.mergeSharedContextValue(newMdxContext);
	}

	@Override
	protected boolean isInAggregateProvider(String measure) {
		// SPECIFIC TO THE APPLICATION
		// USES AGGREGATE PROVIDER
		// USES POST PROCESSORS
		if (this.isPostProcessor(measure)) {
			return false;
		}

		final IAggregateProviderDefinition fullDef = this.getDescription().getAggregateProvider();
		if (fullDef == null) {
			// No provider has been defined
			return false;
		}
		// Only partial providers are examined; a measure not picked by any partial provider
		// returns false even when a global provider exists.
		for (IPartialProviderDefinition partialDesc : fullDef.getPartialProviders()) {
			final Collection<String> measures = partialDesc.getMeasures();
			// Include mode: a null measure list means every measure is included, otherwise only
			// listed ones match.
			if (partialDesc.getIncludeMeasures()) {
				if (measures != null && !measures.contains(measure)) {
					continue;
				}
				return true;
			} else {
				// Exclude mode: a listed measure is skipped; with a null list no measure matches
				// in this mode. Example: one exclude provider listing m1 returns true for m2 and
				// false for m1.
				if (measures != null && !measures.contains(measure)) {
					return true;
				}
			}

		}
		return false;
	}

	private boolean isPostProcessor(String measure) {
		// SPECIFIC TO THE APPLICATION
		final List<IMeasureMemberDescription> measures =
				this.getDescription().getMeasuresDescription().getValues();
		// An unknown measure name gives null, and null fails the instanceof test, so it is not
		// reported as a post-processor.
		final IMeasureMemberDescription measureDescription = measures.stream()
				.filter(measureDesc -> measureDesc.getName().equals(measure))
				.findAny()
				.orElse(null);
		return measureDescription instanceof IPostProcessorDescription;
	}

	@Override
	protected Optional<ContentType> getType(IMeasureMemberDescription description) {
		// The type is resolved against the selection and the current schema of the updater; an
		// empty OptionalInt becomes an empty Optional.
		final OptionalInt type = MeasuresUtil.getType(
				description,
				this.selection,
				this.databaseSchemaUpdater.getCurrentSchema());
		return type.stream().mapToObj(ContentType::fromType).findAny();
	}

	@Override
	public void addAnalysisAggregationProcedure(IAnalysisAggregationProcedureDescription procedure) {
		ensureNotFrozen();
		final Collection<IAnalysisAggregationProcedureDescription> procedures =
				this.getDescription().getAggregationProcedures();
		// No duplicate check is made; the procedure is appended, processed for dictionary sharing,
		// then announced by an action.
		procedures.add(procedure);
		this.process(procedure);
		this.addAction(new UpdateMeasuresAndProceduresAction(this.pivotId));
	}

	@Override
	public void replaceProcedure(
			IAnalysisAggregationProcedureDescription previousDesc,
			IAnalysisAggregationProcedureDescription newDesc) {
		ensureNotFrozen();
		// A null handled set on the previous procedure skips this check, while a null set on the
		// new one counts as empty. Example: previous {A, B} and new {A} throws.
		if (previousDesc.getHandledHierarchies() != null
				&& !Objects.requireNonNullElse(newDesc.getHandledHierarchies(), Set.of())
				.containsAll(previousDesc.getHandledHierarchies())) {
			throw new UnsupportedOperationException(
					"The new procedure does not handle the hierarchies of the previous procedure");
		}
		// The new procedure must keep every join measure of the previous one.
		if (!newDesc.getJoinMeasures().containsAll(previousDesc.getJoinMeasures())) {
			throw new UnsupportedOperationException(
					"The new procedure does not handle the join measures of the previous procedure");
		}
		final Collection<IAnalysisAggregationProcedureDescription> procedures =
				this.getDescription().getAggregationProcedures();
		// Removal uses equals on the previous description; both compatibility checks run before
		// this lookup.
		if (!procedures.remove(previousDesc)) {
			throw new NotFoundException(previousDesc.toString());
		}
		procedures.add(newDesc);
		// Only the new procedure is processed; dictionary merges made for the previous one are not
		// undone here.
		this.process(newDesc);
		this.addAction(new UpdateMeasuresAndProceduresAction(this.pivotId));
	}

	private void applyConstraints(String dimensionName, IHierarchyDescription hierarchy) {
		final HierarchyIdentifier hId = new HierarchyIdentifier(dimensionName, hierarchy.getName());

		// A hierarchy-level "storeName" property takes precedence over selection fields for all
		// its levels.
		final String storeName =
				PropertiesUtil.getStringProperty(hierarchy.getProperties(), "storeName");

		for (IAxisLevelDescription level : hierarchy.getLevels()) {

			final LevelIdentifier levelId = hId.level(level.getLevelName());
			if (storeName != null) {
				final FieldPath fieldPath =
						PropertiesUtil.getProperty(level.getProperties(), "fieldPath");
				// Each level then reads its own "fieldPath" property, resolved from that store.
				this.applyLevelConstraints(new ReachableField(storeName, fieldPath), levelId);
			} else if (level.getSelectionField() != null) {
				try {
					// The level is mapped through a selection alias, resolved from the selection's
					// base store.
					final ReachableField field = this.getReachableField(level.getSelectionField());
					this.applyLevelConstraints(field, levelId);
				} catch (RuntimeException e) {
					// Failures are rewrapped with the level identifier so the error says which
					// level was misconfigured.
					throw ServiceException.wrap(e, levelId.toString());
				}
			} else {
				// The level is not mapped to a database field: it gets its own dictionary
				this.createLevelDictionary(levelId, StandardTypes.OBJECT);
			}
		}
	}

	private ReachableField getReachableField(String selectionField) {
		final ISelectionDescription desc = this.selection;
		// The alias must match exactly; the error lists the available selection fields.
		final FieldPath fieldPath = desc
				.getFields()
				.stream()
				.filter(f -> Objects.equals(f.getAlias(), selectionField))
				.findAny()
				.orElseThrow(() -> new NotFoundException(
						"The following alias was not found in the selection: "
								+ selectionField
								+ " available fields are: "
								+ desc.getFields()
				))
				.getFieldPath();

		// Paths from selection aliases are always resolved from the selection's base store.
		return new ReachableField(desc.getBaseStore(), fieldPath);
	}

	private void applyLevelConstraints(ReachableField field, LevelIdentifier levelId) {
		// With no schema updater there is no field to constrain, and no dictionary is created for
		// the level.
		if (this.hasNoDatabase()) {
			return;
		}
		// the table of the level is mapped to a field of the datastore
		final IDatabaseSchema schema = this.databaseSchemaUpdater.getCurrentSchema();
		// The join path from the base store leads to the table that actually holds the field.
		final IDataTable table = schema.getTable(
				field.getBaseStore(),
				field.getJoinPath());

		final IDataTableField dataField = table.getField(field.getFieldName());
		final StoreField storeField =
				new StoreField(table.getName(), field.getFieldName());

		final IFieldType fieldType = dataField.getType();

		// Array-typed fields cannot back a level and fail the configuration.
		if (fieldType.isArray()) {
			throw new ConfigurationException(
					"The field "
							+ storeField
							+ " is of type Vector and intended to be used as level.",
					"Vector fields are not allowed. Please use List " + "as a substitute.");
		} else {
			// A type that allows empty strings is made to reject them; in that branch the field is
			// not also made non-nullable here.
			if (fieldType.supportEmptyString()) {
				this.databaseSchemaUpdater.rejectEmptyString(storeField);

				LOGGER.fine(() -> "The field "
						+ storeField
						+ " supports empty String. The configuration has been overridden to reject "
						+ "empty String.");
			} else if (fieldType.isNullable()) {
				// The Optional.empty() argument passes no extra value to makeFieldNonNullable.
				this.databaseSchemaUpdater.makeFieldNonNullable(
						storeField,
						Optional.empty());
			}
			// The log line depends only on the original type, so it is written for any nullable
			// field, whichever branch above was taken.
			if (fieldType.isNullable()) {
				LOGGER.info(() -> "The field "
						+ storeField
						+ " is nullable. The configuration has been overridden to enforce a non-nullable "
						+ "field.");
			}
		}

		// the field is dictionarized to be used as a level
		this.databaseSchemaUpdater.dictionarizeField(storeField);

		// the dictionary of the store is merged with the dictionary of the level
		// this will enforce that both fields will use the same dictionary at storage
		final IApplicationDictionaryProvider.GlobalDictionaryKey gk1 = this.databaseSchemaUpdater.getDictionaryKey(
				storeField);
		// The level dictionary takes the nullable form of the field type, and merging it with the
		// field's dictionary makes both store the same values.
		final IApplicationDictionaryProvider.GlobalDictionaryKey gk2 =
				this.createLevelDictionary(levelId, FieldType.setNullable(fieldType));
		this.dictionaryProvider.getOrCreateTransaction().mergeDictionaries(gk1, gk2);
	}

	private IApplicationDictionaryProvider.GlobalDictionaryKey createLevelDictionary(
			LevelIdentifier levelId,
			IFieldType fieldType) {
		// Create a dictionary for this level
		final IApplicationDictionaryProvider.GlobalDictionaryKey key = this.getDictionaryKey(levelId);
		// The new dictionary is registered in the transaction under the cube's domain and the
		// level's key, and the key is returned so callers can merge it.
		this.dictionaryProvider
				.getOrCreateTransaction()
				.newDictionary(key.getDomainKey(), key.getDictionaryKey(), fieldType);
		return key;
	}

	private IApplicationDictionaryProvider.GlobalDictionaryKey editLevelDictionary(
			LevelIdentifier levelId,
			IFieldType fieldType) {
		// edit the dictionary to a specific format
		final IApplicationDictionaryProvider.GlobalDictionaryKey key = this.getDictionaryKey(levelId);
		// Reconfigures the level's existing dictionary with the given type; used when the level
		// has no database field of its own.
		this.dictionaryProvider
				.getOrCreateTransaction()
				.editDictionary(
						key.getDomainKey(),
						key.getDictionaryKey(),
						new DictionaryConfiguration(fieldType, null));
		return key;
	}

	private IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(LevelIdentifier level) {
		// One domain per cube, named from the pivot id, holds the dictionaries of all its levels.
		final IDomainKey pivotDictionary = this.dictionaryProvider
				.getOrCreateDictionaryDomain(ActivePivotSchemaBuilder.buildPivotDomainName(this.pivotId))
				.getDomainKey();

		// The same level identifier always yields the same key, so creation, editing and merging
		// all reach one dictionary.
		final IApplicationDictionaryProvider.IDomainDictionaryKey levelKey = LevelDomainDictionaryKey.of(
				level);

		return new IApplicationDictionaryProvider.GlobalDictionaryKey(pivotDictionary, levelKey);
	}

	@Override
	public void sameDictionary(LevelIdentifier level, ReachableField field) {
		this.ensureNotFrozen();
		if (this.hasNoDatabase()) {
			return;
		}
		final IDatabaseSchema schema = this.databaseSchemaUpdater.getCurrentSchema();
		// Resolves the table at the end of the join path so the field can be named by its actual
		// store.
		final IDataTable table = schema.getTable(
				field.getBaseStore(),
				field.getJoinPath());
		this.sameDictionary(level, new StoreField(table.getName(), field.getFieldName()));
	}

	@Override
	public void sameDictionary(LevelIdentifier level, StoreField field) {
		this.ensureNotFrozen();

		if (this.hasNoDatabase()) {
			return;
		}

		// Two cases: a level backed by a database field shares that field's dictionary, while an
		// unbacked level has its own dictionary retyped and merged.
		final IDatabaseSchema schema = this.databaseSchemaUpdater.getCurrentSchema();
		final ReachableField reachableField = this.retrieveDatabaseField(level).orElse(null);
		final StoreField levelField;
		final IApplicationDictionaryProvider.GlobalDictionaryKey levelDicKey;
		if (reachableField != null) {
			// The schema updater makes the given field share the dictionary of the level's own
			// field; the level's dictionary key is then that field's key.
			this.databaseSchemaUpdater.useSameDictionary(field, reachableField);
			final String store = schema.getTable(
					reachableField.getBaseStore(),
					reachableField.getJoinPath()).getName();
			levelField = new StoreField(store, reachableField.getFieldName());
			levelDicKey = this.databaseSchemaUpdater.getDictionaryKey(levelField);
		} else {
			// No backing field, so the later check does not look for other store fields.
			levelField = null;
			final IFieldType type = schema.getField(field).getType();

			// merge dictionary of this field to the calculated dictionary
			final IApplicationDictionaryProvider.GlobalDictionaryKey gk1 =
					this.databaseSchemaUpdater.getDictionaryKey(field);
			// The level dictionary takes the nullable form of the field's type before the two
			// dictionaries are merged.
			levelDicKey = this.editLevelDictionary(level, FieldType.setNullable(type));
			this.databaseSchemaUpdater.dictionarizeField(field);
			this.dictionaryProvider.getOrCreateTransaction().mergeDictionaries(gk1, levelDicKey);
		}

		final IDictionaryProviderTransaction dictTransaction =
				this.dictionaryProvider.getOrCreateTransaction();
		// Checked after the change so the transaction already reflects it; for a new cube nothing
		// is recorded either way.
		if (!this.canChangeLevelDictionary(level, dictTransaction, levelDicKey, levelField)
				&& !this.isNewCube) {
			// Mark as unsupported
			this.addUnsupportedAction(String.format(
					"Cannot change the dictionary of an existing level: %s " + "of cube %s",
					level,
					this.pivotId));
		}
	}

	private boolean canChangeLevelDictionary(
			LevelIdentifier level,
			IDictionaryProviderTransaction dictTransaction,
			IApplicationDictionaryProvider.GlobalDictionaryKey levelDicKey,
			StoreField levelField) {
		// Returns false when the level's own dictionary, any other level dictionary sharing it, or
		// any other store field sharing it has changed in this transaction.
		if (dictTransaction.hasChanged(levelDicKey)) {
			// The dictionary of this level has been impacted
			return false;
		} else {
			// The dictionary of another level might have changed if one of the levels was
			// merged with its dictionary
			for (IAxisDimensionDescription dimension : this.getDescription()
					.getAxisDimensions()
					.getValues()) {
				for (IHierarchyDescription hierarchy : dimension.getHierarchies()) {
					for (IAxisLevelDescription levelDesc : hierarchy.getLevels()) {
						final LevelIdentifier levelIdentifier =
								new LevelIdentifier(
										dimension.getName(),
										hierarchy.getName(),
										levelDesc.getLevelName());
						// The level itself is skipped because its own dictionary was tested just
						// above.
						if (!levelIdentifier.equals(level)) {
							final IApplicationDictionaryProvider.GlobalDictionaryKey dicKey =
									getDictionaryKey(levelIdentifier);
							// A level counts only if it shares the same dictionary and that
							// dictionary changed; an unrelated level that changed does not matter.
							final boolean changed = dictTransaction.hasSameDictionary(dicKey, levelDicKey)
									&& dictTransaction.hasChanged(dicKey);
							if (changed) {
								return false;
							}
						}
					}
				}
			}

			// Only a level backed by a store field needs the wider scan across all tables.
			if (levelField != null) {
				return this.isSharingDictionaryWithField(levelField, dictTransaction, levelDicKey);
			} else {
				return true;
			}
		}
	}

	private boolean isSharingDictionaryWithField(
			StoreField levelField,
			IDictionaryProviderTransaction dictTransaction,
			IApplicationDictionaryProvider.GlobalDictionaryKey levelDicKey) {

		// Scans every field of every table in the current schema.
		for (final IDataTable table : this.databaseSchemaUpdater.getCurrentSchema().getTables()) {
			for (final IDataTableField tableField : table.getFields()) {
				if (table.getName().equals(levelField.getStore())
						&& tableField.getName().equals(levelField.getName())) {
					// We don't want to compare our target field to itself in this case since it's not
					// interesting here to know if we have been using a dictionary for ourself
					continue;
				}

				final IApplicationDictionaryProvider.GlobalDictionaryKey key = this.databaseSchemaUpdater.getDictionaryKey(
						new StoreField(table.getName(), tableField.getName()));

				// Fields without a dictionary are ignored; a field sharing the level's dictionary
				// that changed makes the change unsafe.
				if (this.dictionaryProvider.getDictionary(key).isPresent()
						&& dictTransaction.hasSameDictionary(key, levelDicKey)
						&& dictTransaction.hasChanged(key)) {
					return false;
				}

			}
		}
		return true;
	}

	@Override
	public void updateClusterDefinition(IClusterDefinition clusterDefinition) {
		this.ensureNotFrozen();

		// Null is accepted and means no distribution; any non-null definition must be a data
		// cluster definition.
		if (clusterDefinition != null && !(clusterDefinition instanceof IDataClusterDefinition)) {
			throw new BadArgumentException("Expected data cluster definition");
		}
		final IDataClusterDefinition dataClusterDefinition = (IDataClusterDefinition) clusterDefinition;

		// On an existing cube, only a cube already distributed can change its definition, and it
		// cannot be set to null.
		if (!this.isNewCube) {
			// Ensure that the cube has a definition to be able to update it
			if (!ActivePivotContainer.useDistribution(this.instanceDescription)) {
				this.addUnsupportedAction(
						"Can only update the definition of cubes that had one at startup: "
								+ this.instanceDescription.getId());
			} else if (dataClusterDefinition == null) {
				this.addUnsupportedAction("Can't disconnect the cube from the cluster");
			}
		}

		// Update the distribution
		this.instanceDescription.setClusterDefinition(dataClusterDefinition);
		this.addAction(new UpdateClusterDefinitionAction(this.pivotId));
	}

	@Override
	public void addPartialProvider(IPartialProviderDefinition providerDefinition) {
		this.ensureNotFrozen();

		// Names must be unique among partial providers; a match throws ConflictException.
		if (this.instanceDescription.getActivePivotDescription()
				.getAggregateProvider()
				.getPartialProviders()
				.stream()
				.map(IPartialProviderDefinition::getName)
				.anyMatch(providerDefinition.getName()::equals)) {
			throw new ConflictException(
					String.format(
							"There is already a partial provider %s in the cube %s",
							providerDefinition.getName(),
							this.pivotId));
		}
		this.instanceDescription
				.getActivePivotDescription()
				.getAggregateProvider()
				.getPartialProviders()
				.add(providerDefinition);
		// The action carries the definition itself, not only the cube id.
		this.addAction(new AddPartialProviderAction(this.pivotId, providerDefinition));
	}

	@Override
	public void removePartialProvider(String providerName) {
		this.ensureNotFrozen();

		Optional<IPartialProviderDefinition> provider =
				this.instanceDescription
						.getActivePivotDescription()
						.getAggregateProvider()
						.getPartialProviders()
						.stream()
						.filter(p -> p.getName().equals(providerName))
						.findAny();

		// Presence is checked first so a missing name throws NotFoundException instead of silently
		// changing nothing.
		if (provider.isPresent()) {
			// The list is rebuilt without every provider of that name and set back through the
			// concrete AggregateProviderDefinition.
			List<IPartialProviderDefinition> providers =
					this.instanceDescription
							.getActivePivotDescription()
							.getAggregateProvider()
							.getPartialProviders()
							.stream()
							.filter(p -> !p.getName().equals(providerName))
							.collect(Collectors.toCollection(ArrayList::new));
			((AggregateProviderDefinition) this.instanceDescription
					.getActivePivotDescription()
					.getAggregateProvider())
					.setPartialProviders(providers);
			this.addAction(new RemovePartialProviderAction(this.pivotId, providerName));
		} else {
			throw new NotFoundException(String.format("%s was not found", providerName));
		}
	}

	private Optional<ReachableField> retrieveDatabaseField(LevelIdentifier level) {
		final IAxisDimensionDescription dimensionDesc =
				this.getDimensionDescription(level.getDimensionName());
		final IHierarchyDescription hierarchyDesc =
				this.getHierarchyDescription(dimensionDesc, level.getHierarchyName());
		final IAxisLevelDescription levelDesc = this.getLevelDescription(hierarchyDesc, level.getLevelName());

		// Same precedence as applyConstraints: hierarchy "storeName" with level "fieldPath" first,
		// then selection alias; an unmapped level gives empty.
		final String storeName = PropertiesUtil.getStringProperty(hierarchyDesc.getProperties(), "storeName");
		if (storeName != null) {
			final FieldPath fieldPath = PropertiesUtil.getProperty(levelDesc.getProperties(), "fieldPath");
			return Optional.of(new ReachableField(storeName, fieldPath));
		} else if (levelDesc.getSelectionField() != null) {
			return Optional.of(this.getReachableField(levelDesc.getSelectionField()));
		}
		return Optional.empty();
	}

	private boolean hasNoDatabase() {
		// Checks whether a schema updater was provided; the dictionary methods return early
		// without one.
		return null == this.databaseSchemaUpdater;
	}

}
