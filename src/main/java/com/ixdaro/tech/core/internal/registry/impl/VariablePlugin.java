package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.IVariablePluginValue;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plugin that can resolve unknown keys through its {@link IVariablePluginValue} values.
 */
public class VariablePlugin<T extends IPluginValue> extends Plugin<T>{

	/**
	 * Copy-on-write so valueOf can iterate while add modifies the list during variable resolution.
	 */
	protected final List<IVariablePluginValue> variablePlugins = new CopyOnWriteArrayList<>();
	
	public VariablePlugin() {
		super();
	}

	public VariablePlugin(Class<T> intf) {
		super(intf);
	}
	
	@SuppressWarnings("unchecked")
    @Override
	public <U extends T> U add(T type) {
		// A replaced variable value is dropped from the list so stale parsers are not consulted.
		U previous = super.add(type);
		// Keep the list of variable plugin values in sync with the replaced and added values
		if (previous instanceof IVariablePluginValue) {
			variablePlugins.remove(previous);
		}
		if (type instanceof IVariablePluginValue) {
			IVariablePluginValue variableType = (IVariablePluginValue) type;
			variablePlugins.add(variableType);
		}
		return previous;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U remove(T type) {
		// if type is instance of IVariablePluginValue remove it from the variable plugin values
		if (type instanceof IVariablePluginValue) {
			variablePlugins.remove(type);
		}
		return super.remove(type);
	}

	@Override
	public boolean isValid(Object key) {
		return valueOf(key) != null;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U valueOf(Object key) {
		U type = super.valueOf(key);
		if (null != type) {
			return type;
		}
		String strKey = key.toString();
		// Lowercase retry uses a fixed locale so results don't depend on the JVM default.
		String keyToLower = strKey.toLowerCase(Locale.ENGLISH);
		if (!strKey.equals(keyToLower)) {
			type = super.valueOf(keyToLower);
		}
		
		// Variable parsing uses the original-case key, not the lowercased one.
		if (type == null) {//check for variable
			for (IVariablePluginValue variablePlugin : variablePlugins) {
				try {
					type = (U) variablePlugin.parseKey(strKey);
					if(type == null) {
						continue;
					}
					//add variable key to plugin and return
					add(type);
					return type;
				} catch (Exception e) {
					// Ignore keys this variable plugin value cannot parse
				}
			}
		}
		return type;
	}
}
