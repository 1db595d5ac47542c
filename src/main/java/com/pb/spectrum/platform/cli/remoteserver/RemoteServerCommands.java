/*
 * Spring Shell commands that list, add, test, refresh, update and delete remote server records
 * through REST calls under one base path. Each command takes the RESTConnection from the injected
 * CliContext when it runs, so Spring must call setContext before any command is used. Every
 * command catches all Throwables, logs the stack trace at debug through slf4j and a one-line
 * severe message through java.util.logging, and then returns null. Update reads the current record
 * first and copies every option left out from it before sending the whole object back with PUT.
 */
package com.pb.spectrum.platform.cli.remoteserver;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 
 * Commands to manage remote server connections
 * 
 */
@Component
public class RemoteServerCommands implements CommandMarker {

	/**
	 * Two loggers are used: this slf4j logger gets the full exception at debug level, and
	 * errLogger gets a short severe message without the stack trace.
	 */
	private static final org.slf4j.Logger logger = LoggerFactory
			.getLogger(RemoteServerCommands.class);
	Logger errLogger = Logger.getLogger(this.getClass().getName());

	/**
	 * list and add use this path as it is. test appends /test/{name}, refresh appends /refresh,
	 * and update and delete append /{name}, with the name concatenated as typed.
	 */
	public static final String REMOTESERVER_SERVICE_URL = "/managers/PlatformConfiguration/remoteservers";

	/**
	 * Stays null until setContext runs; a command called before that fails with a
	 * NullPointerException, which its Throwable catch logs before it returns null.
	 */
	private CliContext context;

