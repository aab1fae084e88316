package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IEpochDimensionDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Default implementation of {@link IEpochDimensionDescription}.
 *
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public final class EpochDimensionDescription implements IEpochDimensionDescription {

	/** Serial Version UID */
	private static final long serialVersionUID = 60100L;
	/** The default value for {@code enabled}. */
	private static final boolean DEFAULT_ENABLED = true;
	/** The default value for {@code epochLevelEnabled}. */
	private static final boolean DEFAULT_EPOCH_LEVEL_ENABLED = false;
	/** The default value for {@code visible}. */
	private static final boolean DEFAULT_VISIBLE = true;
	/** The default value for {@code epochLevelFormatter}. */
	private static final String DEFAULT_EPOCH_LEVEL_FORMATTER = "EPOCH";

	/** @see #isEnabled() */
	@Getter
	@Setter
	boolean enabled;
	/** @see #isEpochLevelEnabled() */
	@Getter
	@Setter
	boolean epochLevelEnabled;
	/** @see #isVisible() */
	@Getter
	@Setter
	boolean visible;
	/** @see #getMeasureGroups() */
	@Getter
	@Setter
	String measureGroups;
	/** @see #getFolder() */
	@Getter
	@Setter
	String folder;
	/** @see #getBranchLevelFormatter() */
	@Getter
	@Setter
	String branchLevelFormatter;
	/** @see #getEpochLevelFormatter() */
	@Getter
	@Setter
	String epochLevelFormatter = DEFAULT_EPOCH_LEVEL_FORMATTER;
	/** @see #getBranchLevelComparator() */
	@Getter
	@Setter
	IComparatorDescription branchLevelComparator;
	/** @see #getEpochLevelComparator() */
	@Getter
	@Setter
	IComparatorDescription epochLevelComparator;

	/**
	 * Constructs a new epoch dimension description if the default value {@code DEFAULT_ENABLED},
	 * {@code DEFAULT_EPOCH_LEVEL_ENABLED} and {@code DEFAULT_VISIBLE} should be used.
	 */
	public EpochDimensionDescription() {
		// The default constructor keeps the epoch level off, so a fresh description passes the
		// enabled/epoch-level check in validate.
		this(DEFAULT_ENABLED, DEFAULT_EPOCH_LEVEL_ENABLED, DEFAULT_VISIBLE);
	}

	/**
	 * Constructs a new epoch dimension description if the default value
	 * {@code DEFAULT_EPOCH_LEVEL_ENABLED} for {@link #epochLevelEnabled} should be used.
	 * 
	 * @param epochDimEnabled the new value for {@link #enabled}
	 * @param visible the value for {@link #visible}
	 */
	public EpochDimensionDescription(boolean epochDimEnabled, boolean visible) {
		this(epochDimEnabled, DEFAULT_EPOCH_LEVEL_ENABLED, visible);
	}

	/**
	 * Constructs a new epoch dimension description.
	 * 
	 * @param epochDimEnabled the new value for {@link #enabled}
	 * @param epochLevelEnabled the new value for {@link #epochLevelEnabled}
	 * @param visible the value for {@link #visible}
	 */
	public EpochDimensionDescription(boolean epochDimEnabled, boolean epochLevelEnabled,
			boolean visible) {
		this.enabled = epochDimEnabled;
		this.epochLevelEnabled = epochLevelEnabled;
		this.visible = visible;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Comparators are optional; a null one is skipped rather than rejected, and each present
		// one validates against the same parameters.
		if (this.branchLevelComparator != null) {
			this.branchLevelComparator.validate(parameters);
		}
		if (this.epochLevelComparator != null) {
			this.epochLevelComparator.validate(parameters);
		}
		// Having the epoch level on requires the epoch dimension to be on; the reverse (dimension
		// on, level off) is allowed and is the default.
		if (this.epochLevelEnabled && !this.enabled) {
			throw new DescriptionException("The epoch dimension cannot be disabled when the epoch "
					+ "level is enabled.");
		}
	}

	@Override
	public IEpochDimensionDescription clone() {
		// A shallow copy: the comparator descriptions are shared between the original and the
		// clone, so changing one through either instance affects both.
		try {
			return (IEpochDimensionDescription) super.clone();
		} catch (CloneNotSupportedException e) {
			// This class implements the cloneable description interface, so this branch is only
			// reached if that contract is broken; it is rethrown unchecked to keep the override
			// signature free of checked exceptions.
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

}
