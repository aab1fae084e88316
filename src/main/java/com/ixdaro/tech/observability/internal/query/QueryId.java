package com.ixdaro.tech.observability.internal.query;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** The id of a query, which correlates the events of its executions. */
public sealed interface QueryId permits QueryId.TextDigest, QueryId.TaskId {

	/**
	 * Gets the text of the id.
	 *
	 * @return the text of the id
	 */
	String value();

	/**
	 * The id of a query given by its text: the hexadecimal SHA-256 digest of its normalized text, the
	 * same for every execution of the same query.
	 *
	 * @param value the digest
	 */
	record TextDigest(String value) implements QueryId {

		/**
		 * Creates the id of a query text.
		 *
		 * @param normalizedQueryString the normalized text of the query
		 * @return its id
		 */
		public static TextDigest of(final String normalizedQueryString) {
			try {
				// UTF-8 is fixed, so the digest does not depend on the platform charset. The 32
				// bytes give 64 lowercase hex characters.
				final byte[] digest = MessageDigest.getInstance("SHA-256")
						.digest(normalizedQueryString.getBytes(StandardCharsets.UTF_8));
				return new TextDigest(HexFormat.of().formatHex(digest));
			} catch (final NoSuchAlgorithmException e) {
				// Every Java platform has SHA-256.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The id of a query task, given by the id of the task.
	 *
	 * @param taskId the id of the task
	 */
	record TaskId(long taskId) implements QueryId {

		@Override
		public String value() {
			// The id is written in decimal, for example 42 gives "42", and a negative id keeps its
			// sign.
			return Long.toString(this.taskId);
		}
	}
}
