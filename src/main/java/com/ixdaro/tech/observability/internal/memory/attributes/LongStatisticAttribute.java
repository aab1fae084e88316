/*
 * Wraps a single long as a statistic attribute typed TYPE_LONG. It is readable through asLong.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class LongStatisticAttribute extends AStatisticAttribute {
	protected long underlying;

	public LongStatisticAttribute(long val) {
		super(AttributeTypes.TYPE_LONG);
		this.underlying = val;
	}

	@Override
	public long asLong() throws UnsupportedOperationException {
		return this.underlying;
	}

	@Override
	public String asText() {
		// Renders the decimal form, so -42 becomes "-42".
		return String.valueOf(this.underlying);
	}
}
