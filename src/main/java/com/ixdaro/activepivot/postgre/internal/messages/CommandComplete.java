/*
 * Builds the server message that reports a finished command. Its tag is a command name, optionally
 * followed by a row count. The constructor is private, so instances come only from the static
 * factories, and each one fixes the command name and whether a count is included. serialize sizes
 * the buffer from the UTF-8 bytes of the tag before writing it.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Message sent by the server to indicate to the client that a query has been treated. */
@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CommandComplete implements IPgServerMessage {

  private static final byte TYPE = (byte) 'C';

  private static final String CREATE_INDEX = "CREATE INDEX";
  private static final String CREATE_TABLE = "CREATE TABLE";
  private static final String DROP_TABLE = "DROP TABLE";
  /**
   * The trailing 0 fills the object-id slot that the protocol puts before the row count, so
   * insertComplete(5) produces "INSERT 0 5".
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
   * Null means the tag is the bare command name, as with "BEGIN"; a value adds a space and the
   * count.
   */
  private final @Nullable Integer numRows;

  @Override
  public byte[] serialize() {
    // For example, selectComplete(12) gives "SELECT 12", and commitComplete() gives "COMMIT".
    final String tag = this.queryCommand + (this.numRows == null ? "" : (" " + this.numRows));
    final byte[] tagBytes = tag.getBytes(StandardCharsets.UTF_8);
    // The length covers its own four bytes, the tag bytes and one terminating zero byte; for
    // "SELECT 12" that is 4 + 9 + 1 = 14. Sizing from the UTF-8 bytes rather than from the
    // character count keeps non-ASCII tags correct.
    final int length = 4 + tagBytes.length + 1;
    final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + length);
    response.put(TYPE);
    response.putInt(length);
    IPgServerMessage.writeString(response, tag);
    return response.array();
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this)
        .append("queryCommand", this.queryCommand)
        .append("row-count", this.numRows)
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

  /**
   * The int is boxed into the nullable Integer, so a zero count is still written, as in "INSERT 0
   * 0".
   */
  public static CommandComplete insertComplete(final int numRows) {
    return new CommandComplete(INSERT, numRows);
  }

  public static CommandComplete selectComplete(final int numRows) {
    return new CommandComplete(SELECT, numRows);
  }

  public static CommandComplete setComplete() {
    return new CommandComplete(SET, null);
  }

  public static CommandComplete showComplete(final int numRows) {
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
