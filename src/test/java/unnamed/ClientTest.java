/*
 * Runs the client against an IcqServer thread on a free port, with one test per console command,
 * and checks what gets printed. startServer copies client.properties to a temporary file with the
 * listener's port. Each call of Client.main therefore logs in again on a new connection, which the
 * server accepts once the previous one closes. run swaps System.in and System.out for buffers. The
 * server prints from its own thread into the same captured stream, so run polls until the expected
 * line appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import server.IcqServer;

/**
 * Each job as typed on the console, against the stand-in for the ICQ server.
 */
public final class ClientTest {
	private static File settings;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port.
		ServerSocket listener = new ServerSocket(0);
		new IcqServer(listener, "stubs/users.txt").start();
		Properties options = new Properties();
		options.load(new FileInputStream("client.properties"));
		options.setProperty("port", Integer.toString(listener.getLocalPort()));
		settings = File.createTempFile("client", ".properties");
		settings.deleteOnExit();
		options.store(new FileOutputStream(settings), null);
	}

	/**
	 * Runs the client on the commands, and waits for the stand-in, which
	 * prints from its own thread, to print the line expected.
	 */
	private static String run(String commands, String expected) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush is on, so each println reaches the buffer at once and the polling below can
		// see it.
		System.setOut(new PrintStream(output, true, "UTF-8"));
		System.setIn(new ByteArrayInputStream(commands.getBytes("UTF-8")));
		try {
			Client.main(new String[] { settings.getPath() });
			// Waits at most 50 times for 100 ms, about five seconds. The output is returned even
			// if the line never came, so a failing assertion shows what was printed.
			for (int i = 0; (i < 50) && !output.toString("UTF-8").contains(expected); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(console);
		}
		return output.toString("UTF-8");
	}

	@Test
	public void sendsAText() throws Exception {
		String output = run("msg 100002 Hello, Bob\n", "message to 100002: Hello, Bob\n");
		assertTrue(output, output.contains("message to 100002: Hello, Bob\n"));
	}

	@Test
	public void asksForTheAutoReplyOnChannel2() throws Exception {
		String output = run("away 100003\n", "message to 100003 (type 1000): \n");
		assertTrue(output, output.contains("message to 100003 (type 1000): \n"));
	}

	@Test
	public void sendsAFileRequest() throws Exception {
		File file = File.createTempFile("report", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("12345".getBytes());
		out.close();
		String expected = "file to 100002: " + file.getName() + ", 5 bytes, the report\n";
		String output = run("file 100002 " + file.getPath() + " the report\n", expected);
		assertTrue(output, output.contains(expected));
	}

	@Test
	public void showsAUsersInfo() throws Exception {
		String output = run("info 100002\n", "40:I\n");
		// The numbers are indexes into the info fields posted as event 6. Events prints only the
		// non-empty ones, as index:value.
		assertTrue(output, output.contains("\n1:Bob\n2:Bob Jones\n"));
		assertTrue(output, output.contains("\n13:2.11.1983\n"));
		assertTrue(output, output.contains("\n40:I\n41:T\n"));
	}

	@Test
	public void loadsTheOwnInfoAtConnect() throws Exception {
		// Client's fields are static and shared by every test in this JVM, so they are reset
		// before checking that login sets them.
		Client.nickname = null;
		Client.infoLoaded = false;
		String output = run("", "nickname: Alice\n");
		// With no commands, the login line is the only output.
		assertEquals("nickname: Alice\n", output);
		assertTrue(Client.infoLoaded);
		assertTrue(Settings.getFlag(160));
		assertTrue(Settings.getFlag(183));
	}

	@Test
	public void endsAtOnceForAnUnknownUser() throws Exception {
		long start = System.currentTimeMillis();
		String output = run("info 100009\n", "0:100009\n");
		// The reply for an unknown user prints only field 0. The time check shows the run ended
		// well inside the five-second polling limit.
		assertEquals("nickname: Alice\n0:100009\n", output);
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
