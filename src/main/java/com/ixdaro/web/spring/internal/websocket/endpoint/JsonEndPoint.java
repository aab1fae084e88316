/*
 * Wraps each new physical session in a JSON multiplexer and, given a positive period in
 * milliseconds, schedules heartbeats over the sessions currently held; zero, the default,
 * schedules none.
 */
package com.ixdaro.web.spring.internal.websocket.endpoint;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.web.socket.WebSocketSession;

/**
 * JSON implementation of {@link ASingleEndpoint}.
 *
 */
public class JsonEndPoint extends ASingleEndpoint {

	public JsonEndPoint() {
		this(0L);
	}

	public JsonEndPoint(long heartbeatPeriod) {
		if (heartbeatPeriod > 0L) {
			// The supplier is evaluated on every tick, so sessions opened later are included.
			HeartBeatTaskScheduler.schedule(() -> sessionHolder.values().stream()
					.map(IWsSessionMultiplexer::getSession)
					.collect(Collectors.toList()), heartbeatPeriod, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	protected IWsSessionMultiplexer createConnectionEstablishedSession(WebSocketSession session) {
		return new JsonWsSessionMultiplexer(session);
	}
}
