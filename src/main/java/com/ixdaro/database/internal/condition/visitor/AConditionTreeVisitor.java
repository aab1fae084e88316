package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.tech.core.internal.graph.impl.ITreeVisitor;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;

import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Abstract class for writing Visitors on the Conditions tree. The subclasses must implement {@link
 * AConditionTreeVisitor#visitAndGetNewNode(ConditionNode, ConditionTree)} in order to specify the
 * behaviour once a node is visited. This implementation has the advantage of making the creation of
 * new nodes easier than {@link ITreeVisitor#visit(Object)} as it allows to give the new node to
 * modify the tree.
 */
public abstract class AConditionTreeVisitor implements ITreeVisitor<ConditionNode, ConditionTree> {
  /**
   * Only FINER timing messages are written here, built lazily by a supplier so the string is not
   * built when the level is off.
   */
  private static final Logger LOGGER = DatabaseLoggerConstants.CONDITION_OPTIMIZATION_LOGGER;

  protected enum GraphVisitType {
    DFS {
      @Override
      void visitTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
        UndirectedTreeUtils.walkDfs(tree, treeVisitor);
      }
    },
    BFS {
      @Override
      void visitTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
        UndirectedTreeUtils.walkBfs(tree, treeVisitor);
      }
    },
    FROM_LEAVES {
      @Override
      void visitTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
        UndirectedTreeUtils.walkPostorderDfs(tree, treeVisitor);
      }
    },
    ;

    abstract void visitTree(ConditionTree tree, AConditionTreeVisitor treeVisitor);
  }

  protected enum TransformationMode {
    IN_ONE_VISIT {
      @Override
      void transformTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
        // A single walk: replacements are applied during the walk, so later visits see the edited
        // tree.
        treeVisitor.editedTree = false;
        treeVisitor.graphVisitType.visitTree(tree, treeVisitor);
      }

      @Override
      boolean visitNode(ConditionNode node, ConditionTree tree, AConditionTreeVisitor treeVisitor) {
        ConditionNode newNode = treeVisitor.visitAndGetNewNode(node, tree);
        if (newNode != null) {
          // A null result means no change; anything else replaces the visited node in place.
          tree.replaceNode(node, newNode);
          treeVisitor.editedTree = true;
        }
        // Returning true keeps walking even after a replacement, which suits post-order visits
        // that have already handled the subtrees.
        return true;
      }
    },
    RESTART_ON_NODE_MODIFICATION {
      @Override
      void transformTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
        // Walks repeat until a full pass makes no edit; the flag is reset first so only this
        // pass's edits count.
        do {
          treeVisitor.editedTree = false;
          treeVisitor.graphVisitType.visitTree(tree, treeVisitor);
        } while (treeVisitor.isEditedTree());
      }

      @Override
      boolean visitNode(ConditionNode node, ConditionTree tree, AConditionTreeVisitor treeVisitor) {
        ConditionNode newNode = treeVisitor.visitAndGetNewNode(node, tree);
        if (newNode != null) {
          tree.replaceNode(node, newNode);
          treeVisitor.editedTree = true;
          // Interrupt walking down the tree as the tree is not consistent anymore with the old nodes
          return false;
        }
        return true;
      }
    },

    ;

    abstract void transformTree(ConditionTree tree, AConditionTreeVisitor treeVisitor);

    abstract boolean visitNode(
        ConditionNode node, ConditionTree tree, AConditionTreeVisitor treeVisitor);
  }

  /**
   * Starts true so isEditedTree reports an edit before any rewrite has run.
   */
  @Getter private boolean editedTree = true;
  protected GraphVisitType graphVisitType;
  protected TransformationMode transformationMode;

  /** {@inheritDoc} */
  @SuppressWarnings("PMD.AccessorMethodGeneration")
  @Override
  public ConditionTree createContext(Object... args) {
    // As the context is the ConditionTree object already assigned, we can cast the argument to get
    // it.
    // See UndirectedTreeUtils.walkDfs(ITree, ITreeVisitor, Object...);
    return (ConditionTree) args[0];
  }

  /** {@inheritDoc} */
  @Override
  public boolean visit(ConditionNode conditionNode, ConditionTree condition) {
    return transformationMode.visitNode(conditionNode, condition, this);
  }

  /**
   * Returns the replacement node, or null to keep the visited node unchanged.
   */
  protected abstract ConditionNode visitAndGetNewNode(
      ConditionNode conditionNode, ConditionTree condition);

  /**
   * Runs the transformation chosen by the subclass's mode and visit type, then logs the elapsed
   * milliseconds.
   */
  public void rewrite(ConditionTree tree) {
    long before = System.nanoTime();
    transformationMode.transformTree(tree, this);
    LOGGER.log(
        Level.FINER,
        () ->
            "Rewriting condition with "
                + this.getClass().getSimpleName()
                + " took "
                + Duration.ofNanos(System.nanoTime() - before).toMillis()
                + " ms.");
  }
}
