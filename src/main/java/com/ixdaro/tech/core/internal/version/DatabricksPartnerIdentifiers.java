package com.ixdaro.tech.core.internal.version;

import com.ixdaro.tech.core.internal.properties.IxdaRoInternalProperty;

import java.util.regex.Matcher;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DatabricksPartnerIdentifiers {

  /** Partner key for IxdaRo tech products. */
  public static final String KEY = "UserAgentEntry";

  /** Partner value identifying the product and its version. */
  public static final String VALUE = "IxdaRo_Atoti/6.2.2";

  /**
   * @param url JDBC url to patch
   * @return the patched url
   */
  public static String addIdentifiersToJdbcUrl(String url) {
    // Only urls with the Databricks JDBC prefix are touched, and the check is case sensitive;
    // every other url is returned as given.
    if (!url.startsWith("jdbc:databricks:")) {
      // not a databricks url
      return url;
    }

    String partnerCredentials = KEY + "=" + VALUE;
    // A bare substring test: KEY appearing anywhere, even inside another parameter name or value,
    // sends the url down the replace path, where replaceFirst leaves it unchanged if no "KEY="
    // entry matches.
    if (url.contains(KEY)) {
      // url already contains a partner value
      if (Boolean.getBoolean(IxdaRoInternalProperty.OVERRIDE_DATABRICKS_PARTNER_IDENTIFIERS.getKey())) {
        // skip if override flag is set
        return url;
      }
      // override it if it was not forced manually
      return url.replaceFirst(
          Matcher.quoteReplacement(KEY) + "=[^;]+(;|$)",
          Matcher.quoteReplacement(partnerCredentials) + "$1");
    }
    // Keeps exactly one ';' between the existing parameters and the appended entry, and only the
    // ends-with-';' form gets a trailing one.
    return url.endsWith(";")
        ? url + partnerCredentials + ";"
        : url + ";" + partnerCredentials;
  }

}
