package com.ixdaro.activepivot.core.intf.api.contextvalues.mdx;

import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * Interface of a factory that can create an {@link ICubeFormatter}
 * for the given cube name and the given {@link IMdxContext}
 */
public interface ICubeFormatterFactory extends IPluginValue, AutoCloseable {

	/**
	 * Create a {@link ICubeFormatter} for the given cube name and the given {@link IMdxContext}
	 * @param cubeName the cube name of the requested context
	 * @param mdxContext the requested context
	 * @return the cube formatter
	 */

     ICubeFormatter create(String cubeName, IMdxContext mdxContext);
}
