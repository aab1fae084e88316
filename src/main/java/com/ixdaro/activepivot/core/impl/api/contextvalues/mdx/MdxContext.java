package com.ixdaro.activepivot.core.impl.api.contextvalues.mdx;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedMemberDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.KpiDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.NamedSetDescription;
import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ResultConsumerMdxContextBuilder;
import com.ixdaro.activepivot.core.impl.internal.context.impl.StringMapRepositoryAdapter;
import com.ixdaro.activepivot.core.impl.internal.mdx.MdxContextPropertyUtil;
import com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.INamedSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IMdxContext}. In addition to the methods defined in the interface, this
 * class provides methods to define some instrumentation settings when querying with MDX.
 */
public final class MdxContext extends AContextValue implements IMdxContext {

    /** Serial version UID. */
    private static final long serialVersionUID = 56L;

    /**
     * When set, any error occurring during the evaluation of several cells of a query block the evaluation of all
     * the query. If not set, these errors are seen as a Nan value in concerned cells.
     */
    public static final String CONTEXTUAL_AGGRESSIVE_FORMULA_EVALUATION = "contextualAggressiveFormulaEvaluation";

    /**
     * Enables the behavior with the same name.
     * <p>
     * When enabled, the caption of slicing members will be based on their ancestor at the shallowest level of
     * hierarchies of non-measures dimensions. It applies to members on a slicing position only. Certain levels may
     * thus be ignored to prevent a slicing member from showing up twice.
     * Predominant in the resolution of caption schemes, the member may also be replaced by one of its ancestor
     * according to the same level.
     */
    public static final String ANCESTOR_CAPTION_ON_SLICER = "ancestorCaptionOnSlicer";

    /**
     * This property is no longer used.
     *
     * @deprecated As of 6.1.2 This property is no longer supported.
     */
    @Deprecated(since = "6.1.2")
    public static final String ACTIVE_MEASURE_RETURNS_A_VALUE = "activeMeasureReturnsAValue";

    /**
     * Default value of {@link #ACTIVE_MEASURE_RETURNS_A_VALUE}.
     */
    public static final String ACTIVE_MEASURE_RETURNS_A_VALUE_DEFAULT = "true";

    /** The MDX parameters repository. */
    private Map<String, String> repository;
    /**
     * Adapter of the repository, to be used to store non String values into the actual
     * <code>repository</code> Map.
     */
    private StringMapRepositoryAdapter adapter;

    /**
     * Constructs a new empty {@link MdxContext}.
     * <p>
     * Use the builder instead to define the MDX context in a readable way.
     */
    public MdxContext() {
        repository = new LinkedHashMap<>();
        // The adapter writes typed values into the same map that the Map methods of this class
        // expose, so both views always agree.
        adapter = new StringMapRepositoryAdapter(null, repository);
    }

    /**
     * Returns a new context builder instance.
     *
     * @return the new context builder
     */
    public static ICanStartBuildingMdxContext.IMdxContextBuilder<IMdxContext> builder() {
        // The identity function makes the builder's result the built context itself, with no
        // further conversion.
        return new ResultConsumerMdxContextBuilder<>(Function.identity());
    }

    @Override
    public IMdxContext intersect(IMdxContext toIntersect) {
        // Order matters here. intersectRaw copies every raw key first, and the typed steps after
        // it overwrite the keys they own. If intersectRaw ran last, its putAll would undo their
        // merged results.
        final MdxContext result = new MdxContext();
        this.intersectRaw(toIntersect, result);
        this.intersectEpochDimension(toIntersect, result);
        this.intersectMdxCompilation(toIntersect, result);
        this.intersectMemberNamePathStyle(toIntersect, result);
        this.intersectDefaultMembers(toIntersect, result);
        this.intersectHierarchyVisibilities(toIntersect, result);
        this.intersectDimensionVisibilities(toIntersect, result);
        return result;
    }

    /**
     * Intersects the raw properties of {@code this} and {@code toIntersect}, storing the result into {@code output}.
     *
     * @param toIntersect the other IMdxContext to intersect with this instance
     * @param output the IMdxContext which will be used to store the intersection
     */
    private void intersectRaw(IMdxContext toIntersect, MdxContext output) {
        // toIntersect is copied first and this context second, so this context's value wins
        // whenever both hold the same key.
        output.putAll(toIntersect);
        // The qualified this refers to the enclosing context. Its entries overwrite the ones from
        // toIntersect just copied.
        output.putAll(MdxContext.this);
    }

