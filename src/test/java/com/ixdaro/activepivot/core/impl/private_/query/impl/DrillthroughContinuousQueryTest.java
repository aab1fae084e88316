package com.ixdaro.activepivot.core.impl.private_.query.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.core.impl.api.query.drillthrough.DrillthroughQuery;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.DrillthroughRow;
import com.ixdaro.activepivot.core.impl.internal.impl.SmallCube;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IDrillthroughUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class DrillthroughContinuousQueryTest {

	@Test
	void aCommitSkippedForReachingTheRowLimitDoesNotHoldBackTheNextOne() throws Exception {
		final SmallCube cube = SmallCube.start(SmallCube.class.getResource("/data/trades.csv"), UnaryOperator.identity());
		final DrillthroughContinuousQuery query = new DrillthroughContinuousQuery("query", DrillthroughQuery.builder()
				.pivotId(SmallCube.CUBE)
				.locations(List.of(cube.pivot().getHead().getLocationConverter().convert(Map.of(LevelIdentifier.simple("Desk"), "Rates"), true)))
				.measures(List.of("Quantity.SUM"))
				.formatted(false)
				.build(), cube.pivot()) {
			// The headers are not needed here, and their query runs above the licence check.
			@Override
			protected void computeDrillthroughHeaders() {
				this.headers = List.of();
			}
		};
		query.checkMaxRows = true;
		query.maxRows = 3;
		query.maxRowsForUpdates = true;
		final List<IDrillthroughUpdate> updates = new ArrayList<>();
		query.addListener(updates::add);

		query.added.put(0, new ArrayList<>(List.of(new DrillthroughRow(new Object[] {1}),
				new DrillthroughRow(new Object[] {2}), new DrillthroughRow(new Object[] {3}))));
		query.transactionCommitted(cube.pivot().getHead().getEpoch());
		assertThat(updates).isEmpty();

		query.added.put(1, new ArrayList<>(List.<IDrillthroughRow>of(new DrillthroughRow(new Object[] {4}))));
		query.transactionCommitted(cube.pivot().getHead().getEpoch());
		assertThat(updates).singleElement().satisfies(update -> assertThat(update.getAdded()).hasSize(1));
	}
}
