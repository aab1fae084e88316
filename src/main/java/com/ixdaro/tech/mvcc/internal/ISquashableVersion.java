package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

import jakarta.annotation.Nullable;

import java.util.Set;

/** Version which can squash previous versions. */
public interface ISquashableVersion<V extends ISquashableVersion<V>> extends IVersion {

  /**
   * Squashes the content of the given version into the content of the current version.
   *
   * @param version The version to squash, may be {@code null}.
   * @param transitioningVersions The versions that have been transitioning to a released state.
   */
  void squash(@Nullable V version, Set<V> transitioningVersions);
}
