/*
 * Stores a calculated member's definition as a map of strings, in the properties field it
 * inherits, with one key per attribute. Typed getters parse that text on each call. Setters write
 * text back or remove the key when given null. The name and expression keys must be non-null and
 * are routed through setProperty. Every other key, known or not, is kept alongside them. Keys
 * outside the core set are exposed separately as additional properties. asMap converts any
 * ICalculatedMemberDescription into the same key layout, which the copy constructor then reuses.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerCalculatedMemberDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedMember;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Implementation of {@link ICalculatedMemberDescription}.
 */
public final class CalculatedMemberDescription extends AMdxDescription
		implements ICalculatedMemberDescription {

	/** Serial version UID. */
	private static final long serialVersionUID = 56L;

	/**
	 * Keys under which each attribute is stored in the property map. CORE_PROPERTIES groups these
	 * keys with "name" and "expression", and asMap uses the same keys, so renaming one changes how
	 * stored maps are read back.
	 */
	static final String BACK_COLOR = "BACK_COLOR";

	static final String CAPTION = "CAPTION";

	static final String COMPANION = "COMPANION";

	static final String DESCRIPTION = "DESCRIPTION";

	public static final String FOLDER = "MEASURE_DISPLAY_FOLDER";

	static final String FONT_FLAGS = "FONT_FLAGS";

	static final String FONT_NAME = "FONT_NAME";

	static final String FONT_SIZE = "FONT_SIZE";

	static final String FORE_COLOR = "FORE_COLOR";

	static final String FORMAT_STRING = "FORMAT_STRING";

	static final String SOLVE_ORDER = "SOLVE_ORDER";

	static final String VISIBLE = "VISIBLE";

	/** Properties of the core description. */
	private static final Set<String> CORE_PROPERTIES =
			Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
					"name",
					"expression",
					BACK_COLOR,
					CAPTION,
					COMPANION,
					DESCRIPTION,
					FOLDER,
					FONT_FLAGS,
					FONT_NAME,
					FONT_SIZE,
					FORE_COLOR,
					FORMAT_STRING,
					SOLVE_ORDER,
					VISIBLE)));

	/**
	 * Creates a blank calculated member description.
	 */
	public CalculatedMemberDescription() {
	}

	/**
	 * Constructor.
	 *
	 * @param uniqueName The unique name
	 * @param expression The MDX expression
	 */
	public CalculatedMemberDescription(final String uniqueName, final String expression) {
		// The name is set before the expression because setExpression puts the unique name into
		// its error message. Both setters throw IllegalArgumentException on null.
		setUniqueName(uniqueName);
		setExpression(expression);
	}

	/**
	 * Constructor.
	 *
	 * @param properties The property map
	 */
	public CalculatedMemberDescription(final Map<String, String> properties) {
		super(properties);
	}

	/**
	 * Constructor.
	 *
	 * @param toCopy The description to copy
	 */
	public CalculatedMemberDescription(ICalculatedMemberDescription toCopy) {
		// asMap always returns a fresh map, so the new description never shares its map with
		// toCopy.
		super(asMap(toCopy));
	}

	/**
	 * @return a builder of {@link ICalculatedMemberDescription}
	 */
	public static ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder<ICalculatedMemberDescription> builder() {
		return new ResultConsumerCalculatedMemberDescriptionBuilder<>(Function.identity());
	}

	@Override
	public String getUniqueName() {
		return properties.get("name");
	}

	@Override
	public void setUniqueName(String value) {
		if (null == value) {
			throw new IllegalArgumentException("The unique name must not be null");
		}
		// Calls super.setProperty rather than this class's setProperty, because that method routes
		// "name" back here and would recurse without end.
		super.setProperty("name", value);
	}

	@Override
	public String getExpression() {
		return properties.get("expression");
	}

	@Override
	public void setExpression(String value) {
		if (null == value) {
			throw new IllegalArgumentException("The expression must not be null. unique name: " + getUniqueName());
		}
		super.setProperty("expression", value);
	}

	@Override
	public String getBackColorExpression() {
		return properties.get(BACK_COLOR);
	}

	@Override
	public void setBackColorExpression(String value) {
		// Goes through the public String setProperty, which hands every key other than name and
		// expression to the superclass.
		setProperty(BACK_COLOR, value);
	}

	@Override
	public String getCaption() {
		return properties.get(CAPTION);
	}

	@Override
	public void setCaption(String value) {
		setProperty(CAPTION, value);
	}

	@Override
	public String getDescription() {
		return properties.get(DESCRIPTION);
	}

	@Override
	public void setDescription(String value) {
		setProperty(DESCRIPTION, value);
	}

	@Override
	public String getFolder() {
		return properties.get(FOLDER);
	}

	@Override
	public void setFolder(String value) {
		setProperty(FOLDER, value);
	}

	@Override
	public String getFontFlagsExpression() {
		return properties.get(FONT_FLAGS);
	}

	@Override
	public void setFontFlagsExpression(String value) {
		setProperty(FONT_FLAGS, value);
	}

	@Override
	public String getFontNameExpression() {
		return properties.get(FONT_NAME);
	}

	@Override
	public void setFontNameExpression(String value) {
		setProperty(FONT_NAME, value);
	}

	@Override
	public String getFontSizeExpression() {
		return properties.get(FONT_SIZE);
	}

	@Override
	public void setFontSizeExpression(String value) {
		setProperty(FONT_SIZE, value);
	}

	@Override
	public String getForeColorExpression() {
		return properties.get(FORE_COLOR);
	}

	@Override
	public void setForeColorExpression(String value) {
		setProperty(FORE_COLOR, value);
	}

	@Override
	public String getFormatStringExpression() {
		return properties.get(FORMAT_STRING);
	}

	@Override
	public void setFormatStringExpression(String value) {
		setProperty(FORMAT_STRING, value);
	}

	@Override
	public Integer getSolveOrder() {
		// Parses the stored text on each call: "10" gives 10 and an absent key gives null. Text
		// such as "high" raises IxdaRoRuntimeException.
		return getIntProperty(SOLVE_ORDER);
	}

	@Override
	public void setSolveOrder(Integer value) {
		// Resolves to the private Integer overload, which stores the decimal text. A null value
		// removes the key, so getSolveOrder returns null again.
		setProperty(SOLVE_ORDER, value);
	}

	@Override
	public Boolean isVisible() {
		// Boolean.valueOf ignores case for "true". Any other stored text, such as "yes", reads as
		// false, and an absent key reads as null.
		return geBooleanProperty(VISIBLE);
	}

	@Override
	public void setVisible(Boolean visible) {
		setProperty(VISIBLE, visible);
	}

	@Override
	public String getCompanion() {
		return properties.get(COMPANION);
	}

	@Override
	public void setCompanion(String value) {
		setProperty(COMPANION, value);
	}

	private Integer getIntProperty(String name) throws IxdaRoRuntimeException {
		final String value = properties.get(name);
		if (null == value) {
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (final NumberFormatException e) {
			// The NumberFormatException is kept as the cause. The message carries the key, the
			// member's unique name and the rejected text.
			throw new IxdaRoRuntimeException(
					e,
					"Expected an int for the property {0} of the calculated member {1} but was {2}",
					name,
					getUniqueName(),
					value);
		}
	}

	@Nullable
	private Boolean geBooleanProperty(String name) {
		final String value = properties.get(name);
		if (null == value) {
			return null;
		}
		return Boolean.valueOf(value);
	}

	@Override
	public Map<String, String> getAdditionalProperties() {
		// Works on a copy, so callers can change the returned map without touching this
		// description. Only core keys are stripped; unknown keys added through setProperty remain.
		final Map<String, String> map = new HashMap<>(properties);
		// Removes the core properties
		for (final String p : CORE_PROPERTIES) {
			map.remove(p);
		}
		return map;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If a core property is included in the given map, its value will be pulled and used in the core models (of type
	 * {@link ICalculatedMemberDescription}).
	 */
	@Override
	public void setAdditionalProperties(Map<String, String> properties) {
		// Clears every non-core key first, so afterwards the map holds the existing core entries
		// plus exactly the given map. putAll then writes straight into the map, so a core key in
		// the argument replaces that value without passing through setUniqueName or setExpression.
		final Iterator<String> it = this.properties.keySet().iterator();
		// First removes all non-core properties that exist in this description
		while (it.hasNext()) {
			if (!CORE_PROPERTIES.contains(it.next())) {
				// Removal goes through the iterator because removing from the key set while
				// iterating over it would fail with ConcurrentModificationException.
				it.remove();
			}
		}
		// Adds the given properties
		this.properties.putAll(properties);
	}

	/**
	 * Adds a new additional property
	 *
	 * @param key   The key of the property
	 * @param value The value of the property
	 */
	public void addAdditionalProperty(final String key, final String value) {
		// Unlike setAdditionalProperties, this keeps the other extra keys. A key of "name" or
		// "expression" is routed to the checked setters.
		setProperty(key, value);
	}

	/**
	 * Sets the desired value on a property selected by its name.
	 * <p>
	 * If the property is not known, it is set as an {@link #getAdditionalProperties() additional property}.
	 *
	 * @param name  Property name
	 * @param value Property value
	 */
	@Override
	public void setProperty(final String name, final String value) {
		// Only name and expression get special handling; every other key, core or not, goes to the
		// superclass unchanged.
		switch (name) {
			case "name":
				setUniqueName(value);
				break;
			case "expression":
				setExpression(value);
				break;
			default:
				super.setProperty(name, value);
				break;
		}
	}

	/**
	 * Private overloads are chosen by argument type, so setSolveOrder and setVisible reach these
	 * rather than the public String version. In both, null means removal.
	 */
	private void setProperty(final String name, final Integer value) {
		if (null != value) {
			properties.put(name, value.toString());
		} else {
			properties.remove(name);
		}
	}

	private void setProperty(final String name, final Boolean value) {
		if (null != value) {
			properties.put(name, value.toString());
		} else {
			properties.remove(name);
		}
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Checks run in order: the name is present, the name has a bracketed shape, the expression
		// is present, and the solve order parses.
		final String uniqueName = getUniqueName();
		if (uniqueName == null) {
			throw new DescriptionException("The calculated member's unique name is null.");
		}
		// The name must start with "[", end with "]" and contain another "[" after the first
		// character. For example, "[Measures].[Margin]" passes, while "[Margin]" and "Margin" fail
		// with the not-a-real-unique-name error.
		if (uniqueName.startsWith("[") && uniqueName.endsWith("]") && uniqueName.indexOf("[", 1) >= 0) {
			if (getExpression() == null) {
				throw new DescriptionException("The expression of the calculated member " + uniqueName + " is null.");
			}
			// Fails if the solve order is not a valid integer
			getSolveOrder();
		} else {
			throw new DescriptionException(uniqueName + " is not a real unique name.");
		}
	}

	@Override
	public CalculatedMemberDescription clone() {
		// Relies entirely on the superclass clone; this override only narrows the return type.
		return (CalculatedMemberDescription) super.clone();
	}

	/**
	 * Returns a properties map for the given {@link ICalculatedMemberDescription}.
	 *
	 * @param desc Calculated member description
	 * @return the given description as a property map
	 */
	public static Map<String, String> asMap(ICalculatedMemberDescription desc) {
		// A concrete instance is copied straight from its raw map, so entries are kept exactly as
		// stored. For example, a VISIBLE value of "yes" stays "yes" instead of becoming "false".
		if (desc instanceof CalculatedMemberDescription cmDesc) {
			return new HashMap<String, String>(cmDesc.properties);
		}
		// Other implementations are rebuilt: additional properties first, then each non-null core
		// getter overwrites its key. A core value therefore wins over a same-named extra entry,
		// and a null getter leaves its key absent.
		final Map<String, String> map = new HashMap<>(desc.getAdditionalProperties());
		String v;
		if (null != (v = desc.getUniqueName())) {
			map.put("name", v);
		}
		if (null != (v = desc.getExpression())) {
			map.put("expression", v);
		}
		if (null != (v = desc.getBackColorExpression())) {
			map.put(BACK_COLOR, v);
		}
		if (null != (v = desc.getCaption())) {
			map.put(CAPTION, v);
		}
		if (null != (v = desc.getCompanion())) {
			map.put(COMPANION, v);
		}
		if (null != (v = desc.getDescription())) {
			map.put(DESCRIPTION, v);
		}
		if (null != (v = desc.getFolder())) {
			map.put(FOLDER, v);
		}
		if (null != (v = desc.getFontFlagsExpression())) {
			map.put(FONT_FLAGS, v);
		}
		if (null != (v = desc.getFontNameExpression())) {
			map.put(FONT_NAME, v);
		}
		if (null != (v = desc.getFontSizeExpression())) {
			map.put(FONT_SIZE, v);
		}
		if (null != (v = desc.getForeColorExpression())) {
			map.put(FORE_COLOR, v);
		}
		if (null != (v = desc.getFormatStringExpression())) {
			map.put(FORMAT_STRING, v);
		}
		// Solve order and visibility come back typed and are written as their toString text, so 5
		// becomes "5".
		if (desc.getSolveOrder() != null) {
			map.put(SOLVE_ORDER, desc.getSolveOrder().toString());
		}
		if (desc.isVisible() != null) {
			map.put(VISIBLE, desc.isVisible().toString());
		}
		return map;
	}
}
