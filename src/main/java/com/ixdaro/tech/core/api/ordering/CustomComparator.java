package com.ixdaro.tech.core.api.ordering;

import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The comparator registered under the key "Custom": the {@link #setFirstObjects(List) first
 * objects} come first and the {@link #setLastObjects(List) last objects} come last, each group in
 * the order it was given; every other object sorts in between, in natural order.
 *
 * <p>Its orders are set through the setters named after the order names of a comparator
 * description ({@code firstObjects}, {@code lastObjects}). An object that is listed both first and
 * last is placed first.
 *
 * @param <T> the type of the compared objects
 */
public class CustomComparator<T> implements ICustomComparator<T> {

  private static final long serialVersionUID = 60_000L;

  /** Order of the objects that are listed neither first nor last. */
  protected static final IComparator<Object> NATURAL_ORDER = new NaturalOrderComparator();

  /** The objects placed first, in their order. */
  protected List<T> firstObjects = Collections.emptyList();

  /** The objects placed last, in their order. */
  protected List<T> lastObjects = Collections.emptyList();

  /** Position of each first object in {@link #firstObjects}. */
  protected Map<Object, Integer> firstPositions = new HashMap<>();

  /** Position of each last object in {@link #lastObjects}. */
  protected Map<Object, Integer> lastPositions = new HashMap<>();

  @Override
  public String getType() {
    return "Custom";
  }

  @Override
  public List<T> getFirstObjects() {
    return this.firstObjects;
  }

  @Override
  public List<T> getLastObjects() {
    return this.lastObjects;
  }

  /**
   * Sets the objects placed first.
   *
   * @param firstObjects the objects placed first, in their order
   */
  public void setFirstObjects(final List<? extends T> firstObjects) {
    // The position map is rebuilt from the copy on every set, so it always matches firstObjects.
    // Later changes to the caller's list have no effect.
    this.firstObjects = copy(firstObjects);
    this.firstPositions = positions(this.firstObjects);
  }

  /**
   * Sets the objects placed last.
   *
   * @param lastObjects the objects placed last, in their order
   */
  public void setLastObjects(final List<? extends T> lastObjects) {
    this.lastObjects = copy(lastObjects);
    this.lastPositions = positions(this.lastObjects);
  }

  /**
   * A null list is treated as empty, which clears that group.
   */
  private static <T> List<T> copy(final List<? extends T> objects) {
    return objects == null ? Collections.emptyList() : new ArrayList<>(objects);
  }

  /**
   * Example: [b, a, b] maps b to 0 and a to 1. Lookups use the objects' equals and hashCode.
   */
  private static Map<Object, Integer> positions(final List<?> objects) {
    final Map<Object, Integer> positions = new HashMap<>();
    for (int i = 0; i < objects.size(); ++i) {
      // The first occurrence of a repeated object keeps its position.
      positions.putIfAbsent(objects.get(i), i);
    }
    return positions;
  }

  /**
   * First positions are tested before last ones, which is why an object in both lists sorts first.
   * With first [x, y] and last [z], the order is x, y, every unlisted object, then z.
   */
  @Override
  public int compare(final T o1, final T o2) {
    final Integer first1 = this.firstPositions.get(o1);
    final Integer first2 = this.firstPositions.get(o2);
    if (first1 != null || first2 != null) {
      // Only o2 is listed first, so o1 goes after it.
      if (first1 == null) {
        return 1;
      } else if (first2 == null) {
        return -1;
      } else {
        return Integer.compare(first1, first2);
      }
    }

    final Integer last1 = this.lastPositions.get(o1);
    final Integer last2 = this.lastPositions.get(o2);
    if (last1 != null || last2 != null) {
      // Only o2 is listed last, so o1 goes before it.
      if (last1 == null) {
        return -1;
      } else if (last2 == null) {
        return 1;
      } else {
        return Integer.compare(last1, last2);
      }
    }

    return NATURAL_ORDER.compare(o1, o2);
  }

  /**
   * The position maps are derived from the lists, so the lists alone decide equality and hashing.
   */
  @Override
  public int hashCode() {
    return Objects.hash(this.firstObjects, this.lastObjects);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing classes keeps a subclass from equaling a CustomComparator that holds the same
    // lists.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    final CustomComparator<?> other = (CustomComparator<?>) obj;
    return this.firstObjects.equals(other.firstObjects)
        && this.lastObjects.equals(other.lastObjects);
  }
}
