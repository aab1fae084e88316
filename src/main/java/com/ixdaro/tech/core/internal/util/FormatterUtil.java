/*
 * Turns a format string into an IFormatter. createFormatter splits the string into a plugin key
 * and an optional bracketed pattern, then looks the key up among the registered IFormatter
 * factories. createFormatterFromFactory then picks the create overload from the implementation
 * class and the pattern. An unknown key, or text not matching the expected shape, raises
 * IllegalArgumentException.
 */
package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.format.impl.ALocalizable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatterUtil {
  private static final Pattern FORMATTER_GROUP_REGEX = Pattern.compile("^(\\w+)(\\[(.*)])?$");

  private FormatterUtil() {}

  public static IFormatter createFormatter(String format, Locale locale) {
    Matcher matcher = FORMATTER_GROUP_REGEX.matcher(format);
    if (matcher.matches()) {
      String plugin = matcher.group(1);
      // Group 3 is null when no brackets follow the key, so "key" gives null, "key[a,b]" gives
      // "a,b" and "key[]" gives an empty pattern.
      String pattern = matcher.group(3);
      IFactoryValue<IFormatter> factory =
              Registry.getExtendedPlugin(IFormatter.class)
                  .valueOf(plugin);
      if (factory == null) {
        throw new IllegalArgumentException(
            String.format(
                "Invalid formatter %s: there is no formatter associated with plugin key %s",
                format, plugin));
      }
      return createFormatterFromFactory(factory, pattern, locale);
    } else {
      throw new IllegalArgumentException(String.format("Invalid formatter %s: ", format));
    }
  }

  private static IFormatter createFormatterFromFactory(
      IFactoryValue<IFormatter> factory, String pattern, Locale locale) {
    // Only ALocalizable implementations receive the locale; for other implementations it is
    // dropped.
    if (ALocalizable.class.isAssignableFrom(factory.getImplementationClass())) {
      return pattern == null ? factory.create(locale) : factory.create(locale, pattern);
    } else {
      return pattern == null ? factory.create() : factory.create(pattern);
    }
  }
}
