package com.ixdaro.web.core.api.websocket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

/**
 * JSON representation of the response or request errors.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class JsonError {

	/** The full error chain of the exception */
	private final JsonErrorMinimalInfo[] errorChain;

	/** The string representation of the stacktrace */
	private final String stackTrace;

	/**
	 * Constructor for deserialization purpose.
	 *
	 * @param errorChain This must follow the original order of exception in the chain, with exception throw first and the last exception as last element.
	 * @param stackTrace string representation of the stackTrace
	 */
	@JsonCreator
	public JsonError(@JsonProperty("errorChain") JsonErrorMinimalInfo[] errorChain,
			@JsonProperty("stackTrace") String stackTrace) {
		this.errorChain = errorChain;
		this.stackTrace = stackTrace;
	}

	/**
	 * Constructor for creation from an exception
	 *
	 * @param t The exception to get information from
	 */
	public JsonError(Throwable t) {
		// The chain is ordered root cause first, so the throwable itself is the last element.
		this(toErrorChain(t),
			 toStackTraceString(t));
	}

	/**
	 * Constructor on a simple error message.
	 * No stack trace is associated.
	 *
	 * @param message The error message
	 */
	public JsonError(String message) {
		this(message, null);
	}

	/**
	 * Constructor on an error message associated with an exception
	 *
	 * @param message The error message
	 * @param t       The exception to get information from
	 */
	public JsonError(String message, Throwable t) {
		// The chain holds a single entry typed "Error" carrying the message; the throwable only
		// contributes its stack trace, which is null when t is null.
		this(new JsonErrorMinimalInfo[] {new JsonErrorMinimalInfo(Error.class.getSimpleName(), message)},
			 toStackTraceString(t));
	}

	/* ------------------------------------------------------------------------ */

	/**
	 * @return the errorChain
	 */
	public JsonErrorMinimalInfo[] getErrorChain() {
		return errorChain;
	}

	/**
	 * @return the stackTrace
	 */
	public String getStackTrace() {
		return stackTrace;
	}

	@Override
	public String toString() {
		// Only the stack trace is printed, so an instance built from a message alone prints
		// "stackTrace=null".
		return "JsonError [stackTrace=" + stackTrace + "]";
	}

	/* ------------------------------------------------------------------------ */

	/**
	 * Gets a string representation of an exception stack trace.
	 *
	 * @param t Error to get stack trace from
	 * @return String representation of the stack trace of t.
	 */
	public static String toStackTraceString(Throwable t) {
		// A null throwable gives a null trace, which NON_NULL inclusion then leaves out of the
		// JSON.
		if (t == null) {
			return null;
		}
		final StringWriter sw = new StringWriter();
		// Auto-flush is on so that every printed line reaches the buffer before it is read.
		final PrintWriter printWriter = new PrintWriter(sw, true);
		t.printStackTrace(printWriter);
		return sw.getBuffer().toString();
	}

	/**
	 * Gets a minimal error chain collected from an exception.
	 *
	 * @param t throwable to get error chain from
	 * @return the error chain corresponding to t
	 */
	public static JsonErrorMinimalInfo[] toErrorChain(Throwable t) {
		final LinkedList<Throwable> throwables = new LinkedList<>();
		{
			// Walks the causes and pushes each to the front, so for A caused by B caused by C the
			// result is [C, B, A]. A null throwable yields an empty array.
			Throwable th = t;
			while (th != null) {
				throwables.addFirst(th);
				th = th.getCause();
			}
		}
		final JsonErrorMinimalInfo[] errorChain = new JsonErrorMinimalInfo[throwables.size()];
		int i = 0;
		for (final Throwable th : throwables) {
			errorChain[i++] = new JsonErrorMinimalInfo(th);
		}

		return errorChain;
	}

}
