/*
 * Builds the PostgreSQL CommandComplete message, which tells a client that a statement has
 * finished. The message carries a tag made of a command word and an optional row count. The
 * private constructor forces callers through the static factories, each of which pairs one fixed
 * command word with either no count or the count passed in. serialize then turns that pair into
 * the wire bytes.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import jakarta.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class CommandComplete implements IPgServerMessage {
	private static final byte TYPE = 'C';

	private static final String CREATE_INDEX = "CREATE INDEX";
	private static final String CREATE_TABLE = "CREATE TABLE";
	private static final String DROP_TABLE = "DROP TABLE";
	/**
	 * The tag keeps the zero ahead of the row count, so insertComplete(5) yields the tag INSERT 0
	 * 5, following the PostgreSQL INSERT oid rows form.
	 */
	private static final String INSERT = "INSERT 0";
	private static final String SELECT = "SELECT";
	private static final String SET = "SET";
	private static final String SHOW = "SHOW";

	private static final String BEGIN = "BEGIN";
	private static final String COMMIT = "COMMIT";
	private static final String ROLLBACK = "ROLLBACK";

	private static final String DISCARD_ALL = "DISCARD ALL";

	private final String queryCommand;
	/**
	 * Null means the tag carries only the command word; the DDL, SET, transaction and DISCARD ALL
	 * factories pass null.
	 */
	@Nullable
	private final Integer numRows;

	@Override
	public byte[] serialize() {
		var tag = queryCommand + (numRows == null ? "" : (" " + numRows));
		var tagBytes = tag.getBytes(StandardCharsets.UTF_8);
		// The length field counts itself, the tag bytes and one terminator byte but not the type
		// byte, so selectComplete(3) gives the 8-byte tag SELECT 3, a length of 13 and a 14-byte
		// buffer.
		var length = Integer.BYTES + tagBytes.length + 1;
		var response = ByteBuffer.allocate(Byte.BYTES + length);
		response.put(TYPE);
		response.putInt(length);
		IPgServerMessage.writeString(response, tag);
		return response.array();
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("queryCommand", queryCommand)
				.append("row-count", numRows)
				.toString();
	}

	public static CommandComplete createIndexComplete() {
		return new CommandComplete(CREATE_INDEX, null);
	}

	public static CommandComplete createTableComplete() {
		return new CommandComplete(CREATE_TABLE, null);
	}

	public static CommandComplete dropTableComplete() {
		return new CommandComplete(DROP_TABLE, null);
	}

	public static CommandComplete insertComplete(int numRows) {
		return new CommandComplete(INSERT, numRows);
	}

	public static CommandComplete selectComplete(int numRows) {
		return new CommandComplete(SELECT, numRows);
	}

	public static CommandComplete setComplete() {
		return new CommandComplete(SET, null);
	}

	public static CommandComplete showComplete(int numRows) {
		return new CommandComplete(SHOW, numRows);
	}

	public static CommandComplete beginComplete() {
		return new CommandComplete(BEGIN, null);
	}

	public static CommandComplete commitComplete() {
		return new CommandComplete(COMMIT, null);
	}

	public static CommandComplete rollbackComplete() {
		return new CommandComplete(ROLLBACK, null);
	}

	public static CommandComplete discardAllComplete() {
		return new CommandComplete(DISCARD_ALL, null);
	}
}
