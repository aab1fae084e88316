/*
 * Prints a planning graph as an indented tree on standard output, going depth-first from each root
 * down through its children. The indentation prefixes are cached once and shared across all roots.
 * The visited set is new for each root, so a node reached from two roots is printed in full under
 * both, while a repeat within one root's tree is printed as "previously seen" with nothing below
 * it.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraph;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

/**
 * Class able to print a {@link PlanningGraph} in a text form.
 *
 * <p>Run {@link #print()} to have the output in stdout.
 */
public class PlanningGraphPrinter {

  protected final PlanningGraph graph;

  public PlanningGraphPrinter(final PlanningGraph graph) {
    this.graph = graph;
  }

  public void print() {
    final TIntObjectMap<String> prefixes = new TIntObjectHashMap<>();
    // Uses two spaces per depth level, built the first time that depth is asked for and then
    // reused; depth 3 gives six spaces.
    final IntFunction<String> getIndentationPrefix =
        (depth) -> {
          String prefix = prefixes.get(depth);
          if (prefix == null) {
            final StringBuilder b = new StringBuilder();
            IntStream.range(0, depth).forEach(i -> b.append("  "));
            prefix = b.toString();
            prefixes.put(depth, prefix);
          }

          return prefix;
        };

    for (final ADependencyNode root : this.graph.getRoots()) {
      printNode(root, new HashSet<>(), 0, getIndentationPrefix);
    }
  }

  protected void printNode(
      final ADependencyNode node,
      final Set<Integer> nodesAlreadyVisited,
      final int depth,
      final IntFunction<String> getIndentationPrefix) {
    final int nIdx = node.getNodeIdentifier();

    // Set.add returns false for an identifier already printed under this root, which stops the
    // recursion there.
    if (!nodesAlreadyVisited.add(nIdx)) {
      System.out.printf(
          "%s(%3d) previously seen%n", getIndentationPrefix.apply(depth), Integer.valueOf(nIdx));
      return;
    }

    // Print the node on one line
    if (depth == 0) {
      // Roots print only their identifier, not their toString.
      System.out.printf("Root(%3d)%n", Integer.valueOf(nIdx));
    } else {
      System.out.printf(
          "%s(%3d) %s%n",
          getIndentationPrefix.apply(depth), Integer.valueOf(nIdx), node.toString());
    }

    for (final ADependencyNode child : node.getChildren()) {
      printNode(child, nodesAlreadyVisited, depth + 1, getIndentationPrefix);
    }
  }
}
