package com.ixdaro.activepivot.core.impl.internal.mdx;

import java.util.Set;

/**
 * Utility class for MDX query context values
 * <p>Lists the known MDX properties.
 *
 *  <p>MDX properties take several forms:
 *  <ul>
 *      <li> Standalone properties of the form <code>name</code> in which case only the name must be
 *      given a value, and the values in the MDX string act as a kind of "on" flag. Example: {@link #LIGHTCROSSJOIN}
 *      <li> Parameterized property of the form <code>name.label</code> in which case the label must be given a value
 *      which acts as a parameter. Example: {@link #FORMATTERS}
 *      <li> Parametrized property of the form <code>name.label.subLabel</code> or more depths.
 *      Example: {@link #DEFAULT_MEMBERS}
 *  </ul>
 *
 * <p>The properties in the MDX string are set in the MDX context values map in the following way:
 * <ul>
 *     <li> For standalone properties: <code>name=TRUE</code></li>
 *     <li> For parametrized properties: <code>name.label=TRUE</code></li>
 *     <li> For properties of depth >= 2: <code>name.label.subLabel.subsublabel=TRUE</code></li>
 * </ul>
 */
public final class MdxContextPropertyUtil {

	/**
	 * The class holds only constants, so instantiation is blocked.
	 */
	private MdxContextPropertyUtil() {
		//Private util constructor
	}

	/** Standalone MDX property used to force the light cross join algorithm */
	public static final String LIGHTCROSSJOIN = "lightcrossjoin";
	/** Parameterized MDX property used to associate cell formatters to measures. */
	public static final String FORMATTERS = "formatters";
	/** Standalone MDX property used to select the style of the member names. */
	public static final String MEMBER_NAME_PATH_STYLE = "memberNamePathStyle";

	/** Parameterized MDX property for sets. */
	public static final String SET = "set";
	/** Parameterized MDX property for members. */
	public static final String MEMBER = "member";
	/**
	 * A parametrized property with a depth of four, which allows defining the nature (value or goal) and the display folder, of multiple KPIs.
	 * <ul>
	 *     <li> {@code kpi.[kpiName].[kpiType].[kpiDisplayFolder]=[kpiTypeValue]} defines a value or goal KPI</li>
	 *     <li> {@code kpi.[kpiName].[kpiStatus].[kpiDisplayFolder]=[kpiStatusValue]} defines a status KPI</li>
	 * </ul>
	 */
	public static final String KPI = "kpi";
	/**
	 * A parametrized property with a depth of two, which allows defining the default members for each hierarchy of a cube
	 * {@code defaultmembers.[hierarchy]=[memberPath]}
	 */
	public static final String DEFAULT_MEMBERS = "defaultmembers";
	/**
	 * A parametrized property with a depth of two and a boolean value,
	 * which allows defining the visibility of a hierarchy
	 * {@code hierarchyVisibilities.[hierarchyName]=[true|false]}
	 */
	public static final String HIERARCHY_VISIBILITIES = "hierarchyVisibilities";
	/**
	 * A parametrized property with a depth of two and a boolean value,
	 * which allows defining the visibility of a dimension
	 * {@code dimensionVisibilities.[dimensionName]=[true|false]}
	 */
	public static final String DIMENSION_VISIBILITIES = "dimensionVisibilities";
	/**
	 * A parametrized property with a depth of two,
	 * which allows defining an alias to a measure
	 * {@code measureAliases.[alias]=[measureName]}
	 */
	public static final String MEASURE_ALIASES = "measureAliases";
	/**
	 * A parametrized property with a value, whose objective is to throw an error if a query has more elements in the axis than the limit given
	 * {@code axispositionlimit.[query axe identifier]=[limit]}
	 */
	public static final String AXIS_POSITION_LIMIT = "axispositionlimit";
	/**
	 * A parametrized property with a value, whose objective is to throw an error if a query returns more cells than the limit given in the context property
	 * {@code resultlimit.[query axe identifier]=[limit]}
	 */
	public static final String RESULT_LIMIT = "resultlimit";
	/**
	 * Standalone MDX property used to make members and dimensions case sensitive.
	 */
	public static final String CASE_SENSITIVE = "casesensitive";
	/**
	 * Standalone MDX property used to ignore all invalid members which are in the MDX.
	 */
	public static final String IGNORE_INVALID_MEMBERS = "ignoreinvalidmembers";
	/**
	 * Standalone MDX property used to allow queries with invalid measures or members.
	 */
	public static final String IGNORE_INVALID_MEASURES = "ignoreInvalidMeasures";
	/**
	 * Standalone MDX property used to trigger "aggressive" evaluation of formulas,
	 * providing better performances for expensive formula.
	 */
	public static final String AGGRESSIVE_FORMULA_EVALUATION = "aggressiveFormulaEvaluation";
	/**
	 * Standalone mdx property used to hide the grand totals in every hierarchy.
	 */
	public static final String HIDDEN_GRAND_TOTALS = "hiddengrandtotals";
  /**
   * Standalone mdx property used to hide all the sub totals in every hierarchies
   */
	public static final String HIDDEN_SUBTOTALS = "hiddensubtotals";
  /**
   * Standalone mdx property used to disable mdx compilation for one query
   * */
	public static final String DISABLE_MDX_COMPILATION = "disablemdxcompilation";
  /**
   * Standalone mdx property used to disable axis position limit check until the results are calculated
   * */
  public static final String AGGRESSIVE_AXIS_POSITION_LIMIT_CHECK = "aggressiveaxispositionlimitcheck";
  /**
   * Standalone mdx property used to disable the epoch dimension
   */
  public static final String DISABLE_EPOCH_DIMENSION = "disableepochdimension";

	/**
	 * Plugin key to retrieve cube formatters
	 */
	public static final String CUBE_FORMATTER_PLUGIN_KEY = "cubeFormatter";

	/**
	 * Standalone MDX property used to trigger the drilldown member mdx syntax.
	 */
	public static final String AGGRESSIVE_DRILLDOWN_MEMBER = "aggressiveDrilldownMember";

	/**
	 * Default properties.
	 * <p>
	 * If property name starts with one of these strings, we can conclude that it matches a standalone property.
	 * Otherwise, the property is parameterized and the label must be extracted.
	 */
	public static final Set<String> defaultPropertyPrefixes = Set.of(
			AGGRESSIVE_FORMULA_EVALUATION,
			AXIS_POSITION_LIMIT,
			CASE_SENSITIVE,
			CUBE_FORMATTER_PLUGIN_KEY,
			DEFAULT_MEMBERS,
			HIERARCHY_VISIBILITIES,
			DIMENSION_VISIBILITIES,
			DISABLE_EPOCH_DIMENSION,
			DISABLE_MDX_COMPILATION,
			FORMATTERS,
			HIDDEN_GRAND_TOTALS,
			HIDDEN_SUBTOTALS,
			IGNORE_INVALID_MEMBERS,
			IGNORE_INVALID_MEASURES,
			KPI,
			LIGHTCROSSJOIN,
			MEASURE_ALIASES,
			MEMBER,
			MEMBER_NAME_PATH_STYLE,
			RESULT_LIMIT,
			SET,
			AGGRESSIVE_AXIS_POSITION_LIMIT_CHECK);
}
