/*
 * Sends one blocking HTTP request through java.net.http and returns the response body only when
 * the status is 200. The public method delegates to a static implementation that builds the
 * request. A null method means GET with no content; otherwise the method name is upper-cased, and
 * any content is first written fully into memory and sent with its Content-Type header. Each call
 * builds a fresh HttpClient, using the same millisecond timeout for connecting and for the whole
 * request, and closes it afterwards if it is AutoCloseable.
 */
package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.util.ClassUtil;

import jakarta.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collection;

/**
 * Implementation of {@link IHttpRequestHandler} through {@link HttpClient}.
 */
final class HttpRequestHandler implements IHttpRequestHandler {
	static final HttpRequestHandler INSTANCE = new HttpRequestHandler();

	private HttpRequestHandler() {}

	@Override
	public byte[] httpRequestSync(
			String url,
			@Nullable String method,
			Collection<IPair<String, String>> headers,
			@Nullable IPair<String, OutputStreamConsumer> content,
			int timeout) throws IOException, RecoverableLicensingException {
		return httpRequestSyncImpl(url, method, headers, content, timeout);
	}

	private static byte[] httpRequestSyncImpl(
			String url,
			@Nullable String method,
			Collection<IPair<String, String>> headers,
			@Nullable IPair<String, OutputStreamConsumer> content,
			int timeout) throws IOException, RecoverableLicensingException {
		final URI uri = URI.create(url);
		
		// The timeout is in milliseconds, so 5000 gives five seconds, both for connecting and for
		// waiting on the response.
		final Duration timeout_ = Duration.ofMillis(timeout);
		final HttpRequest.Builder builder = HttpRequest.newBuilder()
				.uri(uri)
				.timeout(timeout_);

		for (final IPair<String, String> header : headers) {
			builder.header(header.getLeft(), header.getRight());
		}

		final HttpRequest request;
		if (method == null) {
			// GET.

			if (content != null) {
				// A null method means GET, and a GET carries no body, so content is rejected
				// before anything is sent.
				throw new IllegalArgumentException("There should be no content with GET method.");
			}

			request = builder
					.GET()
					.build();
		} else if (content == null) {
			// No body.

			request = builder
					.method(method.toUpperCase(), HttpRequest.BodyPublishers.noBody())
					.build();
		} else {
			// Body.

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The consumer fills the buffer before the request is built, so an IOException it
			// throws propagates without any network traffic.
			content.getRight().process(baos);
			final byte[] body = baos.toByteArray();

			request = builder
					.header("Content-Type", content.getLeft())
					.method(method.toUpperCase(), HttpRequest.BodyPublishers.ofByteArray(body))
					.build();
		}
		
		HttpClient httpClient = null;
		final HttpResponse<byte[]> response;
		try {
			httpClient = HttpClient.newBuilder()
					.connectTimeout(timeout_)
					.build();
			response = httpClient.send(
					request,
					HttpResponse.BodyHandlers.ofByteArray());
		} catch (final InterruptedException e) {
			// This restores the interrupt flag for callers, and wrapping the exception keeps to
			// the declared IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted during HTTP request.", e);
		} finally {
			// This runs even when building or sending fails, in which case httpClient may still be
			// null.
			ClassUtil.closeIfAutoCloseable(httpClient);
		}

		if (response.statusCode() == 200) {
			return response.body();
		} else {
			// Any other status, including other 2xx codes such as 204, is reported as a
			// recoverable error.
			throw new RecoverableLicensingException("Http request failed with HTTP code: " + response.statusCode() + ".");
		}
	}
}
