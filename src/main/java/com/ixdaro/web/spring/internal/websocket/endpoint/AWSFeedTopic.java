package com.ixdaro.web.spring.internal.websocket.endpoint;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Abstract WebSocket topic that only feeds its listeners without receiving messages from them. */
public abstract class AWSFeedTopic extends AWSTopic {

  /**
   * Constructor.
   *
   * @param topic subscription topic
   */
  protected AWSFeedTopic(String topic) {
    super(topic);
  }

  @Override
  public void onMessage(String message, IWsSession session) throws IxdaRoRuntimeException {
    // Feed topics only push data, so a client message is rejected with an exception naming the
    // session and its payload.
    throw new IxdaRoRuntimeException(
        String.format("Unexpected message received from %s: %s", session.getId(), message));
  }
}
