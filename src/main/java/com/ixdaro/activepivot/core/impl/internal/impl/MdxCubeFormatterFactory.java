/*
 * Builds a cube formatter from an MDX context. The context's cube formatter string, when set, is
 * parsed into a locale, and the JVM default locale is used otherwise. That locale is passed to
 * every formatter created from the context's formatter strings. The measure aliases go in under
 * the measures key. Creation stops with an exception at the first formatter string that yields no
 * formatter. A single constant serves as both the plugin key and its description.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.formatter.impl.CubeFormatter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatterFactory;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A cube formatter factory based on the MdX context.
 */
public class MdxCubeFormatterFactory extends PluginValue implements ICubeFormatterFactory {

  /** The key associated to the plug-in value. */
  public static final String PLUGIN_KEY = "MDX_CONTEXT";

  @Override
  public String description() {
    return PLUGIN_KEY;
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public ICubeFormatter create(final String cubeName, final IMdxContext mdxContext) {
    final String mdxContextCubeFormatter = mdxContext.getCubeFormatter();
    // A null cube formatter setting only changes the locale: formatters and aliases are still
    // built, using the default locale.
    final Locale locale =
            mdxContextCubeFormatter != null
                    ? MdxContextUtil.parseLocale(mdxContextCubeFormatter)
                    : Locale.getDefault();

    final Map<String, IFormatter> formatters = new HashMap<>();

    for (final Map.Entry<String, String> entry : mdxContext.getFormatters().entrySet()) {
      final IFormatter formatter = MdxContextUtil.createFormatter(entry.getValue(), locale);
      // A null result fails the whole creation rather than dropping just this entry, so callers
      // never get a formatter map that is missing a requested key.
      if (null != formatter) {
        formatters.put(entry.getKey(), formatter);
      } else {
        throw new IllegalArgumentException(
                "The formatter "
                        + entry.getValue()
                        + " requested for "
                        + entry.getKey()
                        + " is not valid. Please correct your formatter syntax or add your formatter to the Registry");
      }
    }

    // Only the measure aliases and the formatters are filled in; the three remaining maps are
    // passed empty.
    return new CubeFormatter(
            locale,
            cubeName,
            Collections.singletonMap(
                    CubeFormatter.Type.MEASURES.getKey(), mdxContext.getMeasureAliases()),
            formatters,
            Collections.emptyMap(),
            Collections.emptyMap(),
            Collections.emptyMap());
  }

  @Override
  public void close() {}
}
