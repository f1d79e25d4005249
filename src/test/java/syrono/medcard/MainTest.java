/*
 * Starts the YScan server from stubs/ as a child JVM on a free port and waits for its startup
 * line. Each test then writes a temporary config that points at that server and runs Main.main or
 * SoapMessage directly. A daemon thread records and closes every dialog. The tests check the
 * recorded dialog texts and, where needed, the captured stdout. The boxes queue, ReadConfig.file
 * and System.out are static and shared, so each test calls config first to reset them.
 */
package syrono.medcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the program against the SAP stand-in from stubs/; a thread reads and closes each message box. */
public class MainTest {

	/**
	 * The closer thread fills this queue and shown() empties it; config() clears it so that a test
	 * sees only its own dialogs.
	 */
	static final BlockingQueue<String> boxes = new LinkedBlockingQueue<>();
	static Process sap;
	static String server;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so the child
		// process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Launches the single source file directly. The user and secret arguments are the
		// credentials the server accepts, which the tests pass as their last two arguments.
		sap = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SapYScan.java", "" + port,
				"user", "secret").redirectErrorStream(true).start();
		// Blocks until the server prints its startup line, which it does only after
		// server.start(), so the first request is not refused.
		new BufferedReader(new InputStreamReader(sap.getInputStream())).readLine();
		// The trailing newline lets tests append an ARCHID line or use this text on its own.
		server = "server=http://localhost:" + port + "/yscan\n";
		// showMessageDialog blocks the test thread until the dialog closes, so this thread polls
		// every 50 ms and closes each one. Any exception is swallowed and polling goes on.
		Thread closer = new Thread(() -> {
			while (true) {
				try {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							// The JOptionPane is the first child of the content pane in dialogs
							// built by JOptionPane. Any other JDialog fails the cast and is
							// skipped by the catch.
							JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
							// Runs on the Swing event thread. Setting the value hides the dialog
							// before invokeAndWait returns, so each dialog is recorded once.
							SwingUtilities.invokeAndWait(() -> {
								boxes.add(pane.getMessage().toString());
								pane.setValue(JOptionPane.OK_OPTION);
							});
						}
					}
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread does not keep the JVM alive despite its endless loop.
		closer.setDaemon(true);
		closer.start();
	}

	@AfterClass
	public static void stop() {
		sap.destroy();
	}

	static void config(String text) throws Exception {
		boxes.clear();
		File file = File.createTempFile("config", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		// ReadConfig rereads the file on each lookup, so the new path takes effect on the next
		// call.
		ReadConfig.file = file.getPath();
	}

	/** Runs the job and returns what it printed; the boxes it showed stay in {@link #boxes}. */
	static String printed(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on, so everything printed reaches the buffer before System.out is restored.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			job.run();
		} finally {
			// Restored even when the job throws, so later tests print normally.
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	static List<String> shown() {
		List<String> list = new ArrayList<>();
		// All dialogs are already recorded here, because each one blocked its caller until it was
		// closed.
		boxes.drainTo(list);
		return list;
	}

	@Test
	public void scanShowsOk() throws Exception {
		config(server + "ARCHID=A7\n");
		Main.main(new String[] { "ACTIVE", "0042", "приём", "1000", "MC", "user", "secret" });
		assertEquals(List.of("OK"), shown());
	}

	@Test
	public void passiveSendsArchidOfConfig() throws Exception {
		config(server + "ARCHID=A7\n");
		String out = printed(() -> Main.main(new String[] { "PASSIVE", "0042", "", "1000", "MC", "user", "secret" }));
		// The run's stdout must contain an ARCHID item carrying the value A7 from the config.
		assertTrue(out.contains("<item><Nm>ARCHID</Nm><Val>A7</Val></item>"));
		assertEquals(List.of("OK"), shown());
	}

	@Test
	public void passiveWithoutArchidWarnsAndSendsOneEmptyVal() throws Exception {
		// With no ARCHID line the expected order is a warning dialog first, then the server's
		// error 003. The server's "003..." text splits into number 003 and the message, and Main
		// joins them as "E YSCAN 003: ...".
		config(server);
		String out = printed(() -> Main.main(new String[] { "PASSIVE", "0042", "", "1000", "MC", "user", "secret" }));
		assertTrue(out.contains("<item><Nm>ARCHID</Nm><Val/></item>"));
		List<String> shown = shown();
		assertEquals(2, shown.size());
		assertEquals("Отсутвует ARCHID в конфигурационном файле", shown.get(0));
		assertTrue(shown.get(1).startsWith("E YSCAN 003: "));
	}

	@Test
	public void refusedScanShowsTypeIdNumberMessage() throws Exception {
		config(server);
		// An empty code makes the server answer error 001, which Main shows as type, id, number
		// and message.
		Main.main(new String[] { "ACTIVE", "", "", "1000", "MC", "user", "secret" });
		assertEquals(List.of("E YSCAN 001: Не указан код карты (ImCode)"), shown());
	}

	@Test
	public void failedCallIsLoggedAndShownWithoutVerdict() throws Exception {
		config(server);
		List<String> logged = new ArrayList<>();
		// This handler collects the messages logged under SoapMessage's class name, so they can be
		// compared with the dialogs.
		Logger.getLogger(SoapMessage.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		SoapMessage soap = new SoapMessage();
		// A wrong password gets a 401 reply with no body, so getfail must be true.
		soap.toYcan("ACTIVE", "0042", "", "1000", "MC", "user", "wrong");
		assertTrue(soap.getfail());
		Main.main(new String[] { "ACTIVE", "0042", "", "1000", "MC", "user", "wrong" });
		List<String> shown = shown();
		// Main shows nothing itself on failure. The two dialogs therefore come from the two failed
		// calls, and they must match the logged messages in the same order.
		assertEquals(2, shown.size());
		assertTrue(shown.get(1).contains("401"));
		assertEquals(shown, logged);
	}

	@Test
	public void responseIsTheReplyPrintedAndReadsBack() throws Exception {
		config(server);
		SoapMessage soap = new SoapMessage();
		String out = printed(() -> soap.toYcan("ACTIVE", "0042", "", "1000", "MC", "user", "secret"));
		assertTrue(soap.getResponse().contains("<ExMsgtype>OK</ExMsgtype>"));
		// getResponse holds the raw reply, which is printed after a "RESPONSE:" line and a blank
		// line.
		assertTrue(out.contains("RESPONSE:\n\n" + soap.getResponse() + "\n"));
		SoapMessage read = new SoapMessage();
		// Result parses a stream, so a saved reply can be read back without the server.
		read.Result(new ByteArrayInputStream(soap.getResponse().getBytes(StandardCharsets.UTF_8)));
		assertEquals("OK", read.getExMsgtype());
	}
}
