package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.format.IVariableParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Classic {@link Date} parser.
 * <p>See {@link SimpleDateFormat} for details about valid parser pattern.
 **/
public class DateParser extends PluginValue implements IVariableParser<Date> {

  /**
   * The patter used by this parser.
   */
  protected String datePattern;

  /**
   * Date format is not thread safe
   * Thus we create a {@link ThreadLocal} {@link DateFormat} for each parser
   */
  protected final ThreadLocal<DateFormat> dateFormat;

  /**
   * Constructor of DateParser.
   * Builds a DateParser using ISO {@link java.time.format.DateTimeFormatter#BASIC_ISO_DATE} pattern.
   *
   * @see SimpleDateFormat
   */
  public DateParser() {
    // Same pattern as DateTimeFormatter.BASIC_ISO_DATE, so "20230206" parses to 6 February 2023.
    this("yyyyMMdd");
  }

  /**
   * Constructor of DateParser.
   *
   * @param datePattern patter used to parse dates
   * @see SimpleDateFormat
   */
  public DateParser(final String datePattern) {
    this.datePattern = datePattern;
    this.dateFormat =
			ThreadLocal.withInitial(
				() -> {
					// Reads the field rather than the constructor argument, so each thread's
					// format picks up the pattern held when that thread first calls get().
					final SimpleDateFormat dateFormat = new SimpleDateFormat(this.datePattern);
					// lenient false is necessary to avoid that, for example, sequence "116" gets
					// considered as a date within the year "116"
					dateFormat.setLenient(false);
					return dateFormat;
				});
  }

  /**
   * @param pattern date pattern
   * @return full name key
   */
  protected String buildKey(String pattern) {
    // A null pattern still yields a bracketed key, giving DATE plus "[]" rather than a bare
    // prefix.
    return DATE + (pattern == null ? "[]" : ("[" + pattern + "]"));
  }

  @Override
  @SuppressWarnings("exception:checked.catch")
  public Date parse(final CharSequence sequence) throws IxdaRoRuntimeException {
    // Both an empty sequence and the literal text "null" map to a null Date rather than a parse
    // error.
    if (sequence.isEmpty() || sequence.toString().equals("null")) {
      return null;
    } else {
      String asString = sequence.toString();
      try {
        // Each thread gets its own SimpleDateFormat, which is not thread safe, so concurrent calls
        // never share parse state.
        Date date = dateFormat.get().parse(asString);

        return date;

      } catch (ParseException e) {
        throw new IxdaRoParsingException(
            MessageUtil.formMessage(
                "Date parsing of char sequence {0} failed. Date pattern was {1}.",
                sequence, this.datePattern),
            e,
            IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
            this.key());
      } catch (RuntimeException e) {
        // Other runtime failures are wrapped with the UNDEFINED type and, unlike the
        // ParseException branch, without the parser key.
        throw new IxdaRoParsingException(
            MessageUtil.formMessage(
                "Date parsing of char sequence {0} failed. Date pattern was {1}.",
                sequence, this.datePattern),
            e,
            IxdaRoParsingException.ParsingExceptionType.UNDEFINED);
      }
    }
  }

  @Override
  public String description() {
    return "Parser of java.util.Date dates";
  }

  @Override
  public String key() {
    // Built through ATemporalParser rather than the local buildKey, so this key follows the same
    // format as the java.time parsers.
    return ATemporalParser.buildKey(IParser.DATE, datePattern);
  }

  @Override
  public @Nullable IVariableParser<Date> parseKey(final String key) {
    if(key == null) {
      return null;
    }

    // The regex matches "date" in any case followed by a non-empty bracketed pattern; the pattern
    // ends at the first ']', so a pattern containing ']' is cut short.
    if (key.matches("[dD][aA][tT][eE]\\[.+]")) {
      String pattern = key.substring(1 + key.indexOf("["), key.indexOf("]"));
      if (!pattern.isEmpty()) {
        return new DateParser(pattern);
      }
    }

    // An empty bracket pair, as in "date[]", selects the default yyyyMMdd pattern.
    if (key.matches("[dD][aA][tT][eE]\\[]")) {
      return new DateParser();
    }
    return null;
  }

  @Override
  public boolean equals(final Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
