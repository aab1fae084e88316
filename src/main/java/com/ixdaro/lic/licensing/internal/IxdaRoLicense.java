package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The properties of a license are encapsulated into this class.
 */
public final class IxdaRoLicense {

  /**
   * Used only to warn when the deprecated environment variable supplies the license path.
   */
  private static final Logger LOGGER = Logger.getLogger(IxdaRoLicense.class.getName());

  /** Message used when a license was successfully loaded and tested */
  public static final String SUCCESSFUL_LICENSE_CHECK_MESSAGE = "License loaded and tested successfully.";

  /** Name of the license file */
  public static final String LICENSE_FILENAME = "Atoti.lic";

  /** Name of the legacy license file */
  public static final String LICENSE_FILENAME_LEGACY = "ActivePivot.lic";

  /** Name of the licensing system property */
  public static final String LICENSE_SYSTEM_PROPERTY =
      IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey();

  /** Name of the license environment variable */
  public static final String LICENSE_ENVIRONMENT_VARIABLE = "ATOTI_LICENSE";

  /** @deprecated Use {@link #LICENSE_ENVIRONMENT_VARIABLE}. */
  @Deprecated(since = "6.1.0", forRemoval = true)
  public static final String LICENSE_ENVIRONMENT_VARIABLE_LEGACY = "ACTIVEPIVOT_LICENSE";

  /**
   * Keys read from the license properties; renaming one stops existing license files from
   * matching.
   */
  private static final String PROP_ID = "id";
  private static final String PROP_START_DATE = "sDate";
  private static final String PROP_END_DATE = "eDate";
  private static final String PROP_MAC = "mac";
  private static final String PROP_IP = "ip";
  private static final String PROP_HOST_NAME = "host";
  private static final String PROP_CPU_COUNT = "maxNbOfCPU";
  private static final String PROP_ON_DEMAND = "onDemand";
  private static final String PROP_ON_DEMAND_LICENSE_SERVER = "onDemandLicenseServer";
  private static final String PROP_PUBLIC_KEY = "publicKey";
  private static final String PROP_ENV = "env";
  private static final String PROP_AI = "ai";
  private static final String PROP_DIRECT_QUERY = "directQuery";
  private static final String PROP_ACTIVE_UI = "live";
  private static final String PROP_ACTIVE_MONITOR = "sentinel";
  private static final String PROP_DATASTORE = "rs";
  private static final String PROP_OPTIMIZER = "optimizer";
  private static final String PROP_BI_ADAPTER = "biAdapter";

  private static final String PROP_CLOUD = "cloud";

  private static final String PROP_CLIENT_NAME = "clientName";

  /**
   * Compared case-insensitively, so "yes" or "Yes" also enable a flag.
   */
  public static final String YES = "YES";

  /**
   * Default returned for absent string properties; it means "no restriction" for the MAC, IP,
   * hostname and environment getters.
   */
  static final String UNSET_PROPERTY = "-";

  /**
   * Shared with the caller, so external changes to it show up in every getter, equals and
   * hashCode.
   */
  private final Properties properties;

  /** Status of the license loading. */
  @Getter
  @Setter(AccessLevel.PACKAGE)
  private String status = "No license has been loaded";

  public IxdaRoLicense() {
    // Empty properties give an ID of "-", dates and CPU count of 0 and every flag false.
    this(new Properties());
  }

  /**
   * Creates a {@link IxdaRoLicense} from the <code>properties</code> given as parameters.
   *
   * @param properties The properties to be used to build the {@link IxdaRoLicense}
   */
  public IxdaRoLicense(final Properties properties) {
    this.properties = properties;
  }

  /**
   * Returns the ID of this license.
   *
   * @return the ID of this license.
   */
  public String getId() {
    return this.properties.getProperty(PROP_ID, UNSET_PROPERTY);
  }

  /**
   * Returns the start date of this license, if {@link #PROP_START_DATE} is not set, then in this
   * case it returns {@code 0}
   *
   * @return the start date of this license, if {@link #PROP_START_DATE} is not set, then in this
   *     case it returns {@code 0}
   */
  public long getStartDate() {
    // Throws NumberFormatException if the stored value is not a valid long; only a missing key
    // yields 0.
    return Long.parseLong(this.properties.getProperty(PROP_START_DATE, "0"));
  }

  /**
   * Returns the end date of this license, if {@link #PROP_END_DATE} is not set, then in this case
   * it returns {@code 0}
   *
   * @return the end date of this license
   */
  public long getEndDate() {
    // Like the start date, a value of 0 means unset, and toString then omits the line.
    return Long.parseLong(this.properties.getProperty(PROP_END_DATE, "0"));
  }

  /**
   * Returns the MAC address restriction protected by this license. Can be unset ({@code -}), in
   * this case no restriction is set.
   *
   * @return the MAC address restriction protected by this license
   */
  public String getMac() {
    return this.properties.getProperty(PROP_MAC, UNSET_PROPERTY);
  }

