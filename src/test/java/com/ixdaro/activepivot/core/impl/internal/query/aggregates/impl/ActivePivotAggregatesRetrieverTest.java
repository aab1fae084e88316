package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.internal.impl.SmallCube;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyDatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpDatabaseRetrieval;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;

import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class ActivePivotAggregatesRetrieverTest {

	@Test
	void anEmptyDatabaseNodeKeepsTheEmptyResultOfEveryPartition() throws Exception {
		final SmallCube cube = SmallCube.start(SmallCube.class.getResource("/data/trades.csv"), UnaryOperator.identity());
		final ActivePivotVersion version = cube.pivot().getHead();
		final IContext context = version.getContext();
		context.set(IQueryCache.class, new QueryCache(version.getEpoch().getId(), version.retrieveMatchingDatabase()));
		final ActivePivotAggregatesRetriever retriever = (ActivePivotAggregatesRetriever)
				version.createAggregatesRetriever(List.of(), version.createMeasuresProvider(List.of()));

		final IRootSubTask root = mock(IRootSubTask.class);
		when(root.getRootParent()).thenReturn(root);
		final IPartitioningSnapshot twoPartitions = mock(IPartitioningSnapshot.class);
		when(twoPartitions.getMaxPartitionId()).thenReturn(1);
		retriever.contributeEmptyDatabaseRetrieval(new ISubTask<?>[] {root}, new EmptyDatabaseNode(0), twoPartitions);

		for (int partition = 0; partition < 2; partition += 1) {
			assertThat(retriever.readPartitionedDatabaseResults(NoOpDatabaseRetrieval.NOOP_REQUEST, partition).get())
					.as("partition %d", partition)
					.isNotNull();
		}
	}
}
