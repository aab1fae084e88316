package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.api.CopperStore;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.JoinHierarchyBuilder;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.LevelFromStoreBuilder;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.PublishableLevelsFromStoreBuilder;
import com.ixdaro.activepivot.copper.private_.store.JoinCopperStore;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.LinkedList;
import java.util.List;

/**
 * Builder for a hierarchy defined on fields from one of the joined stores.
 * @see MultiLevelHierarchyBuilder.DefinitionJoin
 */
public class CopperJoinHierarchyBuilder
		extends ACopperCommonHierarchyBuilder<JoinHierarchyBuilder>
		implements MultiLevelHierarchyBuilder.DefinitionJoin {
	
	/** Metadata of the store (join type, join mapping). */
	protected final JoinCopperStore store;

	/** Metadata of the hierarchy levels. */
	protected final List<CopperLevelMetadata> levels = new LinkedList<>();

	/**
	 * Constructor.
	 *
	 * @param metadata Metadata of the hierarchy
	 * @param store Metadata of the store (join type, join mapping)
	 */
	public CopperJoinHierarchyBuilder(
			final CopperHierarchyMetadata metadata,
			final CopperStore store) {
		super(metadata);
		// Only JoinCopperStore instances are accepted; other CopperStore types fail with a
		// ClassCastException.
		this.store = (JoinCopperStore) store;
	}

	/**
	 * Adds level to the hierarchy that fetches their value from {@link #store}.
	 * This method is kept protected to be called by {@link CopperLevelFromStoreBuilder}.
	 *
	 * @param level Metadata of the levels to be added to the hierarchy.
	 * @return Builder to define other levels or publish the hierarchy
	 */
	protected PublishableLevelsFromStoreBuilder addLevel(final CopperLevelMetadata level) {
		// Levels keep the order in which they are ended, which becomes the hierarchy order from
		// top to bottom.
		this.levels.add(level);
		return this;
	}

	@Override
	public LevelFromStoreBuilder withLevel(String levelName, FieldPath field) {
		return new CopperLevelFromStoreBuilder(this, levelName, field);
	}

	@Override
	public CopperHierarchy publish(final ICopperContext context) {
		// The level list is handed over directly, so levels added afterwards would change the
		// published hierarchy.
		return new CopperJoinHierarchy(metadata, levels, store).publish(context);
	}
	
}
