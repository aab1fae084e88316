package com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor;

/**
 * Interface for the visitor pattern to process generic {@link ISubCubeFilter filters}.
 *
 * Alias of {@link ISubCubeVisitor}.
 *
 */
public interface IFilterVisitor<T> extends ISubCubeVisitor<T> {}
