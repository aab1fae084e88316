/*
 * Builds a CubeFormatter for a cube from caption dictionaries supplied by a subclass and from the
 * MDX context's measure aliases and formatter descriptions. Measure captions are merged with the
 * aliases, formatters are created from both sources with configuration winning on shared keys, and
 * identifier-keyed caption maps are derived for dimensions, hierarchies and levels. The plugin key
 * serves as the locale source, key and description.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.formatter.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatterFactory;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ACubeFormatterFactory extends PluginValue implements ICubeFormatterFactory {

    /**
     * Returned as both key and description of the plugin.
     */
    protected final String pluginKey;
    /**
     * Passed to every formatter created and to the built CubeFormatter.
     */
    protected final Locale locale;

    protected ACubeFormatterFactory(String pluginKey) {
        // The locale is parsed from the plugin key itself.
        this(pluginKey, MdxContextUtil.parseLocale(pluginKey));
    }

    protected ACubeFormatterFactory(String pluginKey, Locale locale) {
        this.pluginKey = pluginKey;
        this.locale = locale;
    }

    @Override
    public ICubeFormatter create(String cubeName, IMdxContext mdxContext) {
        // Dictionaries are keyed by CubeFormatter.Type keys, each mapping a name to a caption.
        Map<String, Map<String, String>> dictionaries = getDictionaries();
        // Try to optimize in case the alias set is empty
        if(!mdxContext.getMeasureAliases().isEmpty()) {
            // Base measure captions: the MEASURES dictionary if present, else the GENERAL
            // dictionary, else an empty map.
            final Map<String, String> measuresCaptions = get(dictionaries, CubeFormatter.Type.MEASURES.getKey(), get(dictionaries, CubeFormatter.Type.GENERAL.getKey(), Collections.emptyMap()));
            final Map<String, String> captions = mergeCaptionsMap(measuresCaptions, mdxContext.getMeasureAliases());
            // The subclass's map is copied before the merged measures dictionary is put in, so the
            // map returned by getDictionaries is left unchanged.
            dictionaries = new HashMap<>(dictionaries);
            dictionaries.put(CubeFormatter.Type.MEASURES.getKey(), captions);
        }

        // Formatter descriptions come from the FORMATTERS dictionary of getDictionaries, while the
        // maps that alias formatters may refer to are the possibly merged dictionaries.
        final Map<String, IFormatter> formatters = new HashMap<>(createFormatters(getDictionary(CubeFormatter.Type.FORMATTERS.getKey()), mdxContext.getFormatters(), dictionaries, this.locale));
        // Dimension, hierarchy and level dictionaries become identifier-keyed maps, with an empty
        // map for any missing type.
        final Map<DimensionIdentifier, String> dimensionCaptions = createDimensionMap(getMap(dictionaries, CubeFormatter.Type.DIMENSIONS.getKey()));
        final Map<HierarchyIdentifier, String> hierarchyCaptions = createHierarchyMap(getMap(dictionaries, CubeFormatter.Type.HIERARCHIES.getKey()));
        final Map<LevelIdentifier, String> levelCaptions = createLevelMap(getMap(dictionaries, CubeFormatter.Type.LEVELS.getKey()));

        return new CubeFormatter(this.locale, cubeName, dictionaries, formatters, dimensionCaptions, hierarchyCaptions, levelCaptions);
    }

    /**
     * A key mapped to null is treated the same as a missing key.
     */
    private static <K, V> V get(Map<K, ? extends V> map, K key, V defaultValue) {
        final V value = map.get(key);
        return null != value ? value : defaultValue;
    }

    /**
     * When either side is empty, the other map itself is returned without a copy.
     */
    private Map<String, String> mergeCaptionsMap(Map<String, String> captionInContentService, Map<String, String> aliasInMdxContext) {
        if(aliasInMdxContext.isEmpty()) {
            return captionInContentService;
        }
        if(captionInContentService.isEmpty()) {
            return aliasInMdxContext;
        }
        final Map<String, String> merged = new HashMap<>(captionInContentService.size() + aliasInMdxContext.size());
        // Aliases go in first and configured captions second, so a configured caption wins on a
        // shared name: alias "pnl.SUM"->"PnL" and caption "pnl.SUM"->"P&L" give "P&L".
        merged.putAll(aliasInMdxContext);
        merged.putAll(captionInContentService);
        return merged;
    }

    /**
     * By default formatters in configuration overrule the ones from {@link IMdxContext}. Override this function to change
     * this behavior. An exception will be thrown if a formatter cannot be created
     */
    protected Map<String, IFormatter> createFormatters(Map<String, String> csFormatters, Map<String, String> mdxCtxFormatters, Map<String, Map<String, String>> captions, Locale locale) {
        // Result keys are the union of both sources. For a key in both, the configuration
        // description is used; for example, mdx "m"->"A" with configuration "m"->"B" builds from
        // "B".
        final Map<String, IFormatter> formatters = new HashMap<>(csFormatters.size() + mdxCtxFormatters.size());
        for(Map.Entry<String, String> entry : mdxCtxFormatters.entrySet()) {
            final String key = entry.getKey();
            final String desc;
            if(csFormatters.containsKey(key)) {
                desc = csFormatters.get(key);
            } else {
                desc = entry.getValue();
            }
            final IFormatter formatter = createFormatter(captions, locale, desc);
            if(formatter != null) {
                formatters.put(entry.getKey(), formatter);
            } else {
                // A null formatter makes the whole cube formatter fail rather than silently
                // dropping the entry.
                throw new IllegalStateException("The Cube formatter cannot be properly initialized : Could not instantiate the following formatter : " + entry.getValue());
            }
        }

        // The second pass adds only keys that the MDX context lacks, since shared keys were
        // already handled.
        for(Map.Entry<String, String> entry : csFormatters.entrySet()) {
            if(!mdxCtxFormatters.containsKey(entry.getKey())) {
                final IFormatter formatter = createFormatter(captions, locale, entry.getValue());
                if(formatter != null) {
                    formatters.put(entry.getKey(), formatter);
                } else {
                    throw new IllegalStateException("The Cube formatter cannot be properly initialized : Could not instantiate the following formatter : " + entry.getValue());
                }
            }
        }

        return formatters;
    }

    protected IFormatter createFormatter(Map<String, Map<String, String>> dictionaries, Locale locale, String desc) {
        // A description that names a dictionary type becomes an alias formatter over that
        // dictionary; any other description is parsed by MdxContextUtil.
        if(dictionaries.containsKey(desc)) {
            return new AliasFormatter(dictionaries.get(desc));
        }

        return MdxContextUtil.createFormatter(desc, locale);
    }

    protected Map<String, String> getDictionary(String type) {
        // Reads directly from getDictionaries, not from the merged copy built in create; a missing
        // type yields an empty map.
        final Map<String, String> m = getDictionaries().get(type);
        return null == m ? Collections.emptyMap() : m;
    }

    @Override
    public String description() {
        return this.pluginKey;
    }

    @Override
    public String key() {
        return this.pluginKey;
    }

    protected abstract Map<String, Map<String, String>> getDictionaries();

    /**
     * Same null-to-empty rule as getDictionary, applied to a given map.
     */
    private static Map<String, String> getMap(Map<String, Map<String, String>> dictionaries, String type) {
        final Map<String, String> m = dictionaries.get(type);
        return m != null ? m : Collections.emptyMap();
    }

    protected static Map<DimensionIdentifier, String> createDimensionMap(Map<String, String> dimensionDictionary) {
        final Map<DimensionIdentifier, String> dimensionMap = new HashMap<>();
        // Every key becomes a DimensionIdentifier, with no filtering.
        dimensionDictionary.forEach((key, value) -> dimensionMap.put(new DimensionIdentifier(key), value));
        return dimensionMap;
    }

    protected static Map<HierarchyIdentifier, String> createHierarchyMap(Map<String, String> hierarchyDictionary) {
        final Map<HierarchyIdentifier, String> hierarchyMap = new HashMap<>();
        hierarchyDictionary.forEach((key, value) -> {
                // Keys that fail StringUtil.hasSeparation with '@' and '/' are skipped here;
                // CubeFormatter can still find them by name through the HIERARCHIES dictionary.
                if (StringUtil.hasSeparation(
                        key,
                        '@',
                        '/')) {
                    hierarchyMap.put(HierarchyIdentifier.fromDescription(key), value);
                }
        });
        return hierarchyMap;
    }

    protected static Map<LevelIdentifier, String> createLevelMap(Map<String, String> levelDictionary) {
        final Map<LevelIdentifier, String> levelMap = new HashMap<>();

        levelDictionary.forEach((key, value) -> {
                // Same filter as for hierarchies; skipped keys stay reachable by level name
                // through the LEVELS dictionary.
                if (StringUtil.hasSeparation(
                        key,
                        '@',
                        '/')) {
                    levelMap.put(LevelIdentifier.fromDescription(key), value);
                }});

        return levelMap;
    }
}
