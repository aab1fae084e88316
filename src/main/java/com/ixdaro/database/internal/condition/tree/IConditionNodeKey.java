package com.ixdaro.database.internal.condition.tree;

/**
 * Marker interface for keys identifying a {@link ConditionNode}. These keys will be used to compare
 * the conditions.
 *
 */
public interface IConditionNodeKey {}
