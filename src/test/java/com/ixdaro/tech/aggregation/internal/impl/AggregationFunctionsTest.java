package com.ixdaro.tech.aggregation.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregation;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.factory.ChunkFactories;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The result of each aggregation function, and the merge of partial aggregates. */
class AggregationFunctionsTest {

  @Test
  void minKeepsTheSmallestValueOfTheSourcesAndOfThePartialAggregates() {
    final IAggregation min = aggregation(new MinFunction(), Types.TYPE_INT);
    final IChunk<?> source = chunk(Types.TYPE_INT, 5, 3, 8, 1);
    final IChunk<?> partials = chunk(Types.TYPE_INT, 0, 0);
    final IAggregationBinding feed = min.bindSource(source, partials);
    feed.copy(0, 0);
    feed.aggregate(1, 0);
    feed.copy(2, 1);
    feed.aggregate(3, 1);
    assertThat(new int[] {partials.readInt(0), partials.readInt(1)}).containsExactly(3, 1);

    final IChunk<?> merged = chunk(Types.TYPE_INT, 0);
    final IAggregationBinding merge = min.bindAggregates(partials, merged);
    merge.copy(0, 0);
    merge.aggregate(1, 0);
    assertThat(merged.readInt(0)).isEqualTo(1);
    assertThatThrownBy(() -> feed.disaggregate(1, 0)).isInstanceOf(UnsupportedOperationException.class);
  }

  @Test
  void maxIgnoresNullsAndComparesObjects() {
    final IAggregation max = aggregation(new MaxFunction(), Types.TYPE_DOUBLE_NULLABLE);
    assertThat(max.getAggregatedDataType()).isEqualTo(Types.TYPE_DOUBLE_NULLABLE);
    final IChunk<?> source = chunk(Types.TYPE_DOUBLE_NULLABLE, null, 2.5, -1d, null);
    final IChunk<?> result = chunk(Types.TYPE_DOUBLE_NULLABLE, (Object) null);
    final IAggregationBinding feed = max.bindSource(source, result);
    feed.copy(0, 0);
    assertThat(result.isNull(0)).isTrue();
    feed.aggregate(1, 0);
    feed.aggregate(2, 0);
    feed.aggregate(3, 0);
    assertThat(result.readDouble(0)).isEqualTo(2.5);

    final IAggregation maxObject = aggregation(new MaxAppendOnlyFunction(), Types.TYPE_OBJECT);
    final IChunk<?> words = chunk(Types.TYPE_OBJECT, "b", "c", "a");
    final IChunk<?> maxWord = chunk(Types.TYPE_OBJECT, (Object) null);
    final IAggregationBinding objectFeed = maxObject.bindSource(words, maxWord);
    objectFeed.copy(0, 0);
    objectFeed.aggregate(1, 0);
    objectFeed.aggregate(2, 0);
    assertThat(maxWord.read(0)).isEqualTo("c");
    assertThat(new MaxAppendOnlyFunction().withRemovalSupport()).isInstanceOf(MaxAppendOnlyFunction.class);
  }

  @Test
  void minAndMaxRejectTheTypesTheyCannotCompare() {
    assertThatThrownBy(() -> new MinFunction().getAggregatedType(new int[] {Types.TYPE_DOUBLE_ARRAY}))
        .hasMessageContaining("does not support");
  }

  @Test
  void singleValueKeepsTheValueOfTheContributions() {
    final IAggregation single = aggregation(new SingleValueFunction(), Types.TYPE_OBJECT);
    final IChunk<?> source = chunk(Types.TYPE_OBJECT, null, "x", "x");
    final IChunk<?> result = chunk(Types.TYPE_OBJECT, (Object) null);
    final IAggregationBinding feed = single.bindSource(source, result);
    feed.copy(0, 0);
    feed.aggregate(1, 0);
    feed.aggregate(2, 0);
    assertThat(result.read(0)).isEqualTo("x");
    assertThatThrownBy(() -> feed.disaggregate(2, 0)).isInstanceOf(UnsupportedOperationException.class);
  }

  @Test
  void grossSumAddsAbsoluteValuesAndRemovesThem() {
    final IAggregation grossSum = aggregation(new GrossSumFunction(), Types.TYPE_LONG_NULLABLE);
    final IChunk<?> source = chunk(Types.TYPE_LONG_NULLABLE, 3L, -4L, null);
    final IChunk<?> result = chunk(Types.TYPE_LONG_NULLABLE, 0L);
    final IAggregationBinding feed = grossSum.bindSource(source, result);
    feed.copy(0, 0);
    feed.aggregate(1, 0);
    feed.aggregate(2, 0);
    assertThat(result.readLong(0)).isEqualTo(7L);
    feed.disaggregate(1, 0);
    assertThat(result.readLong(0)).isEqualTo(3L);
  }

