/*
 * Registers the default partial provider selector in an extended plugin.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialProviderSelector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * Defines the default partial provider selectors.
 */
public class PartialProviderSelectorExtendedPlugin extends
		ExtendedPlugin<IPartialProviderSelector> {

	public PartialProviderSelectorExtendedPlugin() {
		super();

		// Registers PartialProviderSelector under the key "DEFAULT" with its description; no other
		// selector is added here.
		this.add(
				"DEFAULT",
				"Basic storage selector",
				PartialProviderSelector.class);
	}
}
