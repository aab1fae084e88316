package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;

import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Visitor of a memory graph.
 *
 * <p>The graph is built by calling {@link #enterComponent(MemoryStatisticKind, long)} or {@link
 * #enterDefaultComponent()}, and {@link #exitComponent()}. Ready-built statistics can be grafted
 * into the graph with {@link #adopt(AMemoryStatistic)}.
 *
 * <p>All operations except {@link #adopt(AMemoryStatistic)} do nothing by default.
 */
public interface IMemoryGraphVisitor {

  /**
   * Records a memory footprint for the <em>current</em> component.
   *
   * @param onHeap on-heap memory footprint of the component
   * @param offHeap off-heap memory footprint of the component
   */
  default void recordMemoryFootPrint(long onHeap, long offHeap) {}

  /**
   * Checks whether the visitor will use the tree structure produced by {@link
   * #enterComponent(MemoryStatisticKind, long)} and {@link #exitComponent()}.
   *
   * @return false if the structure is ignored
   */
  default boolean needsStructure() {
    // Defaults to false, so callers may skip building enter/exit structure for visitors that only
    // record totals.
    return false;
  }

  /**
   * Marks a new component as being visited.
   *
   * <p>A component is an entry in the graph, that may have its own children and attributes.
   *
   * @param kind type of component to add
   * @param id optional ID of the component, or 0
   * @return whether the visitor can visit this component
   */
  default boolean enterComponent(MemoryStatisticKind kind, long id) {
    // Returning false tells the caller to skip this component, which the default never does.
    return true;
  }

  /**
   * Marks a new default component as being visited.
   *
   * <p>The visitor enters with {@link MemoryStatisticKind#DEFAULT} and a zero ID.
   *
   * @see #enterComponent(MemoryStatisticKind, long)
   * @return whether the visitor can visit this component
   */
  default boolean enterDefaultComponent() {
    // The zero ID means no ID, so zero IDs are never deduplicated against one another.
    return this.enterComponent(MemoryStatisticKind.DEFAULT, 0L);
  }

  /**
   * Marks the exit of the visited component.
   *
   * @see #enterComponent(MemoryStatisticKind, long)
   */
  default void exitComponent() {}

  /**
   * Specifies the name of the visited component.
   *
   * @param name name of the visited component
   */
  default void name(String name) {}

  /**
   * Specifies the creator classes of the visited component.
   *
   * @param creatorClasses creator classes of the visited component
   */
  default void creatorClasses(Class<?>... creatorClasses) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, int value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, long value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, double value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, float value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, boolean value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, String value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, int... value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, long... value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, double... value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, float... value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, boolean... value) {}

  /**
   * Specifies an attribute for the visited component.
   *
   * @param name name of the attribute
   * @param value value of the attribute
   */
  default void attribute(String name, String... value) {}

  /**
   * Renames the last child.
   *
   * @param name new name
   */
  default void renameLastChild(String name) {}

  /**
   * Specifies an attribute on the last child.
   *
   * @param attributeName name of the attribute
   * @param value value of the attribute
   * @see #renameLastChild(String)
   */
  default void annotateLastChild(String attributeName, IStatisticAttribute value) {}

  /**
   * Retrieves an attribute of the last child.
   *
   * @param attributeName name of the attribute
   * @return the attribute value or <code>null</code>
   */
  default @Nullable IStatisticAttribute getLastChildAttribute(String attributeName) {
    // The default visitor keeps no children, so callers must handle null even for attributes they
    // just set.
    return null;
  }

  /**
   * Derives, for the children of the last child, an {@link IStatisticAttribute} from another one.
   *
   * @param sourceAttribute name of the attribute to transform
   * @param targetAttribute name of the attribute after transformation
   * @param valueFactory transformer method
   */
  default void enrichLastChildChildren(
      String sourceAttribute,
      String targetAttribute,
      UnaryOperator<IStatisticAttribute> valueFactory) {}

  /**
   * Declares a ready-built graph as being part of the current graph being built.
   *
   * @param statistic statistic to adopt
   */
  void adopt(AMemoryStatistic statistic);
}
