package com.ixdaro.tech.observability.api.health;

import java.util.Map;
import java.util.Set;

import java.util.logging.Level;

/**
 * {@link IHealthEvent} are meant to report on the global state of the components.
 * {@link IHealthEvent} do not represent *business* data but *technical* information like JVM status,
 * number of queries run on the cluster or machine performance metrics such as the RAM usage or the
 * number of open files.
 *
 * <p>Each event is described by: <ul> <li>the system time when it has been created <li>the system
 * uptime when it has been created <li>the {@link Thread} that triggered it, <li>the
 * {@link StackTraceElement} responsible to trigger the health event and <li>the tags describing the
 * context of the health event. </ul>
 */
public interface IHealthEvent {

	/**
	 * Returns the arguments for this event: A set of tags that must be given to {@code logback} to
	 * categorize the message.
	 *
	 * @return arguments associated to this event.
	 */
	Set<String> getTags();

	/**
	 * Returns the {@link Level} of this event. The <em>message</em> component of the log will not be
	 * computed unless necessary and this {@link Level} is used to determine alert level.
	 *
	 * @return the {@link Level} of this event.
	 */
	Level getLevel();

	/**
	 * The identifier of the thread related to this {@link IHealthEvent}.
	 *
	 * @return the id of the thread
	 */
	long getThreadId();

	/**
	 * Specific getter for the name of this {@link Thread}.
	 *
	 * @return the name of the thread
	 */
	String getThreadName();

	/**
	 * Specific getter for the line number of the innermost {@link StackTraceElement}.
	 *
	 * @return the line number
	 */
	int getLineNumber();

	/**
	 * Specific getter for the method name of the innermost {@link StackTraceElement}.
	 *
	 * @return the name of the method
	 */
	String getMethod();

	/**
	 * Specific getter for the class name of the innermost {@link StackTraceElement}.
	 *
	 * @return the name of the class.
	 */
	String getClazz();

	/**
	 * Specific getter for the uptime in ms.
	 *
	 * @return the uptime in ms
	 */
	long getUpTime();

	/**
	 * Approximate epoch time corresponding to the creation of the event.
	 *
	 * @return epoch time corresponding to the creation of the event.
	 */
	long getTimeStamp();

	/**
	 * Returns a view of the properties of this {@link IHealthEvent}.
	 *
	 * @return the props
	 */
	Map<String, Object> getEventProperties();

	/**
	 * Trigger the callback method of the given {@link IHealthEventHandler}.
	 *
	 * @param handler the handler to notify
	 */
	void accept(IHealthEventHandler handler);
}
