/*
 * Runs the shell's remoteserver commands against a PlatformServer on a free local port, then
 * checks both the command results and the entries the server holds. The server, the shell and the
 * captured log messages are static and shared by all tests, so each test relies on the @Before
 * method to reset them. A failed test, update or delete returns null, and its reason is read from
 * the last message logged under RemoteServerCommands. The last test calls ASCIITableGenerator
 * directly.
 */
package com.pb.spectrum.platform.cli.remoteserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.JLineShellComponent;

import com.pb.spectrum.api.cli.ASCIITableGenerator;

import platformserver.PlatformServer;

/**
 * 
 * Runs the remoteserver commands in the shell against the platform server stand-in.
 * 
 */
public class RemoteServerCommandsTest {

	private static final Logger errLogger = Logger.getLogger(RemoteServerCommands.class.getName());

	/**
	 * Holds the message of each record the handler below receives, whatever its level, and is
	 * emptied before each test.
	 */
	private static final List<String> severe = new ArrayList<String>();

	private static PlatformServer server;

	private static JLineShellComponent shell;

	@BeforeClass
	public static void startShell() throws Exception {
		// Port 0 makes the server choose a free port, and getPort then gives the port it chose for
		// the URL property.
		server = new PlatformServer(0, "admin", "secret");
		// CliContext reads these properties on each getConnection call, so a test can still change
		// cli.password after the shell has started.
		System.setProperty("cli.url", "http://localhost:" + server.getPort());
		System.setProperty("cli.user", "admin");
		shell = new Bootstrap().getJLineShellComponent();
		errLogger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				severe.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void clear() {
		// Reset here because aWrongPasswordIsNotAuthorized changes it, and the property outlives
		// the test.
		System.setProperty("cli.password", "secret");
		// Cleared on the server directly, without running commands, so each test starts with no
		// entries.
		server.entries.clear();
		severe.clear();
	}

	private static Object run(String command) {
		// The result is the command's message text, or null for the failures the tests expect.
		return shell.executeCommand("remoteserver " + command).getResult();
	}

	private static String lastSevere() {
		// Throws IndexOutOfBoundsException if nothing has been logged since clear.
		return severe.get(severe.size() - 1);
	}

	@Test
	public void listShowsNoResultsThenATableOfEveryServer() {
		assertEquals("No results", run("list"));
		run("add one --host alpha --username u --password p");
		run("add two --host beta --port 9090 --username u --password p");
		String table = (String) run("list");
		// Each column is as wide as its longest cell or title: "one" is padded to the four
		// characters of "name" and "beta" to the five of "alpha". The fourth title is six
		// characters, so "false" gets two trailing spaces. Port 8080 is the default used when
		// --port is absent.
		assertTrue(table, table.contains("| one  | alpha | 8080 | false  |"));
		assertTrue(table, table.contains("| two  | beta  | 9090 | false  |"));
	}

	@Test
	public void addStoresTheOptionDefaults() {
		assertEquals("Remote server created: one", run("add one --host alpha --username u --password p"));
		// Read from the server itself to see what the command sent, rather than what list prints.
		JSONObject stored = server.entries.get("one");
		assertEquals(8080, stored.getInt("port"));
		assertEquals(30, stored.getInt("connectionTimeout"));
		assertEquals(50, stored.getInt("microbatchSize"));
		assertFalse(stored.getBoolean("secure"));
	}

	@Test
	public void addRejectsValuesOutOfRangeAndStoresNothing() {
		// Each value lies one past its range: 0 below 1, 241 above 240 and 100 above 99. Add
		// returns the message as its result, and the empty map shows that nothing was posted.
		assertEquals("Enter a valid port number (1 - 65535).",
				run("add one --host alpha --port 0 --username u --password p"));
		assertEquals("Enter a valid connection timeout (1 - 240).",
				run("add one --host alpha --timeout 241 --username u --password p"));
		assertEquals("Enter a valid microbatch size (1 - 99).",
				run("add one --host alpha --microbatch 100 --username u --password p"));
		assertTrue(server.entries.isEmpty());
	}

	@Test
	public void testReturnsTheServersReplyOrReportsAnUnknownName() {
		// Pointing the entry at this test server's own port lets the server's TCP connection test
		// succeed.
		run("add one --host localhost --port " + server.getPort() + " --username u --password p");
		assertEquals("Connected to localhost:" + server.getPort(), run("test one"));
		assertNull(run("test two"));
		assertEquals("Remote server [two] does not exist", lastSevere());
	}

	@Test
	public void refreshReportsSuccess() {
		assertEquals("Remote servers refreshed", run("refresh"));
	}

	@Test
	public void updateChangesOnlyTheOptionsGiven() {
		run("add one --host alpha --username u --password p");
		int id = server.entries.get("one").getInt("id");
		// The server stores a PUT body as the whole entry, so the command itself must send back
		// the unchanged id, port, timeout and username asserted below.
		assertEquals("Remote server updated: one", run("update one --host beta --secure true --microbatch 7"));
		JSONObject stored = server.entries.get("one");
		assertEquals(id, stored.getInt("id"));
		assertEquals("beta", stored.getString("host"));
		assertTrue(stored.getBoolean("secure"));
		assertEquals(7, stored.getInt("microbatchSize"));
		assertEquals(8080, stored.getInt("port"));
		assertEquals(30, stored.getInt("connectionTimeout"));
		assertEquals("u", stored.getString("username"));
		assertNull(run("update two --host beta"));
		assertEquals("Remote server [two] does not exist", lastSevere());
	}

	@Test
	public void updateRejectsATimeoutOutOfRangeAndStoresNothing() {
		run("add one --host alpha --username u --password p");
		// Unlike add, update logs the range message and returns null.
		assertNull(run("update one --host beta --timeout 0"));
		assertEquals("Enter a valid connection timeout (1 - 240).", lastSevere());
		assertEquals("alpha", server.entries.get("one").getString("host"));
	}

	@Test
	public void deleteRemovesTheServerOrReportsAnUnknownName() {
		run("add one --host alpha --username u --password p");
		assertEquals("Remote server deleted [one]", run("delete one"));
		assertTrue(server.entries.isEmpty());
		// The second delete of the same name no longer finds an entry.
		assertNull(run("delete one"));
		assertEquals("Remote server [one] does not exist", lastSevere());
	}

	@Test
	public void aWrongPasswordIsNotAuthorized() {
		run("add one --host alpha --username u --password p");
		// These credentials no longer match the server's Basic authorization, so it answers 401,
		// and the entry stays.
		System.setProperty("cli.password", "wrong");
		assertNull(run("test one"));
		assertEquals("User not authorized to test remote server [one]", lastSevere());
		assertNull(run("delete one"));
		assertEquals("User not authorized to delete remote server [one]", lastSevere());
		assertTrue(server.entries.containsKey("one"));
	}

	@Test
	public void aMissingFieldLeavesItsCellEmpty() {
		ASCIITableGenerator generator = new ASCIITableGenerator();
		generator.addHeader("name", "name");
		generator.addHeader("host", "host");
		// optString gives an empty string for the absent host, which is padded to the four
		// characters of the "host" title, giving six spaces between the bars.
		assertEquals("+------+------+\n| name | host |\n+------+------+\n| one  |      |\n+------+------+",
				generator.generateTable(new JSONArray("[{\"name\":\"one\"}]")));
	}
}
