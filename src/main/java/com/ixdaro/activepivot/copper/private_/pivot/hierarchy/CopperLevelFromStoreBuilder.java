package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.LevelFromStoreBuilder;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.PublishableLevelsFromStoreBuilder;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.database.api.schema.FieldPath;

public class CopperLevelFromStoreBuilder
		extends ACopperLevelBuilder<LevelFromStoreBuilder>
		implements LevelFromStoreBuilder {

	/**
	 * Parent builder (used to add the current level to the parent hierarchy
	 * when building the next level or the hierarchy itself).
	 */
	protected final CopperJoinHierarchyBuilder parent;

	public CopperLevelFromStoreBuilder(CopperJoinHierarchyBuilder parent, String levelName, FieldPath field) {
		super(new CopperLevelMetadata());
		this.parent = parent;
		level.setLevelName(levelName);
		level.setFieldPath(field);
	}

	/**
	 * End this level
	 * @return The next builder to define another level or to publish the builder as a {@link CopperHierarchy}
	 */
	protected PublishableLevelsFromStoreBuilder endLevel() {
		// Adding to the parent happens only when the level is ended, so a level left unfinished is
		// never part of the hierarchy.
		return parent.addLevel(level);
	}

	@Override
	public LevelFromStoreBuilder withLevel(String levelName, FieldPath field) {
		// Ends this level first so that the next level comes after it.
		return endLevel().withLevel(levelName, field);
	}

	@Override
	public CopperHierarchy publish(ICopperContext context) {
		return this.endLevel().publish(context);
	}
}