  /**
   * Returns the IP address restriction protected by this license. Can be unset ({@code -}), in this
   * case no restriction is set.
   *
   * @return the IP address restriction protected by this license
   */
  public String getIp() {
    return this.properties.getProperty(PROP_IP, UNSET_PROPERTY);
  }

  /**
   * Returns the Hostname restriction protected by this license. Can be unset ({@code -}), in this
   * case no restriction is set.
   *
   * @return the Hostname restriction protected by this license
   */
  public String getHostname() {
    return this.properties.getProperty(PROP_HOST_NAME, UNSET_PROPERTY);
  }

  /**
   * Returns the maximum authorized CPU count of this license. If {@link #PROP_CPU_COUNT} is not
   * set, then {@code 0} is returned.
   *
   * @return the maximum authorized CPU count of this license
   */
  public int getCpuCount() {
    // Throws NumberFormatException on a non-integer value; a missing key yields 0.
    return Integer.parseInt(this.properties.getProperty(PROP_CPU_COUNT, "0"));
  }

  /**
   * Returns <code>true</code> if this license is On Demand. An license is considered as an On
   * Demand license if {@link #PROP_ON_DEMAND} is set to {@link #YES}.
   *
   * <p>Otherwise this method returns false.
   *
   * @return <code>true</code> if this license is On Demand. Otherwise false;
   */
  public boolean isOnDemand() {
    // A missing key falls back to "-", which never equals YES, so the result is false.
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_ON_DEMAND, UNSET_PROPERTY));
  }

  /**
   * Returns <code>true</code> if this license can be used in the cloud. A license is considered as
   * usable in the cloud if {@link #PROP_CLOUD} is set to {@link #YES}.
   *
   * @return <code>true</code> if this license can be used in the cloud, otherwise <code>false</code>.
   */
  public boolean isCloudEnabled() {
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_CLOUD, UNSET_PROPERTY));
  }

  /**
   * Returns the URL of the On Demand server protected by this license.
   *
   * @return the url of the On Demand server protected by this license
   */
  public String getOnDemandLicenseServer() {
    return this.properties.getProperty(PROP_ON_DEMAND_LICENSE_SERVER, UNSET_PROPERTY);
  }

  /**
   * Returns the public key seal by this {@link IxdaRoLicense}.
   *
   * @return the public key seal by this {@link IxdaRoLicense}
   */
  public String getPublicKey() {
    return this.properties.getProperty(PROP_PUBLIC_KEY, UNSET_PROPERTY);
  }

  /**
   * Returns the Environment protected by this license. Can be unset ({@code -}), in this case no
   * restriction is set.
   *
   * @return The Environment protected by this license
   */
  public String getEnv() {
    return this.properties.getProperty(PROP_ENV, UNSET_PROPERTY);
  }

  /**
   * Indicates if the DirectQuery is enabled by this {@link IxdaRoLicense}.
   *
   * @return <code>true</code> if the DirectQuery is enabled by this {@link IxdaRoLicense},
   *     <code>false</code> otherwise
   */
  public boolean getDirectQueryEnabled() {
    // No default here: a missing key gives null, and equalsIgnoreCase(null) returns false, so
    // absence means disabled.
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_DIRECT_QUERY));
  }

  /**
   * Indicates if the Atoti UI is enabled by this {@link IxdaRoLicense}.
   *
   * @return <code>true</code> if the Atoti UI is enabled by this {@link IxdaRoLicense}, <code>false
   *     </code> otherwise
   */
  public boolean getAtotiUiEnabled() {
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_ACTIVE_UI));
  }

  /**
   * Indicates if the ActiveMonitor is enabled by this {@link IxdaRoLicense}.
   *
   * @return <code>true</code> if the ActiveMonitor is enabled by this {@link IxdaRoLicense},
   *     <code>false</code> otherwise
   */
  public boolean getActiveMonitorEnabled() {
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_ACTIVE_MONITOR));
  }

  /**
   * Indicates if the Datastore is enabled by this {@link IxdaRoLicense}.
   *
   * @return <code>true</code> if the Datastore is enabled by this {@link IxdaRoLicense}, <code>
   *     false</code> otherwise
   */
  public boolean getDatastoreEnabled() {
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_DATASTORE));
  }

  /**
   * Indicates if the Collateral Optimizer is enabled by this {@link IxdaRoLicense}.
   *
   * @return <code>true</code> if the Collateral Optimizer is enabled by this {@link
   *     IxdaRoLicense}, <code>false</code> otherwise
   */
  public boolean getOptimizerEnabled() {
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_OPTIMIZER));
  }

  /**
   * Indicates if the BI Adapter is enabled by this {@link IxdaRoLicense}.
   *
   * @return <code>true</code> if the BI Adapter is enabled by this {@link IxdaRoLicense},
   *     <code>false</code> otherwise
   */
  public boolean getBiAdapterEnabled() {
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_BI_ADAPTER));
  }

  /**
   * Indicates if the IxdaRo AI features are enabled by this {@link IxdaRoLicense}.
   *
   * @return <code>true</code> if the IxdaRo AI features is enabled by this {@link
   *     IxdaRoLicense}, <code>false</code> otherwise
   */
  public boolean getAiFeaturesEnabled() {
    return YES.equalsIgnoreCase(this.properties.getProperty(PROP_AI));
  }

  /**
   * Returns the name of the client that owns this license.
   *
   * @return the name of the client that owns this license
   */
  public String getClientName() {
    return this.properties.getProperty(PROP_CLIENT_NAME, UNSET_PROPERTY);
  }

  @Override
  public int hashCode() {
    // Based only on the properties, consistent with equals; the status field takes no part in
    // either.
    return this.properties.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Exact class comparison rather than instanceof, so only another IxdaRoLicense can be
    // equal.
    if (obj == null || !IxdaRoLicense.class.equals(obj.getClass())) {
      return false;
    }
    IxdaRoLicense other = (IxdaRoLicense) obj;

    // Two licenses are equal when all their properties match, whatever their loading status.
    return this.properties.equals(other.properties);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("\n********** Atoti License Information ***********");
    sb.append("\nLicense ID: ").append(this.getId());
    sb.append("\nClient name: ").append(this.getClientName());
    long startDate = this.getStartDate();
    // Dates are epoch milliseconds; 0 or less is treated as unset and left out. For example,
    // 86400000 prints as one day after the epoch.
    if (startDate > 0) {
      sb.append("\nStart Date: ");
      sb.append(new Date(startDate));
    }
    long endDate = this.getEndDate();
    if (endDate > 0) {
      sb.append("\nEnd Date: ");
      sb.append(new Date(endDate));
    }
    sb.append("\nMaximum Number of Processors: ").append(this.getCpuCount());
    sb.append("\nRestricted MAC address: ").append(this.getMac());
    sb.append("\nRestricted IP address: ").append(this.getIp());
    sb.append("\nRestricted Hostname: ").append(this.getHostname());
    sb.append("\nOn Demand: ").append(this.isOnDemand());
    // The license server is shown only for On Demand licenses; cloud usability is shown only for
    // the others.
    if (this.isOnDemand()) {
      sb.append("\nOn Demand License Server: ").append(this.getOnDemandLicenseServer());
    } else {
      sb.append("\nUsable in the cloud: ").append(this.isCloudEnabled());
    }
    sb.append("\nTarget Environment: ").append(this.getEnv());
    sb.append("\nDatastore Enabled: ").append(this.getDatastoreEnabled());
    sb.append("\nDirectQuery Enabled: ").append(this.getDirectQueryEnabled());
    sb.append("\nAtoti UI Enabled: ").append(this.getAtotiUiEnabled());
    sb.append("\nActiveMonitor Enabled: ").append(this.getActiveMonitorEnabled());
    sb.append("\nCollateral Optimizer Enabled: ").append(this.getOptimizerEnabled());
    sb.append("\nAi Enabled: ").append(this.getAiFeaturesEnabled());
    sb.append("\n******************************************************");
    sb.append("\n");
    return sb.toString();
  }

  /**
   * Gets the license's file path from the {@link #LICENSE_ENVIRONMENT_VARIABLE} environment
   * variable. If the environment variable value doesn't exist it tries with the {@link
   * #LICENSE_ENVIRONMENT_VARIABLE_LEGACY} environment variable.
   *
   * @return The license's file path
   */
  public static String getLicensePathFromEnvironmentVariable() {
    // The primary variable wins; the legacy one is read only when the primary is absent.
    return getLicensePathFromEnvironmentVariable(
        LICENSE_ENVIRONMENT_VARIABLE,
        LICENSE_ENVIRONMENT_VARIABLE_LEGACY
    );
  }

  /**
   * Gets the license's file path from the <code>environmentVariableName</code> environment
   * variable. If the first environment variable value doesn't exist it tries with the second
   * environment variable as a fallback.
   * <p>
   * Enables to retrieve a value with the deprecated legacy
   * environment variable.
   *
   * @param environmentVariableName The first environment variable name
   * @param fallbackEnvironmentVariableName The second environment variable name as a fallback
   * @return The first environment variable path if it exists, the second environment variable path
   *     as a fallback if not
   */
  public static @Nullable String getLicensePathFromEnvironmentVariable(
      String environmentVariableName,
      @Nullable String fallbackEnvironmentVariableName) {
    String environmentVariablePath = System.getenv(environmentVariableName);
    // An empty but defined value is still returned, and the fallback is not consulted.
    if (environmentVariablePath != null) {
      return environmentVariablePath;
    }
    if (fallbackEnvironmentVariableName != null) {
      environmentVariablePath = System.getenv(fallbackEnvironmentVariableName);
      if (environmentVariablePath != null) {
        // Reaching this point means the value came from the fallback, so a deprecation warning is
        // logged.
        LOGGER.warning("The environment variable " + fallbackEnvironmentVariableName
            + " is deprecated. Please use " + environmentVariableName + " instead.");
      } else {
        // Both variables are absent.
        return null;
      }
    }
    // Also reached when no fallback name is given, and then the value is null.
    return environmentVariablePath;
  }

}
