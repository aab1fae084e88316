package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for retrieving and logging jvm thread dump
 *
 */
public final class ThreadDumpUtils {

  /** the logger */
  private static final Logger LOGGER = TechLoggerConstants.UTILITIES_LOGGER;

  private static final String THREAD_DUMP_LOGGER_KEY = "THREAD_DUMP_LOGGER";
  private static final Logger OLD_THREAD_DUMP_LOGGER = LoggerFactory.getLogger(THREAD_DUMP_LOGGER_KEY);

  private ThreadDumpUtils(){
    // Not meant to be used
  }

  /**
   * Dump all threads of current JVM.
   * @return a string containing a formatted set of dumped threads.
   */
  public static String dumpAllThreads(){
    final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    // Locked monitors and synchronizers are requested, and the lock loops below print them.
    final ThreadInfo[] dump = threadBean.dumpAllThreads(true, true);
    final StringBuilder sb = new StringBuilder();
    for (final ThreadInfo info : dump){
      dumpOneThreadInfo(info, sb);
    }
    return sb.toString();
  }

  private static void dumpOneThreadInfo(final ThreadInfo info, final StringBuilder sb) {
    sb.append('\n');
    sb.append('\n');
    sb.append('\"');
    sb.append(info.getThreadName());
    sb.append("\" - ");
    sb.append(info.getThreadId());
    if (info.isSuspended()) {
      sb.append(" - suspended");
    }
    sb.append(" - ").append(info.getThreadState());
    if (info.getLockName() != null) {
      sb.append("\nblocked on ").append(info.getLockName());
      if (info.getLockOwnerName() != null) {
        sb.append(" owned by ").append(info.getLockOwnerName());
      }
    }
    // The identity hash is printed in hex so that it matches the "blocked on" lock names.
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
        sb.append(element.getFileName());
        sb.append(':');
        sb.append(element.getLineNumber());
      }
      sb.append(')');
    }
  }

  /**
   * Dumps as error all the threads existing in the JVM at the same moment.
   *
   * <p>The call is a single point in time capture, only the threads existing at the moment of the call are shown.
   */
  public static void dumpAllThreadsInLogger(){
    // The dump is passed as a supplier, so it is only built if the selected logger is enabled at
    // error level.
    LoggerSwitcher.select(LOGGER, List.of(OLD_THREAD_DUMP_LOGGER))
        .atError()
        .log(ThreadDumpUtils::dumpAllThreads);
  }

}
