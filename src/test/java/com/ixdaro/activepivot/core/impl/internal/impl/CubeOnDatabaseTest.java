package com.ixdaro.activepivot.core.impl.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.SubCubeProperties;
import com.ixdaro.activepivot.core.impl.api.experimental.context.filter.QueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.impl.api.query.drillthrough.DrillthroughQuery;
import com.ixdaro.activepivot.core.impl.internal.cube.impl.FeedHolderFactory;
import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.impl.internal.structure.ActivePivotManagerStructureUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.MultiVersionCube;
import com.ixdaro.activepivot.core.intf.api.InvalidLicenseException;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotSchemaTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of a small cube over the in-memory database (see {@link SmallCube}). */
class CubeOnDatabaseTest {

	private static SmallCube cube;

	@BeforeAll
	static void start() throws Exception {
		cube = SmallCube.start(SmallCube.class.getResource("/data/trades.csv"), measures -> measures
				.withPostProcessor("Quantity.DESK")
				.withPluginKey("ParentValue")
				.withUnderlyingMeasures("Quantity.SUM")
				.withProperty("parentHierarchies", "Desk")
				.withOutputType("double"));
	}

	/** @return the values of a measure by the members of a level of the hierarchy Desk */
	static Map<Object, Object> byMember(final ICellSet cells, final int level, final String measure) {
		final Map<Object, Object> values = new HashMap<>();
		cells.forEachLocation((location, row, cellValues) -> {
			values.put(location.getCoordinate(0, level), cellValues[0]);
			return true;
		}, measure);
		return values;
	}

	/** Runs an aggregates query of a measure by desk. */
	static Map<Object, Object> byDesk(final ActivePivotVersion version, final String measure) throws Exception {
		final SmallCube.Runner runner = new SmallCube.Runner();
		runner.withWildcardCoordinate("Desk").forMeasures(measure);
		return byMember(runner.runBelowLicence(version), 1, measure);
	}

	@Test
	void theHierarchiesAreFedFromTheStreamedViews() throws Exception {
		final IHierarchy desk = cube.pivot().getHead().getHierarchies().stream()
				.filter(h -> h.getName().equals("Desk")).findFirst().orElseThrow();
		assertThat(desk.retrieveMembers(1)).map(IMember::getName).containsExactlyInAnyOrder("Equity", "Rates", "FX");
	}

	@Test
	void anAggregatesQueryAsksTheDatabase() throws Exception {
		final ActivePivotVersion head = cube.pivot().getHead();
		assertThat(byDesk(head, "Quantity.SUM"))
				.containsExactlyInAnyOrderEntriesOf(Map.of("Equity", 380.0, "Rates", 2250.0, "FX", 33200.0));
		assertThat(byDesk(head, "contributors.COUNT"))
				.containsExactlyInAnyOrderEntriesOf(Map.of("Equity", 4L, "Rates", 3L, "FX", 3L));
	}

	@Test
	void aDrillthroughListsTheFactsOfALocation() throws Exception {
		final ActivePivotVersion head = cube.pivot().getHead();
		final ILocation rates = head.getLocationConverter().convert(Map.of(LevelIdentifier.simple("Desk"), "Rates"), true);
		final List<IDrillthroughRow> rows = SmallCube.execute(head, DrillthroughQuery.builder()
				.pivotId(SmallCube.CUBE)
				.locations(List.of(rates))
				.measures(List.of("Quantity.SUM"))
				.formatted(false)
				.build());
		assertThat(rows).map(row -> List.of(row.getContent())).containsExactlyInAnyOrder(
				List.of("RT-1", "EUR", "Rates", 0.98, 1000.0, 4),
				List.of("RT-1", "GBP", "Rates", 1.01, 500.0, 5),
				List.of("RT-2", "USD", "Rates", 0.99, 750.0, 6));
	}

	@Test
	void aSubCubeContextValueRestrictsWhatAQuerySees() throws Exception {
		final SubCubeProperties rates = new SubCubeProperties(true);
		rates.grantMembers(new HierarchyIdentifier("Desk", "Desk"), List.of("AllMember", "Rates"));
		final SmallCube.Runner runner = new SmallCube.Runner();
		runner.withWildcardCoordinate("Desk").forMeasures("Quantity.SUM").withContextValues(rates);
		assertThat(byMember(runner.runBelowLicence(cube.pivot().getHead()), 1, "Quantity.SUM"))
				.containsExactlyInAnyOrderEntriesOf(Map.of("Rates", 2250.0));
	}

