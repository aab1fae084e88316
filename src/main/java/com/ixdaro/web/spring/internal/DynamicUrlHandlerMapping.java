package com.ixdaro.web.spring.internal;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.server.RequestPath;
import org.springframework.web.servlet.handler.AbstractUrlHandlerMapping;

/**
 * URL handler mapping whose handlers are registered and unregistered at runtime, through
 * {@link #registerHandler(String, Object)} and {@link #unregisterHandler(String)}.
 *
 * <p>It can also match a path with a trailing slash to the handler of the same path without it
 * ({@link #setUseTrailingSlashMatch(boolean)}), which Spring's own handler mappings no longer do.
 */
public class DynamicUrlHandlerMapping extends AbstractUrlHandlerMapping {

	/** Whether "/x/" is matched by the handler of "/x". */
	private boolean useTrailingSlashMatch = false;

	/**
	 * Sets whether a path with a trailing slash is matched by the handler of the same path without
	 * it, when no handler matches the path itself.
	 *
	 * @param useTrailingSlashMatch {@code true} to match trailing slashes
	 */
	public void setUseTrailingSlashMatch(final boolean useTrailingSlashMatch) {
		this.useTrailingSlashMatch = useTrailingSlashMatch;
	}

	@Override
	protected Object lookupHandler(
			final RequestPath path,
			final String lookupPath,
			final HttpServletRequest request) throws Exception {
		final Object handler = super.lookupHandler(path, lookupPath, request);
		// The retry runs only when nothing matched, so a handler registered for "/x/" itself still
		// wins. Both the lookup path and the full path must end in "/", since one character is cut
		// from each; "/ctx/x/" with context "/ctx" is retried as "/ctx/x".
		if (handler == null && hasTrailingSlash(lookupPath) && path.value().endsWith("/")) {
			return super.lookupHandler(
					RequestPath.parse(withoutTrailingSlash(path.value()), path.contextPath().value()),
					withoutTrailingSlash(lookupPath),
					request);
		}
		return handler;
	}

	/**
	 * The String-based lookup gets the same fallback, so both lookup styles agree.
	 */
	@Override
	protected Object lookupHandler(final String lookupPath, final HttpServletRequest request) throws Exception {
		final Object handler = super.lookupHandler(lookupPath, request);
		if (handler == null && hasTrailingSlash(lookupPath)) {
			return super.lookupHandler(withoutTrailingSlash(lookupPath), request);
		}
		return handler;
	}

	private boolean hasTrailingSlash(final String lookupPath) {
		// The length check keeps the root "/" from being cut down to an empty path.
		return this.useTrailingSlashMatch && lookupPath.length() > 1 && lookupPath.endsWith("/");
	}

	private static String withoutTrailingSlash(final String lookupPath) {
		// Removes exactly one character, so "/x//" becomes "/x/", not "/x".
		return lookupPath.substring(0, lookupPath.length() - 1);
	}
}
