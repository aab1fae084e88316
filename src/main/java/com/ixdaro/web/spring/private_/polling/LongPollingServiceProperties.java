package com.ixdaro.web.spring.private_.polling;

import static lombok.AccessLevel.PRIVATE;

import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Store of maximum wait and timeout values.
 *
 */
@Data
@FieldDefaults(level = PRIVATE)
public class LongPollingServiceProperties {

	/**
	 * The maximum number of milliseconds to wait on an asynchronous request. The default value is 10
	 * seconds.
	 */
	long maxWaitMs = 10 * 1000L;

	/**
	 * The timeout in milliseconds. The default value is 10 seconds.
	 */
	long timeoutMs = 10 * 1000L;

	/** The size of the timeout thread pool. The default value is 2 threads. */
	int timeoutPoolSize = 2;
}