	@Test
	void theCubeSeesTheNewVersionOfAnotherPull(@TempDir final Path directory) throws Exception {
		final Path trades = directory.resolve("trades.csv");
		try (InputStream shipped = SmallCube.class.getResourceAsStream("/data/trades.csv")) {
			Files.copy(shipped, trades);
		}
		final SmallCube changing = SmallCube.start(trades.toUri().toURL(), UnaryOperator.identity());
		final ActivePivotVersion before = changing.pivot().getHead();

		Files.writeString(trades, "11,Credit,CR-1,EUR,40,1.5\n", StandardOpenOption.APPEND);
		changing.pull();

		final ActivePivotVersion after = changing.pivot().getHead();
		assertThat(after.getEpochId()).isGreaterThan(before.getEpochId());
		assertThat(byDesk(after, "Quantity.SUM")).containsEntry("Credit", 40.0).containsEntry("Equity", 380.0);
		// The version read before the pull keeps what it saw.
		assertThat(byDesk(before, "Quantity.SUM")).doesNotContainKey("Credit").containsEntry("Equity", 380.0);
	}

	@Test
	void aPullWhoseTransactionFailedToStartDoesNotBlockTheNextPull(@TempDir final Path directory) throws Exception {
		final Path trades = directory.resolve("trades.csv");
		try (InputStream shipped = SmallCube.class.getResourceAsStream("/data/trades.csv")) {
			Files.copy(shipped, trades);
		}
		final SmallCube changing = SmallCube.start(trades.toUri().toURL(), UnaryOperator.identity());
		final List<ITransactionListener<? super IActivePivotSchemaTransactionInfo>> listeners =
				changing.manager.schemas.get("schema").getTransactionManager().getListeners();
		final ITransactionListener<IActivePivotSchemaTransactionInfo> failing = new ITransactionListener<>() {
			@Override
			public void transactionStarted(final String transactionId, final long epochId) {
				throw new IllegalStateException("failed start");
			}

			@Override
			public void transactionRolledBack(final String transactionId, final long epochId) {}

			@Override
			public void transactionCommitted(final String transactionId, final long epochId,
					final IActivePivotSchemaTransactionInfo transactionInfo) {}
		};
		listeners.add(failing);
		Files.writeString(trades, "11,Credit,CR-1,EUR,40,1.5\n", StandardOpenOption.APPEND);
		assertThatThrownBy(changing::pull).hasRootCauseMessage("failed start");
		listeners.remove(failing);

		assertTimeoutPreemptively(Duration.ofSeconds(30), changing::pull);
		assertThat(byDesk(changing.pivot().getHead(), "Quantity.SUM")).containsEntry("Credit", 40.0);
	}

	@Test
	void aCubeWithABitmapOrLeafProviderTakesPullAfterPull(@TempDir final Path directory) throws Exception {
		final HierarchyIdentifier desk = new HierarchyIdentifier("Desk", "Desk");
		final List<UnaryOperator<ICanBuildCubeDescription<IActivePivotInstanceDescription>>> providers = List.of(
				cube -> cube.withAggregateProvider().bitmap(),
				cube -> cube.withAggregateProvider().leaf(),
				cube -> cube.withAggregateProvider().jit().withPartialProvider().bitmap().includingOnlyHierarchies(desk),
				cube -> cube.withAggregateProvider().jit().withPartialProvider().leaf().includingOnlyHierarchies(desk));
		final String shipped = Files.readString(Path.of(SmallCube.class.getResource("/data/trades.csv").toURI()));
		final Path trades = directory.resolve("trades.csv");
		for (final UnaryOperator<ICanBuildCubeDescription<IActivePivotInstanceDescription>> provider : providers) {
			Files.writeString(trades, shipped);
			final SmallCube changing = SmallCube.create(trades.toUri().toURL(), UnaryOperator.identity(), provider)
					.startBelowLicence();
			final List<ActivePivotVersion> versions = new ArrayList<>(List.of(changing.pivot().getHead()));
			for (int pull = 1; pull <= 3; pull++) {
				Files.writeString(trades, shipped + "11,Credit,CR-1,EUR," + 10 * pull + ",1.5\n");
				changing.pull();
				versions.add(changing.pivot().getHead());
			}
			// Each version, the older ones too, answers its own rows.
			assertThat(byDesk(versions.get(0), "Quantity.SUM")).doesNotContainKey("Credit").containsEntry("Equity", 380.0);
			for (int pull = 1; pull <= 3; pull++) {
				assertThat(byDesk(versions.get(pull), "Quantity.SUM"))
						.containsEntry("Credit", 10.0 * pull).containsEntry("Equity", 380.0);
			}
		}
	}

