package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * A provider that generates a description for analysis hierarchies.
 * <p>
 * Minimal usage example:
 *
 * <pre>{@code
 * public class MyNewHierarchyProvider implements IAnalysisHierarchyDescriptionProvider {
 *
 *     public static final String PLUGIN_KEY = "newHierarchy";
 *
 *     @Override
 *     public String key() {
 *         return PLUGIN_KEY;
 *     }
 *
 *     @Override
 *     public IAnalysisHierarchyDescription getDescription() {
 *         return new MyNewHierarchyDescription();
 *     }
 * }
 * }</pre>
 */
public interface IAnalysisHierarchyDescriptionProvider extends IPluginValue {

    /**
     * The plugin key under which this provider is registered; createProvider looks it up with
     * exactly this value.
     */
    @Override
    String key();

    /**
     * @return the description of analysis hierarchies for this provider.
     */
    IAnalysisHierarchyDescription getDescription();

    /**
     * Resolves a provider from the plugin registry by key; what happens on an unknown key is
     * decided by Registry.getPluginValue.
     */
    static IAnalysisHierarchyDescriptionProvider createProvider(final String providerPluginKey) {
        // The lookup is scoped to this interface, so a plugin registered under the same key for
        // another type is not returned.
        return Registry.getPluginValue(IAnalysisHierarchyDescriptionProvider.class, providerPluginKey);
    }

}
