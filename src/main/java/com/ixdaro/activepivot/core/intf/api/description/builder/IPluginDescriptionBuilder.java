package com.ixdaro.activepivot.core.intf.api.description.builder;

import java.util.Properties;

/**
 * Plugin definition builder.
 *
 * @param <RT> Return type after the definition is built.
 */
public interface IPluginDescriptionBuilder<RT> {
	
	/**
	 * Sets the key of the plugin.
	 *
	 * @param key Plugin key.
	 * @return The builder with the key set.
	 */
	PluginDescriptionBuilderWithKey<RT> withKey(String key);

	/**
	 * Step reached after the key is set: properties are given as one set, as pairs, one by one, or
	 * as none.
	 */
	interface PluginDescriptionBuilderWithKey<RT> {
		/**
		 * Sets properties of the plugin using a {@link Properties}.
		 * 
		 * @param properties Properties.
		 * @return The builder with the properties set.
		 */
		RT withProperties(Properties properties);
		
		/**
		 * Sets properties of the plugin using an array of <code>key, value</code> pairs.<br/>
		 * The array length must be a multiple of 2.
		 * 
		 * @param properties <code>key, value</code> pairs.
		 * @return The builder with the properties set.
		 */
		default RT withProperties(String... properties) {
			// Pairs are read as key then value, so an odd length would leave a key with no value.
			assert properties != null && properties.length % 2 == 0;
			final Properties props = new Properties();
			// Each turn reads two elements, for example {"a","1","b","2"} gives a=1 and b=2. A
			// repeated key keeps the last value.
			for (int i = 0, len = properties.length; i < len;) {
				props.setProperty(properties[i++], properties[i++]);
			}
			return withProperties(props);
		}
		
		/**
		 * Sets the first property of the plugin.
		 *
		 * @param key Key of the property. Each key can only appear once.
		 * @param value Value of the property.
		 * @return This builder
		 */
		PluginDescriptionBuilderWithProperty<RT> withProperty(final String key, final Object value);
		
		/** @return A builder having defined the plugin. */
		RT withNoProperty();
	}
	
	/**
	 * Adding single properties, with the key checked for repeats at each call until end is called.
	 */
	interface PluginDescriptionBuilderWithProperty<RT> {
		/**
		 * Sets a property of the plugin.
		 *
		 * @param key Key of the property. Each key can only appear once.
		 * @param value Value of the property.
		 * @return This builder
		 */
		PluginDescriptionBuilderWithProperty<RT> withProperty(final String key, final Object value);
		
		/** Ends the building of the plugin. */
		RT end();
	}
}
