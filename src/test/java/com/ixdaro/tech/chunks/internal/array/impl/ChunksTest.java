package com.ixdaro.tech.chunks.internal.array.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.tech.bitmap.internal.impl.Bitmap;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentLongChunk;
import com.ixdaro.tech.chunks.internal.impl.HashMapRowMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Writes and reads of the chunks by type, and the row searches the chunk sets rest on. */
class ChunksTest {

	@Test
	void typedChunksStoreAndConvertTheirValues() {
		final ArrayChunkDouble doubles = new ArrayChunkDouble(4);
		doubles.writeDouble(0, 1.5);
		doubles.addDouble(0, 2.0);
		doubles.writeInt(1, 7);
		doubles.write(2, 2.25d);
		assertThat(doubles.readDouble(0)).isEqualTo(3.5);
		assertThat(doubles.readDouble(1)).isEqualTo(7.0);
		assertThat(doubles.read(2)).isEqualTo(2.25d);
		assertThat(doubles.isNull(3)).isFalse();

		final ArrayChunkInteger ints = new ArrayChunkInteger(3, 5);
		assertThat(ints.readInt(2)).isEqualTo(5);
		assertThat(ints.compareAndSet(2, 5, 9)).isTrue();
		assertThat(ints.compareAndSet(2, 5, 1)).isFalse();
		assertThat(ints.readLong(2)).isEqualTo(9L);

		final ArrayChunkFloat floats = new ArrayChunkFloat(new float[] {1f, 2f});
		floats.addFloat(1, 0.5f);
		assertThat(floats.readDouble(1)).isEqualTo(2.5);
	}

	@Test
	void nullableChunksTellNullsFromValues() {
		final ArrayChunkIntegerNullable chunk = new ArrayChunkIntegerNullable(3);
		assertThat(chunk.isNull(0)).isTrue();
		chunk.writeInt(0, 0);
		chunk.write(1, null);
		chunk.write(2, 4);
		assertThat(chunk.isNull(0)).isFalse();
		assertThat(chunk.read(0)).isZero();
		assertThat(chunk.read(1)).isNull();
		assertThat(chunk.read(2)).isEqualTo(4);
		chunk.write(2, null);
		assertThat(chunk.isNull(2)).isTrue();
	}

	@Test
	void packedChunksKeepTheirNeighboursAndRejectValuesOutOfRange() {
		final ArrayChunkQuad quad = new ArrayChunkQuad(9);
		for (int i = 0; i < 9; i++) {
			quad.writeInt(i, i % 4);
		}
		quad.writeInt(4, 3);
		assertThat(quad.readInt(3)).isEqualTo(3);
		assertThat(quad.readInt(4)).isEqualTo(3);
		assertThat(quad.readInt(5)).isEqualTo(1);
		assertThat(quad.readInt(8)).isZero();

		final ArrayChunkShorts shorts = new ArrayChunkShorts(2);
		shorts.writeInt(1, 65_535);
		assertThat(shorts.readInt(1)).isEqualTo(65_535);
		assertThat(shorts.readInt(0)).isZero();

		final Bitmap result = new Bitmap();
		quad.findRowsEqualTo(4, 0, 9, null, 0, result);
		assertThat(result.isEmpty()).isTrue();
	}

	@Test
	void rowSearchesHonourBaseVersionsDeletionsAndLimit() {
		final ArrayChunkDoubleNullable chunk = new ArrayChunkDoubleNullable(5);
		chunk.writeDouble(0, 1.0);
		chunk.writeDouble(1, 2.0);
		chunk.writeDouble(2, 1.0);
		chunk.write(3, null);
		chunk.writeDouble(4, 1.0);

		final Bitmap all = new Bitmap();
		chunk.findRowsEqualTo(1.0, 100, 5, null, 0, all);
		assertThat(all.stream().toArray()).containsExactly(100, 102, 104);

		final Bitmap nulls = new Bitmap();
		chunk.findRowsInSet(Set.of(2.0), 0, 5, null, 0, nulls);
		chunk.findRowsEqualTo(null, 0, 5, null, 0, nulls);
		assertThat(nulls.stream().toArray()).containsExactly(1, 3);

		final Bitmap limited = new Bitmap();
		chunk.findRowsEqualTo(1.0, 0, 5, null, 2, limited);
		assertThat(limited.cardinality()).isEqualTo(2);

		// Row 2 is removed in the transaction (negative version) and row 4 is deleted.
		final ArrayChunkLong versions = new ArrayChunkLong(new long[] {0L, 0L, ~3L, 0L, 0L});
		final Bitmap deletions = new Bitmap();
		deletions.set(4);
		final Bitmap visible = new Bitmap();
		chunk.findRowsInTransactionEqualTo(1.0, versions, deletions, 0, 5, null, 0, visible);
		assertThat(visible.stream().toArray()).containsExactly(0);
	}

	@Test
	void frequentValueChunkStoresOnlyTheOtherRows() {
		final ArrayChunkLong others = new ArrayChunkLong(new long[] {5L, 6L});
		final HashMapRowMapping mapping = new HashMapRowMapping(2, 10);
		mapping.map(3, 0);
		mapping.map(7, 1);
		final IChunk<Long> chunk = new FrequentLongChunk(10, others, 42L, mapping);
		assertThat(chunk.readLong(0)).isEqualTo(42L);
		assertThat(chunk.readLong(3)).isEqualTo(5L);
		assertThat(chunk.read(7)).isEqualTo(6L);
		chunk.writeLong(3, 8L);
		assertThat(others.readLong(0)).isEqualTo(8L);
		chunk.write(1, 42L);
		assertThatThrownBy(() -> chunk.write(1, 43L)).isInstanceOf(UnsupportedOperationException.class);
	}

	@Test
	void replacingAChunkSetByOneWithOtherColumnsFreesEachOldColumn() {
		final List<String> destroyed = new ArrayList<>();
		final IChunk<?> kept = new ArrayChunkDouble(2);
		final IChunk<?> dropped = new ArrayChunkDouble(2) {
			@Override
			public Runnable destroy() {
				return () -> destroyed.add("dropped");
			}
		};
		final ChunkSet twoColumns = new ChunkSet(null, new IChunk<?>[] {kept, dropped}, 2);
		final ChunkSet oneColumn = new ChunkSet(null, new IChunk<?>[] {kept}, 2);
		twoColumns.replaceBy(oneColumn).run();
		assertThat(destroyed).containsExactly("dropped");
		oneColumn.replaceBy(twoColumns).run();
	}

}
