/*
 * Keeps every attribute of an MDX named set in the string map inherited from AMdxDescription,
 * keyed by "name", "expression" and the three caption, description and folder constants, while any
 * other key counts as an additional property. Getters read that map directly and setters write
 * through setProperty, with the unique name and expression rejected when null. validate checks the
 * same two required values, clone delegates to the superclass, and asMap flattens any
 * INamedSetDescription into a plain map using the same keys.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerNamedSetDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.INamedSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingNamedSetDescription;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Default Implementation of {@linkplain INamedSetDescription} using a map to store the properties.
 */
public final class NamedSetDescription extends AMdxDescription implements INamedSetDescription {

	/** Serial version UID. */
	private static final long serialVersionUID = 56L;

	public static final String CAPTION = "SET_CAPTION";

	public static final String DESCRIPTION = "DESCRIPTION";

	public static final String FOLDER = "SET_DISPLAY_FOLDER";

	/**
	 * Fixed keys that getAdditionalProperties hides and setAdditionalProperties keeps; every other
	 * key in the map is treated as additional.
	 */
	public static final Set<String> CORE_PROPERTIES = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList("name", "expression", CAPTION, DESCRIPTION, FOLDER)));

	public NamedSetDescription() {
		super();
	}

	public NamedSetDescription(final String uniqueName, final String expression) {
		super();
		// The name is set before the expression so that a null-expression error message can
		// include it.
		setUniqueName(uniqueName);
		setExpression(expression);
	}

	public NamedSetDescription(Map<String, String> properties) {
		super(properties);
	}

	// Builders

	public static ICanStartBuildingNamedSetDescription.INamedSetDescriptionBuilder<INamedSetDescription> builder() {
		return new ResultConsumerNamedSetDescriptionBuilder<>(Function.identity());
	}

	// Getters & Setters

	@Override
	public String getUniqueName() {
		return this.properties.get("name");
	}

	@Override
	public void setUniqueName(final String value) {
		// Descriptions built from a map skip this check, which is why validate tests for a null
		// name again.
		if (null == value) {
			throw new IllegalArgumentException("The unique name must not be null");
		} else {
			this.setProperty("name", value);
		}
	}

	@Override
	public String getExpression() {
		return this.properties.get("expression");
	}

	@Override
	public void setExpression(final String value) {
		if (null == value) {
			throw new IllegalArgumentException("The expression must not be null. unique name: " + this.getUniqueName());
		} else {
			this.setProperty("expression", value);
		}
	}

	@Override
	public String getCaption() {
		return this.properties.get(CAPTION);
	}

	@Override
	public void setCaption(final String value) {
		this.setProperty(CAPTION, value);
	}

	@Override
	public String getDescription() {
		return this.properties.get(DESCRIPTION);
	}

	@Override
	public void setDescription(final String value) {
		this.setProperty(DESCRIPTION, value);
	}

	@Override
	public String getFolder() {
		return this.properties.get(FOLDER);
	}

	@Override
	public void setFolder(final String value) {
		this.setProperty(FOLDER, value);
	}

	@Override
	public Map<String, String> getAdditionalProperties() {
		// Works on a copy so the stored map is untouched; for example, {name=S, expression=E,
		// color=red} yields {color=red}.
		final Map<String, String> map = new HashMap<>(this.properties);
		for (final String p : CORE_PROPERTIES) {
			map.remove(p);
		}
		return map;
	}

	@Override
	public void setAdditionalProperties(final Map<String, String> properties) {
		// Old additional keys are dropped before the new ones are added; for example, stored
		// {name=S, color=red} with input {size=3} becomes {name=S, size=3}. An input key that
		// matches a core key overwrites that core value.
		this.properties.keySet().removeIf(s -> !CORE_PROPERTIES.contains(s));
		this.properties.putAll(properties);
	}

	public void addAdditionalProperty(final String key, final String value) {
		// No core-key check is made here, so passing "name" or "expression" replaces that core
		// value.
		this.setProperty(key, value);
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Unique name
		final String uniqueName = this.getUniqueName();
		if (uniqueName == null) {
			throw new DescriptionException("The named set's unique name is null.");
		}

		// Expression
		if (this.getExpression() == null) {
			throw new DescriptionException("The expression of the named set " + uniqueName + " is null.");
		}
	}

	@Override
	public NamedSetDescription clone() {
		return (NamedSetDescription) super.clone();
	}

	public static Map<String, String> asMap(final INamedSetDescription desc) {
		if (desc instanceof NamedSetDescription) {
			final NamedSetDescription namedSetDescription = (NamedSetDescription) desc;
			// Instances of this class copy their map directly, so additional entries are kept
			// exactly as stored.
			return new HashMap<>(namedSetDescription.properties);
		} else {
			final Map<String, String> map = new HashMap<>(desc.getAdditionalProperties());
			// The core values are put after the additional entries, so they win over any
			// additional entry with the same key; null core values are left out.
			if (desc.getUniqueName() != null)
				map.put("name", desc.getUniqueName());
			if (desc.getExpression() != null)
				map.put("expression", desc.getExpression());
			if (desc.getCaption() != null)
				map.put(CAPTION, desc.getCaption());
			if (desc.getDescription() != null)
				map.put(DESCRIPTION, desc.getDescription());
			if (desc.getFolder() != null)
				map.put(FOLDER, desc.getFolder());
			return map;
		}
	}
}
