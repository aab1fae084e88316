package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.SelectionDescription;
import com.ixdaro.activepivot.core.impl.internal.structure.DistributedPivotStructure;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotStructure;
import com.ixdaro.activepivot.core.impl.internal.structure.WritableDistributedPivotStructure;
import com.ixdaro.activepivot.core.impl.internal.structure.WritablePivotStructure;
import com.ixdaro.activepivot.core.impl.private_.structure.action.UpdateSchemaSelectionAction;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritableActivePivotSchemaStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUnsupportedCubeAlterationAction;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * Implementation of {@link IWritableActivePivotSchemaStructure}.
 */
public class WritableActivePivotSchemaStructure implements IWritableActivePivotSchemaStructure {

	/** The schema id */
	private final String schemaId;

	/** The action plan to build the structure */
	private final PivotSchemaStructureUpdatePlan actionPlan = new PivotSchemaStructureUpdatePlan();

	/** Object in charge of updating DB. */
	private final IInternalDatabaseSchemaUpdater databaseSchemaUpdater;

	/** Provider of the application dictionaries. */
	private final IApplicationDictionaryProvider dictionaryProvider;

	/** If the structure has already been built. */
	private boolean frozen = false;

	/** IDs of newly added pivots. */
	private final Set<String> newPivots = new HashSet<>();

	/** The pivot structures. */
	private final SortedMap<String, WritablePivotStructure> pivotStructures = new TreeMap<>();

	/** The distributed pivot structures. */
	private final SortedMap<String, WritableDistributedPivotStructure> distributedPivotStructures = new TreeMap<>();

	/** Selection description. */
	private ISelectionDescription selection;

	/**
	 * Create a writable structure from an existing one.
	 *
	 * @param from The structure
	 * @param dictionaryProvider Provider of the application dictionaries
	 * @param databaseSchemaUpdater Object in charge of updating DB.
	 */
	@SneakyThrows
	public WritableActivePivotSchemaStructure(
			ActivePivotSchemaStructure from,
			IApplicationDictionaryProvider dictionaryProvider,
			IInternalDatabaseSchemaUpdater databaseSchemaUpdater
	) {
		this.schemaId = from.getSchemaId();
		// Clone the selection description if any
		this.selection =
				(from.getSelectionDescription() != null)
				? from.getSelectionDescription().clone()
				: null;

		// Init pivots based on existing structures
		from.getPivotStructures().forEach((id, s) -> {
			// The selection is cloned before this loop, so every edited pivot shares this
			// structure's own copy rather than the source's. Changes through addFieldToSelection
			// are then seen by these pivots and never by the source structure.
			PivotUpdatePlan pivotUpdatePlan = this.actionPlan.getPivotUpdatePlan(id);
			this.pivotStructures.put(
					id,
					s.edit(pivotUpdatePlan, this.selection, dictionaryProvider, databaseSchemaUpdater)
			);
		});

		// Init dist pivots based on existing structures
		from.getDistributedPivotStructures().forEach((id, s) -> {
			PivotUpdatePlan pivotUpdatePlan = this.actionPlan.getDistPivotUpdatePlan(id);
			this.distributedPivotStructures.put(id, s.edit(pivotUpdatePlan, dictionaryProvider));
		});

		// These fields are only assigned after the loops above, which therefore pass the
		// constructor arguments to edit() directly.
		this.dictionaryProvider = dictionaryProvider;
		this.databaseSchemaUpdater = databaseSchemaUpdater;
	}

	/**
	 * Create a new structure that could be edited.
	 *
	 * @param schemaId Schema ID
	 * @param dictionaryProvider Provider of the application dictionaries
	 * @param databaseSchemaUpdater Object in charge of updating DB.
	 */
	public WritableActivePivotSchemaStructure(
			String schemaId,
			IApplicationDictionaryProvider dictionaryProvider,
			IInternalDatabaseSchemaUpdater databaseSchemaUpdater
	) {
		this.schemaId = schemaId;
		this.dictionaryProvider = dictionaryProvider;
		this.databaseSchemaUpdater = databaseSchemaUpdater;
	}

