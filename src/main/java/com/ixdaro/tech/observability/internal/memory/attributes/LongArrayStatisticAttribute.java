/*
 * Wraps a long array as a statistic attribute typed TYPE_LONG_ARRAY. It is read back through
 * asLongArray and rendered by Arrays.toString, so {1, 2, 3} prints as [1, 2, 3].
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class LongArrayStatisticAttribute extends AStatisticAttribute {
	protected long[] underlying;

	public LongArrayStatisticAttribute(long[] value) {
		super(AttributeTypes.TYPE_LONG_ARRAY);
		this.underlying = value;
	}

	@Override
	public long[] asLongArray() throws UnsupportedOperationException {
		// Returns the array reference given to the constructor, so a caller that changes its
		// elements changes this attribute.
		return this.underlying;
	}

	@Override
	public String asText() {
		return Arrays.toString(this.underlying);
	}
}