    /**
     * Intersects the EpochDimension of {@code this} and {@code toIntersect}, storing the result into {@code output}.
     *
     * @param toIntersect the other IMdxContext to intersect with this instance
     * @param output the IMdxContext which will be used to store the intersection
     */
    private void intersectEpochDimension(IMdxContext toIntersect, MdxContext output) {
        // The flag is disabled in the result if either side disables it. The result is only ever
        // set to true here, so when neither side sets it the key keeps whatever intersectRaw
        // copied.
        if (MdxContextUtil.getDisableEpochDimension(MdxContext.this) || MdxContextUtil.getDisableEpochDimension(toIntersect)) {
            output.setDisableEpochDimension(true);
        }
    }

    /**
     * Intersects the Disabling of MdxCompilation of {@code this} and {@code toIntersect}, storing the result into {@code output}.
     *
     * @param toIntersect the other IMdxContext to intersect with this instance
     * @param output the IMdxContext which will be used to store the intersection
     */
    private void intersectMdxCompilation(IMdxContext toIntersect, MdxContext output) {
        // This follows the same rule as the epoch dimension: disabled if either side disables it,
        // and never forced to false.
        if (MdxContextUtil.getDisableMdxCompilation(MdxContext.this) || MdxContextUtil.getDisableMdxCompilation(toIntersect)) {
            output.setDisableMdxCompilation(true);
        }
    }

    /**
     * Intersects the NamePathStyle of {@code this} and {@code toIntersect}, storing the result into {@code output}.
     *
     * @param toIntersect the other IMdxContext to intersect with this instance
     * @param output the IMdxContext which will be used to store the intersection
     */
    private void intersectMemberNamePathStyle(IMdxContext toIntersect, MdxContext output) {
        final Boolean localNamePathStyle = getMemberNamePathStyleEnabled();
        final Boolean toIntersectNamePathStyle = toIntersect.getMemberNamePathStyleEnabled();
        Boolean memberNamePathStyleEnabled = null;
        // The result stays null, so the key is removed, only when neither side sets the style.
        // Otherwise it is TRUE if either side is TRUE. For example, null and FALSE give FALSE, and
        // null and TRUE give TRUE.
        if (!(localNamePathStyle == null && toIntersectNamePathStyle == null)) {
            memberNamePathStyleEnabled = localNamePathStyle == Boolean.TRUE || toIntersectNamePathStyle == Boolean.TRUE;
        }
        output.setMemberNamePathStyleEnabled(memberNamePathStyleEnabled);
    }

    /**
     * Intersects the DefaultMembers of {@code this} and {@code toIntersect}, storing the result into {@code output}.
     *
     * @param toIntersect the other IMdxContext to intersect with this instance
     * @param output the IMdxContext which will be used to store the intersection
     */
    private void intersectDefaultMembers(IMdxContext toIntersect, MdxContext output) {
        final Map<HierarchyIdentifier, List<String>> overridingDefaultMembers = getDefaultMembers();
        final Map<HierarchyIdentifier, List<String>> overriddenDefaultMembers = toIntersect.getDefaultMembers();
        assert overriddenDefaultMembers != null;
        assert overridingDefaultMembers != null;
        // Hierarchies that have default members on either side are kept. For example, {H1, H2}
        // and {H2, H3} give H1, H2 and H3. A hierarchy set on one side only keeps its members.
        final Set<HierarchyIdentifier> allHierarchies = new HashSet<>(overridingDefaultMembers.keySet());
        allHierarchies.addAll(overriddenDefaultMembers.keySet());
        final Map<HierarchyIdentifier, List<String>> mergedDefaultMembers = new HashMap<>();
        for (final HierarchyIdentifier hierarchy : allHierarchies) {
            // Merge all the default members for the given hierarchy
            final LinkedHashSet<String> defaultMembers = new LinkedHashSet<>(overridingDefaultMembers.getOrDefault(hierarchy, Collections.emptyList()));
            defaultMembers.addAll(overriddenDefaultMembers.getOrDefault(hierarchy, Collections.emptyList()));
            mergedDefaultMembers.put(hierarchy, new ArrayList<>(defaultMembers));
        }

        // This replaces any defaultmembers entry that intersectRaw copied with the merged map.
        output.setDefaultMembers(mergedDefaultMembers);
    }

    /**
     * Intersects the HierarchyVisibilities of {@code this} and {@code toIntersect}, storing the result into {@code output}.
     *
     * @param toIntersect the other IMdxContext to intersect with this instance
     * @param output the IMdxContext which will be used to store the intersection
     */
    private void intersectHierarchyVisibilities(IMdxContext toIntersect, MdxContext output) {
        final Map<HierarchyIdentifier, Boolean> overridingHierarchyVisibilities = getHierarchyVisibilities();
        // The copy leaves toIntersect's map untouched. The putAll below then lets this context's
        // visibility win for a hierarchy present on both sides.
        final Map<HierarchyIdentifier, Boolean> overriddenHierarchyVisibilities = new LinkedHashMap<>(toIntersect.getHierarchyVisibilities());
        overriddenHierarchyVisibilities.putAll(overridingHierarchyVisibilities);

        output.setHierarchyVisibilities(overriddenHierarchyVisibilities);
    }

