package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;
import java.util.Comparator;

/** Orders objects by their {@link Object#toString()} representations, nulls first. */
public class ToStringComparator implements IComparator<Object> {

  private static final long serialVersionUID = 60_000L;

  /**
   * nullsFirst sorts null before everything and never calls toString on it. The comparator holds
   * no state, so one shared instance serves all.
   */
  private static final Comparator<Object> COMPARATOR =
      Comparator.nullsFirst(Comparator.comparing(Object::toString));

  @Override
  public String getType() {
    return "ToString";
  }

  @Override
  public int compare(final Object o1, final Object o2) {
    // Same object, or two nulls: this skips both toString calls.
    if (o1 == o2) {
      return 0;
    }
    return COMPARATOR.compare(o1, o2);
  }

  @Override
  public int hashCode() {
    return ToStringComparator.class.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    return obj != null && obj.getClass() == ToStringComparator.class;
  }
}
