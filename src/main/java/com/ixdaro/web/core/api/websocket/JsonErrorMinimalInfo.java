package com.ixdaro.web.core.api.websocket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Minimal information about an error.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class JsonErrorMinimalInfo {

	/** The message of the exception */
	private final String message;

	/** The type of the exception */
	private final String type;

	/**
	 * Constructor for deserialization purpose and from error information
	 *
	 * @param type    type of the error
	 * @param message message of the error
	 */
	@JsonCreator
	public JsonErrorMinimalInfo(@JsonProperty("type") String type, @JsonProperty("message") String message) {
		this.type = type;
		this.message = message;
	}

	/**
	 * Constructor from information provided by the throwable
	 *
	 * @param t The exception to create the message from
	 */
	public JsonErrorMinimalInfo(Throwable t) {
		// Uses the simple class name without the package; the message may be null and is then
		// omitted from the JSON.
		this(t.getClass().getSimpleName(),
			 t.getMessage());
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

}
