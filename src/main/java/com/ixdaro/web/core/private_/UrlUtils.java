/*
 * Joins URL parts with '/' and normalizes the result. null becomes "/". A path without http,
 * https, ws or wss gets a leading slash. Repeated slashes are collapsed except right after the
 * protocol, and one trailing slash is added or removed as requested.
 */
package com.ixdaro.web.core.private_;

import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for url management
 */
public class UrlUtils {

	/** URL parts separator */
	private static final char SEPARATOR = '/';

	/**
	 * Private constructor
	 */
	private UrlUtils() {
		// nothing to do
	}

	/** Matches repeated slashes, except the ones following a protocol. */
	private static final Pattern SLASH_PATTERN = Pattern.compile("(?<!(http|ws)s?:)//+");
	/**
	 * At least one character must follow the colon, so a bare "http:" is treated as having no
	 * protocol.
	 */
	private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^((http|ws)s?):.+");
	private static final String ROOT = "/";

	public static String url(String... parts) {
		return url(false, parts);
	}

	/**
	 * The varargs array is cast to Object[] so it is passed as the array of items to join.
	 */
	public static String url(boolean withTrailingSlash, String... parts) {
		final var url = ArrayUtil.join(String.valueOf(SEPARATOR), (Object[]) parts)
				.toString();
		return normalizeUrl(url, withTrailingSlash);
	}

	public static String normalizeUrl(String url, boolean withTrailingSlash) {
		var normalizedUrl = url;
		if (normalizedUrl == null) {
			return ROOT;
		}
		// For "a//b/", the missing protocol and leading slash give "/a//b/".
		if (getProtocol(normalizedUrl) == null && !normalizedUrl.startsWith(ROOT)) {
			normalizedUrl = ROOT + normalizedUrl;
		}
		if (normalizedUrl.contains("//")) {
			normalizedUrl = SLASH_PATTERN.matcher(normalizedUrl).replaceAll(ROOT);
		}

		// The root "/" alone is skipped here, so it is never stripped down to an empty string.
		if (normalizedUrl.length() > ROOT.length()) {
			if (withTrailingSlash && normalizedUrl.charAt(normalizedUrl.length() - 1) != SEPARATOR) {
				normalizedUrl = normalizedUrl + ROOT;
			} else if (!withTrailingSlash && normalizedUrl.charAt(normalizedUrl.length() - 1) == SEPARATOR) {
				normalizedUrl = normalizedUrl.substring(0, normalizedUrl.length() - 1);
			}
		}
		return normalizedUrl;
	}

	private static String getProtocol(String url) {
		final Matcher matcher = PROTOCOL_PATTERN.matcher(url);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return null;
	}
}
