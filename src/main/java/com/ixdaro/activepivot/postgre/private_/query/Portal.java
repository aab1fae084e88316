package com.ixdaro.activepivot.postgre.private_.query;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.time.ZoneId;
import java.util.Iterator;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Represents a PostgreSQL portal.
 *
 * <p>A portal represents a ready-to-execute or already-partially-executed statement. When it is
 * created, it does not save any data related to the results. In case of suspension during
 * execution, the suspension status will be saved internally.
 *
 * @see <a href="https://www.postgresql.org/docs/14/protocol-flow.html#PROTOCOL-QUERY-CONCEPTS">the
 *     documentation</a>.
 */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Getter
@AllArgsConstructor
public final class Portal {

  /**
   * Tag byte identifying a portal, as opposed to a prepared statement ('S').
   */
  public static final byte TYPE = 'P';

  /**
   * Name of the portal. An empty string is used to designate the unnamed portal. named portals must
   * be explicitly closed before they can be redefined by another Bind message. The unnamed portal
   * is destroyed at the end of the transaction.
   */
  String portalName;

  /** Name of the prepared statement. */
  String statementName;

  /**
   * The parameter format codes. Each must presently be zero (text) or one (binary). All must be
   * zero if the array is empty.
   */
  short[] parameterFormatCodes;

  /** The values of the parameters, as (potentially binary) strings; the parameter list. */
  byte[][] parameters;

  /**
   * The result-column format codes. Each must presently be zero (text) or one (binary). All must be
   * zero if the array is empty.
   */
  short[] resultFormatCodes;

  /**
   * The execution status of the portal.
   *
   * <p>When a portal is first executed, its result is accessed via an iterator which is then
   * consumed sequentially to send each row to the client. If the portal is executed again with a
   * non-zero limit, execution will be suspended when reaching that limit. In this case, suspension
   * status is saved for the next execution.
   *
   * @see Portal#getResultIterator()
   * @see Portal#getDataTypes()
   * @see Portal#getFormatCodes()
   * @see Portal#getTimeZone()
   * @see Portal#getSuspensionStatus()
   */
  final PortalSuspensionStatus suspensionStatus = new PortalSuspensionStatus();

  /**
   * Returns {@code true} if execution of the associated query has been suspended in the middle of
   * iterating a result set, and false otherwise.
   *
   * @return {@code true} if the query is suspended, {@code false} otherwise.
   */
  public boolean isSuspended() {
    // A non-null iterator is the only marker of suspension; completed() clears it, so a finished
    // portal is never seen as suspended.
    return this.suspensionStatus.resultIterator != null;
  }

  /**
   * Sets the result iterator of this portal along with related information about the result query.
   *
   * @param resultIterator the result iterator
   * @param dataTypes the data types of the values in the result
   * @param formatCodes the format codes (text or binary encoding) for the values in the result
   * @param timeZone the time zone in which the values are represented
   */
  public void setResultIterator(
      Iterator<Object[]> resultIterator,
      List<IPgDataType> dataTypes,
      List<FormatCode> formatCodes,
      ZoneId timeZone) {
    // Iterator, types, format codes and time zone are stored together so a resumed execution
    // encodes rows exactly as the first one did.
    this.suspensionStatus.resultIterator = resultIterator;
    this.suspensionStatus.dataTypes = dataTypes;
    this.suspensionStatus.formatCodes = formatCodes;
    this.suspensionStatus.timeZone = timeZone;
  }

  /**
   * Marks the execution of this portal as complete, and returns the total number of rows which were
   * sent.
   *
   * @param numRowsSent the additional number of rows sent during this execution before suspension
   * @return the total number of rows which were sent, taking into account all executions which
   *     might have been interrupted in the middle
   */
  public int completed(int numRowsSent) {
    // Adds the rows of earlier suspended executions, e.g. 100 sent before suspension plus 50 now
    // gives 150 for the completion tag.
    final int totalNumRowsSent = this.suspensionStatus.numRowsSent + numRowsSent;
    // Reset must follow the sum, since it zeroes the counter being read.
    this.suspensionStatus.reset();
    return totalNumRowsSent;
  }

  public Iterator<Object[]> getResultIterator() {
    // Null once the portal has completed or before its first execution.
    return this.suspensionStatus.resultIterator;
  }

  public List<IPgDataType> getDataTypes() {
    return this.suspensionStatus.dataTypes;
  }

  public List<FormatCode> getFormatCodes() {
    return this.suspensionStatus.formatCodes;
  }

  public ZoneId getTimeZone() {
    return this.suspensionStatus.timeZone;
  }

  public void incrementNumRowsSent(int numRowsSent) {
    // Called on suspension so the count survives until the final execution reports the total.
    this.suspensionStatus.numRowsSent += numRowsSent;
  }

  /** The execution status of the portal. */
  private static class PortalSuspensionStatus {

    /**
     * The number of rows sent by the previous executions of this portal. Reset to zero when the
     * execution completes.
     *
     * @see Portal#completed(int)
     * @see Portal#suspensionStatus
     */
    int numRowsSent = 0;

    /** Result iterator, saved for the next execution if suspended. */
    Iterator<Object[]> resultIterator = null;

    /**
     * Data types of the values in the result, saved for next execution if suspended. A data type is
     * used to encode a {@link Object} to bytes, or decode bytes to an object. Null if the execution
     * was not suspended.
     */
    List<IPgDataType> dataTypes = null;

    /** Format codes (text or binary) for the values in the result, saved for next execution. */
    List<FormatCode> formatCodes = null;

    /** Time zone in which the values are represented, saved for next execution. */
    ZoneId timeZone = null;

    /**
     * Clears everything so the portal no longer reports itself as suspended and holds no reference
     * to the old result.
     */
    private void reset() {
      this.numRowsSent = 0;
      this.resultIterator = null;
      this.dataTypes = null;
      this.formatCodes = null;
      this.timeZone = null;
    }
  }

  @Override
  public String toString() {
    // Only the names are printed; parameter values and format codes are left out.
    return ToStringBuilder.describe(this)
        .append("portalName", portalName)
        .append("statementName", statementName)
        .toString();
  }
}
