package com.ixdaro.tech.core.api.format;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.internal.registry.impl.VariableExtendedPlugin;
import com.ixdaro.tech.core.internal.util.FormatterUtil;

import java.io.Serializable;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Formats objects into a string object.
 *
 */
public interface IFormatter extends IExtendedPluginValue, Serializable {

  /** Key for plugins used to format integers. */
  String INT_PLUGIN_KEY = "INT";

  /** Key for plugins used to format decimal data. */
  String DOUBLE_PLUGIN_KEY = "DOUBLE";

  /** Key for plugins used to format numbers. */
  String NUMBER_PLUGIN_KEY = "NUMBER";

  /** Key for plugins used to format dates. */
  String DATE_PLUGIN_KEY = "DATE";

  /** Key for plugins used to format local dates. */
  String LOCAL_DATE_PLUGIN_KEY = "LOCALDATE";

  /** Key for plugins used to format arrays. */
  String ARRAY_PLUGIN_KEY = "ARRAY";

  /** Key for plugins used to format epoch dates. */
  String EPOCH_PLUGIN_KEY = "EPOCH";

  /** Key for plugins used to format using the default <code>toString</code> method. */
  String TO_STRING_PLUGIN_KEY = "TO_STRING";

  /**
   * Formats the given object.
   *
   * @param object Object to format
   * @return Formatted string
   */
  String format(Object object);

  /**
   * Gets a formatter with the label. No parameters for the formatter is set. Would use {@code
   * Locale.getDefault(Locale.Category.FORMAT)} for the formatter.
   *
   * @see #createWithLocale(String, String, Locale)
   */
  static IFormatter create(final String formatterLabel) {
    // The label is used as the full plugin key, with no parameter. The default locale is the
    // FORMAT category, which can differ from the display locale.
    return createWithLocale(formatterLabel, Locale.getDefault(Locale.Category.FORMAT));
  }

  /**
   * Gets a formatter with the parametrized plugin key {@code formatterLabel}. Would use {@code
   * Locale.getDefault(Locale.Category.FORMAT)} for the formatter.
   *
   * @see #createWithLocale(String, String, Locale)
   */
  static IFormatter create(final String formatterLabel, @Nullable final String formatterParameter) {
    // Label and parameter are combined into one variable plugin key before lookup. A null
    // parameter is allowed here.
    return createWithLocale(
        VariableExtendedPlugin.createVariablePluginKey(formatterLabel, formatterParameter),
        Locale.getDefault(Locale.Category.FORMAT));
  }

  /**
   * Gets a formatter with the parametrized plugin key {@code pluginKey}.
   *
   * @param pluginKey The plugin key of the formatter.
   * @param locale The locale to use for the formatter.
   * @return The {@link IFormatter}.
   * @see FormatterUtil#createFormatter(String, Locale)
   */
  static IFormatter createWithLocale(final String pluginKey, final Locale locale) {
    // All the create overloads end up here. Resolving the key to a formatter, and any failure for
    // an unknown key, are left to FormatterUtil.
    return FormatterUtil.createFormatter(pluginKey, locale);
  }

  /**
   * Gets a formatter with the parametrized plugin key {@code formatterLabel}.
   *
   * @param formatterParameter The parameter of the formatter. {@code null} if not set.
   * @param locale The locale to use for the formatter.
   * @return The {@link IFormatter}.
   * @see #createWithLocale(String, Locale)
   */
  static IFormatter createWithLocale(
      final String formatterLabel,
      @Nullable final String formatterParameter,
      final Locale locale) {
    // This is the same key-building step as create(label, parameter), but with the caller's locale
    // in place of the FORMAT default.
    return createWithLocale(
        VariableExtendedPlugin.createVariablePluginKey(formatterLabel, formatterParameter), locale);
  }
}
