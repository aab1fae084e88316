package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.With;
import lombok.experimental.FieldDefaults;

/**
 * Exports and imports {@link PrimitiveRetrieval}s.
 */
public interface IPrimitiveRetrievalExporter {
  /**
   * A primitive retrieval: a location, a cube filter and the measures to retrieve.
   */
  @Getter
  @EqualsAndHashCode
  @ToString
  @AllArgsConstructor
  @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
  @With
  public static final class PrimitiveRetrieval implements Serializable {
    /** Comparison based on the <b>internal point</b> directly. */
    Object[][] location;
    /**
     * Since location is an array of arrays, the generated equals and hashCode compare the arrays
     * themselves and not their contents.
     */
    ISubCubeProperties cubeFilter;
    Collection<String> measures;
  }

  /** Sends all primitive retrievals to store. */
  public void exportAll(final List<PrimitiveRetrieval> retrievals);

  /** Gets all primitive retrievals. */
  public List<PrimitiveRetrieval> importAll();

  /** Forgets all stored primitive retrievals. */
  public void clear();
}
