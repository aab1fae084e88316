package com.ixdaro.web.spring.internal.websocket;

import com.ixdaro.web.spring.api.config.IWebSocketEngineConfig;

import java.time.Duration;

import lombok.Data;

@Data
public class WebSocketEngineProperties implements IWebSocketEngineConfig {
  /** The maximum time in milliseconds a websocket connection stays idle. Default of 1 hour. */
  private long maxIdleTimeout = Duration.ofHours(1).toMillis();

  /** The time in milliseconds between 2 heartbeats sent by the java backend to the browser. */
  private long heartBeatPeriod = Duration.ofMinutes(5).toMillis();

  /**
   * A text buffer size of 8192 is passed to the container; the binary size of 0 is skipped, so the
   * container default applies.
   */
  private int maxTextMessageBufferSize = 8192;
  private int maxBinaryMessageBufferSize = 0;
}
