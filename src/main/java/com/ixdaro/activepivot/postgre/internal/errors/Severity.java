/*
 * Enumerates eight severity level constants; the enum carries no fields or behavior.
 */
package com.ixdaro.activepivot.postgre.internal.errors;

public enum Severity {
  ERROR,
  FATAL,
  PANIC,
  WARNING,
  NOTICE,
  DEBUG,
  INFO,
  LOG
}
