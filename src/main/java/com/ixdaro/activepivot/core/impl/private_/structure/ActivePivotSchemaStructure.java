/*
 * Holds one schema's id, its pivot and distributed pivot structures keyed by pivot id, and its
 * database selection, and answers id and base-store queries from them. toDescription rebuilds a
 * schema description from these parts; pivots are listed in key order because both maps are
 * sorted.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.SelectionDescription;
import com.ixdaro.activepivot.core.impl.internal.structure.DistributedPivotStructure;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotStructure;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotSchemaStructure;

import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Default implementation of {@link IActivePivotSchemaStructure}.
 *
 */
public class ActivePivotSchemaStructure implements IActivePivotSchemaStructure {

	private final String schemaId;
	/**
	 * Lombok generates package-private getters for both maps, so only classes in this package can
	 * reach the structures themselves.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final SortedMap<String, PivotStructure> pivotStructures;
	@Getter(AccessLevel.PACKAGE)
	private final SortedMap<String, DistributedPivotStructure> distributedPivotStructures;
	private final SelectionDescription selection;

	protected ActivePivotSchemaStructure(
			String schemaId,
			SortedMap<String, PivotStructure> pivotStructures,
			SortedMap<String, DistributedPivotStructure> distributedPivotStructures,
			SelectionDescription selection) {
		this.schemaId = schemaId;
		this.pivotStructures = pivotStructures;
		this.distributedPivotStructures = distributedPivotStructures;
		this.selection = selection;
	}

	@Override
	public ISelectionDescription getSelectionDescription() {
		return this.selection;
	}

	@Override
	public String getSchemaId() {
		return this.schemaId;
	}

	@Override
	public Collection<String> getPivotIds() {
		// The key set is a view of the sorted map, so ids come back in sorted order and reflect
		// later changes to the map.
		return this.pivotStructures.keySet();
	}

	@Override
	public Collection<String> getDistributedPivotIds() {
		return this.distributedPivotStructures.keySet();
	}

	@Override
	public IActivePivotSchemaInstanceDescription toDescription() {
		final ActivePivotSchemaDescription schemaDescription = new ActivePivotSchemaDescription();
		schemaDescription.setDatabaseSelection(this.selection);
		// Stream.toList yields an unmodifiable list; the pivot descriptions follow the sorted key
		// order of the map, and the distributed ones below do the same.
		final List<IActivePivotInstanceDescription> pivots = this.pivotStructures
				.values()
				.stream()
				.map(PivotStructure::getDescription)
				.toList();
		schemaDescription.setActivePivotInstanceDescriptions(pivots);
		final List<IDistributedActivePivotInstanceDescription> distPivots = this.distributedPivotStructures
				.values()
				.stream()
				.map(DistributedPivotStructure::getDescription)
				.toList();
		schemaDescription.setDistributedActivePivotInstanceDescriptions(distPivots);

		// The schema id is kept beside the description rather than inside it.
		return new ActivePivotSchemaInstanceDescription(this.schemaId, schemaDescription);
	}

	@Override
	public String getSchemaBaseStore() {
		// A schema without a selection has no base store, so this fails with an
		// IllegalStateException that names the schema, instead of a NullPointerException.
		if (null == this.getSelectionDescription()) {
			throw new IllegalStateException(
					"Selection is null for the current schema %s".formatted(this.getSchemaId()));
		}
		return this.getSelectionDescription().getBaseStore();
	}

}