    /**
     * Intersects the DimensionVisibilities of {@code this} and {@code toIntersect}, storing the result into {@code output}.
     *
     * @param toIntersect the other IMdxContext to intersect with this instance
     * @param output the IMdxContext which will be used to store the intersection
     */
    private void intersectDimensionVisibilities(IMdxContext toIntersect, MdxContext output) {
        final Map<DimensionIdentifier, Boolean> overridingDimensionVisibilities = getDimensionVisibilities();
        // This is copied for the same reason as the hierarchy visibilities. On a shared dimension,
        // this context's value overrides the other's.
        final Map<DimensionIdentifier, Boolean> overriddenDimensionVisibilities = new LinkedHashMap<>(toIntersect.getDimensionVisibilities());
        overriddenDimensionVisibilities.putAll(overridingDimensionVisibilities);

        output.setDimensionVisibilities(overriddenDimensionVisibilities);
    }

    @Override
    public Class<? extends IContextValue> getContextInterface() {
        return IMdxContext.class;
    }

    @Override
    public MdxContext clone() {
        // super.clone would leave the clone sharing the same repository and adapter. Both are
        // replaced below, so edits to the clone never reach the original.
        final MdxContext clone = (MdxContext) super.clone();
        clone.repository = new LinkedHashMap<>();
        // The new adapter must wrap the clone's own map. If it kept the old adapter, typed setters
        // on the clone would write into the original's repository.
        clone.adapter = new StringMapRepositoryAdapter(null, clone.repository);
        // The entries are copied one level deep into the fresh map. Values are Strings, so nothing
        // mutable is shared.
        clone.putAll(this);
        return clone;
    }

    /**
     * Sets/removes a MDX property of boolean type in the repository.
     *
     * @param key key of the property
     * @param enabled value of the property. When <code>null</code>, it is removed from the repository.
     */
    private void setParameter(String key, Boolean enabled) {
        // A null value removes the key, so a getter reports it as unset rather than as a stored
        // false or 0.
        if (null != enabled) {
            this.adapter.putInRepository(key, enabled.booleanValue());
        } else {
            this.repository.remove(key);
        }
    }

    /**
     * Sets/removes a MDX property of integer type in the repository.
     *
     * @param key key of the property
     * @param value value of the property. When <code>null</code>, it is removed from the repository.
     */
    private void setParameter(String key, Integer value) {
        if (null != value) {
            this.adapter.putInRepository(key, value.intValue());
        } else {
            this.repository.remove(key);
        }
    }

    /**
     * Enables/disables the light crossjoin optimization.
     *
     * @param enabled <code>true</code> to enable the optimization, <code>null</code> to remove the setting
     * @see IMdxContext
     */
    public void setLightCrossJoinEnabled (Boolean enabled) throws NullPointerException {
        setParameter("lightcrossjoin", enabled);
    }

    /**
     * Store the formatters indexed by their measure unique name. Overrides any formatters previously
     * stored.
     *
     * @param formatters The map of formatters to be stored
     * @throws NullPointerException If parameter is <code>null</code>
     * @see IMdxContext
     */
    public void setFormatters(Map<String, String> formatters) throws NullPointerException {
        this.adapter.putInRepository("formatters", formatters);
    }

    /**
     * Stores the default members of some hierarchies, overriding all the previously stored default members.
     *
     * @param defaultMembers the default members of some hierarchies
     * @see IMdxContext
     */
    public void setDefaultMembers(Map<HierarchyIdentifier, List<String>> defaultMembers) {
        final Map<String, String> flatDefaultMembers = new LinkedHashMap<>(defaultMembers.size());
        for (Map.Entry<HierarchyIdentifier, List<String>> entry : defaultMembers.entrySet()) {
            flatDefaultMembers.put(MdxNamingUtil.hierarchyUniqueName(entry.getKey()), adapter.flattenList(entry.getValue()));
        }
        this.adapter.putInRepository("defaultmembers", flatDefaultMembers);
    }

    /**
     * Sets visibility for some hierarchies.
     *
     * @param visibilities the visibility information for some hierarchies
     * @see IMdxContext#getHierarchyVisibilities
     */
    public void setHierarchyVisibilities(Map<HierarchyIdentifier, Boolean> visibilities) {
        // Collectors.toMap throws if two identifiers map to the same unique name, and it also
        // throws on a null visibility.
        final Map<String, Boolean> visibilitiesPerUniqueName = visibilities.entrySet()
                .stream()
                .collect(Collectors.toMap(e -> MdxNamingUtil.hierarchyUniqueName(e.getKey()), Map.Entry::getValue));
        this.adapter.putInRepository("hierarchyVisibilities", visibilitiesPerUniqueName);
    }

