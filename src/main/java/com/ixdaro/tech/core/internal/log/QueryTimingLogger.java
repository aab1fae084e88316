package com.ixdaro.tech.core.internal.log;

import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.serialization.IStringSerializer;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * {@link IQueryTimingHandler} that logs query timings via a {@link Logger} in JSON format. It is
 * registered to {@link QueryTimingCollector} by default. The logging of timings can be performed
 * according to the category of the logged object. This category can be set via {@link
 * IxdaRoProperty#COLLECTIBLE_QUERY_TYPE_OPTION_PROPERTY}. It is originally set to {@link
 * QueryTimingCollector#DEFAULT_COLLECTIBLE_QUERY_TYPE}. The level of the timings log is initially
 * set to {@link Level#FINE FINE}. It can be set via {@link #setLoggingLevel(Level)}.
 *
 * @see QueryTimingCollector
 * @see IStringSerializer
 */
public class QueryTimingLogger implements IQueryTimingHandler {

  /** Logger of the query timings. */
  public static final Logger LOGGER = TechLoggerConstants.TIMINGS_LOGGER;

  /** Old logger, only used for logging when using {@link java.util.logging}. */
  public static final Logger OLD_LOGGER = Logger.getLogger(QueryTimingLogger.class.getName());

  /** Singleton of this class. */
  public static final QueryTimingLogger INSTANCE = new QueryTimingLogger();

  /**
   * Because in CSV format, double quotes are escaped by a double quote, we have to escape them
   * here.
   */
  protected static final String DOUBLE_QUOTE_CHAR = "\"";

  /**
   * Used when unformatting double quotes.
   *
   * @see #unformatDoubleQuotes(String)
   */
  protected static final String ESCAPED_DOUBLE_QUOTE_CHAR = "\"\"";

  /** Key used to find the serializer plugin. */
  protected static final String SERIALIZER_PLUGIN_KEY = "JsonLogSerializer";

  /**
   * Plugin used to serialize timings. It is obtained lazily at first logging.
   *
   * @see #getSerializer()
   */
  protected static IStringSerializer serializer;

  /** Level of the log message. Should always be initialized to {@link Level#FINE FINE}. */
  protected static volatile Level LOGGING_LEVEL = Level.FINE;

  /** Only the singleton should be used. */
  private QueryTimingLogger() {}

  /**
   * Trim {@code json} and replace its escaped double quotes by single double quotes.
   *
   * @param json The JSON string.
   * @return {@code json} trimmed, with its escaped double quotes unescaped.
   * @see #DOUBLE_QUOTE_CHAR
   * @see #ESCAPED_DOUBLE_QUOTE_CHAR
   */
  public static String unformatDoubleQuotes(final String json) {
    final String escapedDoubleQuote = Pattern.quote(ESCAPED_DOUBLE_QUOTE_CHAR);
    // Pattern.quote makes the two quote characters match literally. For example, '  {""a"":1} '
    // becomes '{"a":1}'.
    return json.trim().replaceAll(escapedDoubleQuote, DOUBLE_QUOTE_CHAR);
  }

  @Override
  public void handleTiming(final IQueryTiming timing) {
    // Both checks come before the stack walk and serialization, so nothing costly runs when the
    // level is disabled or no serializer plugin is found.
    if (getSerializer() != null
        && LoggerSwitcher.isLoggable(OLD_LOGGER, LOGGER, LOGGING_LEVEL)) {
      try {
        // Finds where the timing was logged from
        final StackTraceElement parentSE = Thread.currentThread().getStackTrace()[3];
        // Log query timing accordingly
        LoggerSwitcher.logp(
            OLD_LOGGER,
            LOGGER,
            LOGGING_LEVEL,
            parentSE.getClassName(),
            parentSE.getMethodName(),
            getSerializer().serialize(timing));
      } catch (final SerializerException e) {
        // A serialization failure is logged and swallowed, so one bad timing never stops the
        // handlers after this one.
        LoggerSwitcher.warning(
            OLD_LOGGER,
            LOGGER,
            () -> "Could not log query time: exception occurred during serialization",
            e);
      }
    }
  }

  /**
   * Return {@link #serializer}. It is initialized the first time this method is called.
   *
   * @return The value of {@link #serializer}.
   * @see #SERIALIZER_PLUGIN_KEY
   * @see Registry#getPlugin(java.lang.Class)
   */
  protected static IStringSerializer getSerializer() {
    // The lazy initialization is unsynchronized. Racing threads may each look the plugin up, and
    // the last write wins. If the lookup yields null, it is retried on every call.
    if (serializer == null) {
      serializer =
          Registry
              .getPlugin(IStringSerializer.class).valueOf(SERIALIZER_PLUGIN_KEY);
    }
    return serializer;
  }

  /**
   * Set level of the log message.
   *
   * @param level New {@link Level} of the log message.
   */
  public static void setLoggingLevel(final Level level) {
    LOGGING_LEVEL = level;
  }
}