	/**
	 * Marks the structure frozen, after which every mutating method throws. It can be called more
	 * than once and each call builds a fresh immutable snapshot of all pivots and the selection.
	 */
	protected ActivePivotSchemaStructure freeze() {
		if (!this.frozen) {
			this.frozen = true;
		}
		SortedMap<String, PivotStructure> pStructures = new TreeMap<>();
		pivotStructures.forEach((id, s) -> pStructures.put(id, s.freeze()));

		SortedMap<String, DistributedPivotStructure> dStructures = new TreeMap<>();
		distributedPivotStructures.forEach((id, s) -> dStructures.put(id, s.freeze()));
		// The cast assumes the selection is a SelectionDescription, which holds for selections
		// built by addSelection.
		return new ActivePivotSchemaStructure(schemaId, pStructures, dStructures, (SelectionDescription) selection);
	}

	@Override
	public void addFieldToSelection(AliasedField field) {
		// The frozen check comes first, so a frozen structure reports that state and not a
		// selection or field error.
		ensureNotFrozen();
		final String baseStore = getSchemaBaseStore();
		// Check and add field to selection description
		checkField(new ReachableField(baseStore, field.getFieldPath()));
		// The field is checked to exist before it is added. doAddFieldToSelection then rejects an
		// alias that is already used.
		doAddFieldToSelection(field);
		// Each successful change to the selection records one UpdateSchemaSelectionAction in the
		// plan.
		updateSelection();
	}

	@Override
	public AliasedField addFieldToSelection(FieldPath field) {
		ensureNotFrozen();
		final String baseStore = getSchemaBaseStore();

		// First check that it exists
		checkField(new ReachableField(baseStore, field));

		// Then see if it is already in the selection and also compute the set of aliases
		final Map<String, AliasedField> existingFields =
				getSelectionDescription()
						.getFields()
						.stream()
						.collect(
								Collectors.toMap(
										AliasedField::getAlias,
										Function.identity(),
										StreamUtil.noParallelReduction(),
										HashMap::new
								)
						);

		// If the same field path is already selected under some alias, that entry is returned as
		// is. No action is recorded and the selection is left unchanged.
		final AliasedField found =
				existingFields.values().stream().filter(f -> f.getFieldPath().equals(field)).findAny().orElse(null);
		if (found != null) {
			return found;
		}

		// This is a new field, compute an alias
		final String prefix = field.getPath().isEmpty() ? "" : "_";

		// Fields reached through a path get an alias starting with _
		final String aliasCandidate = prefix + field.getField();
		final AliasedField aliasedField;
		if (existingFields.containsKey(aliasCandidate)) {
			// Name is taken, begin by adding an extra number at the end
			int i = 0;
			// Create an upper bound for security
			final int maxIter = 10000;
			while (true) {
				if (i >= maxIter) {
					throw new InternalServiceException("Could not generate an alias for " + field);
				}
				if (!existingFields.containsKey(aliasCandidate + i)) {
					aliasedField = AliasedField.create(aliasCandidate + i, field);
					break;
				} else {
					i++;
				}
			}
		} else {
			// Name actually available, use it
			aliasedField = AliasedField.create(aliasCandidate, field);
		}

		// The field needs to be added to the selection
		doAddFieldToSelection(aliasedField);

		updateSelection();

		return aliasedField;
	}

	/** Adds a field to the schema selection. */
	private void doAddFieldToSelection(AliasedField field) {
		// Fields can only be added once addSelection has defined a selection.
		if (selection == null) {
			throw new ConflictException("The selection of the %s schema must be defined first".formatted(schemaId));
		}

		// Checks that the alias is not already used
		if (
			selection
				.getFields()
				.stream()
				.anyMatch(f -> f.getAlias().equals(field.getAlias()))
		) {
			throw new DescriptionException(
				"There is already a field with this alias in the %s schema: %s"
					.formatted(schemaId, field.getAlias())
			);
		}

		// This mutates the shared selection in place, so pivot structures holding the same
		// instance see the new field.
		selection.getFields().add(field);
	}

