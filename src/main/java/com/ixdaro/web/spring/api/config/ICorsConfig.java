package com.ixdaro.web.spring.api.config;

import jakarta.annotation.Nullable;

import java.util.Collection;

/**
 * Cross-origin (CORS) settings of the server, read from the application context by the services
 * that accept cross-origin calls, such as the websocket services.
 */
public interface ICorsConfig {

	/**
	 * @return the origins allowed to call the server: {@code null} to leave them unset, an empty
	 *     collection to allow every origin
	 */
	@Nullable
	Collection<String> getAllowedOrigins();
}
