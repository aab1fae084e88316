/*
 * Builds a single-level join hierarchy whose level reads its members from one field of a joined
 * store. The constructor takes the store and the field path from the given field, expects
 * dimension and hierarchy names, and names the level after the hierarchy by default. withLevelName
 * returns an inner builder that renames the same level object and publishes through this builder.
 * publish creates the join hierarchy, rejects it if the level field is one of the fields used in
 * the join mapping, and otherwise publishes it.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import static com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata.UserSpecific.DIMENSION_NAME;
import static com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata.UserSpecific.HIERARCHY_NAME;

import com.ixdaro.activepivot.copper.api.CopperStoreField;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.JoinHierarchyBuilderWithField;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.SingleLevelBuilder;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.store.BasicStoreField;
import com.ixdaro.activepivot.copper.private_.store.JoinCopperStore;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builder for a hierarchy defined by a field from one of the joined stores.
 *
 * @see MultiLevelHierarchyBuilder.DefinitionJoinWithField
 */
public class CopperJoinHierarchyBuilderWithField
		extends ACopperCommonHierarchyBuilder<JoinHierarchyBuilderWithField>
		implements MultiLevelHierarchyBuilder.DefinitionJoinWithField {

	/** Metadata of the store (join type, join mapping). */
	protected final JoinCopperStore store;

	/** Metadata of the level. */
	protected final CopperLevelMetadata level;

	/**
	 * Constructor
	 *
	 * @param metadata Metadata of the hierarchy
	 * @param field Field defining the level member values
	 */
	public CopperJoinHierarchyBuilderWithField(
			final CopperHierarchyMetadata metadata,
			final CopperStoreField field) {
		super(metadata);
		assert metadata.isUserSpecified(DIMENSION_NAME) : "dimensionName";
		assert metadata.isUserSpecified(HIERARCHY_NAME) : "hierarchyName";
		// The field must be a BasicStoreField or this cast throws; its store becomes the join
		// store of the hierarchy.
		final BasicStoreField basicField = (BasicStoreField) field;
		this.store = basicField.getStore();
		this.level = new CopperLevelMetadata();
		// Default level name; a later withLevelName overrides it on this same level object.
		this.level.setLevelName(metadata.getHierarchyName());
		this.level.setFieldPath(basicField.getFieldPath());
	}

	@Override
	public SingleLevelBuilder withLevelOfSameName() {
		return withLevelName(this.metadata.getHierarchyName());
	}

	@Override
	public SingleLevelBuilder withLevelName(String levelName) {
		// Any name can be passed here, and withLevelOfSameName passes the hierarchy name; the
		// rename itself happens in the inner builder's constructor.
		return new CopperLevelFromFieldBuilder(levelName);
	}

	@Override
	public CopperHierarchy publish(ICopperContext context) {
		final CopperJoinHierarchy joinHierarchy = new CopperJoinHierarchy(
				this.metadata,
				Collections.singletonList(this.level),
				this.store
		);

		// Collects the field side of the join mapping into a set for the membership checks below.
		final Set<FieldPath> mappingFields = joinHierarchy
				.getJoinKey()
				.getMapping()
				.stream()
				.map(LevelToField::getField)
				.collect(Collectors.toSet());
		// Reads the level fields back from the built hierarchy; with one level this list holds a
		// single field.
		final List<FieldPath> targetFields = joinHierarchy
				.levels
				.stream()
				.map(CopperLevelMetadata::getFieldPath)
				.collect(Collectors.toList());
		// For example, if the mapping joins on field id and the level also uses id, publish throws
		// instead of publishing, while a level on name with a mapping on id passes.
		for (FieldPath targetField : targetFields) {
			if (mappingFields.contains(targetField)) {
				throw new UserErrorException("Cannot create Copper hierarchy "
						+ joinHierarchy
						+ "on field "
						+ targetField
						+ " used in join mapping");
			}
		}

		// Publishing is reached only when no level field matches a mapping field.
		return joinHierarchy.publish(context);
	}

	protected class CopperLevelFromFieldBuilder
			extends ACopperLevelBuilder<SingleLevelBuilder>
			implements SingleLevelBuilder {

		public CopperLevelFromFieldBuilder(final String levelName) {
			super(CopperJoinHierarchyBuilderWithField.this.level);
			// Renames the shared level, so the name set in the outer constructor is replaced
			// before publish.
			level.setLevelName(levelName);
		}

		@Override
		public CopperHierarchy publish(ICopperContext context) {
			// Delegates to the outer publish so the join-mapping check still runs when publishing
			// from the level stage.
			return CopperJoinHierarchyBuilderWithField.this.publish(context);
		}

	}

}
