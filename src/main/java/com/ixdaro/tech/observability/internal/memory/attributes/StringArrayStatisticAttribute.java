/*
 * Wraps a String array as a statistic attribute typed TYPE_STRING_ARRAY. It is exposed through
 * asStringArray and rendered as text.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Statistic attribute that wraps an array of {@link String}. */
@EqualsAndHashCode
@ToString
public class StringArrayStatisticAttribute extends AStatisticAttribute {
	protected String[] underlying;

	public StringArrayStatisticAttribute(String[] value) {
		super(AttributeTypes.TYPE_STRING_ARRAY);
		this.underlying = value;
	}

	@Override
	public String[] asStringArray() throws UnsupportedOperationException {
		return this.underlying;
	}

	@Override
	public String asText() {
		// Arrays.toString prints "null" for a null array and for each null element, so {"a", null}
		// gives [a, null].
		return Arrays.toString(this.underlying);
	}
}
