package com.ixdaro.tech.dictionaries;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.ChristmasDictionary.ChristmasDictionaryString;
import com.ixdaro.tech.dictionaries.internal.impl.ChristmasDictionaryLong;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryFactory;
import com.ixdaro.tech.dictionaries.internal.impl.FixedLengthIntegerArrayDictionary;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dictionaries map values to dense positions and back, and keep the positions when they grow. */
class DictionariesTest {

	@BeforeAll
	static void chunksOnTheHeap() {
		// Set before any dictionary is built, so the chunks are allocated under the "array" key.
		System.setProperty("ixdaro.chunkAllocatorKey", "array");
	}

	@Test
	void hashDictionaryKeepsPositionsWhenItGrows() {
		// Starting at 4, the 100 keys force several resizes. Positions follow insertion order, 0
		// to 99, and survive growth.
		final Dictionary<String> dictionary = new Dictionary<>(4);
		for (int i = 0; i < 100; i++) {
			assertThat(dictionary.map("k" + i)).isEqualTo(i);
		}
		// An existing key returns its position without adding a value.
		assertThat(dictionary.map("k42")).isEqualTo(42);
		assertThat(dictionary.size()).isEqualTo(100);
		assertThat(dictionary.read(57)).isEqualTo("k57");
		assertThat(dictionary.getPosition("k99")).isEqualTo(99);
		// An absent value gives -1.
		assertThat(dictionary.getPosition("absent")).isEqualTo(-1);
	}

	@Test
	void concurrentDictionaryResizesAndRejectsItsNullValue() {
		// Starting at 2; the multiples 0, 7, ..., 6993 take positions 0 to 999.
		final ChristmasDictionaryLong dictionary = new ChristmasDictionaryLong(2);
		for (long v = 0; v < 1000; v++) {
			assertThat(dictionary.mapLong(v * 7)).isEqualTo((int) v);
		}
		assertThat(dictionary.size()).isEqualTo(1000);
		assertThat(dictionary.getLongPosition(7 * 500)).isEqualTo(500);
		assertThat(dictionary.readLong(999)).isEqualTo(999L * 7);
		// 1 is not a multiple of 7, so it is absent.
		assertThat(dictionary.getPosition(1L)).isEqualTo(-1);
		// Long.MIN_VALUE is the null value of this dictionary and cannot be mapped.
		assertThatThrownBy(() -> dictionary.mapLong(Long.MIN_VALUE)).isInstanceOf(IllegalArgumentException.class);

		final ChristmasDictionaryString strings = new ChristmasDictionaryString();
		assertThat(strings.map("a")).isZero();
		assertThat(strings.map("b")).isEqualTo(1);
		// Lookup is by equals, not by identity.
		assertThat(strings.map(new String("a"))).isZero();
		assertThat(strings.read(1)).isEqualTo("b");
	}

	@Test
	void keyStaysMappedWhenTheActionForANewKeyFails() {
		final ChristmasDictionaryString strings = new ChristmasDictionaryString();
		// The action for a new key throws. The key must still be mapped, and the next map must not
		// hang; the preemptive timeout catches a hang.
		assertThatThrownBy(() -> strings.map("a", (key, hash, position) -> {
			throw new IllegalStateException("action failed");
		}, null)).isInstanceOf(IllegalStateException.class);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThat(strings.map("a")).isZero());
	}

	@Test
	void pointDictionaryMapsCoordinates() {
		// Arrays of length 2 compare by content: {1, 2} and {2, 1} differ, and an equal new array
		// maps to 0 again.
		final FixedLengthIntegerArrayDictionary points = new FixedLengthIntegerArrayDictionary(2);
		assertThat(points.map(new int[] {1, 2})).isZero();
		assertThat(points.map(new int[] {2, 1})).isEqualTo(1);
		assertThat(points.map(new int[] {1, 2})).isZero();
		assertThat(points.getPosition(new int[] {2, 1})).isEqualTo(1);
		assertThat(points.read(1)).containsExactly(2, 1);
	}

	@SuppressWarnings("unchecked")
	@Test
	void factoryChoosesTheDictionaryOfTheFieldType() {
		// A nullable integer type gives a nullable dictionary in which null has its own position.
		final IWritableDictionary<Object> nullable =
				(IWritableDictionary<Object>) DictionaryFactory.createSingle(StandardTypes.NULLABLE_INTEGER, null);
		assertThat(nullable.isNullable()).isTrue();
		final int nullPosition = nullable.map(null);
		assertThat(nullable.read(nullPosition)).isNull();
		assertThat(nullable.read(nullable.map(5))).isEqualTo(5);

		final IWritableDictionary<Object> strings =
				(IWritableDictionary<Object>) DictionaryFactory.createSingle(FieldType.ofString("N/A"), null);
		assertThat(strings.isNullable()).isFalse();
		assertThat(strings.read(strings.map("x"))).isEqualTo("x");
	}

}
