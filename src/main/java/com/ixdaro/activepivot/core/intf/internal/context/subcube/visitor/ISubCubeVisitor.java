package com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor;

import com.ixdaro.tech.core.internal.function.Option;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Interface for the visitor pattern to process generic {@link ISubCubeFilter leaves filters} representation.
 *
 * The visitor returns a visited object.
 */
public interface ISubCubeVisitor<T> {

  /** @return The visited object for a {@link ISubCubeFilter#alwaysFalse() nothing} filter. */
  T alwaysFalse();

  /** @return The visited object for a {@link ISubCubeFilter#alwaysTrue() everything} filter */
  T alwaysTrue();

  /**
   * @param mappingCoord The {@link MappingCoord} pointing to the field in the underlying fact mapping
   * @param value The value of the {@link ComparisonFilter#EQUAL} comparison
   *
   * @return The visited object for an {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.comparison.ComparisonFilter.ComparisonOperator#EQUALS equals} filter
   */
  T equals(int mappingCoord, Object value);

  /**
   * @param mappingCoord The {@link MappingCoord} pointing to the field in the underlying fact mapping
   * @param values The list of values formerly represented by leaves sharing the same intent and comparing circumstances (like a set)
   *
   * @return The visited object for a {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.comparison.ComparisonFilter.ComparisonOperator#IN set} filter
   */
  T in(int mappingCoord, Iterator<?> values);

  /**
   * @param mappingCoord The {@link MappingCoord} pointing to the field in the underlying fact mapping
   * @param pattern The pattern formerly represented by a {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.comparison.ComparisonFilter.ComparisonOperator#LIKE like} leaf
   *
   * @return The visited object for a {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.comparison.ComparisonFilter.ComparisonOperator#LIKE like} filter
   */
  T like(int mappingCoord, Pattern pattern);

  /**
   * Handles a SubCubeFilter that is matching MDX 'IS IN (...)' or  'IS NOT IN (...)' syntax.
   *
   * Default behavior is returning {@link Option#empty() Option.empty()}.
   *
   * @param mappingCoord The {@link MappingCoord} pointing to the field in the underlying fact mapping
   * @param values The user-specified values to match
   *
   * @return The visited object for a {@link ComparisonOperator#IS_IN_STR IS IN/NOT IN} filter.
   */
  default Option<T> isInStr(int mappingCoord, Collection<String> values) {
    // Visitors that cannot express an IS IN/NOT IN string match keep this default, so an empty
    // Option signals to the caller that this visitor does not handle the filter, rather than
    // producing a result.
    return Option.empty();
  }

  /**
   * @param mappingCoord The {@link MappingCoord} pointing to the field in the underlying fact mapping
   * @param value The value upper which values are selected
   *
   * @return The visited object for a {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.comparison.ComparisonFilter.ComparisonOperator#GREATER strict greater comparison} filter
   */
  T greater(int mappingCoord, Object value);

  /**
   * @param mappingCoord The {@link MappingCoord} pointing to the field in the underlying fact mapping
   * @param value The value upper or equal to which values are selected
   *
   * @return The visited object for a {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.comparison.ComparisonFilter.ComparisonOperator#GREATER_OR_EQUAL non-strict greater comparison} filter
   */
  T greaterOrEqual(int mappingCoord, Object value);

  /**
   * @param mappingCoord The {@link MappingCoord} pointing to the field in the underlying fact mapping
   * @param value The value under which values are selected
   *
   * @return The visited object for a {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.comparison.ComparisonFilter.ComparisonOperator#LESS strict less comparison} filter
   */
  T less(int mappingCoord, Object value);

  /**
   * @param mappingCoord The {@link MappingCoord} pointing to the field in the underlying fact mapping
   * @param value The value under or equal to which values are selected
   *
   * @return The visited object for a {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.comparison.ComparisonFilter.ComparisonOperator#LESS_OR_EQUAL non-strict less comparison} filter
   */
  T lessOrEqual(int mappingCoord, Object value);

  /**
   * @param filter1 The first boolean sub-filter to 'AND'
   * @param filter2 The second boolean sub-filter to 'AND'
   *
   * @return The visited object for a 'and' {@link BooleanFilter} with two {@link BooleanFilter#getFilters() filters}
   */
  T and(T filter1, T filter2);

  /**
   * @param filters The list of sub-filters to 'AND'
   * @return The visited object for a 'and' {@link BooleanFilter} with at least two {@link BooleanFilter#getFilters() filters}
   */
  T and(List<T> filters);

  /**
   * @param filter1 The first boolean sub-filter to 'OR'
   * @param filter2 The second boolean sub-filter to 'OR'
   *
   * @return The visited object for a 'or' {@link BooleanFilter} with two {@link BooleanFilter#getFilters() filters}
   */
  T or(T filter1, T filter2);

  /**
   * @param filters The list of sub-filters to 'OR'
   * @return The visited object for a 'or' {@link BooleanFilter} with at least two {@link BooleanFilter#getFilters() filters}
   */
  T or(List<T> filters);

  /**
   * @param filter The boolean sub-filter to negate
   *
   * @return The visited object for a 'not' {@link BooleanFilter} with a {@link BooleanFilter#getFilter() filter}
   */
  T not(T filter);

  /**
   * @return Whether hierarchy levels analysis should be skipped during the intersection. Default value is {@code true}.
   */
  default boolean shouldIgnoreAnalysisLevels() {
    // Defaulting to true means level analysis is skipped unless a visitor overrides this, so an
    // implementation that depends on hierarchy levels during the intersection must return false
    // explicitly.
    return true;
  }

  /**
   * Overloadable hook called when the visitor is completed.
   *
   * Returns the result unchanged by default.
   *
   * @param result The result of the visiting process
   * @return The visitor-specific completed result
   */
  default T complete(final T result) {
    // The result passes through untouched here, so visitors that build state while visiting and
    // need a final step (wrapping or simplifying the combined filter) must override this to apply
    // it.
    return result;
  }
}
