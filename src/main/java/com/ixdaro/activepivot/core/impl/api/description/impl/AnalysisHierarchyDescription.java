package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Objects;

/**
 * Description of an analysis hierarchy: a hierarchy whose members are not read from the
 * selection but produced by the plugin that its key names.
 */
public final class AnalysisHierarchyDescription extends AHierarchyDescription implements IAnalysisHierarchyDescription {

	private static final long serialVersionUID = 60100L;

	/** Plugin key of the analysis hierarchy implementation. */
	private String pluginKey;

	public AnalysisHierarchyDescription() {
		this(null, null);
	}

	/**
	 * All members are enabled by default.
	 */
	public AnalysisHierarchyDescription(final String pluginKey, final String name) {
		this(pluginKey, name, true);
	}

	public AnalysisHierarchyDescription(final String pluginKey, final String name, final boolean allMembersEnabled) {
		super(name, null, allMembersEnabled);
		this.pluginKey = pluginKey;
	}

	@Override
	public String getPluginKey() {
		return this.pluginKey;
	}

	public void setPluginKey(final String pluginKey) {
		this.pluginKey = pluginKey;
	}

	@Override
	public boolean isAnalysisHierarchyDescription() {
		return true;
	}

	/**
	 * The inherited checks run first, then the plugin key, which only an analysis hierarchy has.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		super.validate(parameters);
		if (this.pluginKey == null) {
			throw new DescriptionException("The analysis hierarchy " + this.name + " has no plugin key.");
		}
	}

	/**
	 * The plugin key is an immutable String, so it needs no copy of its own.
	 */
	@Override
	public AnalysisHierarchyDescription clone() {
		return (AnalysisHierarchyDescription) super.clone();
	}

	/**
	 * Returns false for any object that is not an AnalysisHierarchyDescription, before the
	 * inherited fields are compared.
	 */
	@Override
	public boolean equals(final Object o) {
		return o instanceof AnalysisHierarchyDescription that && super.equals(o) && Objects.equals(this.pluginKey, that.pluginKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), this.pluginKey);
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this).append("name", this.name).append("pluginKey", this.pluginKey).toString();
	}
}
