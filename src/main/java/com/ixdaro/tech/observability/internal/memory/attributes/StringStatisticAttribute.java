/*
 * Wraps one String as a statistic attribute typed TYPE_STRING, exposed only through asText here.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class StringStatisticAttribute extends AStatisticAttribute {
	protected String underlying;

	public StringStatisticAttribute(String val) {
		super(AttributeTypes.TYPE_STRING);
		this.underlying = val;
	}

	@Override
	public String asText() {
		// This resolves to String.valueOf(Object), so a null value renders as "null" instead of
		// throwing.
		return String.valueOf(this.underlying);
	}
}
