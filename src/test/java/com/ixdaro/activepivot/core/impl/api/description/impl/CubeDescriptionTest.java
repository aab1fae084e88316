package com.ixdaro.activepivot.core.impl.api.description.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules the cube relies on when it turns a description into its measures and dimensions. */
class CubeDescriptionTest {

	/**
	 * Measures are held once, and each typed list is a live view of them.
	 */
	@Test
	void typedMeasureListsAreViewsOfTheMeasures() {
		final MeasuresDescription measures = new MeasuresDescription();
		final AggregatedMeasureDescription pnl = new AggregatedMeasureDescription("pnl", "SUM");
		final PostProcessorDescription pp = new PostProcessorDescription("pp", "DIVISION", new Properties());
		measures.setAggregatedMeasuresDescription(List.of(pnl));
		measures.setPostProcessorsDescription(List.of(pp));

		// A measure added through a typed list, as the structure adds a native measure, is a measure.
		final NativeMeasureDescription count = new NativeMeasureDescription("contributors.COUNT");
		// Adding to the native list must also show in the values, or measures added this way would
		// be lost.
		measures.getNativeMeasures().add(count);
		assertThat(measures.getValues()).containsExactly(pnl, pp, count);

		// A measure added to the values, as the structure adds a measure, is in its typed list.
		final AggregatedMeasureDescription qty = new AggregatedMeasureDescription("qty", "MAX");
		// The reverse also holds: a measure added to the values appears in the typed list of its
		// kind.
		measures.getValues().add(qty);
		assertThat(measures.getAggregatedMeasuresDescription()).containsExactly(pnl, qty);

		// Replacing one kind keeps the others.
		measures.setAggregatedMeasuresDescription(List.of());
		assertThat(measures.getValues()).containsExactly(pp, count);
		assertThat(measures.getNativeMeasures()).<IMeasureMemberDescription>containsExactly(count);
	}

	@Test
	void anAggregatedMeasureIsNamedAfterItsFieldAndFunction() {
		// With no name given, the name is field, dot, function: "pnl" and "SUM" give "pnl.SUM". A
		// given name takes its place.
		assertThat(new AggregatedMeasureDescription("pnl", "SUM").getName()).isEqualTo("pnl.SUM");
		assertThat(new AggregatedMeasureDescription("total", "pnl", "SUM").getName()).isEqualTo("total");
	}

	@Test
	void measuresWithTheSameNameOrAMissingDefaultAreRefused() {
		final MeasuresDescription measures = new MeasuresDescription();
		// Two native measures named "m" fail validation, and the message names the repeated
		// measure.
		measures.setNativeMeasures(List.<INativeMeasureDescription>of(
				new NativeMeasureDescription("m"), new NativeMeasureDescription("m")));
		assertThatThrownBy(measures::validate).isInstanceOf(DescriptionException.class).hasMessageContaining("m");

		final MeasuresDescription withDefault = new MeasuresDescription();
		withDefault.setNativeMeasures(List.<INativeMeasureDescription>of(new NativeMeasureDescription("m")));
		// A default measure must name a described measure, so "other" fails and the message names
		// it.
		withDefault.setDefaultMeasures(new String[] {"other"});
		assertThatThrownBy(withDefault::validate).isInstanceOf(DescriptionException.class).hasMessageContaining("other");
	}

	@Test
	void theDefaultHierarchyOfADimensionIsTheMarkedOneElseTheFirst() {
		final AxisHierarchyDescription city = new AxisHierarchyDescription("City");
		final AxisHierarchyDescription country = new AxisHierarchyDescription("Country");
		final AxisDimensionDescription dimension = new AxisDimensionDescription("Geography", List.<IHierarchyDescription>of(city, country));
		// With no hierarchy marked, the first one is the default.
		assertThat(dimension.getDefaultHierarchyIndex()).isZero();

		country.setDefaultHierarchy(true);
		// A marked hierarchy wins over the first. A dimension with no hierarchies gives -1.
		assertThat(dimension.getDefaultHierarchyIndex()).isEqualTo(1);
		assertThat(new AxisDimensionDescription("Empty").getDefaultHierarchyIndex()).isEqualTo(-1);

		// Pieces are trimmed and empty pieces dropped, so two trailing commas add nothing. Null
		// gives an empty result.
		assertThat(AxisDimensionDescription.splitDimensionMeasureGroups("GroupA, GroupB,,"))
				.containsExactly("GroupA", "GroupB");
		assertThat(AxisDimensionDescription.splitDimensionMeasureGroups(null)).isEmpty();
	}

	@Test
	void aDimensionWithTwoHierarchiesOfOneNameIsRefused() {
		final AxisHierarchyDescription first = new AxisHierarchyDescription("City");
		// Both hierarchies get a valid level, so the repeated name is the only fault left.
		first.addLevel(new AxisLevelDescription("City", "city"));
		final AxisHierarchyDescription second = new AxisHierarchyDescription("City");
		second.addLevel(new AxisLevelDescription("City", "city"));
		final AxisDimensionDescription dimension = new AxisDimensionDescription("Geography", List.<IHierarchyDescription>of(first, second));
		assertThatThrownBy(dimension::validate).isInstanceOf(DescriptionException.class).hasMessageContaining("more than once");
	}

	@Test
	void aPartialProviderOnAllHierarchiesMayBeFilteredOnAnyLevel() {
		// No scope keeps every hierarchy, so the filtered level is kept.
		final PartialProviderDefinition partial = new PartialProviderDefinition("desks", "BITMAP",
				(Map<HierarchyIdentifier, String>) null, null,
				PartialProviderFilters.of(Map.of(new LevelIdentifier("Desk", "Desk", "Desk"), "DeskA")), null, null);
		// This passes only if validate does not throw. A null scope keeps every hierarchy, so the
		// Desk level is in scope.
		partial.validate();
	}
}
