/*
 * Exercises DStarQuery end to end over a loopback socket, piped streams or a child JVM running
 * DQMain. Each test maps command names to programs in settings, sends framed queries like ?D*name
 * args? as a radio would, and reads the reply until the expected text appears.
 */
package net.ralmelor.dstarquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applies to each test, so the untimed waitFor calls below fail instead of hanging.
 */
@Timeout(20)
class DStarQueryTest {

	// kept open to the end: a radio stream that ends calls System.exit(4)
	private static final List<Object> radios = new ArrayList<>();

	private static Socket radio(String... settings) throws IOException {
		// Port 0 picks a free port, and a backlog of 1 suffices for the single connection
		// DStarQuery makes back to it.
		final var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		final var props = new Properties();
		props.setProperty("DStarRadioPort", "127.0.0.1:" + server.getLocalPort());
		// Settings come as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException at
		// settings[i+1].
		for (int i = 0; i < settings.length; i += 2) props.setProperty(settings[i], settings[i+1]);
		new DStarQuery(props);
		final var s = server.accept();
		radios.add(server);
		radios.add(s);
		return s;
	}

	private static String ask(Socket s, String query, String... expect) throws IOException {
		s.setSoTimeout(10000);
		return ask(s.getInputStream(), s.getOutputStream(), query, expect);
	}

	// sends the query bytes, then reads until every expected text has come back
	private static String ask(InputStream in, OutputStream out, String query, String... expect) throws IOException {
		out.write(query.getBytes(StandardCharsets.UTF_8));
		out.flush();
		final var reply = new ByteArrayOutputStream();
		// The reply is decoded again after each byte, so reading stops as soon as the last
		// expected text arrives and later output stays unread; end of stream returns what came so
		// the assertion fails instead.
		while (!Arrays.stream(expect).allMatch(reply.toString(StandardCharsets.UTF_8)::contains)) {
			final var b = in.read();
			if (b < 0) break;
			reply.write(b);
		}
		return reply.toString(StandardCharsets.UTF_8);
	}

	@Test
	void queryRunsCommandWithWords() throws IOException {
		final var s = radio("args", "printf <%s> set");
		// printf repeats its format per argument: the configured word set first, then the query
		// words, with the quoted pair kept as one argument.
		assertTrue(ask(s, "?D*args \"two words\" x?", "<x>").endsWith("<set><two words><x>"));
	}

	@Test
	void cmdsListsCommands() throws IOException {
		final var s = radio("echo", "echo", "date", "date");
		assertTrue(ask(s, "?D*cmds?", "echo").contains("Available Commands\r\ndate\r\necho"));
	}

	@Test
	void unknownName() throws IOException {
		assertTrue(ask(radio(), "?D*nope x?", "\r\n").endsWith("nope x not found\r\n"));
		final var quiet = radio("replyUnknown", "false", "echo", "echo");
		// The echo query is a marker: once hi arrives, any not found reply for nope would already
		// have been read.
		assertFalse(ask(quiet, "?D*nope??D*echo hi?", "hi").contains("not found"));
	}

	@Test
	void nonZeroExit() throws IOException {
		final var s = radio("fail", "sh -c \"echo out; exit 3\"");
		// The command's own output keeps its bare LF, then a CRLF-framed line reports the exit
		// code.
		assertTrue(ask(s, "?D*fail?", "returned 3\r\n").endsWith("out\n\r\nfail returned 3\r\n"));
	}

	@Test
	void jarRunsWithJava() throws IOException {
		// A missing jar makes java report that it cannot access the jarfile and exit 1.
		assertTrue(ask(radio("jar", "/nonexistent/x.jar"), "?D*jar?", "jar returned 1").contains("jarfile"));
	}

	@Test
	void timeoutAndStartFailure() throws IOException {
		final var s = radio("ProcessTimeout", "1", "slow", "sleep 5", "bad", "/nonexistent/bad");
		ask(s, "?D*bad?", "Unable to execute bad\r\n");
		final long start = System.nanoTime();
		ask(s, "?D*slow?", "Unable to execute slow\r\n");
		// Under four seconds proves sleep 5 was cut off by the one-second limit, not waited out.
		assertTrue(System.nanoTime() - start < 4_000_000_000L);
	}

	@Test
	void openDStarIntfAnswersOnCallerStreams() throws IOException {
		final var props = new Properties();
		props.setProperty("echo", "echo");
		final var radioOut = new PipedOutputStream();
		final var radioIn = new PipedInputStream();
		radios.add(radioOut);
		radios.add(radioIn);
		// bytes written to radioOut reach DStarQuery's input, and its output arrives on radioIn.
		new DStarQuery(props).OpenDStarIntf(new PipedInputStream(radioOut), new PipedOutputStream(radioIn));
		assertTrue(ask(radioIn, radioOut, "?D*echo hi?", "hi\n").endsWith("hi\n"));
	}

	@Test
	void framing() throws IOException {
		final var s = radio("echo", "echo");
		// Only one, two and three are well framed; an empty name, text outside a frame, CR or LF
		// inside a frame and the ?D- prefix must yield nothing.
		final var reply = ask(s, "?D*?noise ?D*echo one??D*echo two? ?D*echo cr\r?D*echo lf\n?D-echo star??D*echo three?", "one", "two", "three");
		assertFalse(reply.contains("not found") || reply.contains("cr") || reply.contains("lf") || reply.contains("star"));
	}

	private static Process dqmain(Path settings) throws IOException {
		// target/classes is relative, so this needs the project root as working directory.
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes", DQMain.class.getName(), settings.toString())
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
	}

	@Test
	void mainStartsAnswersAndExits(@TempDir Path dir) throws Exception {
		final var log = dir.resolve("dq.log");
		final var settings = dir.resolve("dq.properties");
		try (var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			Files.writeString(settings, "DStarRadioPort=" + server.getLocalPort() + "\nstderr=" + log + "\necho=echo\n");
			final var pc = dqmain(settings);
			try (var s = server.accept()) {
				ask(s, "?D*echo hi?", "hi\n");
			}
			// Closing the socket ends the radio stream, which must exit the process with status 4.
			assertTrue(pc.waitFor(10, TimeUnit.SECONDS));
			assertEquals(4, pc.exitValue());
		}
		assertTrue(Files.readString(log).contains("echo=[echo]"));
		// A missing settings file and one without DStarRadioPort must each exit with status 1.
		assertEquals(1, dqmain(dir.resolve("missing.properties")).waitFor());
		Files.writeString(settings, "stderr=" + log);
		assertEquals(1, dqmain(settings).waitFor());
	}
}