	@Test
	void aPullThatChangesRemovesAndAddsAtOnceReachesABitmapOrLeafProvider(@TempDir final Path directory) throws Exception {
		final HierarchyIdentifier desk = new HierarchyIdentifier("Desk", "Desk");
		final List<UnaryOperator<ICanBuildCubeDescription<IActivePivotInstanceDescription>>> providers = List.of(
				cube -> cube.withAggregateProvider().bitmap(),
				cube -> cube.withAggregateProvider().leaf(),
				cube -> cube.withAggregateProvider().jit().withPartialProvider().leaf().includingOnlyHierarchies(desk));
		final String shipped = Files.readString(Path.of(SmallCube.class.getResource("/data/trades.csv").toURI()));
		// Trade 3 changes, trade 6 (the only one of book RT-2) goes and trade 11 comes, in one pull.
		final String changed = shipped.replace("3,Equity,EQ-2,EUR,-50,", "3,Equity,EQ-2,EUR,-200,")
				.replace("6,Rates,RT-2,USD,750,0.99\n", "") + "11,Treasury,TR-1,SEK,70,1.2\n";
		final Path trades = directory.resolve("trades.csv");
		// The changes are contributed by several threads at once, so each provider takes the pull on fresh cubes.
		for (int cubes = 0; cubes < 20; cubes++) {
			for (final UnaryOperator<ICanBuildCubeDescription<IActivePivotInstanceDescription>> provider : providers) {
				Files.writeString(trades, shipped);
				final SmallCube changing = SmallCube.create(trades.toUri().toURL(), UnaryOperator.identity(), provider)
						.startBelowLicence();
				final ActivePivotVersion before = changing.pivot().getHead();
				Files.writeString(trades, changed);
				changing.pull();
				final SmallCube.Runner runner = new SmallCube.Runner();
				runner.withWildcardCoordinates("Desk", "Book").forMeasures("Quantity.SUM");
				assertThat(byMember(runner.runBelowLicence(changing.pivot().getHead()), 2, "Quantity.SUM"))
						.containsExactlyInAnyOrderEntriesOf(Map.of("EQ-1", 350.0, "EQ-2", -120.0, "FX-1", 3200.0,
								"FX-2", 30000.0, "RT-1", 1500.0, "TR-1", 70.0));
				assertThat(byDesk(before, "Quantity.SUM"))
						.containsExactlyInAnyOrderEntriesOf(Map.of("Equity", 380.0, "Rates", 2250.0, "FX", 33200.0));
			}
		}
	}

	@Test
	void aCubeWithoutSelectionSessionGetsAFeedHolderForItsHierarchiesAndProvider() throws Exception {
		final ActivePivotBase base = SmallCube.start(SmallCube.class.getResource("/data/trades.csv"), UnaryOperator.identity())
				.pivot().getBase();
		final MultiVersionCube mvCube = base.getCube();
		final FeedHolderFactory factory =
				base.createFeedHoldFactory(mvCube, mvCube.getAggregateProvider(), null, base.getDictionaryProvider());
		// One pipeline for each of the hierarchies Desk and Currency, one for the aggregate provider.
		assertThat(factory.create(SmallCube.CUBE, mvCube.getHierarchies()).getPipelineMapping().values().stream()
				.mapToInt(Collection::size).sum()).isEqualTo(3);
	}

