package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.UnaryOperator;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Builds an {@link AMemoryStatistic tree of statistics} by walking a {@link
 * IInternalMemoryMonitored}. The result of the traversal is accessible with {@link #result()} after
 * the traversal has properly closed all the components it opened.
 *
 * @implNote This is an internal class for Active Pivot.
 */
@RequiredArgsConstructor
public final class TreeBuildingMemoryStatisticsVisitor implements IMemoryGraphVisitor {

  /**
   * One frame per entered component, pushed in enterComponent and popped in exitComponent. The
   * stack therefore mirrors the nesting of open components.
   */
  private static final class Frame {
    private final AMemoryStatisticBuilder<?> builder;

    /**
     * The statistic most recently adopted into {@link #builder}, or {@code null} when none has been
     * adopted yet. Tracked so the {@code *LastChild} mutators ({@link #renameLastChild},
     * {@link #annotateLastChild}, ...) can address the most recently added child without breaking
     * the encapsulation of the partially-built {@link #builder}.
     *
     * <p>It is only set when a statistic is actually {@linkplain #adopt(AMemoryStatistic)
     * adopted}: never when the traversal merely enters a component. It is reset when a child
     * component declines the visit, so that the mutator calls then become no-ops instead of acting
     * on the previous adopted sibling.
     */
    private @Nullable AMemoryStatistic lastChild;

    /**
     * lastChild starts null, so the *LastChild mutators do nothing until a child is adopted into
     * this frame.
     */
    private Frame(AMemoryStatisticBuilder<?> builder) {
      this.builder = builder;
    }
  }

  /**
   * The collector deciding, for each component being entered, whether it has already been visited
   * and thus should be left out of the trees already built.
   */
  private final IInternalMemoryMonitored.IMemoryCollector collector;

  /** The statistics builders of the components currently being visited. */
  private final Deque<Frame> stack = new ArrayDeque<>();

  /**
   * The built statistics of the store, or {@code null} when not yet built. Set directly when a
   * statistics is {@linkplain #adopt adopted} without any surrounding components (no component is
   * currently being visited).
   */
  private @Nullable AMemoryStatistic result;

  /**
   * Builds a visitor backed by {@link IInternalMemoryMonitored.IMemoryCollector#deduplicateBlocks()}.
   */
  public TreeBuildingMemoryStatisticsVisitor() {
    // Deduplicates blocks within this visitor only, through the collector it creates.
    this(IInternalMemoryMonitored.IMemoryCollector.deduplicateBlocks());
  }

  /**
   * This visitor builds the tree structure the {@code *LastChild} mutators act on, so the traversal
   * must not skip them.
   *
   * @return {@code true} unconditionally
   */
  @Override
  public boolean needsStructure() {
    // Returning false would let the traversal skip the calls that name and annotate children,
    // leaving the built tree incomplete.
    return true;
  }

  @Override
  public boolean enterComponent(MemoryStatisticKind kind, long id) {
    // A frame is pushed only when the visit is accepted. The traversal must therefore call
    // exitComponent only for components whose enterComponent returned true, or the stack becomes
    // unbalanced.
    if (collector.canVisit(kind, id)) {
      stack.push(new Frame(newBuilder(kind)));
      return true;
    }
    // A declined component must not be reachable by the *LastChild mutators, which would otherwise
    // act on the previously adopted sibling.
    Frame current = current();
    // At root level there is no frame to clear, and result keeps any subtree adopted earlier.
    if (current != null) {
      current.lastChild = null;
    }
    return false;
  }

  /**
   * CHUNK and BLOCK share one builder, as do DEFAULT and STORE. The switch has no default branch,
   * so a new enum constant makes it fail to compile until it is mapped.
   */
  private static AMemoryStatisticBuilder<?> newBuilder(MemoryStatisticKind kind) {
    return switch (kind) {
      case CHUNK_SET -> new ChunkSetStatistic.Builder();
      case CHUNK, BLOCK -> new ChunkStatistic.Builder();
      case REFERENCE -> new ReferenceStatistic.Builder();
      case INDEX -> new IndexStatistic.Builder();
      case DICTIONARY -> new DictionaryStatistic.Builder();
      case DEFAULT, STORE -> new DefaultMemoryStatistic.Builder();
    };
  }

  /**
   * The frame of the component currently being visited, or {@code null} when the current traversal
   * is outside of any component (meaning the statistics tree is the root itself).
   *
   * @return The frame of the component currently being visited, or {@code null} when the current
   *     traversal is outside of any component (meaning the statistics tree is the root itself).
   */
  private Frame current() {
    // peek returns null on an empty deque instead of throwing. Callers that write to the builder,
    // such as recordMemoryFootPrint and name, therefore fail with a NullPointerException outside
    // any component.
    return stack.peek();
  }

  @Override
  public void exitComponent() {
    // Throws if no component is open. The built statistic is adopted into the parent frame, or
    // becomes the result at root level.
    Frame frame = stack.pop();
    adopt(frame.builder.build());
  }

  @Override
  public void recordMemoryFootPrint(long shallowOnHeap, long shallowOffHeap) {
    // The builder takes off-heap first, then on-heap, which is the reverse of this method's
    // parameter order.
    current().builder.withMemoryFootPrint(shallowOffHeap, shallowOnHeap);
  }

  @Override
  public void name(String name) {
    current().builder.withName(name);
  }

  @Override
  public void creatorClasses(Class<?>... creatorClasses) {
    current().builder.withCreatorClasses(creatorClasses);
  }

  @Override
  public void attribute(String name, int value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, long value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, double value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, float value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, boolean value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, String value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, int... value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, long... value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, double... value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, float... value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, boolean... value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void attribute(String name, String... value) {
    current().builder.withAttribute(name, value);
  }

  @Override
  public void renameLastChild(String name) {
    // Does nothing when there is no last child, including right after a declined component.
    final AMemoryStatistic lastChild = lastChild();
    if (lastChild == null) {
      return;
    }
    lastChild.setName(name);
  }

  @Override
  public void annotateLastChild(String attributeName, IStatisticAttribute value) {
    // Writes into the live attribute map of the already built child. A later call with the same
    // attribute name overwrites the earlier value.
    final AMemoryStatistic lastChild = lastChild();
    if (lastChild == null) {
      return;
    }
    lastChild.getAttributes().put(attributeName, value);
  }

  @Override
  public @Nullable IStatisticAttribute getLastChildAttribute(String attributeName) {
    // Returns null both when there is no last child and when the attribute is absent; callers
    // cannot tell these cases apart.
    final AMemoryStatistic lastChild = lastChild();
    if (lastChild == null) {
      return null;
    }
    return lastChild.getAttributes().get(attributeName);
  }

  @Override
  public void enrichLastChildChildren(
      String sourceAttribute,
      String targetAttribute,
      UnaryOperator<IStatisticAttribute> valueFactory) {
    final AMemoryStatistic lastChild = lastChild();
    if (lastChild == null) {
      return;
    }
    // Enrich every child of the last child that holds the source attribute.
    for (AMemoryStatistic grandChild : lastChild.getChildren()) {
      final IStatisticAttribute sourceValue = grandChild.getAttributes().get(sourceAttribute);
      if (sourceValue != null) {
        final IStatisticAttribute enrichedValue = valueFactory.apply(sourceValue);
        grandChild.getAttributes().put(targetAttribute, enrichedValue);
      }
    }
  }

  /**
   * The most recently adopted child of the component currently being visited, or of the root when
   * outside of any component; {@code null} if the frame's most recent adoption was discarded or
   * nothing is adopted yet.
   *
   * @return The most recently adopted child of the component currently being visited, or of the
   *     root when outside of any component; {@code null} if no child has been adopted.
   */
  private @Nullable AMemoryStatistic lastChild() {
    // Outside any component, the root result stands in as the last child, so the mutators can act
    // on the final tree.
    Frame current = current();
    return current == null ? result : current.lastChild;
  }

  @Override
  public void adopt(AMemoryStatistic subtree) {
    // At root level each adoption replaces the previous result. Only the last top-level subtree
    // survives.
    Frame parent = current();
    if (parent == null) {
      result = subtree;
    } else {
      parent.builder.withChild(subtree);
      parent.lastChild = subtree;
    }
  }

  /**
   * Returns the fully built statistics tree.
   *
   * @return the fully built statistics tree
   * @throws IllegalStateException if the traversal is still in progress (an opened component was
   *     never closed)
   */
  public AMemoryStatistic result() {
    // A null result means nothing was ever closed at root level. A non-empty stack means a
    // component is still open.
    if (result == null || !stack.isEmpty()) {
      throw new IllegalStateException(
          "Traversal did not close all components (unbalanced enterComponent/exitComponent calls)");
    }
    return result;
  }
}