	/** Performs sanity checks on the field passed into a schema selection. */
	private void checkField(ReachableField field) throws NotFoundException {
		// Makes sure the field exists
		this.databaseSchemaUpdater.getCurrentSchema().getField(field);
	}

	@Override
	public void addSelection(ISelectionDescription desc) {
		ensureNotFrozen();
		// Only one selection may be set. Later changes must go through addFieldToSelection.
		if (selection != null) {
			throw new ConflictException("Selection is already defined. Please use addFieldToSelection method");
		}
		// The field list is copied into a mutable list, and a null list becomes empty, so later
		// additions never touch the caller's description.
		selection = new SelectionDescription(
				desc.getBaseStore(),
				desc.getFields() == null ? new ArrayList<>() : new ArrayList<>(desc.getFields())
		);
		updateSelection();
	}

	@Override
	public Collection<String> getPivotIds() {
		return this.pivotStructures.keySet();
	}

	@Override
	public Collection<String> getDistributedPivotIds() {
		return this.distributedPivotStructures.keySet();
	}

	@Override
	public void updatePivot(String pivotId, Consumer<IWritablePivotStructure> updater) {
		final IWritablePivotStructure pivot = getPivotStructure(pivotId);
		updater.accept(pivot);
	}

	@Override
	public IWritablePivotStructure getPivotStructure(String pivotId) {
		ensureNotFrozen();
		// Data cubes are looked up before distributed cubes. An id found in neither map throws
		// NotFoundException.
		boolean isNewCube = newPivots.contains(pivotId);
		IActivePivotInstanceDescription dataCube = getPivotDescription(pivotId, false);
		if (null != dataCube) {
			final PivotUpdatePlan pivotUpdatePlan = this.actionPlan.getPivotUpdatePlan(pivotId);
			return new WritablePivotStructure(
					pivotUpdatePlan,
					this.selection,
					this.dictionaryProvider,
					this.databaseSchemaUpdater,
					dataCube,
					isNewCube
			);
		} else {
			IDistributedActivePivotInstanceDescription queryCube = getDistPivotDescription(pivotId, false);
			if (null != queryCube) {
				final PivotUpdatePlan pivotUpdatePlan = this.actionPlan.getDistPivotUpdatePlan(pivotId);
				return new WritableDistributedPivotStructure(
						pivotUpdatePlan,
						this.dictionaryProvider,
						queryCube,
						isNewCube
				);
			} else {
				throw new NotFoundException(pivotId);
			}
		}
	}

	/** Retrieves the data cube definition for a given ID. */
	private IActivePivotInstanceDescription getPivotDescription(String pivotId, boolean safe)
			throws NotFoundException {
		WritablePivotStructure desc = this.pivotStructures.get(pivotId);
		if (desc == null) {
			if (safe) {
				throw new NotFoundException(pivotId);
			}
		}
		return desc == null ? null : desc.toDescription();
	}

	/** Retrieves the query cube definition for a given ID. */
	private IDistributedActivePivotInstanceDescription getDistPivotDescription(String pivotId, boolean safe)
			throws NotFoundException {
		WritableDistributedPivotStructure desc = this.distributedPivotStructures.get(pivotId);
		if (desc == null) {
			if (safe) {
				throw new NotFoundException(pivotId);
			}
		}
		return desc == null ? null : desc.toDescription();
	}

	@Override
	@SneakyThrows
	public void addPivot(IActivePivotInstanceDescription desc) {
		ensureNotFrozen();

		// Clone to avoid mutation
		final IActivePivotInstanceDescription clonedDesc = desc.clone();

		final String pivotId = clonedDesc.getId();

		// Prerequisite sanity checks
		if (containsPivot(pivotId)) {
			throw new ConflictException(
					String.format(
							"The pivot %s already exists in the %s schema",
							pivotId,
							this.schemaId
					)
			);
		}

		// A data cube needs the selection, whereas a distributed cube added below does not.
		if (this.selection == null) {
			throw new ConflictException(
					String.format(
							"Please add a selection to the %s schema before adding a pivot: %s",
							this.schemaId,
							pivotId
					)
			);
		}

		// Add the pivot to list of new pivots
		this.newPivots.add(pivotId);

		final PivotUpdatePlan pivotUpdatePlan = this.actionPlan.getPivotUpdatePlan(pivotId);
		// The pivot is flagged as new in the plan before its structure processes the description.
		pivotUpdatePlan.setNew(true);

		// Build the structure for the pivot
		final WritablePivotStructure pivotStructure =
				new WritablePivotStructure(
						pivotUpdatePlan,
						this.selection,
						this.dictionaryProvider,
						this.databaseSchemaUpdater,
						clonedDesc,
						true
				);
		this.pivotStructures.put(pivotId, pivotStructure);

		// The structure is registered before process() runs. If processing throws, the pivot id
		// stays in both maps and in newPivots.
		pivotStructure.process();
	}

