package com.ixdaro.tech.core.private_.ordering;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.core.api.ordering.CustomComparator;
import com.ixdaro.tech.core.api.ordering.IComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The orders given by the comparators. */
class ComparatorsTest {

  /**
   * Copies the values first, because Arrays.asList writes through to the varargs array.
   */
  private static <T> List<T> sort(final IComparator<? super T> comparator, final T... values) {
    final List<T> list = new ArrayList<>(Arrays.asList(values));
    list.sort(comparator);
    return list;
  }

  @Test
  void naturalOrdersCompareTheNumbersInsideStrings() {
    // Null comes first and uppercase before lowercase. Digit runs compare as numbers: file2 before
    // file10.
    assertThat(sort(new NaturalOrderComparator(), "file10", "file2", "File2", "file1", null))
        .containsExactly(null, "File2", "file1", "file2", "file10");
    // Case is ignored, so File1 leads.
    assertThat(sort(new CaseInsensitiveNaturalOrderComparator(), "file10", "file2", "File1"))
        .containsExactly("File1", "file2", "file10");
    // Natural order reversed: 10, then 2, then 1.
    assertThat(sort(new ReverseOrderComparator(), "file10", "file2", "file1"))
        .containsExactly("file10", "file2", "file1");
    // Character by character reversed: '2' > '1', and "file10" > "file1" because it is longer.
    assertThat(sort(new ReverseLexicographicalOrderComparator(), "file10", "file2", "file1"))
        .containsExactly("file2", "file10", "file1");
    // Numbers of different classes compare by value.
    assertThat(sort(new NaturalOrderComparator(), 3, 2.5d, 10L)).containsExactly(2.5d, 3, 10L);
    // Numbers stay together against other types, whatever their class names.
    assertThat(sort(new NaturalOrderComparator(), 5L, "a", BigDecimal.ONE))
        .containsExactly(BigDecimal.ONE, 5L, "a");
  }

  @Test
  void typedComparatorsAndTheirReverses() {
    assertThat(sort(new IntComparator(), 3, 1, 2)).containsExactly(1, 2, 3);
    assertThat(sort(new ReverseIntComparator(), 3, 1, 2)).containsExactly(3, 2, 1);
    assertThat(sort(new ReverseDoubleComparator(), 1.5d, -2d, 4d)).containsExactly(4d, 1.5d, -2d);
    // Null sorts before every value.
    assertThat(sort(new ComparableComparator(), "b", null, "a")).containsExactly(null, "a", "b");
  }

  @Test
  void customOrderPutsTheFirstAndLastObjectsAroundTheOthers() {
    // The first objects keep their given order c, a; the last object b ends the list. The rest, d
    // and e, sort naturally in between.
    final CustomComparator<Object> comparator = new CustomComparator<>();
    comparator.setFirstObjects(List.of("c", "a"));
    comparator.setLastObjects(List.of("b"));
    assertThat(sort(comparator, "e", "b", "a", "d", "c")).containsExactly("c", "a", "d", "e", "b");
  }
}
