package com.ixdaro.tech.core.internal.version;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Manager for versions supporting up to <u>4 digits</u> as: {@code ({year|major}. {feature|minor}. {maintenance|patch}. {build})}.
 *
 * <br> The aim of this implementation is to provide an efficient representation of a version with comparison methods.
 *
 * <br> Special case : if the given version is {@code latest}, it will be accepted as valid and the comparison methods will handle this value.
 * By default, if the parsing does not succeed or the string is {@code null} or empty, instance will be default version {@code 0.0.0.0}.
 */
@EqualsAndHashCode
public final class SemanticVersion implements Comparable<SemanticVersion> {

  private static final String STR_LATEST = "latest";
  private static final SemanticVersion DEFAULT_VERSION = new SemanticVersion(false,0,0,0,0);
  private static final SemanticVersion LATEST_VERSION = new SemanticVersion(true,0,0,0,0);
  /* Versions pattern with up to 4 digits. */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^(?:.*?[\\s:]|v)?(\\d+)(?:\\s*\\.\\s*(\\d+))?(?:\\s*\\.\\s*(\\d+))?(?:\\s*\\.\\s*(\\d+))?(?:|[.\\s-].*)", Pattern.DOTALL);

  @Getter
  private final boolean latest;
  @Getter
  private final int year;
  private final int feature;
  private final int maintenance;
  private final int build;

  // Either the instance is latest, either the right part is provided.
  private SemanticVersion(boolean latest,int year, int feature, int maintenance,int build) {
    this.latest = latest;
    // Latest ignores the numeric parts, so every latest instance is equal under the generated
    // equals and hashCode.
    if(latest) {
      this.year = 0;
      this.feature = 0;
      this.maintenance = 0;
      this.build = 0;
    }else {
    // Negative parts are clamped to 0, so of(-1) and of(0) give equal versions.
    this.year = Math.max(year, 0);
    this.feature = Math.max(feature, 0);
    this.maintenance = Math.max(maintenance, 0);
    this.build = Math.max(build, 0);
    }
  }

  /**
   * Compares two given versions.
   * Note that invalid versions are considered as equal.
   * @param version1 The first version to compare
   * @param version2 The second version to compare
   * @return A negative integer, zero, or a positive integer as {@code version1} precedes, matches or follows {@code version2}
   */
  public static int compare(final String version1, final String version2) {
    return of(version1).compareTo(of(version2));
  }

  /**
   * Creates an instance from the given version.
   *
   * @param version The string representation of a version
   * @return An instance of {@link SemanticVersion}, the default version {@code 0.0.0.0} in case the version cannot be parsed
   */
  public static SemanticVersion of(@Nullable final String version) {
    // Null and empty share the default instance, so they compare equal to each other and to any
    // other unparsable string.
    if (version == null || version.isEmpty()) {
      return DEFAULT_VERSION;
    }
    boolean latest = false;
    final int[] parts = new int[4];
    Matcher m = VERSION_PATTERN.matcher(version);
    // matches() needs the whole string to fit, so "v1.2" or "build: 3.4-rc" parse, while text that
    // never reaches digits falls to the latest check.
    if (m.matches()) {
      // Groups that did not take part are null, and parseInt throws on them, so absent parts and
      // values above Integer.MAX_VALUE both stay 0.
      final int len = Math.min(m.groupCount(), parts.length);
      for (int i = 0; i < len; i++) {
        try {
          parts[i] = Integer.parseInt(m.group(i + 1));
        } catch (NumberFormatException nfe) {
          // missing or too large part: kept at 0
        }
      }
    } else {
      final String trimmedVersion = version.trim().toLowerCase(Locale.ROOT);
      final int index = Math.max(trimmedVersion.lastIndexOf(' '), trimmedVersion.lastIndexOf(':'));
      // Only the last word after a space or colon is tested, so "server: LATEST" counts as latest;
      // anything else unparsable gives 0.0.0.0.
      latest = STR_LATEST.equals(index == -1 ? trimmedVersion : trimmedVersion.substring(index + 1));
    }
    return latest ? LATEST_VERSION : new SemanticVersion(false,parts[0], parts[1], parts[2],parts[3]);
  }