    /**
     * Sets visibility for a hierarchy. Overrides previous call for the same hierarchy.
     *
     * @param hierarchy a hierarchy's identifier
     * @param visible visibility of the hierarchy
     */
    public void setHierarchyVisibility(HierarchyIdentifier hierarchy, boolean visible) {
        this.adapter.putInRepository(
                "hierarchyVisibilities",
                Collections.singletonMap(MdxNamingUtil.hierarchyUniqueName(hierarchy), visible));
    }

    /**
     * Sets visibility for some dimensions.
     *
     * @param visibilities the visibility information for some dimensions
     * @see IMdxContext#getDimensionVisibilities
     */
    public void setDimensionVisibilities(Map<DimensionIdentifier, Boolean> visibilities) {
        // Collectors.toMap throws on duplicate dimension unique names and on null visibilities.
        final Map<String, Boolean> visibilitiesPerUniqueName = visibilities.entrySet()
                .stream()
                .collect(Collectors.toMap(e -> MdxNamingUtil.dimensionUniqueName(e.getKey()), Map.Entry::getValue));
        this.adapter.putInRepository("dimensionVisibilities", visibilitiesPerUniqueName);
    }

    /**
     * Sets visibility for a dimension. Overrides previous call for the same dimension.
     *
     * @param dimension a dimension's identifier
     * @param visible visibility of the dimension
     */
    public void setDimensionVisibility(DimensionIdentifier dimension, boolean visible) {
        final String dimensionUniqueName = MdxNamingUtil.dimensionUniqueName(dimension);
        this.adapter.putInRepository(
                "dimensionVisibilities",
                Collections.singletonMap(dimensionUniqueName, visible));
    }

    /**
     * Sets aliases for some measures.
     *
     * @see IMdxContext#getMeasureAliases
     */
    public void setMeasureAliases(Map<String, String> measureAliases) {
        this.adapter.putInRepository("measureAliases", measureAliases);
    }

    /**
     * Sets the maximum number of positions allowed on an axis.
     *
     * @see IMdxContext#getAxisPositionLimit()
     */
    public void setAxisPositionLimit (Integer nbOfPositions) {
        setParameter("axispositionlimit", nbOfPositions);
    }

    /**
     * Set the aggressive position limit check.
     * <p>
     * When true, check will be done before the cells retrieval, when starting to perform crossjoin. When false, then default position limit check is done.
     *
     * @see IMdxContext#getAggressiveAxisPositionLimitCheck()
     */
    public void setAggressiveAxisPositionLimitCheck(Boolean enabled) {
        setParameter("aggressiveaxispositionlimitcheck", enabled);
    }

    /**
     * Sets the maximum number of results allowed when executing a query.
     *
     * @see IMdxContext#getResultLimit()
     */
    public void setResultLimit(Integer resultLimit) {
        setParameter("resultlimit", resultLimit);
    }

    /**
     * Sets whether names are case sensitized when comparing them.
     *
     * @see IMdxContext#getCaseSensitive()
     */
    public void setCaseSensitive(Boolean caseSensitive) {
        setParameter("casesensitive", caseSensitive);
    }

    /**
     * @param ignoreInvalidMembers boolean value indicating whether to ignore exceptions when resolving invalid members.
     * @see IMdxContext#getIgnoreInvalidMembers()
     */
    public void setIgnoreInvalidMembers(Boolean ignoreInvalidMembers) {
        setParameter("ignoreinvalidmembers", ignoreInvalidMembers);
    }

    /**
     * @param ignoreInvalidMeasures boolean value indicating whether to ignore exceptions when resolving invalid measures.
     * @see IMdxContext#getIgnoreInvalidMeasures()
     */
    public void setIgnoreInvalidMeasures(Boolean ignoreInvalidMeasures) {
        setParameter("ignoreInvalidMeasures", ignoreInvalidMeasures);
    }

    /**
     * @param aggressiveFormulaEvaluation boolean value indicating whether to evaluate aggressively.
     * @see IMdxContext#getAggressiveFormulaEvaluation()
     */
    public void setAggressiveFormulaEvaluation(Boolean aggressiveFormulaEvaluation) {
        setParameter("aggressiveFormulaEvaluation", aggressiveFormulaEvaluation);
    }

    /**
     * Set to true to disable DateTime Epoch dimension. This will disable units like "minutes since epoch"
     * See IMdxContext#getDisableEpochDimension()
     */
    public void setDisableEpochDimension(Boolean epochDimension) {
        setParameter("disableepochdimension", epochDimension);
    }

    /**
     * Set to true to disable query MDX compilation.
     * See IMdxContext#getDisableMdxCompilation()
     */
    public void setDisableMdxCompilation(Boolean disableMdxCompilation) {
        setParameter("disablemdxcompilation", disableMdxCompilation);
    }

