package com.ixdaro.web.spring.api.config;

import com.ixdaro.web.spring.api.jwt.IJwtService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A configuration to enable the API related with JWT.
 *
 */
@Configuration
public interface IJwtConfig {

	/**
	 * Each configuration implementing this interface must supply the single service that issues
	 * tokens.
	 */
	@Bean
	IJwtService jwtService();
}