  /**
   * Creates a valid instance from the given version by providing the major (or year)
   * and the non-mandatory feature, maintenance and build parts.
   *
   * @param majorOrYear
   *        The major part of the version.
   * @param minorFeaturePatchBuild
   *        Optional array consisting of the minor/feature, patch/maintenance and build parts
   *        of the version, in this order. Missing parts are set to 0, extra parts are ignored.
   * @return The instance {@code (year=majorOrYear, feature=parts[0], maintenance=parts[1], build=parts[2])}.
   */
  public static SemanticVersion of(final int majorOrYear, final int... minorFeaturePatchBuild) {
    // A null varargs array counts as no parts, and only the first three entries are read; of(4, 1)
    // gives 4.1.0.0.
    final int len = minorFeaturePatchBuild!=null ? minorFeaturePatchBuild.length : 0;
    return new SemanticVersion(false,majorOrYear,len > 0 ?minorFeaturePatchBuild[0] : 0,len > 1 ?minorFeaturePatchBuild[1] : 0,len > 2 ? minorFeaturePatchBuild[2] : 0);
  }

  /**
   * Compares with another version.
   * @param o The version to compare with.
   * @param sameSeriesComparison whether the trailing parts at 0 of {@code o} are ignored, so that a version is considered equal to any series it belongs to.
   * @return A negative integer, zero, or a positive integer as the version is less than, equal to, or greater than the specified object.
   */
  private int compareTo(final SemanticVersion o, final boolean sameSeriesComparison) {
    if (this == o) {
      return 0;
    }
    // Latest sorts after every numbered version and equal only to another latest.
    if (this.latest) {
      return o.latest ? 0 : 1;
    }
    if (o.latest) {
      return -1;
    }
    // Plain subtraction is safe since every part is between 0 and Integer.MAX_VALUE, so the
    // difference cannot overflow.
    int result = this.year - o.year;
    if (result != 0) {
      return result;
    }
    if (sameSeriesComparison && o.feature == 0 && o.maintenance == 0 && o.build==0) {
      return 0;
    }
    result = this.feature - o.feature;
    if (result != 0) {
      return result;
    }
    if (sameSeriesComparison && o.maintenance == 0 && o.build==0) {
      return 0;
    }
    result = this.maintenance - o.maintenance;
    if (result != 0) {
      return result;
    }
    if (sameSeriesComparison && o.build == 0) {
      return 0;
    }
    return this.build - o.build;
  }

  @Override
  public int compareTo(SemanticVersion o) {
    return compareTo(o, false);
  }

  /**
   * Determines whether or not the current instance belongs to the series of the given version,
   * the trailing parts at 0 of the given version being ignored.
   *
   * @param version
   *          The version defining the series.
   * @return true if the current instance belongs to the given version considering the version precision.
   *
   * <br> Examples:
   * (1) {@code 4.1.2.3 belongsTo 4 => TRUE}
   * (2) {@code 4.1.2.3 belongsTo 4.1 => TRUE}
   * (3) {@code 4.1.2.3 belongsTo 4.2 => FALSE}
   * (4) {@code 3.0.1.2 belongsTo 4 => FALSE}
   */
  public boolean belongsTo(final SemanticVersion version) {
    if(isLatest()){
      return version.isLatest();
    } else if(version.isLatest()){
      return false;
    }
    if (year != version.year) {
      return false;
    }
    if(version.feature==0 && version.maintenance==0 && version.build==0){
      return true;
    }
    if (feature != version.feature) {
      return false;
    }
    if(version.maintenance==0 && version.build==0){
      return true;
    }
    if (maintenance != version.maintenance) {
      return false;
    }
    return version.build==0 || build==version.build;
  }

  /**
   * Alternative to {@link #belongsTo(SemanticVersion)}.
   *
   * @param version
   *          The version defining the series.
   * @return true if the current instance belongs to the given version.
   */
  public boolean belongsTo(final String version) {
    return belongsTo(of(version));
  }

