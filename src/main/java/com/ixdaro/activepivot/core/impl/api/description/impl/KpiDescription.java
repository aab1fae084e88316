package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiGoalDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiStatusDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiTrendDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiValueDescription;
import com.ixdaro.activepivot.core.intf.api.description.KpiGoalDescription;
import com.ixdaro.activepivot.core.intf.api.description.KpiValueDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of {@link IKpiDescription}.
 * <p>
 * In an MDX context, a KPI is stored as string properties, one per {@link KpiProperty}: see
 * {@link #asContext(IKpiDescription)} and {@link #fromContext(Map)}.
 */
public final class KpiDescription implements IKpiDescription {

	/** Serial version UID. */
	private static final long serialVersionUID = 56L;

	/** The properties of a KPI, with the name under which they are stored in an MDX context. */
	public enum KpiProperty {
		/** The unique name. */
		NAME("name"),
		/** The measure group. */
		MEASURE_GROUP("measureGroup"),
		/** The parent KPI. */
		PARENT("parent"),
		/** The caption. */
		CAPTION("caption"),
		/** The description. */
		DESCRIPTION("description"),
		/** The display folder. */
		DISPLAY_FOLDER("displayFolder"),
		/** The weight. */
		WEIGHT("weight"),
		/** The DURING clause. */
		DURING("during"),
		/** The expression of the value. */
		VALUE("value"),
		/** The format string of the value. */
		VALUE_FORMAT_STRING("valueFormatString"),
		/** The expression of the goal. */
		GOAL("goal"),
		/** The format string of the goal. */
		GOAL_FORMAT_STRING("goalFormatString"),
		/** The expression of the status. */
		STATUS("status"),
		/** The graphic of the status. */
		STATUS_GRAPHIC("statusGraphic"),
		/** The expression of the trend. */
		TREND("trend"),
		/** The graphic of the trend. */
		TREND_GRAPHIC("trendGraphic");

		/** The name of the property in an MDX context. */
		private final String propertyName;

		/**
		 * These names are the keys written by asContext and read by fromName. Renaming one makes
		 * contexts written under the old name fail to read.
		 */
		KpiProperty(final String propertyName) {
			this.propertyName = propertyName;
		}

		/** @return the name of the property in an MDX context */
		public String getPropertyName() {
			return this.propertyName;
		}

		/**
		 * @param name the name of a property in an MDX context
		 * @return the property of that name
		 * @throws IllegalArgumentException if no property has that name
		 */
		public static KpiProperty fromName(final String name) {
			// The match is exact and case-sensitive. A null name matches nothing and ends in
			// IllegalArgumentException.
			for (final KpiProperty property : values()) {
				if (property.propertyName.equals(name)) {
					return property;
				}
			}
			throw new IllegalArgumentException("Unknown KPI property: " + name);
		}
	}

	private String uniqueName;
	private String measureGroup;
	private String parent;
	private String caption;
	private String description;
	private String displayFolder;
	private String weight;
	private String during;
	private IKpiValueDescription value;
	private IKpiGoalDescription goal;
	private IKpiStatusDescription status;
	private IKpiTrendDescription trend;

	/** Creates a blank KPI description. */
	public KpiDescription() {
		// Nothing to do
	}

	/**
	 * Reads a KPI from its properties in an MDX context.
	 *
	 * @param properties the properties of the KPI, by name
	 * @return the KPI
	 */
	public static IKpiDescription fromContext(final Map<String, String> properties) {
		final KpiDescription kpi = new KpiDescription();
		// One unknown key aborts the whole read and the partly built KPI is dropped. An empty map
		// gives a blank KPI. Paired keys such as value and valueFormatString may come in any
		// order, since set keeps the half already read.
		properties.forEach((name, propertyValue) -> kpi.set(KpiProperty.fromName(name), propertyValue));
		return kpi;
	}

	/**
	 * Writes a KPI as properties of an MDX context; properties with no value are left out.
	 *
	 * @param kpi the KPI
	 * @return the properties of the KPI, by name
	 */
	public static Map<String, String> asContext(final IKpiDescription kpi) {
		// The insertion order follows the put calls below, so the output order is stable. Map
		// equality does not depend on it.
		final Map<String, String> properties = new LinkedHashMap<>();
		put(properties, KpiProperty.NAME, kpi.getUniqueName());
		put(properties, KpiProperty.MEASURE_GROUP, kpi.getMeasureGroup());
		put(properties, KpiProperty.PARENT, kpi.getParent());
		// The caption falls back to the unique name, so a KPI named "Sales" with no caption still
		// writes caption "Sales". Reading that back sets the caption explicitly.
		put(properties, KpiProperty.CAPTION, kpi.getCaption());
		put(properties, KpiProperty.DESCRIPTION, kpi.getDescription());
		put(properties, KpiProperty.DISPLAY_FOLDER, kpi.getDisplayFolder());
		put(properties, KpiProperty.WEIGHT, kpi.getWeight());
		put(properties, KpiProperty.DURING, kpi.getDuring());
		// A component is only written when present. If both its strings are null, nothing is
		// written and the component reads back as null.
		if (kpi.getValue() != null) {
			put(properties, KpiProperty.VALUE, kpi.getValue().getExpression());
			put(properties, KpiProperty.VALUE_FORMAT_STRING, kpi.getValue().getFormatString());
		}
		if (kpi.getGoal() != null) {
			put(properties, KpiProperty.GOAL, kpi.getGoal().getExpression());
			put(properties, KpiProperty.GOAL_FORMAT_STRING, kpi.getGoal().getFormatString());
		}
		if (kpi.getStatus() != null) {
			put(properties, KpiProperty.STATUS, kpi.getStatus().getExpression());
			put(properties, KpiProperty.STATUS_GRAPHIC, kpi.getStatus().getGraphic());
		}
		if (kpi.getTrend() != null) {
			put(properties, KpiProperty.TREND, kpi.getTrend().getExpression());
			put(properties, KpiProperty.TREND_GRAPHIC, kpi.getTrend().getGraphic());
		}
		return properties;
	}

	private static void put(final Map<String, String> properties, final KpiProperty property, final String value) {
		// Null values are left out, so fromContext never receives an explicit null. A missing key
		// leaves the field null.
		if (value != null) {
			properties.put(property.getPropertyName(), value);
		}
	}

	/**
	 * Sets a property of the KPI from its string value.
	 *
	 * @param property the property
	 * @param propertyValue its value
	 */
	public void set(final KpiProperty property, final String propertyValue) {
		// Unhandled constants are silently ignored, so a new KpiProperty needs a case here and a
		// put in asContext.
		switch (property) {
			case NAME -> this.uniqueName = propertyValue;
			case MEASURE_GROUP -> this.measureGroup = propertyValue;
			case PARENT -> this.parent = propertyValue;
			case CAPTION -> this.caption = propertyValue;
			case DESCRIPTION -> this.description = propertyValue;
			case DISPLAY_FOLDER -> this.displayFolder = propertyValue;
			case WEIGHT -> this.weight = propertyValue;
			case DURING -> this.during = propertyValue;
			// Each half of a pair rebuilds the component around the half already set. For example,
			// VALUE "[Measures].[x]" followed by VALUE_FORMAT_STRING "#,##0" yields one value
			// holding both.
			case VALUE -> this.value = new KpiValueDescription(propertyValue, formatString(this.value));
			case VALUE_FORMAT_STRING -> this.value = new KpiValueDescription(expression(this.value), propertyValue);
			case GOAL -> this.goal = new KpiGoalDescription(propertyValue, formatString(this.goal));
			case GOAL_FORMAT_STRING -> this.goal = new KpiGoalDescription(expression(this.goal), propertyValue);
			case STATUS -> this.status = new StatusDescription(propertyValue, this.status == null ? null : this.status.getGraphic());
			case STATUS_GRAPHIC -> this.status = new StatusDescription(this.status == null ? null : this.status.getExpression(), propertyValue);
			case TREND -> this.trend = new TrendDescription(propertyValue, this.trend == null ? null : this.trend.getGraphic());
			case TREND_GRAPHIC -> this.trend = new TrendDescription(this.trend == null ? null : this.trend.getExpression(), propertyValue);
		}
	}

	/**
	 * These null-safe readers let set start a pair from a missing component.
	 */
	private static String expression(final IKpiValueDescription value) {
		return value == null ? null : value.getExpression();
	}

	private static String formatString(final IKpiValueDescription value) {
		return value == null ? null : value.getFormatString();
	}

	private static String expression(final IKpiGoalDescription goal) {
		return goal == null ? null : goal.getExpression();
	}

	private static String formatString(final IKpiGoalDescription goal) {
		return goal == null ? null : goal.getFormatString();
	}

	@Override
	public String getUniqueName() {
		return this.uniqueName;
	}

	/** @param uniqueName the unique name of the KPI */
	public void setUniqueName(final String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@Override
	public String getMeasureGroup() {
		return this.measureGroup;
	}

	/** @param measureGroup the measure group owning the KPI */
	public void setMeasureGroup(final String measureGroup) {
		this.measureGroup = measureGroup;
	}

	@Override
	public String getParent() {
		return this.parent;
	}

	/** @param parent the name of the parent KPI */
	public void setParent(final String parent) {
		this.parent = parent;
	}

	/** The caption is the unique name unless one is set. */
	@Override
	public String getCaption() {
		return this.caption != null ? this.caption : this.uniqueName;
	}

	/** @param caption the caption of the KPI */
	public void setCaption(final String caption) {
		this.caption = caption;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	/** @param description the description of the KPI */
	public void setDescription(final String description) {
		this.description = description;
	}

	@Override
	public String getDisplayFolder() {
		return this.displayFolder;
	}

	/** @param displayFolder the display folder of the KPI */
	public void setDisplayFolder(final String displayFolder) {
		this.displayFolder = displayFolder;
	}

	@Override
	public String getWeight() {
		return this.weight;
	}

	/** @param weight the weight of the KPI */
	public void setWeight(final String weight) {
		this.weight = weight;
	}

	@Override
	public IKpiValueDescription getValue() {
		return this.value;
	}

	/** @param value the value of the KPI */
	public void setValue(final IKpiValueDescription value) {
		this.value = value;
	}

	@Override
	public IKpiGoalDescription getGoal() {
		return this.goal;
	}

	/** @param goal the goal of the KPI */
	public void setGoal(final IKpiGoalDescription goal) {
		this.goal = goal;
	}

	@Override
	public IKpiStatusDescription getStatus() {
		return this.status;
	}

	/** @param status the status of the KPI */
	public void setStatus(final IKpiStatusDescription status) {
		this.status = status;
	}

	@Override
	public IKpiTrendDescription getTrend() {
		return this.trend;
	}

	/** @param trend the trend of the KPI */
	public void setTrend(final IKpiTrendDescription trend) {
		this.trend = trend;
	}

	@Override
	public String getDuring() {
		return this.during;
	}

	/** @param during the DURING clause of the KPI */
	public void setDuring(final String during) {
		this.during = during;
	}

	/**
	 * A KPI needs a unique name and a value; a DURING clause must match
	 * {@link IKpiDescription#DURING_PATTERN}.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// An empty unique name is rejected just like a null one.
		if (this.uniqueName == null || this.uniqueName.isEmpty()) {
			throw new DescriptionException("The unique name is a required property of a KPI.");
		}
		if (this.value == null) {
			throw new DescriptionException("Value is a required property of a KPI.");
		}
		// Only the value and the goal are validated here. The status and the trend are not.
		this.value.validate(parameters);
		if (this.goal != null) {
			this.goal.validate(parameters);
		}
		// The DURING clause is optional and only has to match the pattern when set.
		if (this.during != null && !DURING_PATTERN.matcher(this.during).matches()) {
			throw new DescriptionException("Invalid DURING clause of the KPI " + this.uniqueName + ": " + this.during);
		}
	}

	@Override
	public KpiDescription clone() {
		try {
			// The clone is shallow, so the value, goal, status and trend objects are shared with
			// the original.
			return (KpiDescription) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality is judged on the written properties, so the concrete component classes do not
		// matter and the caption fallback applies. A KPI named "X" with no caption equals one
		// named "X" with caption "X". Only KpiDescription instances can be equal.
		return this == obj || obj instanceof KpiDescription other && asContext(this).equals(asContext(other));
	}

	@Override
	public int hashCode() {
		// The hash is built from the same properties as equals, which keeps the two consistent.
		return asContext(this).hashCode();
	}

	/** The status of a KPI read from an MDX context. */
	private record StatusDescription(String expression, String graphic) implements IKpiStatusDescription {
		@Override
		public String getExpression() {
			return this.expression;
		}

		@Override
		public String getGraphic() {
			return this.graphic;
		}

		@Override
		public void validate(final Object... parameters) throws DescriptionException {
			// An empty expression is rejected just like a null one. The graphic may be null.
			if (this.expression == null || this.expression.isEmpty()) {
				throw new DescriptionException("The status of a KPI needs an expression.");
			}
		}
	}

	/** The trend of a KPI read from an MDX context. */
	private record TrendDescription(String expression, String graphic) implements IKpiTrendDescription {
		@Override
		public String getExpression() {
			return this.expression;
		}

		@Override
		public String getGraphic() {
			return this.graphic;
		}

		@Override
		public void validate(final Object... parameters) throws DescriptionException {
			if (this.expression == null || this.expression.isEmpty()) {
				throw new DescriptionException("The trend of a KPI needs an expression.");
			}
		}
	}
}
