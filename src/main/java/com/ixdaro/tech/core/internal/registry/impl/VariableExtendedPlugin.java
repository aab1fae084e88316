package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

public class VariableExtendedPlugin<T> extends ExtendedPlugin<T> {

	
	protected static final String VARIABLE_START = "[";
	protected static final String VARIABLE_END   = "]";
	
	/**
	 * Exact keys take priority; only unknown keys are parsed as "name[variable]".
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <U extends IFactoryValue<T>> U valueOf(Object key) {
		// First let's try a normal lookup
		U factory = super.valueOf(key);
		if ( factory != null ) {
			return factory;
		}
		// Let's check the pattern
		// Check the LastDimension_args[xxx,yyyy] format
		
		IPair<String,String> p = parseVariableKey(String.valueOf(key));
		if ( p != null ) {
			// Get the function 
			String parsetKey = p.getLeft();
			// The part before the bracket must itself be a registered key, otherwise null is
			// returned.
			factory = (U)getEnumeration().get(parsetKey);
			if ( factory != null ) {
				String variable = p.getRight();
				return (U) new VariableFactoryValue<>(factory,variable);
			}
			
		}
		return null;
		
	}
	
	/**
	 * Parse a key like 'X_args[xxxx]' and return 'X_args', 'xxxx' as a IPair.
	 * 
	 * @param key the key to parse
	 * @return the plugin key and its parameter, or null if the key has no variable part
	 */
	protected IPair<String,String> parseVariableKey(String key) {
		// Check the LastDimension_args[ format
		
		int start = key.indexOf(VARIABLE_START);
		int end   = key.lastIndexOf(VARIABLE_END);
		
		// The closing bracket must be the last character, e.g. "F[a,b]" gives ("F","a,b"), while
		// "F[a]x" gives null.
		if ( (start != -1) && (end > start) && (end==(key.length()-1))) {
			String plugin   = key.substring(0, start);
			String param	= key.substring(start+1,end);
			return new Pair<>(plugin,param);
		}
		
		return null;
		
	}
	

	public static String createVariablePluginKey(String pluginKey, String arg) {
		// A null argument yields an empty bracket, e.g. "F[]", which parses back to an empty
		// variable.
		return (null == arg) ? pluginKey + "[]" : pluginKey + "[" + arg + "]";
	}
}
