/*
 * Declares a Map entry type whose key and value are both strings, adding no methods of its own.
 */
package com.ixdaro.tech.core.api.property;

import java.util.Map;

public interface IStringProperty extends Map.Entry<String, String> {}
