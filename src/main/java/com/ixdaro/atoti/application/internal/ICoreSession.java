package com.ixdaro.atoti.application.internal;

/**
 * A session of the application, as the core plugins see it when it opens.
 */
public interface ICoreSession {

  /**
   * Tells whether this session runs without an enterprise license: a session without a valid
   * license is a community one.
   *
   * @return {@code true} if the license of this session is not a valid enterprise license
   */
  boolean isCommunityLicense();
}
