package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.Objects;
import java.util.Properties;

/**
 * Base of the measure descriptions: the name, the display settings (folder, group, formatter,
 * visibility) and the free properties shared by every kind of measure.
 */
public abstract class MeasureMemberDescription implements IMeasureMemberDescription {

	private static final long serialVersionUID = 60100L;

	/** Name of the measure; a subclass may derive a default from its other settings. */
	protected String name;

	/** Folder in which the measure is displayed. */
	protected String folder;

	/** Measure group. */
	protected String group;

	/** Formatter plugin key with its pattern. */
	protected String formatter;

	/** Whether the measure is shown to the users. */
	protected boolean visible = true;

	/** Free properties of the measure. */
	protected Properties properties;

	/**
	 * Leaves the name null, so validate fails until a name is set.
	 */
	protected MeasureMemberDescription() {
	}

	protected MeasureMemberDescription(final String name) {
		this.name = name;
	}

	/**
	 * Copies the common settings of another description.
	 *
	 * @param another the description to copy
	 */
	protected MeasureMemberDescription(final IMeasureMemberDescription another) {
		// Values are read through the getters, so a subclass that derives its name in getName()
		// passes the derived value rather than the raw field.
		this.name = another.getName();
		this.folder = another.getFolder();
		this.group = another.getGroup();
		this.formatter = another.getFormatter();
		this.visible = another.isVisible();
		this.properties = PropertiesUtil.clone(another.getProperties());
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public MeasureMemberDescription setName(final String name) {
		this.name = name;
		return this;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public MeasureMemberDescription setVisible(final boolean isVisible) {
		this.visible = isVisible;
		return this;
	}

	@Override
	public String getFolder() {
		return this.folder;
	}

	@Override
	public MeasureMemberDescription setFolder(final String folder) {
		this.folder = folder;
		return this;
	}

	@Override
	public String getGroup() {
		return this.group;
	}

	@Override
	public MeasureMemberDescription setGroup(final String group) {
		this.group = group;
		return this;
	}

	@Override
	public String getFormatter() {
		return this.formatter;
	}

	@Override
	public MeasureMemberDescription setFormatter(final String formatter) {
		this.formatter = formatter;
		return this;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public MeasureMemberDescription setProperties(final Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Goes through getName(), so a derived name satisfies the check. Only null is rejected; an
		// empty name passes.
		if (getName() == null) {
			throw new DescriptionException("The measure name must not be null.");
		}
	}

	@Override
	public MeasureMemberDescription clone() {
		try {
			// Object.clone keeps the runtime class, so the cast holds for every subclass. Fields
			// are copied shallowly.
			return (MeasureMemberDescription) super.clone();
		} catch (final CloneNotSupportedException e) {
			// The failure is wrapped in an unchecked exception, so the override needs no throws
			// clause.
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public int hashCode() {
		// Properties are left out here and in equals. Descriptions that differ only in their
		// properties are equal and have the same hash.
		return Objects.hash(this.name, this.folder, this.group, this.formatter, this.visible);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class match: a subclass instance never equals a base or sibling instance. This
		// lets a subclass equals cast once this returns true.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final MeasureMemberDescription other = (MeasureMemberDescription) obj;
		return this.visible == other.visible
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.folder, other.folder)
				&& Objects.equals(this.group, other.group)
				&& Objects.equals(this.formatter, other.formatter);
	}
}
