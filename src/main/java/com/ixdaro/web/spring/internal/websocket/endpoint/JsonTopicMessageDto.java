package com.ixdaro.web.spring.internal.websocket.endpoint;

/**
 * Message exchanged on a multiplexed JSON websocket:
 * {@code {action: connect|disconnect|message|error, topic, identifier, data}}. The identifier names
 * the logical session inside the physical one, and data is the payload as a JSON string.
 */
public class JsonTopicMessageDto {

  /** One of the actions of {@link ASingleEndpoint}. */
  protected String action;

  /** The topic the message is for. */
  protected String topic;

  /** The identifier of the logical session. */
  protected String identifier;

  /** The payload. */
  protected String data;

  /**
   * Each getter and setter pair maps one key of the message; none of them checks for null or
   * validates the action.
   */
  public String getAction() {
    return action;
  }

  public void setAction(final String action) {
    this.action = action;
  }

  public String getTopic() {
    return topic;
  }

  public void setTopic(final String topic) {
    this.topic = topic;
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(final String identifier) {
    this.identifier = identifier;
  }

  public String getData() {
    return data;
  }

  public void setData(final String data) {
    this.data = data;
  }

  @Override
  public String toString() {
    // Prints the payload in full, so logging this object logs all the data the message carries.
    return "JsonTopicMessageDto{" +
        "action=" + action +
        ", topic=" + topic +
        ", identifier=" + identifier +
        ", data=" + data +
        '}';
  }
}
