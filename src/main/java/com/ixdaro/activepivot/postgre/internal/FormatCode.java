package com.ixdaro.activepivot.postgre.internal;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Format codes of the <a
 * href="https://www.postgresql.org/docs/current/protocol-message-formats.html">PostgreSQL
 * protocol</a>.
 *
 * <p>The 2 values are:
 *
 * <ul>
 *   <li>Text (<code>0</code>)
 *   <li>Binary (<code>1</code>)
 * </ul>
 */
public enum FormatCode {
  /**
   * The declared codes match the wire values, so fromCode can resolve any incoming short by a
   * linear scan over these two constants.
   */
  TEXT((short) 0),
  BINARY((short) 1);
  @Getter private final short code;

  FormatCode(final short code) {
    this.code = code;
  }

  /**
   * Retrieves the format code corresponding to the provided value.
   *
   * @param code the code to check
   * @return the format code corresponding to the provided value
   */
  public static FormatCode fromCode(short code) {
    for (FormatCode formatCode : FormatCode.values()) {
      if (formatCode.getCode() == code) {
        return formatCode;
      }
    }
    throw new IllegalArgumentException("Unknown format code: " + code);
  }

  /**
   * Retrieves a list of the format codes corresponding to each column parameter in the message.
   *
   * @param numParameters the number of parameter
   * @return a list of the format codes corresponding to each column parameter in the message
   */
  public static List<FormatCode> getDefaultFormatCodes(int numParameters) {
    return getFormatCodes(numParameters, new short[0]);
  }

  /**
   * Retrieves a list of the format codes corresponding to each column parameter in the message.
   *
   * <p>The input array may also contain a single element or one per column parameter, instead of
   * the whole list.
   *
   * @param numParameters the number of parameter
   * @param input an array of column parameter or empty (for default columns who takes the default
   *     format code) or single element to be applied to all columns
   * @return a list of the format codes corresponding to each column parameter in the message
   */
  public static List<FormatCode> getFormatCodes(int numParameters, short[] input) {
    FormatCode[] formatCodes = new FormatCode[numParameters];
    // An empty input means every column takes the default text format; with zero parameters the
    // result is simply an empty list.
    if (input.length == 0) {
      Arrays.fill(formatCodes, TEXT);
    } else if (input.length == 1) {
      // A single code applies to all columns, so one unknown code still fails here even when
      // numParameters is zero.
      Arrays.fill(formatCodes, fromCode(input[0]));
    } else {
      // Otherwise the codes are taken one per column; an input longer than numParameters throws
      // ArrayIndexOutOfBoundsException, and a shorter one leaves the trailing entries null.
      for (int i = 0; i < input.length; i++) {
        formatCodes[i] = fromCode(input[i]);
      }
    }
    // Arrays.asList gives a fixed-size list backed by the array: elements can be replaced but not
    // added or removed.
    return Arrays.asList(formatCodes);
  }
}
