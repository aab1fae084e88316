package com.ixdaro.web.spring.internal.security;

import com.ixdaro.web.spring.api.security.IAtotiServerFilters;

import jakarta.servlet.Filter;

/**
 * Holds the springFilters configured by Atoti Server to secure web requests.
 *
 * @see IAtotiServerFilters
 */
public record AtotiServerFilters(Filter jwtFilter, Filter contextValueFilter)
    implements IAtotiServerFilters {
  /**
   * The record components are exposed under the getter names that IAtotiServerFilters declares.
   */
  @Override
  public Filter getJwtFilter() {
    return jwtFilter;
  }

  @Override
  public Filter getContextValueFilter() {
    return contextValueFilter;
  }
}
