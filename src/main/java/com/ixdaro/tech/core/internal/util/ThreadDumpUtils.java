package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.logging.Logger;

/**
 * Utility class to display all threads info with their stack.
 */
public final class ThreadDumpUtils {

  private static final Logger LOGGER = TechLoggerConstants.UTILITIES_LOGGER;

  /**
   * Old logger key used for thread dump only.
   *
   * <p>The thread dump is logged through {@link LoggerSwitcher}, which chooses between the
   * {@link #OLD_THREAD_DUMP_LOGGER} and {@link TechLoggerConstants#UTILITIES_LOGGER}.</p>
   */
  private static final String THREAD_DUMP_LOGGER_KEY = "THREAD_DUMP_LOGGER";

  /**
   * @see #THREAD_DUMP_LOGGER_KEY
   */
  private static final Logger OLD_THREAD_DUMP_LOGGER =
      Logger.getLogger(THREAD_DUMP_LOGGER_KEY);

  private ThreadDumpUtils() {
  }

  /**
   * Returns all threads info with their stack using {@link ThreadMXBean}.
   *
   * @return All threads info with their stack
   */
  public static String dumpAllThreads() {
    final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    // Requesting locked monitors and synchronizers throws UnsupportedOperationException if the JVM
    // does not support them.
    final ThreadInfo[] dump = threadBean.dumpAllThreads(true, true);

    final StringBuilder sb = new StringBuilder();
    for (final ThreadInfo info : dump) {
      dumpOneThreadInfo(info, sb);
    }
    return sb.toString();
  }

  /**
   * The output resembles a jstack entry: quoted name, id, state, lock details, then one "at" line
   * per frame.
   */
  private static void dumpOneThreadInfo(final ThreadInfo info, final StringBuilder sb) {
    sb.append('\n');
    sb.append('\n');
    sb.append('"');
    sb.append(info.getThreadName());
    sb.append("\" - ");
    sb.append(info.getThreadId());
    if (info.isSuspended()) {
      sb.append(" - suspended");
    }
    sb.append(" - ").append(info.getThreadState());
    // A non-null lock name means the thread is blocked or waiting on that object.
    if (info.getLockName() != null
    ) {
      sb.append("\nblocked on ").append(info.getLockName());
      if (info.getLockOwnerName() != null) {
        sb.append(" owned by ").append(info.getLockOwnerName());
      }
    }

    for (final MonitorInfo mi : info.getLockedMonitors()) {
      sb.append("\nowns monitor ")
          .append(mi.getClassName())
          .append('@')
          .append(Integer.toHexString(mi.getIdentityHashCode()));
    }
    for (final LockInfo li : info.getLockedSynchronizers()) {
      sb.append("\nowns synchronizer ")
          .append(li.getClassName())
          .append('@')
          .append(Integer.toHexString(li.getIdentityHashCode()));
    }
    for (final StackTraceElement element : info.getStackTrace()) {
      sb.append("\n\t at ");
      sb.append(element.getClassName());
      sb.append('.');
      sb.append(element.getMethodName());
      sb.append('(');
      if (element.isNativeMethod()) {
        sb.append("Native Method");
      } else {
        // The file name may be null and the line number negative when unknown; both are appended
        // as they are.
        sb.append(element.getFileName());
        sb.append(':');
        sb.append(element.getLineNumber());
      }
      sb.append(')');
    }
  }

  /**
   * Call {@link #dumpAllThreads()} and display it in logger.
   */
  public static void dumpAllThreadsInLogger() {
    // dumpAllThreads is passed as a method reference so the dump is built only when the chosen
    // logger logs it.
    LoggerSwitcher.severe(OLD_THREAD_DUMP_LOGGER, LOGGER, ThreadDumpUtils::dumpAllThreads);
  }
}