	@Test
	void withoutALicenceTheProgramCannotStartNorQueryNorChangeTheCube() {
		final SmallCube refused = SmallCube.create(SmallCube.class.getResource("/data/trades.csv"), UnaryOperator.identity());
		assertThatThrownBy(() -> refused.builder().buildAndStart()).hasRootCauseInstanceOf(InvalidLicenseException.class);
		final ActivePivotQueryRunner runner = new ActivePivotQueryRunner();
		runner.withWildcardCoordinate("Desk").forMeasures("Quantity.SUM");
		assertThatThrownBy(() -> runner.run(cube.pivot().getHead()))
				.isInstanceOf(InvalidLicenseException.class);
		assertThatThrownBy(() -> ActivePivotManagerStructureUtil.synchronizeDatabaseAndManager(
				cube.database, cube.manager.getDescription(), cube.context.getDictionaryProvider()))
				.isInstanceOf(LicenseRuntimeException.class);
	}

	@Test
	void aPostProcessorComputesFromItsUnderlyingMeasure() throws Exception {
		final SmallCube.Runner runner = new SmallCube.Runner();
		runner.withCoordinate("Desk", "Equity").withWildcardCoordinate("Book").forMeasures("Quantity.DESK");
		// Each book of the desk Equity gets the quantity of the desk.
		assertThat(byMember(runner.runBelowLicence(cube.pivot().getHead()), 2, "Quantity.DESK"))
				.containsExactlyInAnyOrderEntriesOf(Map.of("EQ-1", 380.0, "EQ-2", 380.0));
	}

	@Test
	void anOrRestrictionOverAHierarchyBesidesTheFilteredOneIsNotAnsweredByAProviderFilteredToFewerMembers() throws Exception {
		final String feature = FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.toProperty();
		System.setProperty(feature, "true");
		try {
			final HierarchyIdentifier desk = new HierarchyIdentifier("Desk", "Desk");
			final HierarchyIdentifier currency = new HierarchyIdentifier("Currency", "Currency");
			final SmallCube ratesOnly = SmallCube.create(SmallCube.class.getResource("/data/trades.csv"), UnaryOperator.identity(),
					cube -> cube.withAggregateProvider().jit().withPartialProvider().leaf()
							.includingOnlyHierarchies(desk, currency)
							.filteredOn(Map.of(LevelIdentifier.simple("Desk"), "Rates")))
					.startBelowLicence();
			// The trades of desk Rates, or in EUR.
			final SmallCube.Runner runner = new SmallCube.Runner();
			runner.withWildcardCoordinate("Desk").forMeasures("Quantity.SUM").withContextValues(QueryBasedCubeRestriction.create(
					ICubeRestriction.or(ICubeRestriction.equalPath(desk, "AllMember", "Rates"),
							ICubeRestriction.equalPath(currency, "AllMember", "EUR"))));
			assertThat(byMember(runner.runBelowLicence(ratesOnly.pivot().getHead()), 1, "Quantity.SUM"))
					.containsExactlyInAnyOrderEntriesOf(Map.of("Rates", 2250.0, "Equity", 50.0));
		} finally {
			System.clearProperty(feature);
		}
	}

	@Test
	void aDrillthroughCopiedWithOtherMeasuresKeepsItsPaging() throws Exception {
		final ActivePivotVersion head = cube.pivot().getHead();
		final ILocation rates = head.getLocationConverter().convert(Map.of(LevelIdentifier.simple("Desk"), "Rates"), true);
		final DrillthroughQuery page = DrillthroughQuery.builder()
				.pivotId(SmallCube.CUBE)
				.locations(List.of(rates))
				.measures(List.of("Quantity.SUM"))
				.formatted(false)
				.firstResult(1)
				.maxResults(1)
				.build()
				.withMeasures(List.of("Price.SUM"));
		assertThat(page.getFirstResult()).isEqualTo(1);
		assertThat(SmallCube.execute(head, page)).hasSize(1);
	}

	@Test
	void aDrillthroughPagedPastItsLastRowListsNoRow() throws Exception {
		final ActivePivotVersion head = cube.pivot().getHead();
		final ILocation rates = head.getLocationConverter().convert(Map.of(LevelIdentifier.simple("Desk"), "Rates"), true);
		assertThat(SmallCube.execute(head, DrillthroughQuery.builder()
				.pivotId(SmallCube.CUBE)
				.locations(List.of(rates))
				.measures(List.of("Quantity.SUM"))
				.formatted(false)
				.firstResult(5)
				.build())).isEmpty();
	}
}
