package com.ixdaro.activepivot.core.impl.api.contextvalues.subcube;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.IntersectedSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The effect of the sub-cube context value on what a query may see. */
class SubCubePropertiesTest {

	private static final HierarchyIdentifier CITY = new HierarchyIdentifier("Geography", "City");
	private static final HierarchyIdentifier DESK = new HierarchyIdentifier("Desk", "Desk");

	/**
	 * The list is indexed by hierarchy ordinal, so City is at index 1 and at coordinate 0 of a
	 * location.
	 */
	private static List<IHierarchyInfo> hierarchies() {
		final IHierarchyInfo city = mock(IHierarchyInfo.class);
		when(city.getIdentifier()).thenReturn(CITY);
		// Ordinal 0 is the measures hierarchy; City is coordinate 0 of the locations.
		return Arrays.asList(null, city);
	}

	@Test
	void grantedMembersRestrictTheirHierarchyOnly() {
		final SubCubeProperties subCube = new SubCubeProperties(true);
		subCube.grantMembers(CITY, List.of("AllMember", "Paris"));

		// 1 means restricted and -1 means not restricted. A hierarchy never granted to is not
		// restricted.
		assertThat(subCube.isHierarchyRestricted(CITY)).isEqualTo(1);
		assertThat(subCube.isHierarchyRestricted(DESK)).isEqualTo(-1);
		assertThat(subCube.getGrantedMembers(CITY)).containsExactly(List.of("AllMember", "Paris"));
		assertThat(subCube.getGrantedMembers(DESK)).isNull();
		// Restricted hierarchies are grouped by dimension, here Geography holding City.
		assertThat(subCube.getRestrictedHierarchies()).isEqualTo(java.util.Map.of("Geography", Set.of("City")));
	}

	@Test
	void locationsAreGrantedOnlyUnderTheGrantedMembers() {
		final SubCubeProperties subCube = new SubCubeProperties(true);
		subCube.grantMembers(CITY, List.of("AllMember", "Paris"));

		// 0 means fully granted: the location lies exactly on a granted member.
		assertThat(subCube.isLocationGranted(hierarchies(), new Location(new Object[][] {{"AllMember", "Paris"}})))
				.isEqualTo(0);
		assertThat(subCube.isLocationGranted(hierarchies(), new Location(new Object[][] {{"AllMember", "London"}})))
				.isNegative();
		// Above the granted member, only part of what the location aggregates may be seen.
		assertThat(subCube.isLocationGranted(hierarchies(), new Location(new Object[][] {{"AllMember"}})))
				.isEqualTo(1);
		// A sub-cube built with false refuses even the top location.
		assertThat(new SubCubeProperties(false).isLocationGranted(hierarchies(), new Location(new Object[][] {{"AllMember"}})))
				.isNegative();
	}

	@Test
	void grantingAMeasureHidesTheOthers() {
		final SubCubeProperties subCube = new SubCubeProperties(true);
		// Before any measure is granted, every measure is visible.
		assertThat(subCube.isMeasureGranted("pnl.SUM")).isTrue();

		subCube.grantMeasure("contributors.COUNT");
		assertThat(subCube.isMeasureGranted("pnl.SUM")).isFalse();
		assertThat(subCube.isMeasureGranted("contributors.COUNT")).isTrue();
		// Built with false, a sub-cube refuses measures as well as locations.
		assertThat(new SubCubeProperties(false).isMeasureGranted("contributors.COUNT")).isFalse();
	}

	@Test
	void anIntersectionGrantsWhatEachPartGrants() {
		final SubCubeProperties cities = new SubCubeProperties(true);
		cities.grantMembers(CITY, List.of("AllMember", "Paris"));
		final SubCubeProperties measures = new SubCubeProperties(true);
		measures.grantMeasure("pnl.SUM");

		final ISubCubeProperties both = cities.intersect(measures);
		assertThat(both).isInstanceOf(IntersectedSubCubeProperties.class);
		assertThat(both.isMeasureGranted("pnl.SUM")).isTrue();
		assertThat(both.isMeasureGranted("contributors.COUNT")).isFalse();
		// London is refused because the cities part refuses it, even though the measures part does
		// not restrict cities.
		assertThat(both.isLocationGranted(hierarchies(), new Location(new Object[][] {{"AllMember", "London"}})))
				.isNegative();
		// Once the City restriction is removed, London is fully granted.
		assertThat(both.removeRestriction(CITY).isLocationGranted(hierarchies(), new Location(new Object[][] {{"AllMember", "London"}})))
				.isZero();

		final ISubCubeProperties none = both.intersect(new SubCubeProperties(false));
		// Intersecting with a sub-cube that grants nothing removes all access.
		assertThat(none.isAccessGranted()).isFalse();
	}
}
