/*
 * An editable manager structure: the constructor copies a frozen structure by wrapping each schema
 * structure in a WritableActivePivotSchemaStructure and cloning each catalog. Callers then add
 * schemas, catalogs and cube-to-catalog links. freeze() sets up the NUMA selector, validates, and
 * freezes every schema structure into a new ActivePivotManagerStructure. Only then does it set the
 * frozen flag, after which every mutator and freeze itself throw. buildPlan() collects each
 * schema's own update plan under its schema id.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.impl.private_.structure.impl.PivotSchemaUtil;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IManagerStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritableActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritableActivePivotSchemaStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IPartitioningUpdater;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.partitioning.api.numa.NumaSelectorFromTableDescription;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of a {@link IActivePivotManagerStructure} which is still being edited.
 */
public class WritableActivePivotManagerStructure implements IInternalWritableActivePivotManagerStructure {

	/** Application dictionary provider of the manager */
	private final IApplicationDictionaryProvider dictionaryProvider;

	/** Name of the Manager */
	private final String name;

	/** Structures of the underlying active pivot schemas */
	private final Map<String, WritableActivePivotSchemaStructure> structures = new HashMap<>();

	/** ID of catalogs, with their corresponding ActivePivot instances */
	private final Map<String, ICatalogDescription> catalogs = new HashMap<>();

	/** Updater for the database schema */
	private final IInternalDatabaseSchemaUpdater databaseUpdater;

	/**
	 * Becomes true only at the very end of freeze(), so a freeze that fails during validation
	 * leaves the structure editable and retryable.
	 */
	private boolean frozen = false;

	@Override
	public IWritableActivePivotSchemaStructure getSchema(String schemaId) {
		// Returns null for an unknown schema id rather than throwing.
		return this.structures.get(schemaId);
	}

	@Override
	public Set<String> getSchemaIds() {
		// Read-only live view, so schemas added later show up in an already returned set.
		return Collections.unmodifiableSet(this.structures.keySet());
	}

	@Override
	public Set<String> getCatalogIds() {
		return Collections.unmodifiableSet(this.catalogs.keySet());
	}

	@Override
	public void addCubeToCatalog(String pivotId, String catalogId) {
		ensureNotFrozen();
		// The catalog must have been registered beforehand, either copied in by the constructor or
		// added through addCatalog.
		ICatalogDescription desc = this.catalogs.get(catalogId);
		if (desc == null) {
			throw new NotFoundException("Catalog " + catalogId + " not found");
		}
		// The pivot may be a plain or a distributed pivot of any schema; it does not need to
		// belong to a particular one.
		if (this.structures.values()
				.stream()
				.noneMatch(
						s -> s.getPivotIds().contains(pivotId) || s.getDistributedPivotIds().contains(pivotId))) {
			throw new NotFoundException("Pivot " + pivotId + " not found");
		}
		// Keeps the id list free of duplicates, so linking the same cube twice is a no-op; the
		// catalog description is modified in place.
		if (!desc.getActivePivotIds().contains(pivotId)) {
			desc.getActivePivotIds().add(pivotId);
		}
	}

	/**
	 * Return a {@link IActivePivotManagerStructure} based on this editable {@link WritableActivePivotManagerStructure}.
	 *
	 * @return The new created {@link IActivePivotManagerStructure}
	 */
	@Override
	public IActivePivotManagerStructure freeze() {
		// NUMA selection runs before validation, and both run before any schema structure is
		// frozen, so a rejected configuration leaves nothing half-frozen.
		this.ensureNotFrozen();
		chooseNumaSelector();
		validate();
		final IActivePivotManagerStructure rStructure = spawnNextStructure();
		this.frozen = true;
		return rStructure;
	}

	private IActivePivotManagerStructure spawnNextStructure() {
		final Map<String, ActivePivotSchemaStructure> rStructures = new HashMap<>();
		// Each schema structure is frozen on its own, while the catalogs map is handed over
		// directly.
		this.structures.forEach((id, s) -> rStructures.put(id, s.freeze()));
		return new ActivePivotManagerStructure(this.name, this.dictionaryProvider, rStructures,
				this.catalogs);
	}

