package com.ixdaro.activepivot.core.intf.api.contextvalues.mdx;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.INamedSetDescription;

import java.util.List;
import java.util.Map;

/**
 * Interface of a simple MDX Context always with this attributes so that it is easy to set or get it from a general Map<String,String>.
 * A CubeContext is all the attributes needed for the creation and customization of the AtivePivot MDX Environment. In this way, before
 * the query phase, we can specify some customization to tune the parsing phase, or the cube visibility, or the result or even the cache.
 */
public interface IMdxContext extends IContextValue, Map<String, String>, IIntersectable<IMdxContext> {

	/**
	 * Default value of the light cross join setting.
	 */
	boolean LIGHTCROSSJOIN_DEFAULT = true;
	/**
	 * Boxed so an unset value can be told apart from false; callers fall back to
	 * LIGHTCROSSJOIN_DEFAULT when it is null.
	 */
	Boolean getLightCrossJoinEnabled();

	/**
	 * Property key prefix of the formatter plugins.
	 */
	String FORMATTER_PLUGIN = "plugin";
	/**
	 * Formatter settings read from the context entries; FORMATTER_PLUGIN is the key prefix that
	 * marks them.
	 */
	Map<String, String> getFormatters();

	/**
	 * Default used when getMemberNamePathStyleEnabled returns null.
	 */
	boolean MEMBER_NAME_PATH_STYLE_DEFAULT = true;
	Boolean getMemberNamePathStyleEnabled();

	/**
	 * Default members per hierarchy, each given as a list of path coordinates.
	 */
	Map<HierarchyIdentifier, List<String>> getDefaultMembers();

	Map<HierarchyIdentifier, Boolean> getHierarchyVisibilities();

	Map<DimensionIdentifier, Boolean> getDimensionVisibilities();

	Map<String, String> getMeasureAliases();

	/**
	 * Boxed limits: a null value means no limit is set in this context.
	 */
	Integer getAxisPositionLimit();

	Boolean getAggressiveAxisPositionLimitCheck();

	Integer getResultLimit();

	/**
	 * Property key for a name.
	 */
	String NAME = "name";

	/**
	 * Property key for an expression, used next to NAME when a calculated member, set or KPI is
	 * read from the map.
	 */
	String EXPRESSION = "expression";
	boolean CASE_SENSITIVE_DEFAULT = true;
	/**
	 * Each Boolean getter below pairs with the _DEFAULT constant just above it, which applies when
	 * the getter returns null.
	 */
	Boolean getCaseSensitive();

	boolean IGNORE_INVALID_MEMBERS_DEFAULT = true;
	Boolean getIgnoreInvalidMembers();


	boolean IGNORE_INVALID_MEASURES_DEFAULT = false;
	/**
	 * Never reads the context: unless overridden this always returns false, whatever entry the map
	 * holds.
	 */
	default Boolean getIgnoreInvalidMeasures() {
		return IMdxContext.IGNORE_INVALID_MEASURES_DEFAULT;
	}

	boolean AGGRESSIVE_FORMULA_EVALUATION_DEFAULT = true;
	Boolean getAggressiveFormulaEvaluation();

	/**
	 * Primitive array, so there is no null-means-unset convention here, unlike the boxed getters.
	 */
	int[] getHiddenGrandTotals();

	List<LevelIdentifier> getHiddenSubtotals();

	boolean DISABLE_EPOCH_DIMENSION_DEFAULT = false;
	Boolean getDisableEpochDimension();


	/**
	 * Default cube formatter name.
	 */
	String CUBE_FORMATTER_DEFAULT = "MDX_CONTEXT";
	/**
	 * Name of the cube formatter plugin to use; CUBE_FORMATTER_DEFAULT applies when none is set.
	 */
	String getCubeFormatter();

	/**
	 * MDX Compilation is activated by default.
	 */
	boolean DISABLE_MDX_COMPILATION_DEFAULT = false;
	/**
	 * The true value turns compilation off, so the default of false leaves it on.
	 */
	Boolean getDisableMdxCompilation();

	/**
	 * Get the calculated members in the context
	 * @return the list of calculated members defined for the context
	 */
	List<ICalculatedMemberDescription> getCalculatedMembers();

	/**
	 * Get the named sets in the context
	 *
	 * @return the list of named sets defined for the context
	 */
	List<INamedSetDescription> getNamedSets();

	/**
	 * Additional, non MDX properties, defined in the context
	 *
	 * @return the additional properties under a {@link Map Map(propertyName -> propertyValue)} format.
	 */
	Map<String, String> getAdditionalProperties();

	/**
	 * Get the KPIs in the context
	 *
	 * @return the list of KPIs defined in the context
	 */
	List<IKpiDescription> getKpis();

	/**
	 * Get the {@link IKpiDescription} with a given {@code name}
	 *
	 * @param kpiName the name of the kpi to get
	 * @return the kpi description
	 */
	IKpiDescription getKpi(final String kpiName);
}
