package com.ixdaro.activepivot.core.intf.api.postprocessing;

/**
 * Centralized place for constants used by {@link IPostProcessor}s.
 *
 */
public final class PostProcessorConstants {

	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide an <b>array</b> of
	 * {@link ILevelInfo levels} or internal {@link ILevel level} names.
	 */
	public static final String DYNAMIC_AGGREGATION_PARAM_LEAF_LEVELS = "leafLevels";

	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide the
	 * {@link IRecordField field} name of the selected leaf measure that has to be aggregated.
	 */
	public static final String DYNAMIC_AGGREGATION_PARAM_LEAF_TYPE = "leafType";

	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide the <b>key</b> of
	 * the {@link IAggregationFunction aggregation function} used to aggregate leaf measure.
	 */
	public static final String DYNAMIC_AGGREGATION_PARAM_AGGREGATION_FUNCTION = "aggregationFunction";

	/**
	 * @deprecated in 6.0.9
	 */
	@Deprecated(since = "6.0.9", forRemoval = true)
	public static final String ARITHMETIC_FORMULA_PLUGIN_KEY = "ARITHMETIC_FORMULA";

	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide a formula over
	 * other aggregated measures.
	 */
	public static final String ARITHMETIC_FORMULA_PARAM_FORMULA = "formula";

	/**
	 * Message when an unexpected type of object is used inside the arithmetic formulae.
	 */
	public static final String ARITHMETIC_FORMULA_UNEXPECTED_TYPE_MESSAGE = "Unexpected type: %s, expected: %s. Value: %s";

	/**
	 * Plugin key used by the <b>Leaf Count</b> post-processor
	 *
	 * @see LeafCountPostProcessor
	 * @see LeafCountPostProcessorPlugin
	 */
	public static final String LEAF_COUNT_PLUGIN_KEY = "LEAF_COUNT";
	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide an <b>array</b> of
	 * {@link ILevelInfo levels} or internal {@link ILevel level} names.
	 */
	public static final String LEAF_COUNT_PARAM_LEAF_LEVELS = "leafLevels";

	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide the
	 * {@link IRecordField field} name of the selected leaf measure that has to be aggregated.
	 */
	public static final String LEAF_COUNT_PARAM_DATA_TYPE = "leafType";

	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide the <b>key</b> of
	 * the `LEAF_COUNT` {@link IAggregationFunction aggregation function} used to count the leaves whose are involved in
	 * the aggregation.
	 */
	public static final String LEAF_COUNT_PARAM_AGGREGATION_FUNCTION = "aggregationFunction";

	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter indicating whether data members
	 * are skipped.
	 */
	public static final String LEAF_COUNT_PARAM_SKIP_DATAMEMBERS = "skipDataMembers";

	/**
	 * The key of the look up post-processor plugin.
	 *
	 * @see LookUpPostProcessorPlugin
	 */
	public static final String LOOK_UP_PLUGIN_KEY = "LOOK_UP";

	/**
	 * {@link IHasParams#getParameters() @description} Optional parameter used to indicate that the lookup table to which
	 * this post-processor is linked to is a parameter table.
	 */
	public static final String LOOK_UP_PARAM_PARAMETER_ID = "parameterId";

	/**
	 * The key of the `PERCENT OF PARENT` post-processor plugin.
	 *
	 * @see PercentOfParentPostProcessorPlugin
	 */
	public static final String PERCENT_OF_PARENT_PLUGIN_KEY = "PERCENT_OF_PARENT";
	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide the
	 * {@link IHierarchyInfo hierarchy}.
	 */
	public static final String PERCENT_OF_PARENT_PARAM_HIERARCHY = "hierarchy";

	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide the {@link
	 * IMeasureMember measure}.
	 */
	public static final String PERCENT_OF_PARENT_PARAM_MEASURE = "measure";

	/**
	 * The key of the `PERCENT OF MEMBER` post-processor plugin.
	 *
	 * @see PercentOfMemberPostProcessorPlugin
	 */
	public static final String PERCENT_OF_MEMBER_PLUGIN_KEY = "PERCENT_OF_MEMBER";
	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide the {@link
	 * IMemberWithLocation member}.
	 */
	public static final String PERCENT_OF_MEMBER_PARAM_MEMBER = "member";
	/**
	 * {@link IHasParams#getParameters() @description} Input post-processor parameter used to provide the {@link
	 * IMeasureMember measure}.
	 */
	public static final String PERCENT_OF_MEMBER_PARAM_MEASURE = "measure";

	/**
	 * The plugin key of the distributed post-processor plugin
	 * @see SimpleDistributedPostProcessor
	 * @see SimpleDistributedPostProcessorPlugin
	 */
	public static final String DISTRIBUTED_POST_PROCESSOR_PLUGIN_KEY = "SIMPLE_DISTRIBUTED";

	/**
	 * Key of the post processor property that contains the distributed context values needed by the post processor.
	 */
	public static final String CONTEXT_DEPENDENCIES_PROPERTY = "DistributedContextValues";

	/**
	 * The private constructor keeps this a constants holder. No instance can be created, and
	 * because the constructor is private the class cannot be subclassed outside its own body
	 * either.
	 */
	private PostProcessorConstants() {
		// prevent instantiation
	}
}