    /**
     * Enables/disables the member name path style. When <code>null</code>, the setting is removed.
     */
    public void setMemberNamePathStyleEnabled(Boolean memberNamePathStyleEnabled) {
        setParameter("memberNamePathStyle", memberNamePathStyleEnabled);
    }

    /**
     * Hide some grand totals lines of the cross joins created by unnamed sets of a query.
     * <p>
     * The hiding is applied to the generated crossjoin only, without applying to the dimension when present inside
     * of the unnamed set itself.
     * <p>
     * The requested grand totals are identified from their ordinal positions in the list of unnamed sets of the query.
     * Grand total ordinals are 0-based.
     *
     * @param grandTotalOrdinals the positions of the grand totals from the unnamed set to hide
     */
    public void setHiddenGrandTotals(int[] grandTotalOrdinals) {
        // An empty array removes the key instead of storing an empty list. The getter returns an
        // empty array in both cases.
        if (grandTotalOrdinals.length == 0) {
            this.adapter.remove("hiddengrandtotals");
            return;
        }
        final List<String> list = new ArrayList<>(grandTotalOrdinals.length);
        for (int idx : grandTotalOrdinals) {
            // Ordinals are stored as strings in the order given. The getter removes duplicates and
            // sorts them, so [3, 1, 3] reads back as [1, 3].
            list.add(Integer.toString(idx));
        }
        this.adapter.putInRepository("hiddengrandtotals", this.adapter.flattenList(list));
    }

    /**
     * Hide the subtotals for some levels.
     *
     * @param hiddenSubtotals the levels whose subtotals are hidden
     */
    public void setHiddenSubtotals(List<LevelIdentifier> hiddenSubtotals) {
        // An empty list removes the key. The getter treats an absent key and an empty string the
        // same way.
        if (hiddenSubtotals.isEmpty()) {
            this.adapter.remove("hiddensubtotals");
        } else {
            final List<String> uniqueNames = hiddenSubtotals.stream().map(MdxNamingUtil::levelUniqueName).toList();
            this.adapter.putInRepository("hiddensubtotals", this.adapter.flattenList(uniqueNames));
        }
    }

    /**
     * See {@link IMdxContext#getCalculatedMembers()}.
     *
     * @param members the calculated members to store
     */
    public void setCalculatedMembers(List<? extends ICalculatedMemberDescription> members) {
        // Clearing the previous members first makes this a full replacement rather than an
        // addition.
        this.adapter.removeMap("member");
        for (ICalculatedMemberDescription m : members) {
            addCalculatedMember(m);
        }
    }

    /**
     * See {@link IMdxContext#getCalculatedMembers()}.
     *
     * @param member the calculated member to store
     */
    public void addCalculatedMember(ICalculatedMemberDescription member) {
        MdxContextUtil.addCalculatedMember(this, member);
    }

    /**
     * See {@link IMdxContext#getNamedSets()}.
     *
     * @param sets the named sets to store
     */
    public void setNamedSets(List<? extends INamedSetDescription> sets) {
        // Existing named sets are cleared first, so the given list replaces them entirely.
        this.adapter.removeMap("set");
        for (INamedSetDescription s : sets) {
            addNamedSet(s);
        }
    }

    /**
     * See {@link IMdxContext#getNamedSets()}.
     *
     * @param set the named set to store
     */
    public void addNamedSet(INamedSetDescription set) {
        MdxContextUtil.addNamedSet(this, set);
    }

    /**
     * See {@link IMdxContext#getKpis()}.
     *
     * @param kpis the kpis to store
     */
    public void setKpis(List<? extends IKpiDescription> kpis) {
        // Existing KPIs are cleared first, so the given list replaces them entirely.
        this.adapter.removeMap("kpi");
        for (IKpiDescription kpi : kpis) {
            addKpi(kpi);
        }
    }

    /**
     * See {@link IMdxContext#getKpis()}.
     *
     * @param kpi the kpi to store
     */
    public void addKpi(IKpiDescription kpi) {
        MdxContextUtil.addKpi(this, kpi);
    }

    /**
     * Adds user additional properties. Stores all the given <code>properties</code> values in this context {@link Map}
     * for the given keys. If a property is already defined for the given key, the original value get overridden.
     *
     * @param properties Properties to store in this context {@link Map}. Cannot be <code>null</code>
     * @exception NullPointerException if properties is null
     */
    public void setAdditionalProperties(Properties properties) {
        // stringPropertyNames also includes keys from the Properties defaults, and it skips any
        // key or value that is not a String.
        properties.stringPropertyNames().forEach((String key) -> {
            String value = properties.getProperty(key);
            // Raw put writes the value as given, so it can overwrite a key owned by a typed
            // setter.
            put(key, value);
        });
    }

