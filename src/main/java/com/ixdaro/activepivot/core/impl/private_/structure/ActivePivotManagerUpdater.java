/*
 * Exposes a fluent, step-by-step editor over a writable manager structure and an open database
 * schema transaction. Each nested updater keeps the schema structure it edits and a parent that
 * done() returns to. A caller walks from manager to schema, then to cubes and one cube, then down
 * to a dimension, hierarchy, level or measure, and climbs back the same way. Pivot-level edits
 * reach the structure through updatePivot callbacks keyed by pivot id. Hierarchy and level edits
 * go through updaters that are resolved once, when their editor is built. After the edits,
 * validate, ensureNoUnsupportedOperation and freeze are delegated to the manager structure.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.api.description.impl.DescriptionUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatesCacheDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanChangeCubes;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateCube;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateDimension;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateLevel;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateManager;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateMeasure;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdatePivotSchema;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateSelection;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.IHasParent;
import com.ixdaro.activepivot.core.intf.internal.structure.IHierarchyUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.ILevelUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritableActivePivotSchemaStructure;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;

public class ActivePivotManagerUpdater implements IActivePivotManagerUpdater {

	/**
	 * Lombok generates a public getManagerStructure() for this field; every schema lookup,
	 * validate and freeze act on this one structure.
	 */
	@Getter
	protected final IInternalWritableActivePivotManagerStructure managerStructure;

	/**
	 * Shared transaction that receives the changes made through updateDatabase; its type argument
	 * is left open because each call chooses the updater type it expects.
	 */
	protected final IStructuralSchemaTransaction<?> databaseTransaction;

	public ActivePivotManagerUpdater(
			IInternalWritableActivePivotManagerStructure managerStructure,
			com.ixdaro.database.internal.schema.IStructuralSchemaTransaction<?> open) {
		this.managerStructure = managerStructure;
		this.databaseTransaction = open;
	}

	public IActivePivotManagerStructure freeze() {
		// Returns whatever the manager structure's freeze yields, typed as the non-writable
		// IActivePivotManagerStructure.
		return this.managerStructure.freeze();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends IDatabaseSchemaUpdater> ICanUpdateManager updateDatabase(
			Consumer<? super T> e) {
		// Database changes are applied to the transaction immediately, independent of any pivot
		// edits made through this updater. The caller names the updater type it expects of the
		// transaction (whose own type argument is not kept here).
		((com.ixdaro.database.internal.schema.IStructuralSchemaTransaction<T>) this.databaseTransaction)
				.updateSchema(e);
		// Returning this lets database edits and pivot edits be chained on the same manager
		// updater.
		return this;
	}

	@Override
	public ICanUpdatePivotSchema updateSchema(String schemaId) {
		// An unknown id fails here with NotFoundException from getSchemaStructure, before any
		// updater is built; the schema updater gets this manager updater as parent, so its done()
		// returns here.
		var schemaStructure = getSchemaStructure(schemaId);
		return new PivotSchemaUpdater(this, schemaStructure);
	}

	@Override
	public ICanUpdateCube updateCube(String pivotId) {
		// Searches the schemas in the order getSchemaIds yields them and stops at the first one
		// that contains the pivot, so if two schemas held the same pivot id, the earlier one would
		// be edited.
		for (var schemaId : this.managerStructure.getSchemaIds()) {
			var schemaStructure = getSchemaStructure(schemaId);
			if (schemaStructure.containsPivot(pivotId)) {
				return new CubeUpdater<>(schemaStructure, pivotId);
			}
		}
		// Reached only when no schema holds the pivot; the exception carries just the pivot id.
		throw new NotFoundException(pivotId);
	}

	/**
	 * Common base of the child editors: it keeps the schema structure they all write to and the
	 * editor that created them, so done() climbs exactly one step back up the chain.
	 */
	protected abstract static class AUpdater<R extends Object>
			implements IHasParent<R> {
		protected final R parent;

		protected final IWritableActivePivotSchemaStructure schemaStructure;

		protected AUpdater(R parent,
				IWritableActivePivotSchemaStructure schemaStructure) {
			this.parent = parent;
			this.schemaStructure = schemaStructure;
		}

		@Override
		public R done() {
			return this.parent;
		}
	}

	protected static class PivotSchemaUpdater
			extends
				ActivePivotManagerUpdater.AUpdater<ICanUpdateManager>
			implements
				ICanUpdatePivotSchema {

		public PivotSchemaUpdater(ICanUpdateManager parent,
				IWritableActivePivotSchemaStructure schemaStructure) {
			super(parent, schemaStructure);
		}

		@Override
		public ICanUpdateSelection<PivotSchemaUpdater> updateSelection() {
			// The selection editor gets this schema updater as parent, so its done() returns here
			// for further schema edits.
			return new SelectionUpdater(this, this.schemaStructure);
		}

		@Override
		public ICanChangeCubes updateCubes() {
			return new CubeChanger<>(this, this.schemaStructure);
		}

	}

	protected static class SelectionUpdater
			extends
				ActivePivotManagerUpdater.AUpdater<PivotSchemaUpdater>
			implements
				ICanUpdateSelection<PivotSchemaUpdater> {

		public SelectionUpdater(PivotSchemaUpdater parent,
				IWritableActivePivotSchemaStructure schemaStructure) {
			super(parent, schemaStructure);
		}

		@Override
		public ICanUpdateSelection<PivotSchemaUpdater> addField(
				@NonNull AliasedField field) {
			// Lombok's @NonNull makes a null field fail with NullPointerException before this
			// call; each added field goes straight into the schema's selection.
			this.schemaStructure.addFieldToSelection(field);
			return this;
		}

	}

	protected static class CubeChanger<R extends Object>
			extends
				ActivePivotManagerUpdater.AUpdater<R>
			implements
				ICanChangeCubes {

		public CubeChanger(R parent,
				IWritableActivePivotSchemaStructure schemaStructure) {
			super(parent, schemaStructure);
		}

		@Override
		public ICanUpdateCube updateCube(String pivotId) {
			return new CubeUpdater<>(this.schemaStructure, pivotId);
		}

		@Override
		public ICanChangeCubes withNewCube(IActivePivotInstanceDescription desc) {
			throw new UnsupportedOperationException("TODO");
		}

	}

	/**
	 * Edits one pivot of a schema by its id; it keeps no parent reference, and R only types the
	 * parent seen by the dimension, hierarchy, level and measure editors it creates.
	 */
	protected static class CubeUpdater<R extends Object>
			implements
				ICanUpdateCube {

		protected final IWritableActivePivotSchemaStructure schemaStructure;
		protected final String pivotId;

		public CubeUpdater(
				IWritableActivePivotSchemaStructure schemaStructure,
				String pivotId) {
			this.schemaStructure = schemaStructure;
			this.pivotId = pivotId;
		}

		public String getPivotId() {
			return this.pivotId;
		}

		@Override
		public ICanUpdateCube withNewDimension(
				IAxisDimensionDescription desc) {
			// Each call runs its own updatePivot with a callback on that pivot's structure, so
			// chained calls such as two withNewDimension calls are applied as two separate
			// updates, in call order.
			schemaStructure.updatePivot(pivotId,
					psu -> psu.addDimension(desc));
			return this;
		}

		@Override
		public ICanUpdateDimension<CubeUpdater<R>> updateDimension(
				String dimension) {
			// The child editors receive this cube updater as parent, so calling done() on them
			// returns here.
			return new DimensionUpdater<>(this, this.schemaStructure,
					dimension);
		}

		@Override
		public ICanUpdateHierarchy<CubeUpdater<R>> updateHierarchy(
				HierarchyIdentifier hierarchyIdentifier) {
			return new HierarchyUpdater<>(this, this.schemaStructure,
					hierarchyIdentifier);
		}

		@Override
		public ICanUpdateLevel<CubeUpdater<R>> updateLevel(
				LevelIdentifier levelIdentifier) {
			// Building the level editor already calls setSafeToUpdate(true) on the hierarchy
			// updater (see the LevelUpdater constructor), even if no level setter is called
			// afterwards.
			return new LevelUpdater<>(this, this.schemaStructure, levelIdentifier);
		}

		@Override
		public ICanUpdateCube withNewMeasure(IMeasureMemberDescription desc) {
			schemaStructure.updatePivot(pivotId,
					psu -> psu.addMeasure(desc));
			return this;
		}

		@Override
		public ICanUpdateMeasure<CubeUpdater<R>> updateMeasureMetadata(
				String measureName) {
			return new MeasureUpdater<>(this, this.schemaStructure,
					measureName);
		}

		@Override
		public ICanUpdateCube withCalculations(
				Consumer<ICopperContext> calculations) {
			schemaStructure.updatePivot(pivotId,
					psu -> psu.addCalculations(calculations));
			return this;
		}

		@Override
		public ICanUpdateCube withNewAggregationProcedure(
				IAnalysisAggregationProcedureDescription procedure) {
			throw new UnsupportedOperationException("TODO");
		}

		@Override
		public ICanUpdateCube updateAggregatesCache(
				IAggregatesCacheDescription newDescription) {
			throw new UnsupportedOperationException("TODO");
		}

		@Override
		public ICanUpdateCube updateClusterDefinition(
				IDataClusterDefinition dataClusterDefinition) {
			this.schemaStructure.updatePivot(this.pivotId,
					ps -> ps.updateClusterDefinition(dataClusterDefinition));
			return this;
		}

		@Override
		public ICanUpdateCube withNewPartialAggregateProvider(
				IPartialProviderDefinition providerDefinition) {
			this.schemaStructure.updatePivot(this.pivotId,
					ps -> ps.addPartialProvider(providerDefinition));
			return this;
		}

		@Override
		public ICanUpdateCube removePartialAggregateProvider(String providerName) {
			// Removal goes through the same updatePivot path as withNewPartialAggregateProvider,
			// keyed by the provider name instead of a definition.
			this.schemaStructure.updatePivot(this.pivotId,
					ps -> ps.removePartialProvider(providerName));
			return this;
		}

		@Override
		public ICanUpdateCube withSharedContextValue(IContextValue value) {
			this.schemaStructure.updatePivot(this.pivotId,
					ps -> ps.mergeSharedContextValue(value));
			return this;
		}
	}

	protected static class DimensionUpdater<R extends Object>
			extends
				ActivePivotManagerUpdater.AUpdater<CubeUpdater<R>>
			implements
				ICanUpdateDimension<CubeUpdater<R>> {

		protected final String dimensionName;

		public DimensionUpdater(CubeUpdater<R> parent,
				IWritableActivePivotSchemaStructure schemaStructure,
				String dimension) {
			super(parent, schemaStructure);
			this.dimensionName = dimension;
		}

		@Override
		public ICanUpdateDimension<CubeUpdater<R>> withNewHierarchy(
				IHierarchyDescription desc) {
			// The pivot id is read from the parent cube updater on every call, so all edits land
			// on the pivot that cube updater was built for.
			this.schemaStructure.updatePivot(this.parent.getPivotId(),
					psu -> psu.addHierarchy(this.dimensionName, desc));
			return this;
		}

		@Override
		public ICanUpdateDimension<CubeUpdater<R>> withDefaultHierarchy(
				String hierarchy) {
			this.schemaStructure.updatePivot(this.parent.getPivotId(),
					psu -> psu.getDimensionUpdater(
							new DimensionIdentifier(this.dimensionName))
							.defaultHierarchy(hierarchy));
			return this;
		}

	}

	protected static class HierarchyUpdater<R extends Object>
			extends
				ActivePivotManagerUpdater.AUpdater<CubeUpdater<R>>
			implements
				ICanUpdateHierarchy<CubeUpdater<R>> {

		/**
		 * Resolved once in the constructor; every setter below writes to it directly instead of
		 * going through updatePivot.
		 */
		protected final IHierarchyUpdater updater;

		public HierarchyUpdater(CubeUpdater<R> parent,
				IWritableActivePivotSchemaStructure schemaStructure,
				HierarchyIdentifier hierarchyIdentifier) {
			super(parent, schemaStructure);
			// The lookup uses the parent cube's pivot id and runs when updateHierarchy is called,
			// not at the first setter.
			this.updater = schemaStructure
					.getPivotStructure(parent.getPivotId())
					.getHierarchyUpdater(hierarchyIdentifier);
		}

		@Override
		public ICanUpdateHierarchy<CubeUpdater<R>> withVisibility(
				boolean newVisibility) {
			this.updater.visible(newVisibility);
			return this;
		}

		@Override
		public ICanUpdateHierarchy<CubeUpdater<R>> slicing(boolean isSlicing) {
			this.updater.slicing(isSlicing);
			return this;
		}

		@Override
		public ICanUpdateHierarchy<CubeUpdater<R>> virtual(boolean isVirtual) {
			this.updater.virtual(isVirtual);
			return this;
		}

		@Override
		public ICanUpdateHierarchy<CubeUpdater<R>> factless(boolean isFactless) {
			this.updater.factless(isFactless);
			return this;
		}

		@Override
		public ICanUpdateHierarchy<CubeUpdater<R>> withHierarchyProperty(
				String key, String value) {
			this.updater.withProperty(key, value);
			return this;
		}

	}

	private static class LevelUpdater<R extends Object>
			extends
				ActivePivotManagerUpdater.AUpdater<CubeUpdater<R>>
			implements
				ICanUpdateLevel<CubeUpdater<R>> {

		private final ILevelUpdater updater;

		private LevelUpdater(CubeUpdater<R> parent,
				IWritableActivePivotSchemaStructure schemaStructure,
				LevelIdentifier levelIdentifier) {
			super(parent, schemaStructure);
			// The hierarchy is taken from the level identifier itself; the level name then picks
			// the level inside that hierarchy.
			IHierarchyUpdater hierarchyUpdater = schemaStructure.getPivotStructure(parent.getPivotId())
					.getHierarchyUpdater(levelIdentifier.getHierarchy());
			// The hierarchy updater is flagged before its level updater is taken, and this happens
			// at construction, whatever setters follow.
			hierarchyUpdater.setSafeToUpdate(true);
			this.updater = hierarchyUpdater.getLevelUpdater(levelIdentifier.getLevelName());
		}

		@Override
		public ICanUpdateLevel<CubeUpdater<R>> withComparator(IComparatorDescription comparator) {
			// Writes the comparator to the level updater resolved in the constructor, with no
			// updatePivot call.
			this.updater.comparator(comparator);
			return this;
		}
	}

	protected static class MeasureUpdater<R extends Object>
			extends
				ActivePivotManagerUpdater.AUpdater<CubeUpdater<R>>
			implements
				ICanUpdateMeasure<CubeUpdater<R>> {

		protected final String measureName;

		public MeasureUpdater(CubeUpdater<R> parent,
				IWritableActivePivotSchemaStructure schemaStructure,
				String measureName) {
			super(parent, schemaStructure);
			this.measureName = measureName;
		}

		@Override
		public ICanUpdateMeasure<CubeUpdater<R>> withVisibility(
				boolean newVisibility) {
			// Each setter runs a separate updatePivot whose callback edits only the named
			// measure's metadata, so setting visibility, folder and group in a chain makes three
			// updates in that order.
			this.schemaStructure.updatePivot(this.parent.getPivotId(),
					psu -> psu.updateMeasureMetadata(this.measureName,
							mem -> mem.setVisible(newVisibility)));
			return this;
		}

		@Override
		public ICanUpdateMeasure<CubeUpdater<R>> withFolder(String newFolder) {
			this.schemaStructure.updatePivot(this.parent.getPivotId(),
					psu -> psu.updateMeasureMetadata(this.measureName,
							mem -> mem.setFolder(newFolder)));
			return this;
		}

		@Override
		public ICanUpdateMeasure<CubeUpdater<R>> withGroup(String newGroup) {
			this.schemaStructure.updatePivot(this.parent.getPivotId(),
					psu -> psu.updateMeasureMetadata(this.measureName,
							mem -> mem.setGroup(newGroup)));
			return this;
		}

		@Override
		public ICanUpdateMeasure<CubeUpdater<R>> withFormatter(
				String newFormatter) {
			this.schemaStructure.updatePivot(this.parent.getPivotId(),
					psu -> psu.updateMeasureMetadata(this.measureName,
							mem -> mem.setFormatter(newFormatter)));
			return this;
		}

		@Override
		public ICanUpdateMeasure<CubeUpdater<R>> withDescription(
				String description) {
			this.schemaStructure.updatePivot(this.parent.getPivotId(),
					psu -> psu.updateMeasureMetadata(this.measureName,
							mem -> DescriptionUtil.setDescription(mem, description)));
			return this;
		}

	}

	protected IWritableActivePivotSchemaStructure getSchemaStructure(
			String schemaId) throws NotFoundException {
		// A null return from the manager structure is the only sign of an unknown schema; it is
		// turned into NotFoundException here.
		var schemaStructure = this.managerStructure.getSchema(schemaId);
		if (null == schemaStructure) {
			// The message lists the known schema ids next to the requested one, which helps to
			// spot a mistyped id.
			throw new NotFoundException(
					String.format("Unknown schema: %s (Available %s)",
							schemaId, this.managerStructure.getSchemaIds()));
		}
		return schemaStructure;
	}

	public void validate() {
		// Checks the manager structure in its current state, including the edits made through this
		// updater and its children.
		this.managerStructure.validate();
	}

	public void ensureNoUnsupportedOperation() {
		// Delegates to the manager structure in the same way, for the edits made up to this point.
		this.managerStructure.ensureNoUnsupportedOperation();
	}

}
