package com.ixdaro.activepivot.core.impl.internal.builders;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** The fluent cube builders produce the description they are told. */
class CubeDescriptionBuilderTest {

	/**
	 * The identity function makes build return the description itself, not a wrapping object.
	 */
	private static SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> cube() {
		return new SimpleCubeDescriptionBuilder<>(Function.identity());
	}

	@Test
	void dimensionsHierarchiesAndLevelsAreDescribedInOrder() {
		// Each setting applies to the most recent dimension, hierarchy or level in the chain.
		final IActivePivotInstanceDescription description = cube()
				.withName("Cube")
				.withContributorsCount()
				.withDimension("Geography")
				.withHierarchy("City").slicing().withinFolder("Places")
				.withLevel("Country").withLevel("City", "town").withFormatter("CITY_FORMAT")
				.withDimension("Currency")
				.withHierarchyOfSameName().factless()
				.withLevelOfSameName()
				.build();

		assertThat(description.getId()).isEqualTo("Cube");
		final List<IAxisDimensionDescription> dimensions =
				description.getActivePivotDescription().getAxisDimensions().getValues();
		assertThat(dimensions).extracting(IAxisDimensionDescription::getName).containsExactly("Geography", "Currency");

		final IHierarchyDescription city = dimensions.get(0).getHierarchies().get(0);
		assertThat(city.getName()).isEqualTo("City");
		// A slicing hierarchy has no all-members level. The factless Currency hierarchy still has
		// one.
		assertThat(city.isAllMembersEnabled()).isFalse();
		assertThat(city.getFolder()).isEqualTo("Places");
		assertThat(city.getLevels()).extracting(IAxisLevelDescription::getLevelName).containsExactly("Country", "City");
		assertThat(city.getLevels()).extracting(IAxisLevelDescription::getSelectionField).containsExactly("Country", "town");
		// The formatter goes to the level just before it in the chain, not to the hierarchy.
		assertThat(city.getLevels().get(1).getFormatter()).isEqualTo("CITY_FORMAT");

		final IHierarchyDescription currency = dimensions.get(1).getHierarchies().get(0);
		assertThat(currency.getName()).isEqualTo("Currency");
		assertThat(currency.isAllMembersEnabled()).isTrue();
		assertThat(currency.getLevels()).extracting(IAxisLevelDescription::getLevelName).containsExactly("Currency");
	}

	@Test
	void dimensionsAdderBuildsTheCubeItReturns() {
		// The callback adds dimensions in order, and the chain then goes on with the same cube
		// builder.
		final IActivePivotInstanceDescription description = cube()
				.withName("Cube")
				.withDimensions(builder -> builder
						.withDimension("Desk").withHierarchyOfSameName().withLevelOfSameName()
						.withDimension("Book").withHierarchyOfSameName().withLevel("Book", "bookId"))
				.build();

		assertThat(description.getActivePivotDescription().getAxisDimensions().getValues())
				.extracting(IAxisDimensionDescription::getName)
				.containsExactly("Desk", "Book");
	}

	@Test
	void epochLevelSettingsReachTheEpochDimension() {
		final IActivePivotInstanceDescription description = cube()
				.withName("Cube")
				.withDimension("Desk").withHierarchyOfSameName().withLevelOfSameName()
				.withEpochDimension()
				.withEpochLevel().withFormatter("EPOCH_FORMAT").end()
				.build();

		assertThat(description.getActivePivotDescription().getEpochDimensionDescription().getEpochLevelFormatter())
				.isEqualTo("EPOCH_FORMAT");
	}

	@Test
	void aLevelNamedTwiceInAHierarchyIsRejected() {
		// A level name repeated in one hierarchy is refused at build time, not when it is added.
		assertThatThrownBy(() -> cube()
				.withName("Cube")
				.withDimension("Desk").withHierarchyOfSameName()
				.withLevel("Desk").withLevel("Desk")
				.build())
				.isInstanceOf(IllegalArgumentException.class);
	}

}
