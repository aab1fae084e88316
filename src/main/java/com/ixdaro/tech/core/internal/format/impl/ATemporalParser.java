package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IVariableParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

public abstract class ATemporalParser<T extends TemporalAccessor> extends PluginValue
    implements IVariableParser<T> {
  protected final String pattern;
  @Getter protected final DateTimeFormatter formatter;

  protected ATemporalParser(String pattern) {
    this.pattern = pattern;
    // An invalid pattern fails here with IllegalArgumentException, so a parser can never hold a
    // bad pattern.
    this.formatter = DateTimeFormatter.ofPattern(pattern);
  }

  @Override
  public String key() {
    return buildKey(keyPrefix(), pattern);
  }

  @Override
  public T parse(CharSequence sequence) {
    // Empty and "null" sequences are not parsed: null is returned.
    if (sequence.isEmpty() || sequence.toString().equals("null")) {
      // Both an empty sequence and the literal text "null" give null instead of an error; a null
      // sequence itself throws.
      return null;
    }

    try {
      return doParse(sequence);
    } catch (DateTimeParseException e) {
      throw new IxdaRoParsingException(
          MessageUtil.formMessage(
              "Date parsing of char sequence {0} failed. Date pattern was {1}.",
              sequence, this.pattern),
          e,
          IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
          key());
    }
  }

  @Override
  public String description() {
    return "Parser for " + keyPrefix();
  }

  /**
   * Returns, if the key starts by the same prefix (e.g. <code>Date</code>) as this parser, a new
   * instance of this parser implementation using the <code>pattern</code> found in the key.
   *
   * @param key of the candidate temporal parser to reuse.
   * @return an instance of {@link IVariableParser} or null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public @Nullable IVariableParser<T> parseKey(String key) {

    if (key == null) {
      return null;
    }

    final int firstLeftBracketIndex = key.indexOf('[');
    int lastRightBracketIndex;

    // First we check whether characters '[' and ']' exist in the key and are located in the correct
    // positions
    if (firstLeftBracketIndex < 1) {
      return null;
    }

    lastRightBracketIndex = key.lastIndexOf(']');
    // Example: "Date[]" has '[' at 4 and ']' at 5, so it passes with an empty pattern; a ']'
    // before the '[' is rejected.
    if (lastRightBracketIndex < firstLeftBracketIndex + 1) {
      return null;
    }

    final String prefix = key.substring(0, firstLeftBracketIndex);
    final String patternInKey = key.substring(firstLeftBracketIndex + 1, lastRightBracketIndex);

    // Idea is to return IVariableParser instance if prefixes match ignoring case, regardless of
    // patterns

    if (keyPrefix().equalsIgnoreCase(prefix)) {
      try {
        if (patternInKey.isEmpty()) {
          // If pattern in key is empty, an instance with default pattern must be created
          return getClass().getConstructor().newInstance();
        }

        return getClass().getConstructor(String.class).newInstance(patternInKey);
      } catch (Exception e) {
        throw new IxdaRoRuntimeException(
            "Failing to instantiate " + getClass().getSimpleName() + " from parser key " + key, e);
      }
    }

    return null;
  }

  public abstract String keyPrefix();

  public static String buildKey(String prefix, String pattern) {
    // A null pattern produces "Prefix[]", which parseKey reads back as the default pattern.
    return prefix + (pattern == null ? "[]" : "[" + pattern + "]");
  }

  /**
   * Subclasses implement this method to parse a temporal string in their way.
   *
   * @param sequence the string to parse.
   * @return the parsing result.
   */
  protected abstract T doParse(CharSequence sequence);

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
