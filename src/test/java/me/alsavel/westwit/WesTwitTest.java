/*
 * Runs the plugin inside the console Server from org.bukkit as a server owner would, typing lines
 * through run() and reading what gets printed. A TimelineServer on a free local port is started
 * once for the class and set as the JVM's HTTP proxy, so the plugin's tweet requests reach it and
 * read the statuses in acct.txt. Each test gets a fresh Server in a new temporary plugins folder,
 * so config.yml starts from the defaults. The Server is stopped afterwards unless the test has
 * stopped it itself. Tweets are fetched off the main thread, so tests wait for them with
 * arrives(), which polls the captured output since the last typed line.
 */
package me.alsavel.westwit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

import twitter.TimelineServer;

/**
 * Runs the plugin in the stand-in console server as its main joins it, with the timeline stand-in
 * as the JVM's HTTP proxy, and types lines at it as a server owner would.
 */
class WesTwitTest {
	/**
	 * The tests look for the plugin's Enabled and Disabled lines in what this logger passes to
	 * logHandler.
	 */
	private static final Logger minecraftLog = Logger.getLogger("Minecraft");
	private static final ByteArrayOutputStream logged = new ByteArrayOutputStream();
	/**
	 * StreamHandler buffers its records, so the tests flush it before reading logged.
	 */
	private static final StreamHandler logHandler = new StreamHandler(logged, new SimpleFormatter());
	/**
	 * The first status of acct as a player sees it with the default color and account display. The
	 * timeline server sends its &, < and > XML-escaped, and the test expects them here as typed.
	 */
	private static final String FIRST = ChatColor.AQUA + "[WesTwit]@acct: " + ChatColor.WHITE + "first & <one>";

	/**
	 * Static, so one folder holds the timelines for the whole class.
	 */
	@TempDir
	static Path timelines;
	private static HttpServer twitter;

	/**
	 * A new folder for each test, so each Server writes config.yml afresh.
	 */
	@TempDir
	Path plugins;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;
	/**
	 * Length of the captured output just before the latest typed line; sinceLastLine() cuts there.
	 */
	private int lastLine;

	@BeforeAll
	static void startTwitter() throws Exception {
		minecraftLog.addHandler(logHandler);
		// Newest first. An account without a file here, such as nobody, is answered with 404.
		Files.write(timelines.resolve("acct.txt"), List.of("first & <one>", "second", "third"));
		twitter = TimelineServer.start(timelines, 0);
		// The plugin keeps its request URL and reaches the local server through the proxy. One
		// test repoints the port and then restores it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(twitter.getAddress().getPort()));
	}

	@AfterAll
	static void stopTwitter() {
		twitter.stop(0);
	}

	@BeforeEach
	void enable() throws Exception {
		logged.reset();
		// Autoflush is on, so each println is in output as soon as it is printed. The constructor
		// already enables the plugin and writes config.yml.
		server = new Server(plugins.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void stop() throws Exception {
		// stopIsLogged types stop itself and sets server to null.
		if (server != null) {
			server.run("stop");
		}
	}

	/** Types each line at the console and returns what the last one has printed so far. */
	private String run(String... lines) throws Exception {
		for (String line : lines) {
			// Set before each line, so only what the last line prints is returned. With ("join
			// Steve", "Steve: westwit count 7"), the join's output is left out.
			lastLine = output.toString(StandardCharsets.UTF_8).length();
			server.run(line);
		}
		return sinceLastLine();
	}

	private String sinceLastLine() {
		return output.toString(StandardCharsets.UTF_8).substring(lastLine);
	}

	/** Whether text is printed, since the last line typed, within the given time from now. */
	private boolean arrives(String text, long millis) throws Exception {
		// Checks every 50 ms until the deadline, so a false result always takes the full wait.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (sinceLastLine().contains(text)) {
				return true;
			}
		}
		return false;
	}

	private String config() throws Exception {
		return Files.readString(plugins.resolve("WesTwit/config.yml"));
	}

	@Test
	void enableWritesEveryKeyWithItsDefaultAndIsLogged() throws Exception {
		// SnakeYAML keeps the file's key order, so this string also fixes the order of the written
		// keys.
		assertEquals("{Config={account={name=jeb_, display=true}, color=White, count=5, interval={enabled=false, seconds=900}, onPlayerJoin=false}}",
				new Yaml().load(config()).toString());
		logHandler.flush();
		assertTrue(logged.toString().contains("[WesTwit] Enabled Version 1.0"));
	}

