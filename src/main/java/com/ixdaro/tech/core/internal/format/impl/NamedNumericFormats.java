package com.ixdaro.tech.core.internal.format.impl;

import java.util.List;
import java.util.stream.Stream;

/**
 * Defines the named numeric formats usually available in Office applications.
 */
public enum NamedNumericFormats {

	GENERAL_NUMBER("General Number"),
	CURRENCY("Currency"),
	FIXED("Fixed"),
	STANDARD("Standard"),
	PERCENT("Percent"),
	SCIENTIFIC("Scientific"),
	YES_NO("Yes/No"),
	TRUE_FALSE("True/False"),
	ON_OFF("On/Off");

	/* ------------------------------------------------ */

	/** The equivalent pattern String for this enumerate element */
	final String formatString;

	NamedNumericFormats(final String formatString) {
		this.formatString = formatString;
	}

	/**
	 * Gets a read-only equivalent pattern for the given enumerate element
	 */
	public String getFormatString() {
		return this.formatString;
	}

	/**
	 * Return the corresponding enumeration to the received string name or null if not found
	 */
	public static NamedNumericFormats getNamedNumericFormat(final String formatName) {
		// Only an exact, case-sensitive match on the display name counts.
		List<NamedNumericFormats> formats = Stream.of(values())
				.filter(format -> format.getFormatString().equals(formatName))
				.toList();
		// Anything other than exactly one match returns null; the names are distinct, so this is a
		// plain found or not found.
		if (formats.size() == 1) {
			return formats.getFirst();
		} else {
			return null;
		}
	}

}
