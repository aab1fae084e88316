package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotSchemaStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * Implementation of {@link IActivePivotManagerStructure}.
 *
 */
public class ActivePivotManagerStructure implements IActivePivotManagerStructure {

	/** Name of the pivot manager. */
	private final String name;

	/** Provider of the application dictionaries. */
	private final IApplicationDictionaryProvider dictionaryProvider;

	/** Underlying structures of the pivot manager. */
	private final Map<String, ActivePivotSchemaStructure> structures = new HashMap<>();

	/** The catalog dictionary. */
	private final Map<String, ICatalogDescription> catalogs = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param name name of the pivot manager
	 * @param dictionaryProvider to provide the dictionaries references
	 */
	public ActivePivotManagerStructure(
			final String name, final IApplicationDictionaryProvider dictionaryProvider) {
		this.name = name;
		this.dictionaryProvider = dictionaryProvider;
	}

	/**
	 * Secondary constructor with an initial set of structures.
	 *
	 * @param name name of the pivot manager
	 * @param dictionaryProvider to provide the dictionaries references
	 * @param structures underlying structures of the pivot manager
	 * @param catalogs catalogs of the structure
	 */
	public ActivePivotManagerStructure(final String name,
			final IApplicationDictionaryProvider dictionaryProvider,
			final Map<String, ActivePivotSchemaStructure> structures,
			final Map<String, ICatalogDescription> catalogs) {
		this.name = name;
		this.dictionaryProvider = dictionaryProvider;
		// Schema structures are shared with the caller's map without copying, while catalogs are
		// cloned so later edits to the given descriptions do not leak into this structure.
		this.structures.putAll(structures);
		catalogs.forEach((id, catalog) -> this.catalogs.put(id, clone(catalog)));
	}

	@Override
	public IActivePivotSchemaStructure getSchema(final String schemaId) {
		return structures.get(schemaId);
	}

	@Override
	public Set<String> getSchemaIds() {
		return Collections.unmodifiableSet(structures.keySet());
	}

	@Override
	public Set<String> getCatalogIds() {
		return Collections.unmodifiableSet(catalogs.keySet());
	}

	@Override
	public IInternalWritableActivePivotManagerStructure edit(final IDatabaseSchemaUpdater databaseSchema) {
		// The editable view receives these same maps, and copies them through its own constructor
		// if it needs to.
		return new WritableActivePivotManagerStructure(name, dictionaryProvider, structures, catalogs, databaseSchema);
	}

	@Override
	public IActivePivotManagerDescription toDescription() {
		return toDescription(name, structures, catalogs);
	}

	/**
	 * Converts a set of schema structures to {@link IActivePivotManagerDescription}.
	 *
	 * @param name name of the pivot manager
	 * @param schemas schema structures
	 * @param catalogs catalog descriptions
	 * @return the converted description
	 */
	protected static IActivePivotManagerDescription toDescription(final String name,
			final Map<String, ? extends IActivePivotSchemaStructure> schemas,
			final Map<String, ICatalogDescription> catalogs) {
		final ActivePivotManagerDescription desc = new ActivePivotManagerDescription();
		// A null name leaves the description's default name in place.
		if (null != name) {
			desc.setName(name);
		}
		// Schemas are sorted by id and catalogs by key, so the output order does not depend on
		// hash map iteration.
		desc.setSchemas(schemas.values().stream().map(IActivePivotSchemaStructure::toDescription)
				.sorted(Comparator.comparing(IActivePivotSchemaInstanceDescription::getId))
				.collect(Collectors.toList()));
		desc.setCatalogs(catalogs.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).collect(Collectors.toList()));
		return desc;
	}

	/** Clones the given catalog description, rethrowing any checked exception unchecked. */
	@SneakyThrows
	private static ICatalogDescription clone(final ICatalogDescription catalog) {
		return catalog.clone();
	}

}
