package com.ixdaro.web.core.api.websocket;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An object exposing a string that identifies its type.
 */
public interface JsonTypedObject {
	/**
	 * Ignored while serializing, so that Jackson does not use this getter for the &quot;type&quot; property.
	 *
	 * @return a string that identifies the type of the object
	 */
	@JsonIgnore
	String getType();

}