	@Test
	void stopIsLogged() throws Exception {
		server.run("stop");
		server = null;
		logHandler.flush();
		assertTrue(logged.toString().contains("[WesTwit] Disabled Version 1.0"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"count | 3 | Count set to 3. | Tweet count is 3. | count: 3 | 0 | Maximum value for tweet count is 200!",
		"color | red | Color set to red. | Color is red. | color: red | pink | You need to input a valid color.",
		"account | someone | Account set to someone. | Twitter account is someone. | name: someone | | ",
		"accountdisplay | false | Account display set to false. | Account display is false. | display: false | maybe | You need to input true or false for account display.",
		"playerjoin | true | onPlayerJoin set to true. | onPlayerJoin is true. | onPlayerJoin: true | maybe | You need to input true or false for onPlayerJoin."
	})
	void settingIsSetReadAndSaved(String setting, String value, String setReply, String readReply, String saved, String bad, String badReply) throws Exception {
		assertTrue(run("westwit " + setting + " " + value).contains(setReply));
		assertTrue(run("westwit " + setting).contains(readReply));
		// An empty CSV cell is null, so the account row checks no bad value.
		if (bad != null) {
			assertTrue(run("westwit " + setting + " " + bad).contains(badReply));
		}
		// Checked after the bad value was typed, so the file must still hold the good one.
		assertTrue(config().contains(saved));
	}

	@Test
	void colorsListsEachColorInItsColor() throws Exception {
		assertTrue(run("westwit colors").contains(ChatColor.WHITE + "white " + ChatColor.RED + "red " + ChatColor.DARK_RED + "darkred "));
	}

	@Test
	void helpHasThreePagesAndNeedsANumber() throws Exception {
		assertTrue(run("westwit help 2").contains(ChatColor.GOLD + "/westwit color (value)"));
		assertTrue(run("westwit help 9").contains("There are only 3 pages!"));
		assertTrue(run("westwit ? two").contains("Not a valid page number!"));
	}

	@Test
	void noArgumentsPrintUsage() throws Exception {
		assertTrue(run("westwit").startsWith("/westwit help|?"));
	}

	@Test
	void playerNeedsThePermissionNode() throws Exception {
		// onPlayerJoin is off by default, so the join prints nothing and the second line's output
		// is exactly the refusal.
		assertEquals("[Steve] " + ChatColor.RED + "You do not have permission to use this command!\n", run("join Steve", "Steve: westwit count 7"));
		assertTrue(run("op Steve", "Steve: westwit count 7").contains("[Steve] " + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Count set to 7."));
	}

	@Test
	void tweetsShowsCountStatusesInOrder() throws Exception {
		run("westwit account acct", "westwit count 2", "join Steve", "Steve: tweets");
		// The retrieving notice prints at once, but the statuses come later. Waiting for the
		// second status before the exact comparison keeps the check from racing the fetch.
		assertTrue(arrives("second\n", 3000));
		assertEquals("[Steve] " + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Retrieving tweet(s)...\n"
				+ "[Steve] " + FIRST + "\n"
				+ "[Steve] " + ChatColor.AQUA + "[WesTwit]@acct: " + ChatColor.WHITE + "second\n", sinceLastLine());
		run("westwit color red", "westwit accountdisplay false", "Steve: tweets");
		// With account display off, the prefix loses @acct, and the text takes the new color.
		assertTrue(arrives("[Steve] " + ChatColor.AQUA + "[WesTwit]: " + ChatColor.RED + "first", 3000));
		assertEquals(ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + " Only a player can retrieve tweet(s).\n", run("tweets"));
	}

	@Test
	void accountWithoutTimelineOrWithSilentHostCannotBeRetrieved() throws Exception {
		// nobody has no timeline file, so the request gets 404.
		String failed = "[Steve] " + ChatColor.AQUA + "[WesTwit] " + ChatColor.WHITE + "Could not retrieve tweet(s) from Twitter account @nobody.";
		run("westwit account nobody", "join Steve", "Steve: tweets");
		assertTrue(arrives(failed, 3000));
		// A host that takes the connection and never answers leaves the server answering commands.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
			assertTimeoutPreemptively(Duration.ofSeconds(3), () -> assertTrue(run("Steve: tweets", "westwit count").contains("Tweet count is 5.")));
		} finally {
			System.setProperty("http.proxyPort", Integer.toString(twitter.getAddress().getPort()));
		}
		// Closing the socket ends the hung fetch, and its failure message follows the last typed
		// line.
		assertTrue(arrives(failed, 3000));
	}

	@Test
	void broadcastReachesEveryPlayer() throws Exception {
		run("westwit account acct", "join Steve", "join Alex", "westwit broadcast");
		assertTrue(arrives("[Steve] " + FIRST, 3000) && arrives("[Alex] " + FIRST, 3000));
	}

	@Test
	void timerBroadcastsUntilDisabled() throws Exception {
		// The period is set before the timer is enabled.
		run("westwit account acct", "join Steve", "westwit interval seconds 1", "westwit interval enabled true");
		assertTrue(arrives("[Steve] " + FIRST, 3000));
		run("westwit interval enabled false");
		// 1.5 seconds spans more than one 1-second period.
		assertFalse(arrives(FIRST, 1500));
	}

	@Test
	void timerEnabledOutlastsReload() throws Exception {
		// Reloading after enabling must keep both the saved flag and a running timer.
		run("westwit account acct", "westwit interval seconds 1", "westwit interval enabled true", "westwit reload");
		assertTrue(config().contains("enabled: true"));
		assertTrue(arrives(FIRST, 3000));
	}

	@Test
	void joinShowsTweetsOnlyWhenPlayerJoinIsOn() throws Exception {
		run("westwit account acct", "westwit playerjoin true", "join Alex");
		assertTrue(arrives("[Alex] " + FIRST, 3000));
		run("westwit playerjoin false", "join Bob");
		// Bob's join is watched for a full second for any message.
		assertFalse(arrives("[Bob]", 1000));
	}
}