	/**
	 * Inject the automatic NUMA selector into the database schema when possible.
	 */
	private void chooseNumaSelector() {
		ensureNotFrozen();
		// Without a database updater there is no partitioning to tune.
		if (hasNoDatabase()) {
			return;
		}
		if (this.databaseUpdater instanceof IPartitioningUpdater) {
			final IPartitioningUpdater partitioningUpdater = (IPartitioningUpdater) this.databaseUpdater;
			// A selector that is already configured is kept as is.
			if (partitioningUpdater.hasNumaSelector()) {
				return;
			}
			// Counts come per base store and field; only stores that have a partitioning
			// description are considered.
			Map<String, TObjectIntMap<String>> storeFieldCount = countStoreFields();
			storeFieldCount.forEach((store, fieldsWeight) -> partitioningUpdater.getPartitioningDescription(
							store)
					.ifPresent(partitioning -> {
						// Picks the partitioning field with the highest count; a field absent from
						// the count map reads as 0 (Trove's default no-entry value). Example:
						// fields [a, b] with counts a=3, b=5 gives b. With a tie the earlier field
						// wins, because the comparison is strict.
						int maxWeight = Integer.MIN_VALUE;
						String fieldWithMaxWeight = null;
						for (String f : partitioning.getPartitioningFields()) {
							int time = fieldsWeight.get(f);
							if (time > maxWeight) {
								maxWeight = time;
								fieldWithMaxWeight = f;
							}
						}
						// If every partitioning field has count 0, or there are no such fields, no
						// selector is set for that store.
						if (maxWeight > 0 && fieldWithMaxWeight != null) {
							NumaSelectorFromTableDescription desc = NumaSelectorFromTableDescription.onFields(
									Collections.singleton(fieldWithMaxWeight));
							partitioningUpdater.updateNumaSelector(store, desc);
						}
					}));
		}
	}

	/**
	 * @return map associating to each fact table the fields described in the pivot schema, associated to their respective usage count.
	 */
	private Map<String, TObjectIntMap<String>> countStoreFields() {
		// Schemas sharing the same base store add into one shared count map.
		final Map<String, TObjectIntMap<String>> storeFieldCount = new HashMap<>();
		this.structures.values()
				.stream()
				.map(WritableActivePivotSchemaStructure::toDescription)
				.map(IActivePivotSchemaInstanceDescription::getActivePivotSchemaDescription)
				.forEach(schema -> {
							ISelectionDescription databaseSelection = schema.getDatabaseSelection();
							// The selection can be null
							if (databaseSelection != null) {
								final String baseStore = databaseSelection.getBaseStore();
								final TObjectIntMap<String> fieldCount = storeFieldCount.computeIfAbsent(
										baseStore,
										__ -> new TObjectIntHashMap<>());
								// Counts are added by PivotSchemaUtil.countBitmap into the store's
								// map.
								PivotSchemaUtil.countBitmap(schema, fieldCount);
							}
						}
				);
		return storeFieldCount;
	}

	@Override
	public void validate() {
		// The description is rebuilt from the current state, so it includes every addition made so
		// far.
		IActivePivotManagerDescription desc = toDescription();
		// Validate the description fields
		IDatabaseSchema schema = this.databaseUpdater == null ? null : this.databaseUpdater.getCurrentSchema();
		desc.validate(schema);
		// Validate the formatter for each measure is defined
		desc.getSchemas()
				.stream()
				.map(IActivePivotSchemaInstanceDescription::getActivePivotSchemaDescription)
				.flatMap(s -> s.getActivePivotInstanceDescriptions().stream())
				.forEach(p -> {
							// Only non-distributed pivot instances are iterated here.
							List<IMeasureMemberDescription> measures = p.getActivePivotDescription()
									.getMeasuresDescription()
									.getValues();
							measures.forEach(m -> {
										// A formatter that the default locale cannot resolve into
										// a formatter fails the whole validation, naming the
										// measure, the cube and the formatter string.
										if (m.getFormatter() != null && null == MdxContextUtil.createFormatter(
												m.getFormatter(), Locale.getDefault()
										)) {
											throw new NotFoundException(String.format(
													"Unknown formatter for the %s measure in %s cube: %s",
													m.getName(),
													p.getId(),
													m.getFormatter()
											));
										}
									}
							);
						}
				);
		// Runs last, so description and formatter errors are reported before unsupported
		// alterations.
		ensureNoUnsupportedOperation();

	}

	@Override
	public IWritableActivePivotManagerStructure edit(IDatabaseSchemaUpdater databaseSchema) {
		// Editing is only offered by frozen structures; calling it on an editable one is always an
		// error.
		throw new IllegalStateException("This is already an editable structure");
	}

