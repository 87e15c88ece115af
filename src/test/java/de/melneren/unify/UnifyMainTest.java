/*
 * Runs UnifyMain.main twice. The first test passes an argument it rejects, and a log4j appender
 * checks that only the usage line is logged. The second test passes "linux" against a local
 * StandIn process and reads the values that process prints. The static block sets the unify.host
 * system property to localhost when the class loads, before either test runs.
 */
package de.melneren.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class UnifyMainTest {

	static {
		System.setProperty("unify.host", "localhost");
	}

	@Test
	public void wrongArgumentLogsUsage() {
		final List<String> messages = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender is attached only around the main call, so messages holds just what
		// UnifyMain's logger records during it.
		Logger.getLogger(UnifyMain.class).addAppender(appender);
		UnifyMain.main(new String[] { "mac" });
		Logger.getLogger(UnifyMain.class).removeAppender(appender);
		// Comparing against a one-element list requires exactly one logged message, the usage
		// line.
		assertEquals(Arrays.asList("Please run the application like this: 'java -jar unify.jar linux' or 'java -jar unify.jar windows'"), messages);
	}

	/**
	 * The timeout is the only bound on the port polling and line reading below, neither of which
	 * has a limit of its own.
	 */
	@Test(timeout = 120000)
	public void checkCycleHandsValuesToIoBroker() throws Exception {
		Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandIn.java", "admin@mail.example", "YOUR_PASSWORD",
				"Alles schön", "AP-Flur=Connected", "AP-Garten=Heartbeat Missed").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			// Polls every 200 ms until port 8087 accepts a connection. StandIn starts its 8443
			// server before the 8087 one, so main begins only once both are listening.
			while (true) {
				try (Socket socket = new Socket("localhost", 8087)) {
					break;
				} catch (IOException e) {
					Thread.sleep(200);
				}
			}
			// The daemon thread keeps a main that never returns from holding the JVM open after
			// the test.
			Thread main = new Thread(() -> UnifyMain.main(new String[] { "linux" }));
			main.setDaemon(true);
			main.start();
			BufferedReader output = new BufferedReader(new InputStreamReader(standIn.getInputStream(), "UTF-8"));
			List<String> lines = new ArrayList<String>();
			// Collects printed lines up to and including the first that starts with the
			// last_update ID.
			do {
				lines.add(output.readLine());
			} while (!lines.get(lines.size() - 1).startsWith("0_userdata.0.home.unify.last_update"));
			// The status "Alles schön" must come back as Alles_schoen, and device names must come
			// back lower-cased under the unify prefix, as the first three lines in this order.
			assertEquals(Arrays.asList("0_userdata.0.home.unify.status_from_unify_as_text = Alles_schoen", "0_userdata.0.home.unify.ap-flur = Connected",
					"0_userdata.0.home.unify.ap-garten = Heartbeat Missed"), lines.subList(0, 3));
			// The last_update value must consist of digits only.
			assertTrue(lines.get(3).matches("0_userdata\\.0\\.home\\.unify\\.last_update = \\d+"));
		} finally {
			standIn.destroy();
		}
	}

}
