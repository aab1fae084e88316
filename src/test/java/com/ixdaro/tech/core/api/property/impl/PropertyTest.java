package com.ixdaro.tech.core.api.property.impl;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Creation of {@link Property} instances. */
class PropertyTest {

	@Test
	void noArgumentPropertyIsItsOwnChain() {
		final Property property = new Property();
		assertThat(property.getPropertyChain()).containsExactly(property);
	}

}