    /**
     * Adds user additional properties. Stores all the given <code>props</code> values in this context {@link Map}
     * for the given keys. If a property is already defined for the given key, the original value get overridden.
     *
     * @param props Map of properties to store in this context {@link Map}. Null given values for non-null keys are stored
     *              as such in the map. Cannot be <code>null</code>.
     * @exception NullPointerException if properties is null.
     */
    public void setAdditionalProperties(Map<String, String> props) {
        putAll(props);
    }

    /**
     * Sets the plugin key of the cube formatter.
     */
    public void setCubeFormatter(final String pluginKey) {
        this.adapter.putInRepository("cubeFormatter", pluginKey);
    }

    @Override
    public Map<String, String> getAdditionalProperties() {
        Map<String, String> result = null;
        // A key counts as additional only when it starts with none of the default property
        // prefixes. This keeps typed settings out of equality and hashing through this path.
        for (String key : keySet()) {
            boolean isAdditional = true;
            for (String prefix : MdxContextPropertyUtil.defaultPropertyPrefixes) {
                if (key.startsWith(prefix)) {
                    isAdditional = false;
                    break;
                }
            }
            if (isAdditional) {
                // The result map is created only on the first match. When nothing matches, an
                // immutable empty map is returned.
                if (null == result) {
                    result = new LinkedHashMap<>();
                }
                result.put(key, get(key));
            }
        }
        return null != result ? result : Collections.<String, String> emptyMap();
    }

    // ////////////////////////////// GETTERS //////////////////////////

    @Override
    public Boolean getLightCrossJoinEnabled() {
        return this.adapter.getBoolean("lightcrossjoin");
    }

    @Override
    public Boolean getMemberNamePathStyleEnabled() {
        return this.adapter.getBoolean("memberNamePathStyle");
    }

    @Override
    public Map<String, String> getFormatters() {
        final Map<String, String> flatFormatters = this.adapter.getMap("formatters");
        // An absent key yields an immutable empty map, never null.
        return flatFormatters != null ? flatFormatters : Collections.emptyMap();
    }

    @Override
    public Map<HierarchyIdentifier, List<String>> getDefaultMembers() {
        final Map<String, String> flatDefaultMembers = this.adapter.getMap("defaultmembers");
        if (flatDefaultMembers == null) {
            return Collections.emptyMap();
        }
        final Map<HierarchyIdentifier, List<String>> defaultMembers = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : flatDefaultMembers.entrySet()) {
            defaultMembers.put(
                    MdxNamingUtil.getHierarchyIdentifier(entry.getKey()),
                    this.adapter.expandList(entry.getValue()));
        }

