package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.MinimumLevelsPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.NeighborValuePostProcessor;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownUnderlyingMeasureException;
import com.ixdaro.tech.chunks.api.types.Types;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The properties every post-processor reads when the cube initializes it. */
class AAdvancedPostProcessorTest {

	/** A post-processor of a cube with a Geography hierarchy (ordinal 1: location index 0) of levels Country, City. */
	private static final class TestPostProcessor extends AAdvancedPostProcessor {

		private final Map<String, ILevelInfo> levels;

		TestPostProcessor(final IPostProcessorCreationContext context, final Map<String, ILevelInfo> levels) {
			super("pp", context);
			this.levels = levels;
		}

		@Override
		protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
			return List.of();
		}

		@Override
		protected ILevelInfo getLevel(final String levelDescription) {
			// The map stands in for the cube's levels: only the two Geography levels resolve, and
			// any other name throws.
			final ILevelInfo level = this.levels.get(levelDescription);
			if (level == null) {
				throw new IllegalArgumentException("No level " + levelDescription);
			}
			return level;
		}

		@Override
		public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever) {
			// not computed in these tests
		}

		@Override
		public String getType() {
			return "TEST";
		}

		ILocation restrict(final ILocation location) {
			return restrictLocationAnalysisLevels(location);
		}
	}

	/**
	 * Only the hierarchy ordinal and the level ordinal are stubbed, which is all the analysis
	 * levels read here.
	 */
	private static ILevelInfo level(final int hierarchyOrdinal, final int levelOrdinal) {
		final IHierarchyInfo hierarchy = mock(IHierarchyInfo.class);
		when(hierarchy.getOrdinal()).thenReturn(hierarchyOrdinal);
		final ILevelInfo level = mock(ILevelInfo.class);
		when(level.getHierarchyInfo()).thenReturn(hierarchy);
		when(level.getOrdinal()).thenReturn(levelOrdinal);
		return level;
	}

	private static TestPostProcessor postProcessor(final String... measures) {
		final IMeasuresProvider measuresProvider = mock(IMeasuresProvider.class);
		for (final String measure : measures) {
			when(measuresProvider.containsMeasure(measure)).thenReturn(true);
		}
		final IPostProcessorCreationContext context = mock(IPostProcessorCreationContext.class);
		// Only the pivot and the measures provider are stubbed; the provider answers true only for
		// the given measures.
		when(context.getPivot()).thenReturn(mock(IActivePivot.class));
		when(context.getMeasuresProvider()).thenReturn(measuresProvider);
		// Geography: AllMember (0), Country (1), City (2)
		return new TestPostProcessor(context, Map.of("Country@Geography", level(1, 1), "City@Geography", level(1, 2)));
	}

	private static Properties properties(final Object... keysAndValues) {
		final Properties properties = new Properties();
		// Pairs are read two by two, so an odd count throws. put is used instead of setProperty so
		// values may be non-strings, such as lists.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}

	@Test
	void theUnderlyingMeasuresAreTheCommaSeparatedNames() throws Exception {
		final TestPostProcessor pp = postProcessor("pnl.SUM", "qty.SUM");
		// Spaces around names and the trailing comma are dropped, leaving exactly two names.
		pp.init(properties(AAdvancedPostProcessor.UNDERLYING_MEASURES, " pnl.SUM , qty.SUM,"));

		assertThat(pp.underlyingMeasures).containsExactly("pnl.SUM", "qty.SUM");
		// Empty because initializePrefetchers returns none, not because of the properties.
		assertThat(pp.getPrefetchers()).isEmpty();
	}

	@Test
	void anUnknownUnderlyingMeasureIsRefused() {
		final TestPostProcessor pp = postProcessor("pnl.SUM");

		// The message names the unknown measure; the known one before it does not prevent the
		// refusal.
		assertThatThrownBy(() -> pp.init(properties(AAdvancedPostProcessor.UNDERLYING_MEASURES, "pnl.SUM,other")))
				.isInstanceOf(UnknownUnderlyingMeasureException.class)
				.hasMessageContaining("other");
	}

	@Test
	void withoutOutputTypeThePostProcessorWritesObjects() throws Exception {
		final TestPostProcessor pp = postProcessor();
		pp.init(new Properties());

		assertThat(pp.getOutputType()).isEqualTo(Types.TYPE_OBJECT);
		// The static helper gives null without a type; the instance falls back to TYPE_OBJECT.
		assertThat(AAdvancedPostProcessor.getOutputTypeFromProperties(new Properties())).isNull();
	}

	@Test
	void analysisLevelsAreKeyedByTheLocationIndexOfTheirHierarchy() throws Exception {
		final TestPostProcessor pp = postProcessor();
		// The levels are given as a list, deepest first, to show that order does not decide which
		// level is kept.
		pp.init(properties("analysisLevels", List.of("City@Geography", "Country@Geography")));

		// Geography has ordinal 1, so index 0 in a location; the shallowest level wins.
		assertThat(pp.analysisLevelsToExpand.keys()).containsExactly(0);
		// The stored value is the level ordinal, so 1 means Country.
		assertThat(pp.analysisLevelsToExpand.get(0)).isEqualTo(1);
	}

	@Test
	void withoutAnalysisLevelsNothingIsExpanded() throws Exception {
		final TestPostProcessor pp = postProcessor();
		pp.init(new Properties());

		// Without analysis levels the map stays null instead of empty.
		assertThat(pp.analysisLevelsToExpand).isNull();
		final ILocation location = new Location(new Object[][] {{"AllMember", "France", "Paris"}});
		// With nothing to expand, the very same location comes back, not a copy.
		assertThat(pp.restrict(location)).isSameAs(location);
	}

	@Test
	void prefetchedLocationsStopAboveTheAnalysisLevel() throws Exception {
		final TestPostProcessor pp = postProcessor();
		pp.init(properties("analysisLevels", "City@Geography"));

		// City is level 2, so Paris at depth 2 is cut to depth 1 and keeps France.
		assertThat(pp.restrict(new Location(new Object[][] {{"AllMember", "France", "Paris"}})).arrayCopy())
				.isEqualTo(new Object[][] {{"AllMember", "France"}});
		final ILocation shallow = new Location(new Object[][] {{"AllMember", "France"}});
		// A location already above the analysis level is returned as it is.
		assertThat(pp.restrict(shallow)).isSameAs(shallow);
	}

	@Test
	void anUnknownAnalysisLevelIsRefused() {
		final TestPostProcessor pp = postProcessor();

		assertThatThrownBy(() -> pp.init(properties("analysisLevels", "Desk@Desk")))
				.isInstanceOf(PostProcessorInitializationException.class)
				.hasMessageContaining("Desk@Desk");
	}

	/** A minimum-levels post-processor that, as its documentation allows, applies to all levels when none is given. */
	private static final class AllLevelsPostProcessor extends MinimumLevelsPostProcessor {

		AllLevelsPostProcessor(final IPostProcessorCreationContext context) {
			super("allLevels", context);
		}

		@Override
		protected void handleNoMinimumLevels() {
			// no minimum level: every location is computed
		}
	}

	@Test
	void withoutMinimumLevelsAnOverrideThatAcceptsThemPrefetchesEveryLocation() throws Exception {
		final IMeasuresProvider measuresProvider = mock(IMeasuresProvider.class);
		when(measuresProvider.containsMeasure("pnl.SUM")).thenReturn(true);
		final IPostProcessorCreationContext context = mock(IPostProcessorCreationContext.class);
		when(context.getPivot()).thenReturn(mock(IActivePivot.class));
		when(context.getMeasuresProvider()).thenReturn(measuresProvider);
		final AllLevelsPostProcessor pp = new AllLevelsPostProcessor(context);
		pp.init(properties(AAdvancedPostProcessor.UNDERLYING_MEASURES, "pnl.SUM"));

		final ILocation location = new Location(new Object[][] {{"AllMember", "France"}});
		// With no minimum level, the prefetcher asks for the queried location itself and nothing
		// more.
		assertThat(((MinimumLevelsPostProcessor.MinimumLevelsPrefetcher) pp.getPrefetchers().get(0)).computeLocations(location))
				.containsExactly(location);
	}

	/** Exposes the neighbour search of the post-processor on a given time hierarchy. */
	private static final class Neighbors extends NeighborValuePostProcessor {

		Neighbors(final IAxisHierarchy timeHierarchy) {
			// The time hierarchy is set directly, since init is never called on this
			// post-processor.
			super("neighbors", mock(IPostProcessorCreationContext.class));
			this.timeHierarchy = timeHierarchy;
		}

		IAxisMember previous(final IAxisMember member) {
			return findPrevious(member);
		}

		IAxisMember next(final IAxisMember member) {
			return findNext(member);
		}
	}

	private static IAxisMember member(final IAxisMember parent, final int depth) {
		final IAxisMember member = mock(IAxisMember.class);
		when(member.getParent()).thenReturn(parent);
		when(member.getDepth()).thenReturn(depth);
		return member;
	}

	private static void children(final IAxisHierarchy hierarchy, final IAxisMember parent, final IAxisMember... children) {
		// Each call answers with a fresh list and iterator; one shared iterator would be used up
		// by the first search.
		when(hierarchy.getChildren(parent)).thenAnswer(invocation -> List.of(children));
		when(hierarchy.getChildrenIterator(parent)).thenAnswer(invocation -> List.of(children).iterator());
	}

	@Test
	void inARaggedHierarchyTheNeighborSkipsAParentWithoutChildren() {
		// AllMember > years 2021, 2022, 2023; 2022 has no month.
		final IAxisHierarchy time = mock(IAxisHierarchy.class);
		final IAxisMember all = member(null, 0);
		final IAxisMember y2021 = member(all, 1);
		final IAxisMember y2022 = member(all, 1);
		final IAxisMember y2023 = member(all, 1);
		final IAxisMember dec2021 = member(y2021, 2);
		final IAxisMember jan2023 = member(y2023, 2);
		children(time, all, y2021, y2022, y2023);
		children(time, y2021, dec2021);
		// 2022 answers with an empty child list, the ragged gap the search must step over.
		children(time, y2022);
		children(time, y2023, jan2023);
		final Neighbors neighbors = new Neighbors(time);

		// The timeout turns an endless search over the empty year into a failure instead of a
		// hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// The neighbours cross from December 2021 straight to January 2023, skipping 2022.
			assertThat(neighbors.previous(jan2023)).isSameAs(dec2021);
			assertThat(neighbors.next(dec2021)).isSameAs(jan2023);
		});
	}
}
