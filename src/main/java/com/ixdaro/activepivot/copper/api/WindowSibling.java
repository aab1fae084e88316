package com.ixdaro.activepivot.copper.api;

/**
 * A {@link Window} made of the siblings of the current member.
 */
public interface WindowSibling extends Window {

  /**
   * Leaves the current member out of its window.
   *
   * @return the window without the current member
   */
  WindowSibling excludeCurrent();
}
