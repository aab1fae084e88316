package com.ixdaro.tech.mvcc.internal;

/** Empty interface implemented by components that can be dropped. */
public interface IDroppableComponent {
  // Empty
}
