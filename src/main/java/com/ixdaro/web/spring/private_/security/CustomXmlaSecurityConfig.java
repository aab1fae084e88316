package com.ixdaro.web.spring.private_.security;

import com.ixdaro.web.spring.api.security.IAtotiServerFilters;
import com.ixdaro.web.spring.api.security.dsl.AtotiServerXmlaDsl;
import com.ixdaro.web.spring.api.security.dsl.XmlaSecurityDsl;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

@Configuration
public class CustomXmlaSecurityConfig {
	@Bean
	public XmlaSecurityDsl xmlaHttpsSecurityDsl(IAtotiServerFilters filters) {
		return new AtotiServerXmlaDsl(filters) {
			@Override
			public void init(HttpSecurity http) {
				// Calling super.init first keeps the base setup and adds the HTTPS redirect on top
				// of it.
				super.init(http);
				http.redirectToHttps(Customizer.withDefaults());
			}

			@Override
			public void configure(HttpSecurity http) {
				super.configure(http);
				// The cast exposes hasRole. Spring Security adds the ROLE_ prefix, so the check
				// needs the authority ROLE_EXCEL_USER.
				http.authorizeHttpRequests(
						auth -> ((AuthorizeHttpRequestsConfigurer.AuthorizedUrl) auth.requestMatchers("/xmla/**"))
								.hasRole("EXCEL_USER"));
			}
		};
	}

	/**
	 * The audit filter is injected as a bean, not created here.
	 */
	@Bean
	public XmlaSecurityDsl xmlaFilterSecurityDsl(
			IAtotiServerFilters filters, MyAuditFilter auditFilter) {
		return new AtotiServerXmlaDsl(filters) {
			@Override
			protected void configureFilters(HttpSecurity http) {
				super.configureFilters(http);
				// Placing the filter after BasicAuthenticationFilter means it runs after basic
				// authentication has had a chance to fill the security context.
				http.addFilterAfter(auditFilter, BasicAuthenticationFilter.class);
			}
		};
	}

	@Bean
	public XmlaSecurityDsl xmlaLoginSecurityDsl(IAtotiServerFilters filters) {
		return new AtotiServerXmlaDsl(filters) {
			@Override
			protected void configureAuthentication(HttpSecurity http) {
				super.configureAuthentication(http);
				// Spring's default login page is added next to whatever authentication the base
				// class configures.
				http.formLogin(Customizer.withDefaults());
			}
		};
	}

	/**
	 * Returns a custom XMLA security DSL enabling HTTP Basic authentication and CORS, with CSRF
	 * protection disabled.
	 */
	@Bean
	public XmlaSecurityDsl xmlaSecurityDsl() {
		// Implements the interface directly, so none of the AtotiServerXmlaDsl defaults apply to
		// this bean.
		return new XmlaSecurityDsl() {
			// Left empty because all setup happens in init.
			@Override
			public void configure(HttpSecurity http) {
			}

			@Override
			public void init(HttpSecurity http) {
				http.httpBasic(Customizer.withDefaults());
				http.csrf(AbstractHttpConfigurer::disable).cors(Customizer.withDefaults());
			}
		};
	}

	/**
	 * The filter passes every request it sees on to the rest of the chain.
	 */
	record MyAuditFilter() implements Filter {

		@Override
		public void doFilter(
				ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
				throws IOException, ServletException {
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}
}
