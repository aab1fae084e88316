package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Set;

/** Utiliies fort {@link IContextValueTranslator}. */
public class ContextValueTranslatorUtil {

  private ContextValueTranslatorUtil() {
    super();
  }

  /**
   * Generate coma-separated keys for a IExtendedPluginValue coming from the Registry in String
   * format.
   *
   * @param intf An interface extending {@link IExtendedPluginValue}
   * @return A string listing the possible values
   */
  public static final String computeExtendedPluginValueKeys(
      final Class<? extends IExtendedPluginValue> intf) {
    final Set<Object> keys = Registry.getExtendedPlugin(intf).keys();

    final StringBuilder sb = new StringBuilder("ENUM").append('(');
    // An empty registry gives "ENUM()".
    if (keys == null || keys.isEmpty()) {
      sb.append(')');
    } else {
      for (final Object key : keys) {
        sb.append(String.valueOf(key)).append(',');
      }
      // The trailing comma is overwritten. For example, keys a and b give "ENUM(a,b)".
      sb.setCharAt(sb.length() - 1, ')');
    }
    return sb.toString();
  }

  /**
   * Generate coma-separated keys for an enum.
   *
   * @param enumClazz An enum class
   * @return A string listing the possible values
   */
  public static final <K extends Enum<K>> String computeEnumKeys(Class<K> enumClazz) {
    var values = enumClazz.getEnumConstants();
    // getEnumConstants returns null for a non-enum class, so both the null and the empty case are
    // rejected before the comma trim.
    if (values == null || values.length == 0) {
      throw new IllegalArgumentException("Class " + enumClazz.getName() + " is not a non-empty enum");
    }
    final StringBuilder sb = new StringBuilder("ENUM").append('(');

    for (K val : values) {
      sb.append(val.name()).append(',');
    }
    // This is safe only because there is at least one constant. The trailing comma becomes the
    // closing paren.
    sb.setCharAt(sb.length() - 1, ')');
    return sb.toString();

  }
}