	@Override
	@SneakyThrows
	public void addPivot(IDistributedActivePivotInstanceDescription desc) {
		ensureNotFrozen();

		// Clone to avoid mutation
		final IDistributedActivePivotInstanceDescription clonedDesc = desc.clone();

		final String pivotId = clonedDesc.getId();

		// Prerequisite sanity checks
		if (containsPivot(pivotId)) {
			throw new ConflictException(
					String.format(
							"The pivot %s already exists in the %s schema",
							pivotId,
							this.schemaId
					)
			);
		}

		// Add the pivot to list of new pivots
		this.newPivots.add(pivotId);

		final PivotUpdatePlan pivotUpdatePlan = this.actionPlan.getDistPivotUpdatePlan(pivotId);

		// Build the structure for the query cube
		final WritableDistributedPivotStructure pivotStructure =
				new WritableDistributedPivotStructure(
						pivotUpdatePlan,
						this.dictionaryProvider,
						clonedDesc,
						true
				);
		this.distributedPivotStructures.put(pivotId, pivotStructure);

		pivotStructure.process();
	}

	@Override
	public void updateDatabase(Consumer<IDatabaseSchemaUpdater> action) {
		ensureNotFrozen();
		action.accept(this.databaseSchemaUpdater);
	}

	@Override
	public ISelectionDescription getSelectionDescription() {
		return this.selection;
	}

	@Override
	public PivotSchemaStructureUpdatePlan buildPlan() {
		return this.actionPlan;
	}

	@Override
	public boolean containsPivot(String pivotId) {
		return pivotStructures.containsKey(pivotId) || distributedPivotStructures.containsKey(pivotId);
	}

	@Override
	public String getSchemaId() {
		return schemaId;
	}

	@Override
	public IActivePivotSchemaInstanceDescription toDescription() {
		final ActivePivotSchemaDescription schemaDescription = new ActivePivotSchemaDescription();
		schemaDescription.setDatabaseSelection(selection);
		final List<IActivePivotInstanceDescription> pivots =
				this.pivotStructures
						.values()
						.stream()
						.map(WritablePivotStructure::toDescription)
						.toList();
		schemaDescription.setActivePivotInstanceDescriptions(pivots);

		final List<IDistributedActivePivotInstanceDescription> distPivots =
				this.distributedPivotStructures
						.values()
						.stream()
						.map(WritableDistributedPivotStructure::toDescription)
						.toList();
		schemaDescription.setDistributedActivePivotInstanceDescriptions(distPivots);

		return new ActivePivotSchemaInstanceDescription(this.schemaId, schemaDescription);
	}

	@Override
	public String getSchemaBaseStore() {
		if (null == getSelectionDescription()) {
			throw new IllegalStateException("Selection is null for the current schema %s".formatted(getSchemaId()));
		} else {
			return getSelectionDescription().getBaseStore();
		}
	}

	/**
	 * The result is empty when every action in the plan is supported.
	 */
	public Optional<IUnsupportedCubeAlterationAction> hasUnsupportedCubeAlterationAction() {
		return this.actionPlan.isPlanFullySupported();
	}

	public void updateSelection() {
		ensureNotFrozen();
		this.actionPlan.addAction(new UpdateSchemaSelectionAction());
	}

	protected void ensureNotFrozen() {
		if (this.frozen) {
			throw new IllegalStateException("Contribution after building the plan is forbidden");
		}
	}

}