  @Test
  void vectorSumProductRemovesNothingForARowWithANullFactor() {
    final IMultiSourceAggregation sumProduct = new SumProductFunction()
        .createAggregation(List.of("factor", "vector"), new int[] {Types.TYPE_DOUBLE_NULLABLE, Types.TYPE_DOUBLE_ARRAY});
    final IChunk<?> factors = chunk(Types.TYPE_DOUBLE_NULLABLE, 2d, null);
    final IChunk<?> vectors = vectorChunk(new ArrayDoubleVector(new double[] {1, 2}), new ArrayDoubleVector(new double[] {5, 5}));
    final IChunk<?> result = vectorChunk((Object) null);
    final IAggregationBinding feed = sumProduct.bindSources(new IPositionalReader[] {factors, vectors}, result);
    feed.copy(0, 0);
    feed.aggregate(1, 0);
    feed.disaggregate(1, 0);
    assertThat(((IVector) result.read(0)).toDoubleArray()).containsExactly(2, 4);
  }

  @Test
  void distinctCountWithRemovalsForgetsAValueWithItsLastOccurrence() {
    final DistinctCountHistoryFunction.History history = new DistinctCountHistoryFunction.History();
    history.contribute(false, "a");
    history.contribute(false, "b");
    history.contribute(false, "a");
    history.contribute(false, (Object) null);
    assertThat(history.getContent()).isEqualTo(2L);
    history.contribute(true, "a");
    assertThat(history.getContent()).isEqualTo(2L);
    final DistinctCountHistoryFunction.History other = (DistinctCountHistoryFunction.History) history.deepCopy();
    history.merge(true, other);
    assertThat(history.getContent()).isZero();
    assertThatThrownBy(() -> history.contribute(true, "c")).hasMessageContaining("trying to remove");
  }

  @Test
  void approximateDistinctCountEstimatesDistinctTuplesAndMerges() {
    final ApproxDistinctCountFunction.History first = new ApproxDistinctCountFunction.History();
    assertThat(first.getContent()).isNull();
    for (int i = 0; i < 1000; i++) {
      first.contribute(false, i % 100, "a");
    }
    // Tuples, not values, are counted: (1, "a") and (1, "b") are distinct.
    first.contribute(false, 1, "b");
    assertThat(first.getContent()).isBetween(98L, 104L);

    final ApproxDistinctCountFunction.History second = new ApproxDistinctCountFunction.History();
    for (int i = 50; i < 150; i++) {
      second.contribute(false, i, "a");
    }
    first.merge(false, second);
    assertThat(first.getContent()).isBetween(147L, 155L);
    assertThatThrownBy(() -> first.contribute(true, 1, "a")).isInstanceOf(UnsupportedOperationException.class);
  }

  @Test
  void medianRemovesAMergedHistoryThatEmptiesItsLowerHalf() {
    final MedianFunction median = new MedianFunction();
    final IHistory all = median.createHistory(Types.TYPE_INT);
    final IHistory part = median.createHistory(Types.TYPE_INT);
    for (int i = 0; i < 4; i++) {
      all.contribute(false, 5);
      if (i < 3) {
        part.contribute(false, 5);
      }
    }
    all.merge(true, part);
    assertThat(all.getContent()).isEqualTo(5.0);
  }

  @Test
  void exclusivePercentileAtOneHundredIsTheLargestValue() {
    final IHistory history = new PercentileFunction(100, PercentileFunction.IndexCalculationMode.EXCLUSIVE,
        PercentileFunction.InterpolationMode.LINEAR).createHistory(Types.TYPE_DOUBLE);
    history.contribute(false, 1d);
    history.contribute(false, 3d);
    history.contribute(false, 2d);
    assertThat(history.getContent()).isEqualTo(3d);
  }

  @Test
  void anAggregationIsSerializedAsItsFunctionKeyAndSources() throws Exception {
    final IAggregation max = aggregation(new MaxFunction(), Types.TYPE_LONG);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(max);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      // Created again by the MAX function of the registry.
      assertThat(in.readObject()).isEqualTo(max).isNotSameAs(max);
    }
  }

  private static IAggregation aggregation(final IAggregationFunction function, final int sourceType) {
    return function.createAggregation(List.of("field"), new int[] {sourceType});
  }

  private static IChunk<?> vectorChunk(final Object... values) {
    final IChunk<?> chunk = ChunkFactories.createChunkFactory(Types.TYPE_DOUBLE_ARRAY, true,
        VectorsAllocationSettings.createDouble(16), false).createChunk(values.length);
    for (int i = 0; i < values.length; i++) {
      chunk.write(i, values[i]);
    }
    return chunk;
  }

  private static IChunk<?> chunk(final int type, final Object... values) {
    final IChunk<?> chunk = ChunkFactories.createChunkFactory(type, true, null, false).createChunk(values.length);
    for (int i = 0; i < values.length; i++) {
      chunk.write(i, values[i]);
    }
    return chunk;
  }
}
