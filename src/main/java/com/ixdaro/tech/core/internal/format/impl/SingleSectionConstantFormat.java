package com.ixdaro.tech.core.internal.format.impl;

public class SingleSectionConstantFormat implements ISingleSectionNumberFormat {

	/** Constant value displayed instead of the number. */
	protected final String constantValue;

	/* ---------------------------------------------- */

	/**
	 * Constructor for SingleSectionConstantFormat with received constant value.
	 * 
	 * @param constantValue
	 */
	public SingleSectionConstantFormat(final String constantValue) {
		this.constantValue = cleanString(constantValue);
	}

	/**
	 * Return a clean constant string following received format pattern.
	 * 
	 * @param constantValue String to clean
	 */
	protected String cleanString(final String constantValue) {
		// Backslashes only escape literal characters and are removed outright, so "\(0\)" is shown
		// as "(0)".
		return constantValue.replace("\\", "");
	}

	/**
	 * Return the constant value, whatever the received value.
	 * 
	 * @param value implementing Number
	 * @return the constant value
	 */
	@Override
	public String formatValue(Number value) {
		return constantValue;
	}

}
