package com.ixdaro.web.core.api.websocket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Object representation of the REST response.
 * <p>
 * It follows the JSend format.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
public final class JsonResponse<DataT> {

	/**
	 * Constant for error status
	 */
	public static final String ERROR_STATUS = "error";

	/**
	 * The status of the response : error, success, or fail.
	 */
	private final String status;

	/**
	 * The data of the <b>valid</b> response
	 */
	private final DataT data;

	/**
	 * The data of an <b>error</b> response
	 */
	private final JsonError error;

	/** The type of response - indicates the URL to which the response correspond */
	private final String type;


	/**
	 * Constructor for deserialization purpose.
	 *
	 * @param status status of the response : success, error or fail
	 * @param type   type of the response
	 * @param data   data of the response
	 * @param error  error of the response
	 */
	@JsonCreator
	public JsonResponse(@JsonProperty("status") String status,
						@JsonProperty("type") String type,
						@JsonProperty("data") DataT data,
						@JsonProperty("error") JsonError error) {
		validateArguments(status, data, error);
		this.status = status;
		this.type = type;
		this.data = data;
		this.error = error;
	}

	/**
	 * Constructor for error status and data.
	 *
	 * @param error the error of the response
	 */
	public JsonResponse(JsonError error) {
		// Type and data stay null, so both are left out of the serialized response.
		this(ERROR_STATUS, null, null, error);
	}

	/* ------------------------------------------------------------------------ */

	/**
	 * Checks the consistency of the status, data and error.
	 * Throws an IllegalArgumentException if they are not valid.
	 */
	private static void validateArguments(String status,
										  Object data,
										  JsonError error) {
		// Only the exact lower-case strings success, error and fail are accepted; null is
		// rejected.
		if (status == null
				|| !(status.equals("success") || status.equals("error") || status.equals("fail"))) {
			throw new IllegalArgumentException(
					"Status must be one of success, error, or fail.");
		}
		// Data is allowed with success or fail but never together with an error, and never with
		// error status.
		if (data != null) {
			if (status.equals("success") || status.equals("fail")) {
				if (error != null) {
					throw new IllegalArgumentException(
							"Data is not null, error must be null");
				}
			} else {
				throw new IllegalArgumentException(
						"Data is not null, status must either be success or fail.");
			}
		}
		// An error object requires error status, while error status without an error object still
		// passes.
		if (error != null && !status.equals("error")) {
			throw new IllegalArgumentException(
					"Error is not null, status must be error.");
		}
	}
	/* ------------------------------------------------------------------------ */
}
