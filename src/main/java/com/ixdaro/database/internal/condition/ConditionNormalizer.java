package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.visitor.AndConstantLeafNodeNormalizer;
import com.ixdaro.database.internal.condition.visitor.AndDynamicLeafNodeNormalizer;
import com.ixdaro.database.internal.condition.visitor.AndOrderVisitor;
import com.ixdaro.database.internal.condition.visitor.BooleanLeavesNormalizer;
import com.ixdaro.database.internal.condition.visitor.ComplementLawNormalizer;
import com.ixdaro.database.internal.condition.visitor.FactorizationNormalizer;
import com.ixdaro.database.internal.condition.visitor.IdentityNormalizer;
import com.ixdaro.database.internal.condition.visitor.LogicalNodeFlattener;
import com.ixdaro.database.internal.condition.visitor.NotNodeNormalizer;
import com.ixdaro.database.internal.condition.visitor.OrToInNormalizer;
import com.ixdaro.database.internal.condition.visitor.TypeAlignmentVisitor;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for manipulating an ICondition in order to have a normal form.
 *
 */
public final class ConditionNormalizer {

  /**
   * Both messages below are built lazily, so printing the tree costs nothing unless FINE or FINEST
   * is on.
   */
  private static final Logger LOGGER = DatabaseLoggerConstants.CONDITION_OPTIMIZATION_LOGGER;

  /**
   * <p>
   * Uniformize the matching conditions by :
   * </p>
   * <ul>
   * <li>Converting conditions on fields to match underlying storage field data types</li>
   * <li>Normalizing the resulting condition tree when its root is not a leaf</li>
   * </ul>
   *
   * @see TypeAlignmentVisitor
   * @param condition to normalize
   * @return the manipulated condition
   */
  public ICondition normalizeCondition(final ICondition condition, final IDatabaseSchema schema, final String baseTableName) {
    final ConditionTree conditionTree = ConditionTreeUtils.createConditionTree(condition);

    // Types are aligned before the leaf check, so even a single-leaf condition gets cast to the
    // storage types.
    new TypeAlignmentVisitor(schema, baseTableName).rewrite(conditionTree);

    if (conditionTree.getRoot() instanceof ALeafNode) {
      // Most optimizations involve at least two leaf nodes.
      // Early return here if we're in the simple condition case.
      return ConditionTreeUtils.mapTreeToCondition(conditionTree);
    }

    // This path never passes cardinalities, so the AND reordering gets no estimates here.
    normalizeCondition(conditionTree, null);
    return ConditionTreeUtils.mapTreeToCondition(conditionTree);
  }

  private void normalizeCondition(
          final ConditionTree conditionTree,
          @Nullable final ToIntFunction<FieldPath> fieldCardinalityProviders
  ) {

    LOGGER.log(Level.FINEST, () -> "Condition tree before normalization:" + System.lineSeparator() + conditionTree);

    final long timeBeforeNormalization = System.nanoTime();

    // The order matters: the complement and NOT passes run first, so later passes can flatten and
    // factor the resulting AND/OR nodes.
    new ComplementLawNormalizer().rewrite(conditionTree);
    new NotNodeNormalizer().rewrite(conditionTree);
    // Flattening comes before factorization and OR-to-IN, which need all siblings on one level to
    // find shared terms.
    new LogicalNodeFlattener().rewrite(conditionTree);
    new FactorizationNormalizer().rewrite(conditionTree);
    new OrToInNormalizer().rewrite(conditionTree);
    // Constant and equality/IN leaves are merged once their OR-to-IN rewrites have produced IN
    // leaves.
    new AndConstantLeafNodeNormalizer().rewrite(conditionTree);
    new AndDynamicLeafNodeNormalizer(LeafOperation.EQUAL).rewrite(conditionTree);
    new AndDynamicLeafNodeNormalizer(LeafOperation.IN).rewrite(conditionTree);
    // The boolean and identity passes come after merging, which can leave TRUE or FALSE leaves to
    // simplify.
    new BooleanLeavesNormalizer().rewrite(conditionTree);
    new IdentityNormalizer().rewrite(conditionTree);
    // Reordering runs last, so no later pass can undo the AND order; a null provider means no
    // estimates.
    new AndOrderVisitor(fieldCardinalityProviders).rewrite(conditionTree);

    // The time is measured in nanoseconds and shown truncated to whole milliseconds, so quick runs
    // print 0 ms.
    LOGGER.log(Level.FINE, () -> "Condition normalization took " + Duration.ofNanos(System.nanoTime() - timeBeforeNormalization).toMillis() + " ms.");
    LOGGER.log(Level.FINEST, () -> "Condition tree after normalization:" + System.lineSeparator() + conditionTree);
  }

  /**
   * Normalize the condition without applying type casting. The idea is the have the same "primitive" normalization
   * than {@link #normalizeCondition(ICondition, IDatabaseSchema, String)} (a.k.a. normal forms, AND reordering,
   * flattening) but without performing any casting. It is intended to be used when the schema is not available.
   *
   * @param condition to normalize
   * @param fieldCardinalityProviders A function that return, for each field path in the schema, an estimate of its number of distinct values.
   * @return the manipulated condition
   */
  public ICondition normalizeConditionWithoutTypeCasting(final ICondition condition, @Nullable final ToIntFunction<FieldPath> fieldCardinalityProviders) {
    final ConditionTree conditionTree = ConditionTreeUtils.createConditionTree(condition);
    // Unlike the schema path, no type alignment runs here, so the leaves keep the types they were
    // written with.
    if (conditionTree.getRoot() instanceof ALeafNode) {
      // Most optimizations involve at least two leaf nodes.
      // Early return here if we're in the simple condition case.
      return ConditionTreeUtils.mapTreeToCondition(conditionTree);
    }
    normalizeCondition(conditionTree, fieldCardinalityProviders);
    return ConditionTreeUtils.mapTreeToCondition(conditionTree);
  }
}