  /**
   * @return The feature part of the version.
   */
  public int getFeatureRelease() {
    return feature;
  }

  /**
   * @return The maintenance part of the version.
   */
  public int getMaintenanceRelease() {
    return maintenance;
  }

  /**
   * @return The build number of a 4 digits version.
   */
  public int getBuilderNumber() {
    return this.build;
  }

  /**
   * Alias of {@link #getYear()}.
   */
  public int getMajorVersion() {
    return getYear();
  }

  /**
   * Alias of {@link #getFeatureRelease()}.
   */
  public int getMinorVersion() {
    return getFeatureRelease();
  }

  /**
   * Alias of {@link #getMaintenanceRelease()}.
   */
  public int getPatch() {
    return getMaintenanceRelease();
  }

  /**
   * Checks if the current instance is newer than or equal to the provided "minimal" version.
   * The trailing parts at 0 of the provided version are ignored.
   *
   * @param version The minimal raw version to compare to (note : the 4th digit is taken into account)
   * @return {@code true} if the current instance is newer than or equal to the provided version.
   */
  public boolean isNewerOrEqualTo(final SemanticVersion version) {
    return compareTo(version, true) >= 0;
  }

  /**
   * Alternative to {@link #isNewerOrEqualTo(SemanticVersion)} providing the version as a string.
   *
   * @param version The minimal raw version to compare to (note : the 4th digit is taken into account)
   * @return {@code true} if the current instance is newer than or equal to the provided version.
   */
  public boolean isNewerOrEqualTo(final String version) {
    return isNewerOrEqualTo(of(version));
  }

  /**
   * Checks if the current instance is newer than the provided version.
   *
   * @param version The raw version to compare to (note : the 4th digit is taken into account)
   * @return {@code true} if the current instance is newer than the provided version.
   */
  public boolean isNewerThan(final SemanticVersion version) {
    // Strict ordering with no series rule: 4.1.5 is newer than 4.1, as every part is compared.
    return compareTo(version, false) > 0;
  }

  /**
   * Alternative to {@link #isNewerThan(SemanticVersion)} providing the version as a string.
   *
   * @param version The raw version to compare to (note : the 4th digit is taken into account)
   * @return {@code true} if the current instance is newer than the provided version.
   */
  public boolean isNewerThan(final String version) {
    return isNewerThan(of(version));
  }

  /**
   * Checks if the current instance is older than or equal to the provided version.
   * The trailing parts at 0 of the provided version are ignored.
   *
   * @param version The raw version to compare to (note : the 4th digit is taken into account)
   * @return {@code true} if the current instance is older than or equal to the provided version.
   */
  public boolean isOlderOrEqualTo(final SemanticVersion version) {
    // Series mode: 4.1.5 is older or equal to 4.1 because the zero tail of 4.1 is ignored.
    return compareTo(version, true) <= 0;
  }

  /**
   * Alternative to {@link #isOlderOrEqualTo(SemanticVersion)} providing the version as a string.
   *
   * @param version The raw version to compare to (note : the 4th digit is taken into account)
   * @return {@code true} if the current instance is older than or equal to the provided version.
   */
  public boolean isOlderOrEqualTo(final String version) {
    return isOlderOrEqualTo(of(version));
  }

  /**
   * Checks if the current instance is older than the provided version.
   *
   * @param version The raw version to compare to (note : the 4th digit is taken into account)
   * @return {@code true} if the current instance is older than the provided version.
   */
  public boolean isOlderThan(final SemanticVersion version) {
    return compareTo(version, false) < 0;
  }

  /**
   * Alternative to {@link #isOlderThan(SemanticVersion)} providing the version as a string.
   *
   * @param version The raw version to compare to (note : the 4th digit is taken into account)
   * @return {@code true} if the current instance is older than the provided version.
   */
  public boolean isOlderThan(final String version) {
    return isOlderThan(of(version));
  }

  @Override
  public String toString() {
    if(isLatest()){
      return STR_LATEST;
    }
    return String.valueOf(year)+"."+feature+"."+maintenance+"."+build;
  }
}
