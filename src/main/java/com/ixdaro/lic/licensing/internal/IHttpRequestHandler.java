package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.util.IPair;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Abstraction of an HTTP client with the possibility to create mocks.
 */
interface IHttpRequestHandler {

	/**
	 * Performs an HTTP request with the given parameters.
	 *
	 * @param url The URL.
	 * @param method The method to use. Can be {@code null} for {@code GET}.
	 * @param headers The headers to add.
	 * @param content The content of the request.
	 * @param timeout Timeout in milliseconds.
	 * @return The resulting bytes.
	 * @throws IOException In case of unexpected exception during the HTTP request.
	 * @throws RecoverableLicensingException In case of HTTP error.
	 */
	byte[] httpRequestSync(
			String url,
			@Nullable String method,
			Collection<IPair<String, String>> headers,
			@Nullable IPair<String, OutputStreamConsumer> content,
			int timeout) throws IOException, RecoverableLicensingException;

	/**
	 * @apiNote Functional interface.
	 */
	interface OutputStreamConsumer {
		/**
		 * @param os The {@link OutputStream} into which the content is written.
		 * @throws IOException If we couldn't write the content.
		 */
		void process(OutputStream os) throws IOException;
	}
}
