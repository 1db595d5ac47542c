package com.pb.spectrum.api.cli;

import org.springframework.stereotype.Component;

/**
 * 
 * Gives the commands their connection to the platform server, as named by the Java system
 * properties cli.url, cli.user and cli.password.
 * 
 */
@Component
public class CliContext {

	/**
	 * @return RESTConnection - a connection to the server that the settings name at this moment
	 */
	public RESTConnection getConnection() {
		// Read on every call, so a property changed after startup applies to the next command;
		// user and password default to empty.
		return new RESTConnection(System.getProperty("cli.url", "http://localhost:8080"),
				System.getProperty("cli.user", ""), System.getProperty("cli.password", ""));
	}
}