	@Override
	public void addSchema(final IActivePivotSchemaInstanceDescription instanceDesc) {
		this.ensureNotFrozen();
		String schemaId = instanceDesc.getId();
		// A duplicate id is rejected before any structure is built, leaving the existing entry
		// intact.
		if (this.structures.containsKey(schemaId)) {
			throw new ConflictException(schemaId);
		}

		// create a new active pivot schema structure and add it to the structures
		final WritableActivePivotSchemaStructure structure = new WritableActivePivotSchemaStructure(
				instanceDesc.getId(),
				this.dictionaryProvider, this.databaseUpdater
		);
		IActivePivotSchemaDescription desc = instanceDesc.getActivePivotSchemaDescription();
		// The database selection is optional and is applied before pivots are added.
		if (null != desc.getDatabaseSelection()) {
			structure.addSelection(desc.getDatabaseSelection());
		}
		// Plain and distributed pivot instances both go through the same addPivot.
		desc
				.getActivePivotInstanceDescriptions()
				.forEach(structure::addPivot);
		desc.getDistributedActivePivotInstanceDescriptions().forEach(structure::addPivot);
		// Registered only after all pivots were added, so an exception from addPivot leaves the
		// map unchanged.
		this.structures.put(schemaId, structure);
	}

	@Override
	public void addCatalog(final ICatalogDescription desc) {
		this.ensureNotFrozen();
		// Catalog ids must be unique; the given description is stored as is, so later
		// addCubeToCatalog calls modify that same object.
		if (this.catalogs.containsKey(desc.getId())) {
			throw new ConflictException(desc.getId());
		}

		this.catalogs.put(desc.getId(), desc);
	}

	@Override
	public IManagerStructureUpdatePlan buildPlan() {
		// Does not check the frozen flag; each schema structure computes its own plan.
		final Map<String, PivotSchemaStructureUpdatePlan> plans = this.structures.entrySet()
				.stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> entry.getValue().buildPlan()
				));

		return new ManagerStructureUpdatePlan(plans);
	}

	@Override
	public IActivePivotManagerDescription toDescription() {
		return ActivePivotManagerStructure.toDescription(this.name, this.structures, this.catalogs);
	}

	@Override
	public void ensureNoUnsupportedOperation() {
		// Throws for the first schema reporting an unsupported action, reusing that action's
		// exception message and keeping it as the cause.
		for (final WritableActivePivotSchemaStructure schemaUpdater : this.structures.values()) {
			schemaUpdater.hasUnsupportedCubeAlterationAction().ifPresent(action -> {
				throw new UnsupportedCubeAlterationOperation(
						action.getException().getMessage(),
						action.getException()
				);
			});
		}
	}

	/**
	 * Constructor.
	 *
	 * @param name Manager name
	 * @param dictionaryProvider Application dictionary provider
	 * @param structures Structures of the underlying active pivot schemas
	 * @param catalogs {@link ICatalogDescription Catalogs} of the manager
	 * @param databaseUpdater Database updater
	 */
	public WritableActivePivotManagerStructure(String name,
			IApplicationDictionaryProvider dictionaryProvider,
			Map<String, ActivePivotSchemaStructure> structures,
			Map<String, ICatalogDescription> catalogs,
			IDatabaseSchemaUpdater databaseUpdater) {
		this.name = name;
		this.dictionaryProvider = dictionaryProvider;
		// The updater must implement the internal interface, or the cast throws
		// ClassCastException; null passes and means no database.
		this.databaseUpdater = (IInternalDatabaseSchemaUpdater) databaseUpdater;

		// recreate the per schema structure updater
		structures.forEach((id, s) -> this.structures
				.put(id,
						new WritableActivePivotSchemaStructure(s, this.dictionaryProvider, this.databaseUpdater)));

		// plus recreate the catalogs, that we don't want to keep as they are
		catalogs.forEach((id, catalog) -> {
			try {
				// Catalogs are cloned so that cube links added here do not alter the catalog
				// objects of the source structure.
				this.catalogs.put(id, catalog.clone());
			} catch (Throwable e) {
				// Lets the checked exception from clone propagate unwrapped; the throw keyword
				// only satisfies the compiler's flow analysis.
				throw rethrow(e);
			}
		});
	}

	protected void ensureNotFrozen() {
		if (this.frozen) {
			throw new IllegalStateException("Contribution after building the plan is forbidden");
		}
	}

	protected void ensureFrozen() {
		if (!this.frozen) {
			throw new IllegalStateException("The structure should be frozen");
		}
	}

	private boolean hasNoDatabase() {
		// A null updater is the only marker of a manager without a database.
		return null == this.databaseUpdater;
	}


	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

}
