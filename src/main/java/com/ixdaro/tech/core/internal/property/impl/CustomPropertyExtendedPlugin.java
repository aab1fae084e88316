package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.ICustomProperty;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * Default {@link ExtendedPlugin} for {@link ICustomProperty}. Registers {@link CustomProperty} under its plugin key.
 */
public class CustomPropertyExtendedPlugin extends ExtendedPlugin<ICustomProperty> {

    public CustomPropertyExtendedPlugin() {
        // The key matches what CustomProperty.getType returns, so the type can be looked up again.
        this.add(CustomProperty.PLUGIN_KEY, "Default custom property", CustomProperty.class);
    }

}