        // The result is rebuilt on each call and is unmodifiable, so edits must go through
        // setDefaultMembers.
        return Collections.unmodifiableMap(defaultMembers);
    }

    @Override
    public Map<HierarchyIdentifier, Boolean> getHierarchyVisibilities() {
        return getConvertedVisibilitiesMap("hierarchyVisibilities")
                .entrySet()
                .stream()
                .collect(Collectors.toMap(e -> MdxNamingUtil.getHierarchyIdentifier(e.getKey()), Map.Entry::getValue));
    }

    @Override
    public Map<DimensionIdentifier, Boolean> getDimensionVisibilities() {
        return getConvertedVisibilitiesMap("dimensionVisibilities")
                .entrySet()
                .stream()
                .collect(Collectors.toMap(e -> MdxNamingUtil.getDimensionIdentifier(e.getKey()), Map.Entry::getValue));
    }

    /**
     * Builds the converted visibilities from the adapter parameters.
     *
     * @param mapKey the parameter key to retrieve the visibilities from.
     * @return The converted visibilities map.
     */
    private Map<String, Boolean> getConvertedVisibilitiesMap(String mapKey) {
        final Map<String, String> visibilityOverrides = this.adapter.getMap(mapKey);
        if (visibilityOverrides != null) {
            // The TreeMap orders entries by unique name. Boolean.parseBoolean turns any value
            // other than "true" (ignoring case) into false.
            final Map<String, Boolean> convertedVisibilities = new TreeMap<>();

            for (Map.Entry<String, String> entry : visibilityOverrides.entrySet()) {
                convertedVisibilities.put(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
            }

            return Collections.unmodifiableMap(convertedVisibilities);
        }

        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getMeasureAliases() {
        final Map<String, String> measureAliases = this.adapter.getMap("measureAliases");
        if (measureAliases != null) {
            return Collections.unmodifiableMap(measureAliases);
        }

        return Collections.emptyMap();
    }

    @Override
    public Integer getAxisPositionLimit() {
        return this.adapter.getInteger("axispositionlimit");
    }

    @Override
    public Boolean getAggressiveAxisPositionLimitCheck() {
        return this.adapter.getBoolean("aggressiveaxispositionlimitcheck");
    }

    @Override
    public Integer getResultLimit() {
        return this.adapter.getInteger("resultlimit");
    }

    @Override
    public Boolean getCaseSensitive() {
        return this.adapter.getBoolean("casesensitive");
    }

    @Override
    public Boolean getIgnoreInvalidMembers() {
        return this.adapter.getBoolean("ignoreinvalidmembers");
    }

    @Override
    public Boolean getIgnoreInvalidMeasures() {
        return this.adapter.getBoolean("ignoreInvalidMeasures");
    }

    @Override
    public Boolean getAggressiveFormulaEvaluation() {
        return this.adapter.getBoolean("aggressiveFormulaEvaluation");
    }

    @Override
    public Boolean getDisableEpochDimension() {
        return this.adapter.getBoolean("disableepochdimension");
    }

    @Override
    public String getCubeFormatter() {
        return this.adapter.getString("cubeFormatter");
    }

    @Override
    public Boolean getDisableMdxCompilation() {
        return this.adapter.getBoolean("disablemdxcompilation");
    }

    @Override
    public int[] getHiddenGrandTotals() {
        final String axes = this.adapter.getString("hiddengrandtotals");
        if (null != axes && !axes.isEmpty()) {
            final List<String> list = this.adapter.expandList(axes);
            // First we need to get rid of duplicate ordinal numbers
            Set<String> distinct = new HashSet<>(list);
            final int[] result = new int[distinct.size()];
            int i = 0;
            for (String ordinal : distinct) {
                // This throws NumberFormatException if a stored entry is not an integer, for
                // example one written with a raw put.
                result[i] = Integer.parseInt(ordinal);
                i++;
            }
            Arrays.sort(result);
            return result;
        } else {
            return new int[0];
        }
    }

    @Override
    public List<LevelIdentifier> getHiddenSubtotals() {
        final String s = this.adapter.getString("hiddensubtotals");
        // An empty string is treated the same as an absent key.
        if (null != s && !s.isEmpty()) {
            return this.adapter.expandList(s).stream().map(MdxNamingUtil::getLevelIdentifier).toList();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<ICalculatedMemberDescription> getCalculatedMembers() {
        final Map<String, Map<String, String>> map = this.adapter.getMapMap("member");
        if (null != map && !map.isEmpty()) {
            return map.values()
                    .stream()
                    .<ICalculatedMemberDescription>map(CalculatedMemberDescription::new)
                    .toList();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<INamedSetDescription> getNamedSets() {
        final Map<String, Map<String, String>> map = this.adapter.getMapMap("set");
        if (null != map && !map.isEmpty()) {
            return map.values().stream().<INamedSetDescription>map(NamedSetDescription::new).toList();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public IKpiDescription getKpi(String name) {
        // Dots are removed from the name to build the lookup key, so "a.b" is looked up under
        // "kpi.ab".
        final String kpiSuffix = "kpi." + name.replace(".", "");
        final Map<String, String> members = this.adapter.getMap(kpiSuffix);
        if (null != members && !members.isEmpty()) {
            final KpiDescription description = new KpiDescription();
            for (Map.Entry<String, String> member : members.entrySet()) {
                description.set(KpiDescription.KpiProperty.fromName(member.getKey()), member.getValue());
            }
            return description;
        }

        // The method returns null, not an empty description, when no KPI with that name is stored.
        return null;
    }

    @Override
    public List<IKpiDescription> getKpis() {
        final Map<String, Map<String, String>> map = this.adapter.getMapMap("kpi");
        if (null != map && !map.isEmpty()) {
            return map.values().stream().map(KpiDescription::fromContext).toList();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public int hashCode() {
        return hashCode(this);
    }

    /**
     * Calculates hash code for the passed mdx context.
     *
     * @param context For which to compute the hash code.
     * @return Computed hash code.
     */
    public static int hashCode(IMdxContext context) {
        // This must stay consistent with equals. Every value hashed here is compared there, and
        // both read the same resolved values through MdxContextUtil. 1231 and 1237 are the
        // constants Boolean.hashCode uses for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + (MdxContextUtil.getAggressiveFormulaEvaluation(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getDisableEpochDimension(context) ? 1231 : 1237);
        result = prime * result + MdxContextUtil.getAxisPositionLimit(context);
        result = prime * result + (MdxContextUtil.getCaseSensitive(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getIgnoreInvalidMembers(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getLightCrossJoinEnabled(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getMemberNamePathStyleEnabled(context) ? 1231 : 1237);
        result = prime * result + MdxContextUtil.getResultLimit(context);
        result = prime * result + context.getDefaultMembers().hashCode();
        result = prime * result + context.getHierarchyVisibilities().hashCode();
        result = prime * result + context.getDimensionVisibilities().hashCode();
        result = prime * result + context.getFormatters().hashCode();
        // getHiddenGrandTotals already returns the ordinals sorted and without duplicates, so an
        // order-sensitive array hash is acceptable here.
        result = prime * result + Arrays.hashCode(context.getHiddenGrandTotals());
        // NOTE: List#hashCode is order sensitive, instead use a set
        result = prime * result + new HashSet<>(context.getHiddenSubtotals()).hashCode();
        // NOTE: List#hashCode is order sensitive instead use a set
        result = prime * result + new HashSet<>(context.getCalculatedMembers()).hashCode();
        // NOTE: List#hashCode is order sensitive, instead use a set
        result = prime * result + new HashSet<>(context.getNamedSets()).hashCode();
        // NOTE: List#hashCode is order sensitive instead use a set
        result = prime * result + new HashSet<>(context.getKpis()).hashCode();
        // Additional properties exclude prefixed keys, so keys owned by typed settings are not
        // counted twice.
        result = prime * result + context.getAdditionalProperties().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The check uses exact class equality. Because the class is final, this matches the
        // instanceof behaviour.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MdxContext other = (MdxContext) obj;
        // Settings are compared through MdxContextUtil, the same accessors hashCode uses, so equal
        // contexts hash equally.
        if (MdxContextUtil.getAggressiveFormulaEvaluation(this) != MdxContextUtil.getAggressiveFormulaEvaluation(other)) {
            return false;
        }
        if (MdxContextUtil.getDisableEpochDimension(this) != MdxContextUtil.getDisableEpochDimension(other)) {
            return false;
        }
        if (MdxContextUtil.getAxisPositionLimit(this) != MdxContextUtil.getAxisPositionLimit(other)) {
            return false;
        }
        if (MdxContextUtil.getCaseSensitive(this) != MdxContextUtil.getCaseSensitive(other)) {
            return false;
        }
        if (MdxContextUtil.getIgnoreInvalidMembers(this) != MdxContextUtil.getIgnoreInvalidMembers(other)) {
            return false;
        }
        if (MdxContextUtil.getLightCrossJoinEnabled(this) != MdxContextUtil.getLightCrossJoinEnabled(other)) {
            return false;
        }
        if (MdxContextUtil.getMemberNamePathStyleEnabled(this) != MdxContextUtil.getMemberNamePathStyleEnabled(other)) {
            return false;
        }
        if (MdxContextUtil.getResultLimit(this) != MdxContextUtil.getResultLimit(other)) {
            return false;
        }
        if (!getDefaultMembers().equals(other.getDefaultMembers())) {
            return false;
        }
        if (!getHierarchyVisibilities().equals(other.getHierarchyVisibilities())) {
            return false;
        }
        if (!getDimensionVisibilities().equals(other.getDimensionVisibilities())) {
            return false;
        }

        if (!getFormatters().equals(other.getFormatters())) {
            return false;
        }
        // Both arrays come back sorted and without duplicates, so an element-by-element comparison
        // is order independent.
        if (!Arrays.equals(getHiddenGrandTotals(), other.getHiddenGrandTotals())) {
            return false;
        }
        // Use hiddenSubtotals as set instead of list
        if (!new HashSet<>(getHiddenSubtotals()).equals(new HashSet<>(other.getHiddenSubtotals()))) {
            return false;
        }
        // Use calculatedMembers as set instead of list
        if (!new HashSet<>(getCalculatedMembers()).equals(new HashSet<>(other.getCalculatedMembers()))) {
            return false;
        }
        // Use namedSets as set instead of list
        if (!new HashSet<>(getNamedSets()).equals(new HashSet<>(other.getNamedSets()))) {
            return false;
        }
        // Use kpis as set instead of list
        if (!new HashSet<>(getKpis()).equals(new HashSet<>(other.getKpis()))) {
            return false;
        }
        // Additional properties are compared last. Keys carrying a default prefix are already
        // covered by the typed checks above.
        return getAdditionalProperties().equals(other.getAdditionalProperties());
    }

    // /////////////////////////////////////////////////////////////////////////
    // DELEGATION TO THE REPOSITORY MAP
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public int size() {
        return this.repository.size();
    }

    @Override
    public boolean isEmpty() {
        return this.repository.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return this.repository.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return this.repository.containsValue(value);
    }

    @Override
    public String get(Object key) {
        return this.repository.get(key);
    }

    @Override
    public String put(String key, String value) {
        // This writes the string directly, bypassing the adapter's typed encoding.
        return this.repository.put(key, value);
    }

    @Override
    public String remove(Object key) {
        return this.repository.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        this.repository.putAll(m);
    }

    @Override
    public void clear() {
        this.repository.clear();
    }

    @Override
    public Set<String> keySet() {
        return this.repository.keySet();
    }

    @Override
    public Collection<String> values() {
        return this.repository.values();
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return this.repository.entrySet();
    }

    @Override
    public String toString() {
        // The output prints every raw entry, including additional properties.
        return "MdxContext [repository=" + this.repository + "]";
    }

}
