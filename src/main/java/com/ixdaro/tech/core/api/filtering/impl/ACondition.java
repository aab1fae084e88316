package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;

/**
 * Abstract class for serializable plugin based filtering conditions.
 */
public abstract class ACondition implements ICondition {

  /**
   * UID
   */
  private static final long serialVersionUID = 7832293233965409522L;
}
