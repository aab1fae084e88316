package com.ixdaro.activepivot.core.impl.api.location;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The depth, wildcard and range rules of locations, and the matching of location patterns. */
class LocationTest {

	@Test
	void textFormParsesAndPrintsLevelsHierarchiesAndWildcards() {
		// In the text form "|" separates hierarchies, a backslash separates levels and "*" is a
		// wildcard.
		final ILocation location = InternalLocationUtil.stringLoc("AllMember\\EUR|*|AllMember");

		assertThat(location.getHierarchyCount()).isEqualTo(3);
		assertThat(location.getLevelDepth(0)).isEqualTo(2);
		assertThat(location.getCoordinate(0, 1)).isEqualTo("EUR");
		// A wildcard reads back as a null coordinate, which makes the whole location a range.
		assertThat(location.getCoordinate(1, 0)).isNull();
		assertThat(location.isRange()).isTrue();
		// Printing gives back the parsed text unchanged.
		assertThat(location).hasToString("AllMember\\EUR|*|AllMember");
	}

	@Test
	void depthAndEqualityTreatAMissingHierarchyAsEmpty() {
		// A null hierarchy row counts as empty: depth 0, equal to the empty row, same hash code.
		final Location withNull = new Location(new Object[][] {null, {"AllMember", "EUR"}});
		final Location withEmpty = new Location(new Object[][] {{}, {"AllMember", "EUR"}});

		assertThat(withNull.getLevelDepth(0)).isZero();
		assertThat(withNull).isEqualTo(withEmpty).hasSameHashCodeAs(withEmpty);
		assertThat(withNull).isNotEqualTo(new Location(new Object[][] {{}, {"AllMember", "USD"}}));
		// Locations of different depth are never equal, even when their shared coordinates match.
		assertThat(withNull).isNotEqualTo(new Location(new Object[][] {{}, {"AllMember"}}));
	}

	@Test
	void wildcardsAndCollectionsMakeRanges() {
		final ILocation point = InternalLocationUtil.stringLoc("AllMember\\EUR|AllMember");
		final ILocation wildcard = InternalLocationUtil.stringLoc("AllMember\\*|AllMember");
		// A collection coordinate makes a range but is not a wildcard.
		final ILocation collection = new Location(new Object[][] {{"AllMember", List.of("EUR", "USD")}, {"AllMember"}});

		assertThat(point.isRange()).isFalse();
		assertThat(wildcard.isRange()).isTrue();
		assertThat(collection.isRange()).isTrue();
		assertThat(LocationUtil.hasWildcard(wildcard)).isTrue();
		assertThat(LocationUtil.hasWildcard(collection)).isFalse();
		assertThat(LocationUtil.isRangeMember(List.of("EUR"))).isTrue();
		assertThat(LocationUtil.isRangeMember("EUR")).isFalse();
	}

	@Test
	void rangePatternGeneratesAndMatchesThePointsOfItsRange() {
		// The null at hierarchy 0, level 1 is the only free coordinate, so the pattern frees just
		// that one.
		final Location range = new Location(new Object[][] {{"AllMember", null}, {"USD"}});
		final ILocationPattern pattern = range.createRangeCoordPattern();

		assertThat(pattern.getPatternCount()).isEqualTo(1);
		assertThat(pattern.getHierarchy(0)).isZero();
		assertThat(pattern.getLevel(0)).isEqualTo(1);

		// generate fills the free coordinates in pattern order, and extractValues reads them back.
		final ILocation generated = pattern.generate(new Object[] {"EUR"});
		final Location expected = new Location(new Object[][] {{"AllMember", "EUR"}, {"USD"}});
		assertThat(generated).isEqualTo(expected).hasSameHashCodeAs(expected);
		assertThat(pattern.extractValues(expected)).containsExactly("EUR");

		assertThat(pattern.contains(expected)).isTrue();
		// contains needs every fixed coordinate equal and the same depth. A different currency or
		// a shallower hierarchy fails.
		assertThat(pattern.contains(new Location(new Object[][] {{"AllMember", "EUR"}, {"GBP"}}))).isFalse();
		assertThat(pattern.contains(new Location(new Object[][] {{"AllMember"}, {"USD"}}))).isFalse();
		// The number of values must match the pattern count exactly.
		assertThatThrownBy(() -> pattern.generate(new Object[] {"EUR", "GBP"}))
				.isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void explicitPatternMayFreeFixedAndDeeperLevels() {
		final Location point = new Location(new Object[][] {{"AllMember", "EUR"}, {"USD"}});
		// A true frees a coordinate. A mask longer than the hierarchy deepens it, here from 2
		// levels to 3. Values go in order: level 2 of hierarchy 0, then hierarchy 1.
		final ILocationPattern pattern = point.createPattern(new boolean[][] {{false, false, true}, {true}});

		assertThat(pattern.getPatternCount()).isEqualTo(2);
		assertThat(pattern.getLevelDepth(0)).isEqualTo(3);
		assertThat(pattern.generate(new Object[] {"Paris", "GBP"}))
				.isEqualTo(new Location(new Object[][] {{"AllMember", "EUR", "Paris"}, {"GBP"}}));
		// A level beyond the location's depth has no value to keep, so it must be freed. Leaving
		// it fixed throws.
		assertThatThrownBy(() -> point.createPattern(new boolean[][] {{false, false, false}, {true}}))
				.isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void aPatternKeepingAWildcardIntersectsTheLocationsOfItsRange() {
		final Location range = new Location(new Object[][] {{"AllMember", null}, {"USD"}});
		// The wildcard is kept fixed, so it stays a wildcard. The freed currency takes the other
		// location's value.
		final ILocationPattern pattern = range.createPattern(new boolean[][] {{false, false}, {true}});

		assertThat(pattern.intersect(new Location(new Object[][] {{"AllMember", null}, {"GBP"}})))
				.isEqualTo(new Location(new Object[][] {{"AllMember", null}, {"GBP"}}));
	}

	@Test
	void builderAppliesOnlyTheAllowedOperations() {
		final Location base = new Location(new Object[][] {{"AllMember", "EUR"}, {"AllMember"}});
		// With only EXPAND allowed, the builder may add deeper levels but not replace existing
		// coordinates.
		final ILocationBuilder expandOnly = LocationUtil.createLocationBuilder(base, ILocationBuilder.OperationFlag.EXPAND);

		assertThat(expandOnly.setCoordinate(0, 2, "Paris").build())
				.isEqualTo(new Location(new Object[][] {{"AllMember", "EUR", "Paris"}, {"AllMember"}}));
		// Building does not change the base location.
		assertThat(base.getLevelDepth(0)).isEqualTo(2);
		assertThatThrownBy(() -> expandOnly.setCoordinate(0, 1, "USD"))
				.isInstanceOf(UnsupportedOperationException.class);
		// With no flag given, existing coordinates may be replaced.
		assertThat(LocationUtil.createLocationBuilder(base).setCoordinate(0, 1, "USD").build())
				.isEqualTo(new Location(new Object[][] {{"AllMember", "USD"}, {"AllMember"}}));
	}

}
