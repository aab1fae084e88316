package com.ixdaro.activepivot.core.impl.internal.cube;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.tech.chunks.api.types.StandardTypes;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** A cube description turned into the hierarchies and levels of the cube. */
class CubeInfoBuilderTest {

	private static final HierarchyIdentifier CITY = new HierarchyIdentifier("Geography", "City");
	private static final HierarchyIdentifier DESK = new HierarchyIdentifier("Desk", "Desk");

	/** A selection whose fields are all strings, none factless. */
	private static IPivotSelectionSession session() {
		final ISelectionMapping mapping = mock(ISelectionMapping.class);
		when(mapping.isFactless(anyString(), any())).thenReturn(false);
		final IPivotSelectionSession session = mock(IPivotSelectionSession.class);
		when(session.getSelectionMapping()).thenReturn(mapping);
		// Any alias resolves to a string field of that name, so every described level finds its
		// field.
		when(session.findFieldByAlias(anyString()))
				.thenAnswer(call -> new FieldFromSelection(call.getArgument(0), StandardTypes.STRING, 0));
		return session;
	}

	/**
	 * City is not slicing, so it gets an all-members level. Desk is slicing, so it does not.
	 */
	private static IActivePivotDescription description() {
		final IActivePivotInstanceDescription instance = new SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription>(Function.identity())
				.withName("Cube")
				.withContributorsCount()
				.withDimension("Geography")
				.withHierarchy("City")
				.withLevel("Country").withLevel("City", "town")
				.withDimension("Desk")
				.withHierarchyOfSameName().slicing()
				.withLevelOfSameName()
				.build();
		return instance.getActivePivotDescription();
	}

	@Test
	void hierarchiesAreNumberedAfterTheMeasuresInTheOrderOfTheDescription() {
		final CubeInfo cube = CubeInfoBuilder.createCubeInfo("Cube", description(), session());

		assertThat(cube.getCubeId()).isEqualTo("Cube");
		// Ordinal 0 is the measures hierarchy: the axis hierarchies follow it.
		assertThat(cube.getHierarchies()).hasSize(3).contains(CITY, DESK);
		assertThat(cube.getHierarchy(CITY).getOrdinal()).isEqualTo(1);
		assertThat(cube.getHierarchy(DESK).getOrdinal()).isEqualTo(2);
		// Dimensions are numbered the same way, starting at 1 after the measures.
		assertThat(cube.getDimension(new DimensionIdentifier("Geography")).getOrdinal()).isEqualTo(1);
		assertThat(cube.getDimension(new DimensionIdentifier("Desk")).getOrdinal()).isEqualTo(2);
	}

	@Test
	void aHierarchyWithAllMembersStartsWithTheAllLevel() {
		final CubeInfo cube = CubeInfoBuilder.createCubeInfo("Cube", description(), session());

		// The ALL level takes ordinal 0 and shifts the described levels by one, so City sits at 2.
		assertThat(cube.getLevels(CITY)).extracting(ILevelInfo::getName).containsExactly("ALL", "Country", "City");
		assertThat(cube.getLevels(CITY)).extracting(ILevelInfo::getOrdinal).containsExactly(0, 1, 2);
		assertThat(cube.getLevels(CITY).get(0).getClassificationType()).isEqualTo(ILevelInfo.ClassificationType.ALL);
		// A described level reads its selection field, typed by the selection.
		assertThat(cube.getLevels(CITY).get(2).getSelectionField()).isEqualTo("town");
		assertThat(cube.getLevels(CITY).get(2).getDataType()).isEqualTo(StandardTypes.STRING);
		assertThat(cube.getLevels(CITY).get(2).getClassificationType()).isEqualTo(ILevelInfo.ClassificationType.STANDARD);
	}

	@Test
	void aSlicingHierarchyHasOnlyItsDescribedLevels() {
		final CubeInfo cube = CubeInfoBuilder.createCubeInfo("Cube", description(), session());

		assertThat(cube.getLevels(DESK)).extracting(ILevelInfo::getName).containsExactly("Desk");
		// With no ALL level, the first described level is at ordinal 0.
		assertThat(cube.getLevels(DESK).get(0).getOrdinal()).isZero();
	}
}
