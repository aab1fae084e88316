/*
 * Restricts a hierarchy with one regular expression per path position. The patterns are compiled
 * once at construction, and both the raw and compiled forms are kept. Only the raw strings travel
 * in serialization, through a proxy whose readResolve reruns the constructor and so recompiles
 * them. Equality and hashing use the raw strings alone.
 */
package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import java.io.ObjectStreamException;
import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Implementation of {@link ICubeRestriction} for LIKE operator on hierarchies.
 */
@Value
public class LikeHierarchyRestriction implements ICubeRestriction {

  @Serial
  private static final long serialVersionUID = 60100L;

  HierarchyIdentifier hierarchy;

  // transient makes sure it is not shipped on the wire
  transient List<Pattern> compiledPath;

  // Not serialized directly, the Serializer proxy is shipped instead (see writeReplace)
  transient String[] path;

  @Deprecated(since = "6.1.0", forRemoval = true)
  @InternalApi(since = "6.1.0")
  LikeHierarchyRestriction(
      @NonNull final HierarchyIdentifier hierarchy,
      @NonNull final String[] path) {
    this.hierarchy = hierarchy;
    // Only emptiness is checked: no depth limit is enforced here, and null entries are allowed.
    if (path.length == 0) {
      throw new BadArgumentException("The path cannot be empty: " + hierarchy);
    }
    this.path = path;
    // A null pattern stays null at its position, so compiledPath lines up with path index for
    // index; {"A.*", null} gives [A.*, null]. An invalid regex makes Pattern.compile throw
    // PatternSyntaxException here.
    this.compiledPath = Arrays.stream(path)
        .map((String pattern) -> pattern != null ? Pattern.compile(pattern) : null)
        .toList();
  }

  /**
   * Package-private accessor for the compiled list, which is unmodifiable because it comes from
   * Stream.toList.
   */
  List<Pattern> getCompiledPath() {
    return this.compiledPath;
  }

  private Object writeReplace() throws ObjectStreamException {
    return new Serializer(this.hierarchy, this.path);
  }

  // The path takes part in equality even though it is transient
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof LikeHierarchyRestriction other)) {
      return false;
    }
    return Objects.equals(this.hierarchy, other.hierarchy)
        && Arrays.deepEquals(this.path, other.path);
  }

  @Override
  public int hashCode() {
    int result = 1;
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
    private String[] path;

    private Object readResolve() throws ObjectStreamException {
      // Rebuilding through the constructor is what restores the transient compiledPath after
      // deserialization.
      return new LikeHierarchyRestriction(this.hierarchy, this.path);
    }
  }
}
