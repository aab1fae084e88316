package com.ixdaro.tech.core.api.format;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.internal.registry.impl.VariableExtendedPlugin;
import com.ixdaro.tech.core.internal.util.FormatterUtil;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * Formatter to format an object given as parameter to a display representation.
 *
 */
public interface IFormatter extends IExtendedPluginValue, Serializable {
  /**
   * Plugin key for the formatter used to format integer values.
   */
  String INT_PLUGIN_KEY = "INT";
  /**
   * Plugin key for the formatter used to format double values.
   */
  String DOUBLE_PLUGIN_KEY = "DOUBLE";
  /**
   * Plugin key for the formatter used to format {@link Number} values.
   */
  String NUMBER_PLUGIN_KEY = "NUMBER";
  /**
   * Plugin key for the formatter used to format date values.
   */
  String DATE_PLUGIN_KEY = "DATE";
  /**
   * Plugin key for the formatter used to format {@link java.time.LocalDate date} values.
   */
  String LOCAL_DATE_PLUGIN_KEY = "LOCALDATE";
  /**
   * Plugin key for the formatter used to format array values.
   */
  String ARRAY_PLUGIN_KEY = "ARRAY";
  /**
   * Plugin key for the formatter used to format epoch values.
   */
  String EPOCH_PLUGIN_KEY = "EPOCH";
  /**
   * Plugin key for the formatter used to format values with their {@code toString()} representation.
   */
  String TO_STRING_PLUGIN_KEY = "TO_STRING";

  /**
   * Method to get the formatted representation of an object parameter.
   *
   * @param parameter the object to be formatted.
   * @return the formatted representation of the parameter.
   */
  String format(Object parameter);

  /**
   * Create a formatter using only its name/key. Use system default locale
   * (i.e.<code>Locale.getDefault(Locale.Category.FORMAT)</code>).
   * <p>
   * To set a pattern, use instead {@link #create(String, String)}.
   *
   * @param key name of the formatter, see the ones declared in this interface's constants.
   * @return the formatter corresponding to the given name.
   * @see #create(String, String)
   * @see #createWithLocale(String, Locale)
   * @see #createWithLocale(String, String, Locale)
   */
  static IFormatter create(final String key) {
    // Uses the FORMAT category of the default locale, which can differ from the display locale.
    return createWithLocale(key, Locale.getDefault(Locale.Category.FORMAT));
  }

  /**
   * Create a <em>variable</em> formatter using a key and a pattern. Use system default locale (i.e.
   * {@link Locale#getDefault(Locale.Category)} with {@link Locale.Category#FORMAT}).
   * <p>
   * The key and the pattern are combined into a variable plugin key.
   *
   * @param key name of the formatter (see the ones declared in this interface's constants)
   * @param pattern pattern for the formatter. Can be {@code null}
   * @return the formatter corresponding to the given parameters
   * @see #create(String)
   * @see #createWithLocale(String, Locale)
   * @see #createWithLocale(String, String, Locale)
   */
  static IFormatter create(final String key, @Nullable final String pattern) {
    // The key and pattern become one variable plugin key, which is looked up like a plain key. For
    // example, key DATE with a pattern yields a single combined key.
    return createWithLocale(VariableExtendedPlugin.createVariablePluginKey(key, pattern),
        Locale.getDefault(Locale.Category.FORMAT));
  }

  /**
   * Create a formatter using its key (see this interface's constants) and {@link Locale}.
   *
   * @param key the key of the formatter.
   * @param locale specific locale for the formatter
   * @return the formatter corresponding to the given parameters
   * @see #create(String)
   * @see #create(String, String)
   */
  static IFormatter createWithLocale(final String key, final Locale locale) {
    // Every create variant ends here, so lookup and locale handling live in one place.
    return FormatterUtil.createFormatter(key, locale);
  }

  /**
   * Create a <em>variable</em> formatter using a key, a pattern and a {@link Locale}.
   * <p>
   * The key and the pattern are combined into a variable plugin key.
   *
   * @param key name of the formatter (see the ones declared in this interface's constants)
   * @param pattern pattern for the formatter. Can be {@code null}
   * @param locale specific locale for the formatter
   * @return the formatter corresponding to the given parameters
   * @see #create(String)
   * @see #create(String, String)
   */
  static IFormatter createWithLocale(final String key, @Nullable final String pattern, final Locale locale) {
    // Same key building as create(String, String), but with an explicit locale instead of the
    // default one.
    return createWithLocale(VariableExtendedPlugin.createVariablePluginKey(key, pattern), locale);
  }
}
