package com.ixdaro.activepivot.copper.internal.util;

import com.ixdaro.activepivot.copper.internal.measure.window.CopperRange;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Collection window walker offers a simple way to walk into an ordered collection and execute
 * treatment according to desired range.
 *
 * <p>The observer receives each element in the order of the collection.
 *
 */
public class CollectionWindowWalker {

  /**
   * Walks collection according to the given range.
   *
   * <p>For each element of the given collection the function {@link
   * CollectionWindowWalkerObserver#moveToNext(Object)} is called.
   *
   * <p>For each element that enters the desired window, {@link
   * CollectionWindowWalkerObserver#offerLastInWindowFrame(Object)} is called.
   *
   * <p>For each element that leaves the defined window, {@link
   * CollectionWindowWalkerObserver#removeFirstInWindowFrame(Object)} is called.
   *
   * <p>If the argument excludeCurrent is set to true {@link
   * CollectionWindowWalkerObserver#removeFirstInWindowFrame(Object)} is called with the current
   * element at each step and {@link CollectionWindowWalkerObserver#offerLastInWindowFrame(Object)}
   * is called with the previous one.
   *
   * @param range the range window
   * @param excludeCurrent if set to true, exclude current element from window frame
   * @param elements the sorted collection to walk
   * @param observer the treatment to apply to each step
   * @param <T> the type of collection to walk
   */
  public static <T> void walk(CopperRange range, boolean excludeCurrent, Collection<T> elements,
                              CollectionWindowWalkerObserver<T> observer) {
    // An empty collection produces no callbacks at all, not even moveToNext.
    if (elements.isEmpty()) {
      return;
    }
    // Pre-processing.
    boolean first = true;
    // Only the magnitude of start is used, as the count of preceding rows to keep.
    int startAbs = Math.abs(range.start);
    int end = range.end;

    Iterator<T> it = elements.iterator();
    Iterator<T> windowIt = elements.iterator();
    int currentRow = 0;
    LinkedList<T> window = range.isUnboundedPreceding() ? null : new LinkedList<>();
    T previous = null;
    while (it.hasNext()) {
      T current = it.next();
      if (first) {
        int count = 0;
        while (windowIt.hasNext()) {
          offerLast(observer, windowIt, window);
          // The first pass preloads the current element plus the next elements up to the range
          // end. For example, with end = 2 it offers up to three elements before the first
          // moveToNext. The post-increment compares the count before incrementing.
          if (count++ == end) break;
        }
        first = false;
      } else {
        // After the first step, the window's leading edge advances by one element per step until
        // the collection is exhausted.
        if (windowIt.hasNext()) {
          offerLast(observer, windowIt, window);
        }
        // An element leaves only once more than |start| rows are behind the current one. For
        // example, with start = -1 the first removal happens at row 2, dropping row 0. An
        // unbounded preceding range has no window list, so nothing is ever removed.
        if (window != null && currentRow > startAbs)
          observer.removeFirstInWindowFrame(window.removeFirst());
      }
      // To exclude the current element, it is withdrawn just before moveToNext, and the previous
      // element it stood for is put back at the next step. This relies on the observer handling
      // removal of an element that is not the first.
      if (excludeCurrent) {
        if (previous != null) {
          observer.offerLastInWindowFrame(previous);
        }
        observer.removeFirstInWindowFrame(current);
        previous = current;
      }
      observer.moveToNext(current);
      currentRow++;
    }
  }

  protected static <T> void offerLast(CollectionWindowWalkerObserver<T> observer, Iterator<T>
          windowIt, LinkedList<T> window) {
    T element = windowIt.next();
    if (window != null)
      window.offerLast(element);
    observer.offerLastInWindowFrame(element);
  }

  public interface CollectionWindowWalkerObserver<T> {

    /**
     * Offers the last element to the window frame.
     *
     * @param added the element to offer
     */
    void offerLastInWindowFrame(T added);

    /**
     * Removes the first element from the window frame.
     *
     * @param removed the element to remove.
     */
    void removeFirstInWindowFrame(T removed);

    /**
     * Move to the next element.
     *
     * @param point the element moved to
     */
    void moveToNext(T point);
  }
}
