/*
 * Restricts a hierarchy to members at or below a given member path. The path is validated on
 * construction. Serialization goes through a proxy whose readResolve rebuilds the object with the
 * same constructor, so a deserialized instance passes the same checks. Equality and hashing
 * compare the path element by element.
 */
package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import java.io.ObjectStreamException;
import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Implementation of {@link ICubeRestriction} for LESS OR EQUAL operator on hierarchies.
 */
@Value
public class LessOrEqualHierarchyRestriction implements ICubeRestriction {

  @Serial
  private static final long serialVersionUID = 60100L;

  HierarchyIdentifier hierarchy;

  // Not serialized directly, the Serializer proxy is shipped instead (see writeReplace)
  transient Object[] path;

  @Deprecated(since = "6.1.0", forRemoval = true)
  @InternalApi(since = "6.1.0")
  LessOrEqualHierarchyRestriction(
      @NonNull final HierarchyIdentifier hierarchy,
      @NonNull final Object[] path) {
    this.hierarchy = hierarchy;
    // A single-member path is accepted. Two members are accepted only when the first is the string
    // "AllMember": {"AllMember", "France"} passes, while {"Europe", "France"} throws. Zero
    // members, or three or more, always throw.
    switch (path.length) {
      case 0:
        throw new BadArgumentException("The path cannot be empty: " + hierarchy);
      case 1:
        break;
      case 2:
        if (!"AllMember".equals(path[0])) {
          throw new BadArgumentException(
              GreaterHierarchyRestriction.class.getSimpleName()
                  + "cannot be created for more than one level.");
        }
        break;
      default:
        throw new BadArgumentException(
            GreaterHierarchyRestriction.class.getSimpleName()
                + "cannot be created for more than one level.");
    }

    // Rejects any null or Collection element, including the leading "AllMember" position, so the
    // path holds only single member values.
    for (Object value : path) {
      if (value == null || value instanceof Collection<?>) {
        throw new BadArgumentException(
            String.format("Levels cannot contain range values. %s %s", hierarchy, value));
      }
    }
    this.path = path;
  }

  private Object writeReplace() throws ObjectStreamException {
    // Every path element must be Serializable here, otherwise toArray throws ArrayStoreException.
    return new Serializer(this.hierarchy, Stream.of(path).toArray(Serializable[]::new));
  }

  // The path takes part in equality even though it is transient
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof LessOrEqualHierarchyRestriction other)) {
      return false;
    }
    return Objects.equals(this.hierarchy, other.hierarchy)
        && Arrays.deepEquals(this.path, other.path);
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Uses 59 as multiplier and 43 for a null hierarchy. deepHashCode keeps it consistent with the
    // deepEquals check in equals.
    result = result * 59 + (this.hierarchy == null ? 43 : this.hierarchy.hashCode());
    result = result * 59 + Arrays.deepHashCode(this.path);
    return result;
  }

  @AllArgsConstructor
  private static final class Serializer implements Serializable {

    @Serial
    private static final long serialVersionUID = 60100L;

    @NonNull
    private HierarchyIdentifier hierarchy;

    @NonNull
    private Serializable[] path;

    private Object readResolve() throws ObjectStreamException {
      // Goes through the validating constructor, so a stream carrying an invalid path fails with
      // BadArgumentException instead of yielding a bad instance.
      return new LessOrEqualHierarchyRestriction(this.hierarchy, this.path);
    }
  }
}
