/*
 * Adds an array of int type codes for the source fields to the element contract.
 */
package com.ixdaro.tech.aggregation.internal.element;

public interface ITypedAggregatedElement extends IAggregatedElement {

  int[] getFieldTypes();
}
