package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;

/**
 * Double dispatch over partitioning kinds: each partitioning's accept method calls the overload
 * matching its own concrete type, so the overload is chosen at run time without instanceof chains.
 * Kinds with no dedicated overload are expected to reach visitOthers.
 */
public interface IPartitioningVisitor<T> {
    /**
     * @param partitioning the partitioning to visit
     * @return the visitor response
     */
    T visit(ConstantPartitioning partitioning);

    /**
     * @param partitioning the partitioning to visit
     * @return the visitor response
     */
    T visit(SinglePartitioning partitioning);

    /**
     * @param partitioning the partitioning to visit
     * @return the visitor response
     */
    T visit(CartesianProductPartitioning partitioning);

    /**
     * @param partitioning the partitioning to visit
     * @return the visitor response
     */
    T visit(HierarchicalPartitioning partitioning);

    /**
     * @param partitioning the partitioning to visit
     * @return the visitor response
     */
    T visit(MultipleFieldsModuloPartitioning partitioning);

    /**
     * @param partitioning the partitioning to visit
     * @return the visitor response
     */
    T visit(AdaptivePartitioning partitioning);

    /**
     * Returns the default response when another visit method is not overridden.
     *
     * @param partitioning the partitioning to visit
     * @return the default response of the visit
     */
    T visitOthers(IPartitioning partitioning);
}
