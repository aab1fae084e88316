/*
 * Describes a hierarchy whose levels take their members from fields of a store reached through a
 * join, and produces the cube descriptions for it. It can be built from user metadata with
 * explicit levels and a join store. It can also be built from a single joined field, in which case
 * one level named after the field expression is created and the join mapping is rebuilt from that
 * field's join key. Level lookup, joined fields, level descriptions, level information and level
 * identifiers are all derived from the level list, in list order. validate checks that the levels
 * used by the join mapping exist and that each level's field exists in the joined store.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import static com.ixdaro.activepivot.copper.private_.pivot.hierarchy.CopperLevelMetadata.UserSpecific.LEVEL_NAME;
import static com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata.UserSpecific.DIMENSION_NAME;
import static com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata.UserSpecific.HIERARCHY_NAME;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.internal.pivot.hierarchy.CopperLevelIdentifier;
import com.ixdaro.activepivot.copper.private_.IDatabaseHelper;
import com.ixdaro.activepivot.copper.private_.store.JoinCopperStore;
import com.ixdaro.activepivot.copper.private_.store.JoinKey;
import com.ixdaro.activepivot.copper.private_.store.JoinedStoreField;
import com.ixdaro.activepivot.copper.private_.store.Mapping;
import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.database.api.schema.ReachableField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

public class CopperJoinHierarchy extends ACopperJoinHierarchy {

	/** Metadata (name, members...) of the hierarchy levels. */
	protected final List<CopperLevelMetadata> levels;

	/**
	 * Join information.
	 * This is a specific kind of {@link com.ixdaro.activepivot.copper.api.CopperStore}.
	 */
	protected final JoinCopperStore joinedStore;

	/**
	 * Constructor.
	 *
	 * @param metadata Hierarchy metadata
	 * @param levels Metadata (name, members...) of the hierarchy levels.
	 * @param joinedStore Join information.
	 */
	public CopperJoinHierarchy(
			final CopperHierarchyMetadata metadata,
			final List<CopperLevelMetadata> levels,
			final JoinCopperStore joinedStore) {
		// The boolean passed to the parent is true here and false in the field-based constructor.
		super(metadata,  true, metadata.getDimensionName(), metadata.getHierarchyName());
		assert metadata.isUserSpecified(DIMENSION_NAME) : "dimension";
		assert metadata.isUserSpecified(HIERARCHY_NAME) : "hierarchy";
		// Every level must carry a user-set name, because lookup and identifiers match levels by
		// getLevelName, which returns null for an unset name.
		assert levels.stream().allMatch(l -> l.isUserSpecified(LEVEL_NAME)) : levels;
		this.joinedStore = joinedStore;
		this.levels = levels;
	}

	/**
	 * Constructor for hierarchy on a field joined from other stores
	 *
	 * @param field Associated field.
	 */
	public CopperJoinHierarchy(final JoinedStoreField field) {
		// Uses the field expression as both the dimension name and the hierarchy name, with fresh
		// metadata.
		super(new CopperHierarchyMetadata(), false, field.getFieldExpression(), field.getFieldExpression());
		final CopperLevelMetadata level = new CopperLevelMetadata();
		level.setLevelName(field.getFieldExpression());
		level.setFieldPath(field.getFieldPath());
		// singletonList makes this level list immutable.
		this.levels = Collections.singletonList(level);
		// The join key's level-to-field entries are inverted into a field-to-level map;
		// Collectors.toMap throws IllegalStateException if two entries share a field.
		this.joinedStore = new JoinCopperStore(
				field.getStoreName(),
				new Mapping.JoinData(field.getJoinKey().getJoinType()),
				new Mapping(field
						.getJoinKey()
						.getMapping()
						.stream()
						.collect(Collectors.toMap(LevelToField::getField, LevelToField::getLevel))
				)
		);
	}

	@Override
	public IInternalCopperLevel level(final String levelName) {
		// The AllMember level can only be referenced on a non-slicing hierarchy
		if (("AllMember".equals(levelName) && !metadata.getSlicing()) || levels.stream().map(CopperLevelMetadata::getLevelName).anyMatch(name -> Objects.equals(name, levelName))) {
			return new CopperLevelIdentifier(getIdentifier().level(levelName));
		} else {
			throw new UserErrorException("Invalid level name: " + levelName + ". Candidates = " + levels
					.stream()
					.map(CopperLevelMetadata::getLevelName)
					.toList());
		}
	}

	@Override
	public List<JoinedStoreField> getJoinedFields() {
		// Produces one joined field per level, in level order, and all of them share the same join
		// key.
		return levels.stream().map(this::toField).collect(Collectors.toList());
	}

	private JoinedStoreField toField(final CopperLevelMetadata level) {
		return new JoinedStoreField(level.getFieldPath(), getJoinKey());
	}

	@Override
	public JoinKey getJoinKey() {
		// Rebuilt from the join store on every call, including once per level through toField.
		return JoinKey.from(joinedStore);
	}

	@Override
	public void validate(IInternalCopperContext context) {
		// The context must be a DataCubeContext; this cast is outside the try block, so a wrong
		// type is not wrapped in the user error below.
		final IDatabaseHelper helper = ((DataCubeContext) context).dbHelper();
		final String store = joinedStore.getStoreName();
		try {
			// Each distinct level named on the level side of the join mapping must exist in the
			// context, and each is checked only once.
			joinedStore.getMapping().createMappingForProcedure().stream().map(LevelToField::getLevel).distinct().forEach(context::ensureExist);
			levels.forEach(level -> {
				// Each level's field path is resolved against the joined store's name.
				helper.ensureFieldExists(new ReachableField(store, level.getFieldPath()));
			});
		} catch (Exception e) {
			// Any failure from the checks above is rethrown as a user error naming this hierarchy
			// and dimension, with the original exception kept as the cause.
			throw new UserErrorException("Issue with %s hierarchy in %s dimension".formatted(
					getHierarchyName(),
					getDimensionName()),
					e
			);
		}
	}

	@Override
	public IAnalysisHierarchyDescription createHierarchyDescription(IInternalCopperContext context) {
		// Starts from a description with no levels that carries the store name and the
		// unknown-member policy, then appends the levels in list order.
		final IAnalysisHierarchyDescription hierarchyDescription = createEmptyJoinHierarchyDescription();
		for (CopperLevelMetadata level : levels) {
			hierarchyDescription.addLevel(level.toDescription());
		}
		return hierarchyDescription;
	}

	@Override
	public List<LevelInformation> createLevelInformationList(
			IInternalCopperContext context,
			IAxisDimensionDescription dimensionDescription,
			final IAnalysisHierarchyDescription hierarchyDescription
	) {
		final List<LevelInformation> result = new ArrayList<>();
		for (CopperLevelMetadata level : levels) {
			final JoinedStoreField storeField = toField(level);
			final IAxisLevelDescription levelDesc = level.toDescription();
			// Each entry combines the dimension, hierarchy and level descriptions with an output
			// type computed from that level's joined field.
			result.add(new LevelInformation(dimensionDescription, hierarchyDescription, levelDesc, getLevelOutputType((DataCubeContext) context, storeField)));
		}
		return result;
	}

	@Override
	public List<LevelIdentifier> createLevelIdentifiers() {
		final HierarchyIdentifier hierarchyIdentifier = getIdentifier();
		// Identifiers follow the order of the level list, matching the order of the descriptions.
		return levels.stream().map(level -> hierarchyIdentifier.level(level.getLevelName())).toList();
	}

	/**
	 * Creates a description without levels, holding the properties common to every type of join.
	 *
	 * @return Description without levels
	 */
	private IAnalysisHierarchyDescription createEmptyJoinHierarchyDescription() {
		final IAnalysisHierarchyDescription hierarchyDescription = new AnalysisHierarchyDescription("Axis", getHierarchyName());
		final Properties hierarchyProperties = new Properties();
		hierarchyProperties.setProperty("storeName", joinedStore.getStoreName());
		hierarchyDescription.setProperties(hierarchyProperties);

		// Only inner and left joins are supported: an inner join contributes the unknown member
		// "ifEmpty", a left join "always", and any other join type throws.
		final String autoContribute = switch (joinedStore.getJoinType()) {
			case INNER ->
					"ifEmpty";
			case LEFT ->
					"always";
			default ->
					throw new UnsupportedOperationException("Unsupported join type: " + joinedStore.getJoinType().name());
		};

		// When the unknown member is contributed depends on the join type
		hierarchyProperties.setProperty("AUTO_CONTRIBUTE_UNKNOWN_MEMBER", autoContribute);
		return hierarchyDescription;
	}

}
