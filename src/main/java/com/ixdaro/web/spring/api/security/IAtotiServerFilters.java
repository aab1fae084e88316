package com.ixdaro.web.spring.api.security;

import jakarta.servlet.Filter;

/**
 * The filters added to the {@link org.springframework.security.config.annotation.web.builders.HttpSecurity}
 * by the security DSLs.
 */
public interface IAtotiServerFilters {

	/**
	 * @return the JWT filter.
	 */
	Filter getJwtFilter();

	/**
	 * @return the context value filter.
	 */
	Filter getContextValueFilter();
}
