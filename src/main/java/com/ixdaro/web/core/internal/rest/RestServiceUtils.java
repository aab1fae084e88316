package com.ixdaro.web.core.internal.rest;

import com.ixdaro.tech.core.api.exceptions.service.ServiceException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.web.core.api.websocket.JsonError;

import org.springframework.web.reactive.function.client.ExchangeFilterFunction;

import reactor.core.publisher.Mono;

/**
 * Some utils for parsing rest query parameters.
 */
public class RestServiceUtils {

	/** Value is whatever it is. ("ignored") */
	public static final String PARAM_IGNORED_VALUE = "ignored";

	/** The default max size for codecs. */
	public static final int DEFAULT_MAX_SIZE_CODEC = 5 * 1024 * 1024;

	private RestServiceUtils() {
		// prevents construction.
	}

	/** The max size for codecs. */
	public static final int MAX_SIZE_CODEC = PropertyRegistry.getInteger(
			IxdaRoProperty.MAX_SIZE_WEBCLIENT_CODEC,
			DEFAULT_MAX_SIZE_CODEC);

	/**
	 * Converts a string parameter to boolean
	 * @param param 'true' / 'false' / null / nothing...
	 * @return true if the parameter is null, empty or 'true' (ignoring case),
	 * false otherwise.
	 */
	public static boolean paramToBoolean(String param) {
		// A null or empty parameter counts as true; any text other than "true", in any case,
		// counts as false.
		return param == null || param.isEmpty() || Boolean.parseBoolean(param);
	}

	/** @return A filter function for web queries which will sanitize errors */
	public static ExchangeFilterFunction errorHandler() {
		// If an error body is empty, bodyToMono completes empty and the flatMap never runs, so no
		// error is raised.
		return ExchangeFilterFunction.ofResponseProcessor(clientResponse -> {
			// Error responses become a ServiceException with the HTTP code and the first chain
			// message, which is the root cause.
			if (clientResponse.statusCode().isError()) {
				return clientResponse
						.bodyToMono(JsonError.class)
						.flatMap(body -> Mono.error(
								ServiceException.create(clientResponse.statusCode().value(),
														extractMessage(body),
														null)
						));
			} else {
				return Mono.just(clientResponse);
			}
		});
	}

	private static String extractMessage(JsonError body) {
		// Check for eventual null safety
		if (body != null && body.getErrorChain() != null
				&& body.getErrorChain().length != 0
				&& body.getErrorChain()[0] != null) {
			// Index 0 is the innermost cause, given the root-first order of the chain.
			return body.getErrorChain()[0].getMessage();
		}
		return null;
	}

	/**
	 * Helper to keep our code clean while still using interface spring abstractions.
	 */
	public static <T> T useInterface(Object value) {
		// The cast is unchecked and is only checked where the result is assigned, so a wrong
		// target type fails at the caller.
		@SuppressWarnings("unchecked") var asInterface = (T) value;
		return asInterface;
	}
}
