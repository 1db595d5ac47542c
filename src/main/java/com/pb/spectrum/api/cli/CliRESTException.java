package com.pb.spectrum.api.cli;

import javax.ws.rs.core.Response;

/**
 * 
 * An error reply of the platform server: a status of 400 or more.
 * 
 */
public class CliRESTException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	private final String serverMessage;

	/**
	 * @param statusCode
	 *            the reply's status code
	 * @param serverMessage
	 *            the reply's body text
	 */
	public CliRESTException(int statusCode, String serverMessage) {
		// The message carries the body text as well as the code.
		super("Server replied " + statusCode + ": " + serverMessage);
		this.statusCode = statusCode;
		this.serverMessage = serverMessage;
	}

	/**
	 * @return Response.Status - the reply's status
	 */
	public Response.Status getStatus() {
		// A code that Response.Status does not list gives null.
		return Response.Status.fromStatusCode(statusCode);
	}

	/**
	 * @return String - the reply's body text
	 */
	public String getServerMessage() {
		return serverMessage;
	}
}
