package com.ixdaro.activepivot.core.impl.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.tech.partitioning.api.ConstantPartitioningDescription;
import com.ixdaro.tech.partitioning.api.builder.PartitioningDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;

import gnu.trove.map.hash.TIntIntHashMap;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The partitionings the manager gives the aggregate providers of a cube. */
class PartitioningManagerTest {

	/** The fields of a fact view: a, b, c. */
	private static final IPartitioningFormat FORMAT = new IPartitioningFormat() {
		private final List<String> names = List.of("a", "b", "c");

		@Override
		public int getRecordFieldIndex(final String fieldName) {
			return this.names.indexOf(fieldName);
		}

		@Override
		public List<String> getAvailableFieldNames() {
			return this.names;
		}

		@Override
		public int[] getAvailableFields() {
			return new int[] {0, 1, 2};
		}
	};

	private final PartitioningManager manager = new PartitioningManager(null, 4);

	private IPartitioning moduloOn(final String field, final int modulo) {
		return this.manager.createPartitioning(
				new PartitioningDescriptionBuilder().addSubPartitioning(field, new ModuloFunctionDescription(modulo)).build(),
				FORMAT,
				f -> null);
	}

	@Test
	void aModuloOnOneFieldPartitionsByThatFieldOfTheView() {
		final IPartitioning partitioning = moduloOn("b", 8);

		assertThat(partitioning.getPartitioningFields()).containsExactly(1);
		assertThat(partitioning.getCardinality()).isEqualTo(8);
	}

	@Test
	void twoModulosMakeACartesianProductOverBothFields() {
		final IPartitioning partitioning = this.manager.createPartitioning(
				new PartitioningDescriptionBuilder()
						.addSubPartitioning("c", new ModuloFunctionDescription(2))
						.addSubPartitioning("a", new ModuloFunctionDescription(3))
						.build(),
				FORMAT,
				f -> null);

		assertThat(partitioning.getPartitioningFields()).containsExactly(0, 2);
		assertThat(partitioning.getCardinality()).isEqualTo(6);
	}

	@Test
	void theConstantDescriptionGivesOnePartition() {
		assertThat(this.manager.createPartitioning(ConstantPartitioningDescription.INSTANCE, FORMAT, f -> null))
				.isSameAs(ConstantPartitioning.INSTANCE);
	}

	@Test
	void anUnknownFieldIsRefused() {
		assertThatThrownBy(() -> moduloOn("z", 2))
				.isInstanceOf(IllegalArgumentException.class)
				.hasMessageContaining("z");
	}

	@Test
	void aTranslatedPartitioningUsesTheFieldsOfTheTarget() {
		final TIntIntHashMap viewToProvider = new TIntIntHashMap();
		viewToProvider.put(1, 5);

		assertThat(this.manager.createTranslatedPartitioning(moduloOn("b", 8), viewToProvider, true).getPartitioningFields())
				.containsExactly(5);
	}

	@Test
	void aFieldTheTargetLacksIsDroppedFromTheTranslatedPartitioning() {
		final IPartitioning onAAndC = this.manager.createPartitioning(
				new PartitioningDescriptionBuilder()
						.addSubPartitioning("a", new ModuloFunctionDescription(2))
						.addSubPartitioning("c", new ModuloFunctionDescription(3))
						.build(),
				FORMAT,
				f -> null);
		final TIntIntHashMap onlyC = new TIntIntHashMap();
		onlyC.put(2, 0);

		final IPartitioning translated = this.manager.createTranslatedPartitioning(onAAndC, onlyC, false);

		assertThat(translated.getPartitioningFields()).containsExactly(0);
		assertThat(translated.getCardinality()).isEqualTo(3);
	}

	@Test
	void anAdaptivePartitioningBecomesAModuloOnTheFirstFieldItAccepts() {
		final IPartitioningSnapshot adaptive = PartitioningSnapshot.from(new AdaptivePartitioning(new int[] {0, 2}), 0);

		final IPartitioningSnapshot adapted = this.manager.adaptPartitioningToFields(adaptive, new int[] {1, 2, 0}, true);

		assertThat(adapted.getAlgorithm().getPartitioningFields()).containsExactly(2);
		assertThat(adapted.getAlgorithm().getCardinality()).isEqualTo(4);
		assertThat(adapted.getMaxPartitionId()).isEqualTo(3);
	}

	@Test
	void anAdaptivePartitioningWithoutACommonFieldIsConstant() {
		final IPartitioningSnapshot adaptive = PartitioningSnapshot.from(new AdaptivePartitioning(new int[] {0}), 0);

		assertThat(this.manager.adaptPartitioningToFields(adaptive, new int[] {1}, true))
				.isSameAs(PartitioningSnapshot.NONE);
	}

	@Test
	void aPartitioningOnTheGivenFieldsIsKept() {
		final IPartitioningSnapshot snapshot = PartitioningSnapshot.from(moduloOn("b", 8), 7);

		assertThat(this.manager.adaptPartitioningToFields(snapshot, new int[] {0, 1}, true)).isSameAs(snapshot);
	}

	@Test
	void withoutSnapshotsTheGreatestPartitioningIsNone() {
		assertThat(this.manager.computeGreatestPartitioning(List.of(), new int[] {0})).isSameAs(PartitioningSnapshot.NONE);
	}
}
