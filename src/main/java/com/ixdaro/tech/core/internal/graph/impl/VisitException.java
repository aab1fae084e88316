package com.ixdaro.tech.core.internal.graph.impl;

/** Exception related to a graph visit. */
public class VisitException extends RuntimeException {
  /** Serial version ID. */
  private static final long serialVersionUID = 51100L;
}
