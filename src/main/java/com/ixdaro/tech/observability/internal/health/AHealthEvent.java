package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.api.health.IHealthEvent;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation of {@link IHealthEvent} that captures
 * the creation context (thread, call stack, timestamp) at construction time.
 *
 */
public abstract class AHealthEvent implements IHealthEvent {

  /**
   * The name of the event created thread.
   */
  protected final String threadName;

  /**
   * The id of the event created thread.
   */
  protected final long threadId;

  /**
   * The fully qualified name of the class that created this event.
   */
  protected final String clazz;

  /**
   * The name of the method that created this event.
   */
  protected final String method;

  /**
   * The line number in the source code at which this event was created.
   */
  protected final int lineNumber;

  /**
   * The timestamp (in milliseconds since epoch) when this event was created.
   */
  protected final long timestamp;

  /**
   * Mutable map of custom event properties that can be accessed by health event dispatchers and handlers.
   */
  protected final Map<String, Object> eventProperties = new HashMap<>();

  /**
   * Constructs a new health event, automatically capturing the current thread information,
   * call stack location (class, method, line number), and timestamp.
   * 
   * <p>The constructor walks the stack trace to find the first non-internal method call,
   * skipping other {@link IHealthEvent} constructors to report the actual creator of the event.</p>
   * 
   * @throws IxdaRoRuntimeException if a stack trace class cannot be loaded
   */
  protected AHealthEvent() {
	this.threadId = Thread.currentThread().getId();
    this.threadName = Thread.currentThread().getName();
    this.timestamp = System.currentTimeMillis();

    int lineNumberCandidate = -1;
    String methodCandidate = "";
    String classCandidate = "";

    // The stack starts with Thread.getStackTrace itself, then this constructor and the subclass
    // constructors. All of them are skipped so that the reported location is the code that created
    // the event.
    for (StackTraceElement trace : Thread.currentThread().getStackTrace()) {
      if (!trace.getMethodName().equals("getStackTrace")) {
        if (trace.getMethodName().equals("<init>")) {
          try {
            // Only constructors of IHealthEvent types are skipped; a constructor of any other
            // class counts as the creator.
            if (IHealthEvent.class.isAssignableFrom(Class.forName(trace.getClassName()))) {
              continue;
            }
          } catch (final ClassNotFoundException e) {
            // Class.forName loads the class with this class's loader, so a frame whose class is
            // not visible from it aborts event construction.
            throw new IxdaRoRuntimeException(e);
          }
        }
        classCandidate = trace.getClassName();
        methodCandidate = trace.getMethodName();
        lineNumberCandidate = trace.getLineNumber();
        break;
      }
    }

    // If no frame qualifies, the line stays -1 and the class and method stay empty strings.
    this.lineNumber = lineNumberCandidate;
    this.method = methodCandidate;
    this.clazz = classCandidate;
  }

  @Override
  public long getThreadId() {
	  return threadId;
  }

  @Override
  public int getLineNumber() {
    return this.lineNumber;
  }

  @Override
  public String getMethod() {
    return this.method;
  }

  @Override
  public String getClazz() {
    return this.clazz;
  }

  @Override
  public String getThreadName() {
    return this.threadName;
  }

  @Override
  public long getUpTime() {
    // The JVM start time, in milliseconds since epoch, is read on each call; for example, a
    // timestamp of 1000500 with a start of 1000000 gives 500.
    return this.timestamp - ManagementFactory.getRuntimeMXBean().getStartTime();
  }

  @Override
  public long getTimeStamp() {
    return this.timestamp;
  }

  @Override
  public Map<String, Object> getEventProperties() {
	return this.eventProperties;
  }
}
