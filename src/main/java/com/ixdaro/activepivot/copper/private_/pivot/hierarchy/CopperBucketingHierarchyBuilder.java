/*
 * Collects the definition of a single-level bucketing hierarchy and turns it into a published
 * hierarchy. The constructor expects user-given dimension and hierarchy names and starts one level
 * named after the hierarchy. withMemberList or withMembers then fill that level, either from an
 * explicit list or from a store field; the store field also sets the hierarchy's store.
 * withLevelName renames the level and returns an inner level builder that edits the same level
 * object, so later level settings and publish act on this builder's state. publish combines the
 * bucket values, hierarchy metadata and level into a single-level bucketing hierarchy and
 * publishes it.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import static com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata.UserSpecific.DIMENSION_NAME;
import static com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata.UserSpecific.HIERARCHY_NAME;

import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.BucketingHierarchyBuilder;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder.SingleLevelBuilder;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelValues;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;

import java.util.Arrays;

/**
 * Builder for bucketing hierarchy.
 *
 * @see MultiLevelHierarchyBuilder.DefinitionBucketing
 */
public class CopperBucketingHierarchyBuilder
		extends ACopperCommonHierarchyBuilder<BucketingHierarchyBuilder>
		implements MultiLevelHierarchyBuilder.DefinitionBucketing {

	/** Values defining the buckets. */
	protected final CopperLevelValues values;

	/** Metadata of the level. */
	protected final CopperLevelMetadata level;

	/**
	 * Constructor
	 *
	 * @param metadata Metadata of the hierarchy
	 * @param values Values defining the buckets
	 */
	public CopperBucketingHierarchyBuilder(
			final CopperHierarchyMetadata metadata,
			final CopperLevelValues values) {
		super(metadata);
		// These checks only run with assertions enabled; the level name below is read from the
		// hierarchy name, so both names are expected to be set before construction.
		assert metadata.isUserSpecified(DIMENSION_NAME) : "dimensionName";
		assert metadata.isUserSpecified(HIERARCHY_NAME) : "hierarchyName";
		this.values = values;
		this.level = new CopperLevelMetadata();
		// Defaults the single level's name to the hierarchy name; withLevelName can replace it
		// later.
		this.level.setLevelName(metadata.getHierarchyName());
	}

	@Override
	public BucketingHierarchyBuilder withMemberList(final Object... members) {
		// Arrays.asList wraps the varargs array as a fixed-size list, and setting members also
		// marks MEMBERS as user-specified.
		level.setMembers(Arrays.asList(members));
		return this;
	}

	@Override
	public BucketingHierarchyBuilder withMembers(final StoreField field) {
		// Only the field's name becomes the level's field path, while the field's store is
		// recorded separately on the hierarchy metadata.
		level.setFieldPath(FieldPath.of(field.getName()));
		metadata.setStoreName(field.getStore());
		return this;
	}

	@Override
	public SingleLevelBuilder withLevelOfSameName() {
		return withLevelName(metadata.getHierarchyName());
	}

	@Override
	public SingleLevelBuilder withLevelName(final String levelName) {
		level.setLevelName(levelName);
		return new CopperBucketingLevelBuilder();
	}

	@Override
	public CopperHierarchy publish(ICopperContext context) {
		// The values given to the constructor must be an InternalCopperLevelValues, or this cast
		// throws ClassCastException at publish time.
		return new CopperSingleLevelBucketingHierarchy((InternalCopperLevelValues) values, metadata, level).publish(context);
	}

	protected class CopperBucketingLevelBuilder
			extends ACopperLevelBuilder<SingleLevelBuilder>
			implements SingleLevelBuilder {

		/**
		 * Constructor
		 */
		public CopperBucketingLevelBuilder() {
			// Passes the outer builder's own level object, so settings made through this builder
			// change the level that the outer publish uses.
			super(CopperBucketingHierarchyBuilder.this.level);
		}

		@Override
		public CopperHierarchy publish(ICopperContext context) {
			// Delegates so that publishing from the level stage builds the same hierarchy as
			// publishing from the outer builder.
			return CopperBucketingHierarchyBuilder.this.publish(context);
		}

	}

}
