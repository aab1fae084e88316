/*
 * Supplies web socket timing values and the maximum text and binary message buffer sizes.
 */
package com.ixdaro.web.spring.api.config;

/**
 * Web socket configuration.
 *
 */
public interface IWebSocketEngineConfig {

	long getMaxIdleTimeout();

	long getHeartBeatPeriod();

	int getMaxTextMessageBufferSize();

	int getMaxBinaryMessageBufferSize();
}
