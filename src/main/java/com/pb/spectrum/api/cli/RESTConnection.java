package com.pb.spectrum.api.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.core.MediaType;

import org.json.JSONObject;
import org.springframework.util.StreamUtils;

/**
 * 
 * Client of the platform server's REST API, with HTTP Basic authentication. Each path is appended
 * to the server's URL.
 * 
 */
public class RESTConnection {

	private final String url;

	private final String authorization;

	/**
	 * @param url
	 *            the server's URL, such as http://localhost:8080
	 * @param user
	 *            the user to authenticate as
	 * @param password
	 *            the user's password
	 */
	public RESTConnection(String url, String user, String password) {
		this.url = url;
		// Encoded once here, so other credentials need a new connection.
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return String - the body of the reply to a GET of the path
	 */
	public String get(String path, MediaType accept) throws IOException, CliRESTException {
		return send("GET", path, null, null, accept);
	}

	/**
	 * Posts the JSON object as application/json.
	 * 
	 * @return String - the reply's body
	 */
	public String post(String path, JSONObject body, MediaType accept) throws IOException,
			CliRESTException {
		return post(path, body.toString(), MediaType.APPLICATION_JSON_TYPE, accept);
	}

	/**
	 * @return String - the reply's body
	 */
	public String post(String path, String body, MediaType contentType, MediaType accept)
			throws IOException, CliRESTException {
		return send("POST", path, body, contentType, accept);
	}

	/**
	 * Puts the JSON object as application/json.
	 */
	public void put(String path, JSONObject body) throws IOException, CliRESTException {
		send("PUT", path, body.toString(), MediaType.APPLICATION_JSON_TYPE, null);
	}

	/**
	 * Deletes what the path names.
	 */
	public void delete(String path) throws IOException, CliRESTException {
		send("DELETE", path, null, null, null);
	}

	private String send(String method, String path, String body, MediaType contentType,
			MediaType accept) throws IOException, CliRESTException {
		// The path is joined as it is, with no slash added, so it must start with "/" unless the
		// URL ends with one.
		HttpURLConnection http = (HttpURLConnection) new URL(url + path).openConnection();
		http.setRequestMethod(method);
		http.setRequestProperty("Authorization", authorization);
		if (accept != null) {
			// Only type/subtype is sent; parameters such as charset are dropped.
			http.setRequestProperty("Accept", header(accept));
		}
		if (body != null) {
			// Output must be enabled before getOutputStream; a body needs a non-null content type.
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", header(contentType));
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// This sends the request and waits for the status.
		int status = http.getResponseCode();
		// getInputStream throws for a status of 400 or more, so the error stream is read instead;
		// it may be null when there is no body, which gives "".
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		String text = in == null ? "" : StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		// Only 400 and above throw; any lower status, 3xx included, returns its body.
		if (status >= 400) {
			throw new CliRESTException(status, text);
		}
		return text;
	}

	/**
	 * MediaType.toString() needs a JAX-RS runtime, which is not on the class path.
	 */
	private static String header(MediaType type) {
		return type.getType() + "/" + type.getSubtype();
	}
}
