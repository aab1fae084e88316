/*
 * Immutable description of the machine and session running the product, built from JSON through
 * the annotated constructor. When serialized, null fields are left out. The constructor rejects a
 * null hostname, ip, mac or session but accepts null cloud fields, and stamps each instance with
 * the current time.
 */
package com.ixdaro.lic.licensing.private_.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;

/**
 * Machine running the product info
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SessionInfo {

  protected final int    cpuCount;

  protected final String hostname;

  protected final String ip;

  protected final String mac;

  protected final String session;

  protected final long   vmStartTime;

  protected final String cloudProvider;

  protected final String cloudId;

  protected final long   timestamp;

  /**
   * Jackson matches each parameter to a JSON property by name; a missing primitive property such
   * as cpuCount or vmStartTime arrives as 0.
   */
  @JsonCreator
  public SessionInfo(@JsonProperty("cpuCount") int cpuCount,
                     @JsonProperty("hostname") String hostname,
                     @JsonProperty("ip") String ip,
                     @JsonProperty("mac") String mac,
                     @JsonProperty("session") String session,
                     @JsonProperty("vmStartTime") long vmStartTime,
                     @JsonProperty("cloudProvider") String cloudProvider,
                     @JsonProperty("cloudId") String cloudId) {
    this.cpuCount = cpuCount;
    // A null in any of these four fields throws NullPointerException, so JSON that lacks one of
    // them cannot be turned into a SessionInfo.
    this.hostname = Objects.requireNonNull(hostname);
    this.ip = Objects.requireNonNull(ip);
    this.mac = Objects.requireNonNull(mac);
    this.session = Objects.requireNonNull(session);
    this.vmStartTime = vmStartTime;
    // The cloud fields may stay null, and the NON_NULL setting then leaves them out of the JSON
    // output.
    this.cloudProvider = cloudProvider;
    this.cloudId = cloudId;
    // The timestamp is taken from the clock, in milliseconds since the epoch, at construction, not
    // from a constructor parameter.
    this.timestamp = new Date().getTime();
  }

  public int getCpuCount() {
    return cpuCount;
  }

  public String getHostname() {
    return hostname;
  }

  public String getIp() {
    return ip;
  }

  public String getMac() {
    return mac;
  }

  public String getSession() {
    return session;
  }

  public long getVmStartTime() {
    return vmStartTime;
  }

  public String getCloudProvider() {
    return cloudProvider;
  }

  public String getCloudId() {
    return cloudId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return "SessionInfo [cpuCount=" + cpuCount + ", hostname=" + hostname + ", ip=" + ip + ", mac="
            + mac + ", session=" + session + ", vmStartTime=" + vmStartTime + ", cloudProvider="
            + cloudProvider + ", cloudId=" + cloudId + ", timestamp=" + timestamp + "]";
  }

}