	/**
	 * @param context
	 *            the context to set
	 */
	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}

	/**
	 * Command to list all remote servers
	 * 
	 * @return String - success/failure
	 */
	@CliCommand(value = "remoteserver list", help = "List all remote servers")
	public String listRemoteServers() {
		try {

			RESTConnection connection = context.getConnection();

			// The response is parsed as a JSON array of server objects; a body that is not an
			// array throws and ends in the catch below.
			String remoteServersJSONStr = connection.get(
					REMOTESERVER_SERVICE_URL, MediaType.APPLICATION_JSON_TYPE);

			JSONArray jsonArray = new JSONArray(remoteServersJSONStr);

			// An empty array gives this message instead of a table with headers and no rows.
			if (jsonArray.length() == 0) {
				return "No results";
			}

			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();

			// Only name, host, port and secure become columns, so credentials, timeout and
			// microbatch size never appear in the listing.
			tableGenerator.addHeader("name", "name");
			tableGenerator.addHeader("host", "host");
			tableGenerator.addHeader("port", "port");
			tableGenerator.addHeader("secure", "secure");

			return tableGenerator.generateTable(jsonArray);

		} catch (Throwable e) {
			logger.debug("Unable to list remote servers", e);
			errLogger.severe(e.getMessage());
		}
		// Reached only after an exception, so null here means failure, already logged.
		return null;
	}
	
	/**
	 * Command to add a remote server connection.
	 * 
	 * @return String - Results of the command
	 */
	@CliCommand(value = "remoteserver add", help = "Add a remote server to Spectrum server")
	public String createRemoteServer(
			@CliOption(key = { "", "n", "remote server name" }, mandatory = true, help = "Remote server name") String name,
			@CliOption(key = { "h", "host" }, mandatory = true, help = "Host") String host,
			@CliOption(key = { "o", "port" }, mandatory = false, help = "Port", unspecifiedDefaultValue = "8080") int port,
			@CliOption(key = { "u", "username" }, mandatory = true, help = "Username") String username,
			@CliOption(key = { "p", "password" }, mandatory = true, help = "Password") String password,
			@CliOption(key = { "s", "secure" }, mandatory = false, help = "SSL connection", unspecifiedDefaultValue = "false") boolean secure,
			@CliOption(key = { "t", "timeout" }, mandatory = false, help = "Timeout in seconds", unspecifiedDefaultValue = "30") int timeout,
			@CliOption(key = { "m", "microbatch" }, mandatory = false, help = "Microbatch Size", unspecifiedDefaultValue = "50") int microbatch) 
	{
		try {
			JSONObject jsonConnection = new JSONObject();
			// The option is mandatory, but an empty string can still arrive; isEmpty also treats
			// null as empty.
			if (StringUtils.isEmpty(name)) {
				return "Invalid name [" + name + "]";					
			}
			jsonConnection.put("name", name);
					
			if (StringUtils.isEmpty(host)) {
				return "Invalid host [" + host + "]";					
			}
			jsonConnection.put("host", host);
				
			// The port is added only when positive, but the range check below still decides. Port
			// 0 is skipped here and then rejected; port 70000 is added here and then rejected, so
			// the object is discarded.
			if (port > 0) {
				jsonConnection.put("port", port);
			}
			
			// The default port 8080 passes this check.
			if (port < 1 || port > 65535) {
				return "Enter a valid port number (1 - 65535).";
			}
			// The timeout is in seconds and must be 1 to 240; the default is 30.
			if (timeout < 1 || timeout > 240) {
				return "Enter a valid connection timeout (1 - 240).";
			}

			// The microbatch size must be 1 to 99; the default is 50.
			if (microbatch < 1 || microbatch > 99) {
				return "Enter a valid microbatch size (1 - 99).";
			}
			
			// Null or empty credentials are stored as "", so the JSON always has username and
			// password keys.
			if (StringUtils.isEmpty(username)){
				username = "";
			}
			jsonConnection.put("username", username);
			if (StringUtils.isEmpty(password)){
				password = "";
			}
			jsonConnection.put("password", password);

			jsonConnection.put("secure", secure);
			// These key names, connectionTimeout and microbatchSize, are the ones
			// updateRemoteServer reads back from an existing record.
			jsonConnection.put("connectionTimeout", timeout);
			jsonConnection.put("microbatchSize", microbatch);				
			RESTConnection connection = context.getConnection();

			// The JSON object is the POST body and the response body is ignored. Any HTTP error
			// raises CliRESTException, and the success message is skipped.
			connection.post(REMOTESERVER_SERVICE_URL,
					jsonConnection, MediaType.TEXT_PLAIN_TYPE);

			return "Remote server created: " + name;

		} catch (CliRESTException e) {
			logger.debug("Unable to create remote server: " + name, e);
			errLogger
					.severe("Unable to create remote server [" + name + "]: "
							+ e.getMessage());
		} catch (Throwable e) {
			logger.debug("Unable to create remote server: " + name, e);
			errLogger
					.severe("Unable to create remote server [" + name + "]: "
							+ e.getMessage());
		}
		return null;
	}

	/**
	 * Command to test remote server connection.
	 * 
	 * @return String - success/failure
	 */
	@CliCommand(value = "remoteserver test", help = "Test remote server")
	public String testRemoteServer(
			@CliOption(key = { "", "n", "remoteServerName" }, mandatory = true, help = "Remote server name") String remoteServerName) {
		// The server's text reply is returned as the command output; no check of its content
		// happens here.
		try {

			RESTConnection connection = context.getConnection();

			return connection.get(REMOTESERVER_SERVICE_URL
					+ "/test/"+remoteServerName, MediaType.TEXT_PLAIN_TYPE);
		} catch (CliRESTException e) {
			// 404 and 401 get their own messages; any other status logs the exception message.
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				logger.debug("Remote server [" + remoteServerName
						+ "] does not exist", e);
				errLogger.severe("Remote server [" + remoteServerName
						+ "] does not exist");
			} else if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
				logger.debug("User not authorized to test remote server ["
						+ remoteServerName + "]", e);
				errLogger
						.severe("User not authorized to test remote server ["
								+ remoteServerName + "]");
			} else {
				logger.debug("Unable to test remote server {" + remoteServerName
						+ "]", e);
				errLogger
						.severe("Unable to test remote server ["
								+ remoteServerName + "]: " + e.getMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to test remote server: " + remoteServerName, e);
			errLogger.severe("Unable to test remote server: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Command to refresh remote server connections.
	 * 
	 * @return String - success/failure
	 */
	@CliCommand(value = "remoteserver refresh", help = "Refresh remote servers")
	public String refreshRemoteServers() {
		try {

			RESTConnection connection = context.getConnection();

			// The POST has an empty body, with text/plain as both the content type and the
			// accepted type; only the absence of an exception signals success.
			connection.post(REMOTESERVER_SERVICE_URL
					+ "/refresh", "", MediaType.TEXT_PLAIN_TYPE,
					MediaType.TEXT_PLAIN_TYPE);

			return "Remote servers refreshed";
		} catch (CliRESTException e) {
			logger.debug("Unable to refresh remote servers", e);
			errLogger.severe("Unable to refresh remote servers: "
					+ e.getMessage());
		} catch (Throwable e) {
			logger.debug("Unable to refresh remote servers ", e);
			errLogger.severe("Unable to refresh remote servers: "
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * Command to update existing remote servers.
	 * 
	 * @return String - Results of the command
	 */
	@CliCommand(value = "remoteserver update", help = "Update a remote server instance")
	public String updateRemoteServer(
			@CliOption(key = { "", "n", "remote server name" }, mandatory = true, help = "Remote server name") String name,
			@CliOption(key = { "h", "host" }, mandatory = false, help = "Host") String host,
			@CliOption(key = { "o", "port" }, mandatory = false, help = "Port") String port,
			@CliOption(key = { "u", "username" }, mandatory = false, help = "Username") String username,
			@CliOption(key = { "p", "password" }, mandatory = false, help = "Password") String password,
			@CliOption(key = { "s", "secure" }, mandatory = false, help = "SSL connection") String secure,
			@CliOption(key = { "t", "timeout" }, mandatory = false, help = "Timeout in seconds") String timeout,
			@CliOption(key = { "m", "microbatch" }, mandatory = false, help = "Microbatch Size") String microbatch){
		try {
			// Unlike add, an empty name is only logged, and the command returns null instead of a
			// message.
			if (StringUtils.isEmpty(name)){
				errLogger.severe("Invalid name [" + name + "]");
				return null;
			}

			JSONObject jsonConnection = new JSONObject();
			jsonConnection.put("name", name);
			
			RESTConnection connection = context.getConnection();

			// Fetching the current record first both checks that it exists and supplies the
			// fallback values. A 404 here lands in the NOT_FOUND branch of the catch.
			String connectionJSONStr = connection.get(REMOTESERVER_SERVICE_URL+"/"+name, MediaType.APPLICATION_JSON_TYPE);

		    JSONObject jsonObject = new JSONObject(connectionJSONStr);
		    // Copying the stored id keeps the PUT aimed at the same record.
		    jsonConnection.put("id",jsonObject.get("id") );
		    
			// The same pattern repeats for each field: a given option wins, otherwise the stored
			// value is copied. jsonObject.get throws if the stored record lacks the key, and the
			// Throwable catch handles that.
			if (!StringUtils.isEmpty(host)){
				jsonConnection.put("host", host);
			}else {
				jsonConnection.put("host", jsonObject.get("host"));
			}
			
			// Port arrives as a String so that an omitted option can be told apart. Non-numeric
			// text makes parseInt throw NumberFormatException, which ends in the generic catch.
			if (!StringUtils.isEmpty(port)){
				int portInt = Integer.parseInt(port);
				if (portInt > 0) {
					jsonConnection.put("port", portInt);
				}
				// Port errors are returned as text, while the timeout and microbatch errors below
				// are logged and give null.
				if (portInt < 1 || portInt > 65535) {
					return  "Enter a valid port number (1 - 65535).";
				}
			}else {
				jsonConnection.put("port", jsonObject.get("port"));
			}
			
			if (!StringUtils.isEmpty(timeout)){
				int timeoutInt = Integer.parseInt(timeout);
				if (timeoutInt < 1 || timeoutInt > 240) {
					errLogger.severe("Enter a valid connection timeout (1 - 240).");
					return null;				
				}
				jsonConnection.put("connectionTimeout", timeoutInt);
			}else {
				jsonConnection.put("connectionTimeout", jsonObject.get("connectionTimeout"));
			}

			if (!StringUtils.isEmpty(microbatch)){
				int microbatchInt = Integer.parseInt(microbatch);
				if (microbatchInt < 1 || microbatchInt > 99) {
					errLogger.severe("Enter a valid microbatch size (1 - 99).");
					return null;				
				}
				jsonConnection.put("microbatchSize", microbatchInt);				
			}else {
				jsonConnection.put("microbatchSize", jsonObject.get("microbatchSize"));
			}

			if (!StringUtils.isEmpty(username)){
				jsonConnection.put("username", username);
			}else {
				jsonConnection.put("username", jsonObject.get("username"));
			}
			// When the password is omitted it is not copied from the stored record, so the PUT
			// body then has no password key.
			if (!StringUtils.isEmpty(password)){
				jsonConnection.put("password", password);
			}
			if (!StringUtils.isEmpty(secure)){
				// Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1"
				// become false.
				jsonConnection.put("secure", Boolean.valueOf(secure));
			}else {
				jsonConnection.put("secure", jsonObject.get("secure"));
			}
			
			
			// The full merged object is sent with PUT to the named record, replacing all fields at
			// once.
			connection.put(REMOTESERVER_SERVICE_URL
					+ "/" + name, jsonConnection);

			return "Remote server updated: " + name;
		} catch (CliRESTException e) {
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				logger.debug("Remote server [" + name
						+ "] does not exist", e);
				errLogger.severe("Remote server [" + name
						+ "] does not exist");
			}else {
				logger.debug("Unable to update remote server: " + name, e);
				// This branch reports getServerMessage, while the other error paths use
				// getMessage.
				errLogger.severe("Unable to update remote server [" + name + "]: "
						+ e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to update remote server: " + name, e);
			errLogger.severe("Unable to update remote server [" + name + "]: "
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * Command to delete remote servers.
	 * 
	 * @return String - success/failure
	 */
	@CliCommand(value = "remoteserver delete", help = "Delete remote server")
	public String deleteRemoteServer(
			@CliOption(key = { "", "n", "remoteServerName" }, mandatory = true, help = "Remote server name") String remoteServerName){
		try {

			RESTConnection connection = context.getConnection();

			// The name goes into the path unencoded, so a name containing '/' or spaces changes
			// the URL.
			connection.delete(REMOTESERVER_SERVICE_URL + "/"
					+ remoteServerName);

			return "Remote server deleted [" + remoteServerName + "]";
		} catch (CliRESTException e) {
			// Same status mapping as testRemoteServer: 404 means the name does not exist and 401
			// means the user is not authorized.
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				logger.debug("Remote server [" + remoteServerName
						+ "] does not exist", e);
				errLogger.severe("Remote server [" + remoteServerName
						+ "] does not exist");
			} else if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
				logger.debug("User not authorized to delete remote server ["
						+ remoteServerName + "]", e);
				errLogger
						.severe("User not authorized to delete remote server ["
								+ remoteServerName + "]");
			} else {
				logger.debug("Unable to delete remote server {" + remoteServerName
						+ "]", e);
				errLogger
						.severe("Unable to delete remote server ["
								+ remoteServerName + "]: " + e.getMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to delete remote server: " + remoteServerName, e);
			errLogger.severe("Unable to delete remote server: " + e.getMessage());
		}
		return null;
	}

}
