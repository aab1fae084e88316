package com.ixdaro.web.core.internal.rest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for decoding the rest prefix.
 * <p>
 * Currently, the default rest prefix looks like this:
 * {@literal /namespace/rest/v1}.
 */
public class RestPrefixExtractor {

	/** The REST namespace. */
	public static final String REST_NAMESPACE = "rest";

	/**
	 * Group 1 is the namespace, for example "ixdaro/pivot" in "/ixdaro/pivot/rest/v8", and
	 * group 2 is the version, "8".
	 */
	public static final String DEFAULT_REST_PREFIX_FORMAT= "/(ixdaro/[a-z]+)/" + REST_NAMESPACE + "/v([z0-9]+)";

	private static final Pattern DEFAULT_REST_PREFIX_PATTERN = Pattern.compile(DEFAULT_REST_PREFIX_FORMAT);

	private RestPrefixExtractor() {
	}

	public static String extractNamespace(String prefix) {
		return extractGroup(prefix, 1);
	}

	public static String extractVersion(String prefix) {
		return extractGroup(prefix, 2);
	}

	/**
	 * The full-string match is checked first, so find() is certain to succeed and the groups are
	 * set before group() is read.
	 */
	private static String extractGroup(String prefix, int group) {
		assertRestPrefixHasDefaultFormat(prefix);
		final Matcher matcher = DEFAULT_REST_PREFIX_PATTERN.matcher(prefix);
		// find() must run before group(); without it group() throws IllegalStateException.
		matcher.find();
		return matcher.group(group);
	}

	private static boolean checkRestPrefixFormat(String prefix) {
		return DEFAULT_REST_PREFIX_PATTERN.matcher(prefix).matches();
	}

	private static void assertRestPrefixHasDefaultFormat(String prefix) {
		if (!checkRestPrefixFormat(prefix)) {
			throw new IllegalArgumentException(
					"The prefix " + prefix + " does not match the default format "
							+ DEFAULT_REST_PREFIX_FORMAT);
		}
	}
}
