package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Identifiers built from descriptions or from their parts are equal values. */
class IdentifierTest {

	@Test
	void identifiersFromDescriptionsMatchIdentifiersFromParts() {
		final DimensionIdentifier geography = new DimensionIdentifier("Geography");
		final LevelIdentifier city = LevelIdentifier.fromDescription("City@Area@Geography");

		assertThat(city.getDimension()).isEqualTo(geography).hasSameHashCodeAs(geography);
		assertThat(city.getHierarchy()).isEqualTo(geography.hierarchy("Area"));
		assertThat(HierarchyIdentifier.fromDescription("Area@Geography")).isEqualTo(geography.hierarchy("Area"));
		assertThat(HierarchyIdentifier.simple("Time").getDimension()).isEqualTo(new DimensionIdentifier("Time"));
		assertThat(geography).isNotEqualTo(new DimensionIdentifier("Area"));
	}

}
