/*
 * JSON-mapped request that pairs a license id with an encrypted symmetric key and a payload
 * encrypted under that key. All three are required strings. That type matches the Base64 text
 * returned by EncryptUtils.encryptRSA and encryptAES.
 */
package com.ixdaro.lic.licensing.private_.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class UsageRequest {

  /**
   * id of the License used for the request
   *
   */
  protected final String licenseId;

  /**
   * Symetric encryption key
   */
  protected final String encryptedSymKey;

  /**
   * Symetrically encrypted payload
   */
  protected final String encryptedPayload;

  @JsonCreator
  public UsageRequest(@JsonProperty("licenseId") String licenseId,
                      @JsonProperty("encryptedSymKey") String encryptedSymKey,
                      @JsonProperty("encryptedPayload") String encryptedPayload) {
    super();
    // Each check passes the field name as the exception message, so a missing JSON property can be
    // told apart from the others.
    this.licenseId = Objects.requireNonNull(licenseId, "licenseId");
    this.encryptedSymKey = Objects.requireNonNull(encryptedSymKey, "encryptedSymKey");
    this.encryptedPayload = Objects.requireNonNull(encryptedPayload, "encryptedPayload");
  }

  public String getLicenseId() {
    return licenseId;
  }

  public String getEncryptedSymKey() {
    return encryptedSymKey;
  }

  public String getEncryptedPayload() {
    return encryptedPayload;
  }

  @Override
  public String toString() {
    // The encrypted key and payload are printed in full, so the output grows with the payload.
    return "UsageRequest [licenseId=" + licenseId + ", encryptedSymKey=" + encryptedSymKey
            + ", encryptedPayload=" + encryptedPayload + "]";
  }
}
