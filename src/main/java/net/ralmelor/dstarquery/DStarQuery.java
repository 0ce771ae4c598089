/*
 * Reads framed queries from a socket or a supplied stream, runs a configured external command for
 * each and writes its output back to the same stream. The constructor turns properties into
 * settings and a case-insensitive table of ProcessBuilders, and may open a socket whose reader
 * runs on the shared pool. Each DStarIntfConn reader parses frames and gives every complete query
 * to answerQuery on its own pool. answerQuery matches the first word against the table, appends
 * any extra arguments and waits for the process up to the timeout.
 */
package net.ralmelor.dstarquery;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class DStarQuery {

	private static final Logger classlogger = Logger.getLogger(DStarQuery.class.getName());
	private static final ExecutorService subthreads = Executors.newCachedThreadPool();

	/**
	 * Group 1 is the program, either a double-quoted string or a run of non-space characters;
	 * group 2 is the optional remainder, which must start with whitespace followed by something
	 * non-blank.
	 */
	private static final Pattern cmdlineregex = Pattern.compile("^(\"[^\"]++\"|\\S++)(\\s++\\S.*+)?+$");
	/**
	 * Each find yields one argument, quoted or bare; quotes only group words and are removed by
	 * StripQuotes, so "a b" stays one argument.
	 */
	private static final Pattern cmdargregex = Pattern.compile("\\s++(\"[^\"]++\"|\\S++)");
	private static final Pattern queryregex = Pattern.compile("^(\\S++)(\\s++\\S.*+)?+$");
	
	private static final String JavaExe = System.getProperty("os.name").startsWith("Windows") ?
			Paths.get(System.getProperty("java.home"), "bin", "java.exe").toString() :
			Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	/**
	 * Keyed case-insensitively so a query word matches its property key in any case; these
	 * builders are shared by all queries and only read after construction.
	 */
	private final TreeMap<String,ProcessBuilder> commandList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private boolean replyUnknown = true;
	private long proctimeoutsecs = 30;

	public DStarQuery(Properties props) {

		final var tmap = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		props.forEach( (k,v) -> {
			tmap.put(k.toString(), v.toString().trim()); // unique key too
		});

		tmap.forEach((k,v) -> {
			switch (k.toLowerCase()) {
			case "replyunknown":
				try { replyUnknown = Boolean.parseBoolean(v);  } 
				catch (Exception e) {
					classlogger.warning("replyUnknown not boolean value=".concat(v));
				}
				break;
			case "processtimeout":
				// parseUnsignedLong rejects negative values, so the 30-second default stays in
				// place for them.
				try { proctimeoutsecs = Long.parseUnsignedLong(v);  } 
				catch (NumberFormatException e) {
					classlogger.warning("ProcessTimeout not long value=".concat(v));
				}
				break;
			case "dstarradioport":
				// Connection failures arrive as the RuntimeException thrown by the DStarIntfConn
				// constructor and are only logged; the remaining properties are still processed.
				try { subthreads.execute(new DStarIntfConn(v)); } 
				catch (Exception e) {
					classlogger.severe("DStarRadioPort not valid; value=".concat(v));
				}
				break;
			// Every other key names a command; values that do not match cmdlineregex, such as an
			// empty value, are skipped without a message.
			default:
				final var cmdmatch = cmdlineregex.matcher(v);
				if (cmdmatch.matches() ) {
					final var cmd = StripQuotes(cmdmatch.group(1));
					final ProcessBuilder pb;
					
					// For example, the value tool.jar -v becomes the command JavaExe, -jar,
					// tool.jar, -v.
					if (cmd.endsWith(".jar")) pb = new ProcessBuilder(JavaExe, "-jar", cmd);
					else pb = new ProcessBuilder(cmd);
					
					// Merging stderr into stdout lets a single reader collect all process output.
					pb.redirectErrorStream(true);
					if (cmdmatch.group(2) != null && !cmdmatch.group(2).isEmpty() ) {
						final var argmatch = cmdargregex.matcher(cmdmatch.group(2));
						while (argmatch.find()) pb.command().add(StripQuotes(argmatch.group(1)));
					}
					commandList.put(k, pb);
				}
			}
		});
		final var sw = new StringWriter();
		try (var pw = new PrintWriter(sw)) {
			pw.println("Installed Commands");
			commandList.forEach( (k,v) -> pw.append(k).append('=').println(v.command()));
			pw.flush();
		}
		classlogger.info(sw.toString());
	}

	private static String StripQuotes(String cmdarg) {
		if (cmdarg.startsWith("\"") && cmdarg.endsWith("\"")) {
			return cmdarg.substring(1, cmdarg.length()-1);
		}
		return cmdarg;
	}

	public void OpenDStarIntf(InputStream is, OutputStream os) {
		subthreads.execute(new DStarIntfConn(is, os));
	}

	private static ExecutorService inputstreams = Executors.newCachedThreadPool();

	private class answerQuery implements Runnable {

		private final OutputStream socketOut;
		private final ProcessBuilder pb;
		private final String query;

		private answerQuery(OutputStream os, String queryIn) {
			socketOut = os;
			query = queryIn.trim();
			ProcessBuilder tpb = null;

			final var querymatcher = queryregex.matcher(query);
			
			if (querymatcher.matches()) {
				tpb = commandList.get(querymatcher.group(1));
				
				if (tpb == null || querymatcher.group(2) == null || querymatcher.group(2).isEmpty()) 
					pb = tpb;
				else {
					final var argmatch = cmdargregex.matcher(querymatcher.group(2));
					if (argmatch.find()) {
						// Copies the stored command list so per-query arguments never accumulate
						// in the shared builder, and the new builder needs stderr merged again.
						// With key wx mapped to /bin/wx, the query wx K1 "two words" runs /bin/wx,
						// K1, two words.
						tpb = new ProcessBuilder(new LinkedList<String>(tpb.command()));
						tpb.redirectErrorStream(true);
						tpb.command().add(DStarQuery.StripQuotes(argmatch.group(1)));
						while (argmatch.find()) tpb.command().add(DStarQuery.StripQuotes(argmatch.group(1)));
					}
					pb = tpb;
				}
			} else pb = tpb;
		}

		@Override
		public void run() {
			try {
				if (pb == null) {
					// cmds is answered only when no configured command is named cmds; all replies
					// use CRLF line ends.
					if (query.equalsIgnoreCase("cmds")) socketOut.write(	commandList.keySet().stream().collect(Collectors.joining("\r\n", "\r\nAvailable Commands\r\n", "\r\n")).getBytes(StandardCharsets.UTF_8));
					else if (replyUnknown) socketOut.write(query.concat(" not found\r\n").getBytes(StandardCharsets.UTF_8));
				}
				else try {
					final Process pc = pb.start();
					// Output is drained on another thread while this one waits, so a process that
					// fills its pipe cannot stall until the timeout; a read error yields null,
					// treated as empty output.
					final Future<ByteArrayOutputStream> pcoutput = inputstreams.submit( () -> {
						try {
							final var readBuffer = new ByteArrayOutputStream(4096);
							final var is = pc.getInputStream();
							for (var byteIn = is.read(); byteIn > -1; byteIn = is.read()) 
								readBuffer.write(byteIn);
							return readBuffer;
						} catch (IOException e) { return null; }
					});
					if (pc.waitFor(proctimeoutsecs, TimeUnit.SECONDS)) {
						var baos = pcoutput.get();
						if (baos == null) baos = new ByteArrayOutputStream();
						// A nonzero exit appends a line such as "wx returned 2" after any output.
						if (pc.exitValue() != 0 ) 
							baos.write(("\r\n" + query + " returned "  + pc.exitValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
						if (baos.size() > 0) baos.writeTo(socketOut);
					} else {
						pc.destroy();
						pcoutput.cancel(true);
						// The process is killed and the reader cancelled; this exception is caught
						// just below and reported to the sender as unable to execute.
						throw new IllegalMonitorStateException(query + " taking over " + proctimeoutsecs + " seconds");
					}
				}
				catch (IOException | IllegalMonitorStateException | InterruptedException | ExecutionException e) {
					classlogger.log(Level.WARNING, query, e);
					socketOut.write(("Unable to execute " + query + "\r\n").getBytes(StandardCharsets.UTF_8));
				}
			} 
			catch (IOException e) { classlogger.log(Level.WARNING, "socket", e); } 
		}
	}

	private class DStarIntfConn implements Runnable {

		private final InputStream is;
		private final OutputStream os;
		private final ExecutorService thrdpool = Executors.newCachedThreadPool();

		private DStarIntfConn(String radioport) {

			try {
				int colon = radioport.lastIndexOf(':');
				Socket s;
				if (colon < 0) s = new Socket("127.0.0.1", Integer.parseUnsignedInt(radioport));
				else s = new Socket(radioport.substring(0,colon), Integer.parseUnsignedInt(radioport.substring(colon+1)));
				is = s.getInputStream();
				os = s.getOutputStream();
			} catch (IOException | NumberFormatException e) { 
				final var re = new RuntimeException(radioport, e);
				re.setStackTrace(e.getStackTrace());
				throw re;
			}
		}

		private DStarIntfConn(InputStream is, OutputStream os) {
			this.is = is;
			this.os = os;
		}

		private final char[] buffer = new char[512];

		@Override
		public void run() {
			// i is the parse state: 0 waits for '?', 1 expects 'D', 2 expects '*', and 3 or more
			// counts bytes, with query text stored from buffer index 3.
			int i = 0;
			var bytein = -1;
			while(true) {
				try { 
					bytein = is.read();
					if (bytein < 0) throw new EOFException("Read error");
				}
				catch (IOException e) { 
					classlogger.log(Level.SEVERE, "Reading query", e);
					// End of stream or a read error stops the whole process with status 4.
					System.exit(4);
				}
				switch (bytein) {
				case '?': 
					// With no break this falls into the reset below, and the switch on i then sees
					// state 0 with '?', so the '?' that ends a query also opens the next frame.
					// For ?D*abc? i reaches 6 and the query is "abc"; ?D*? leaves i at 3 and sends
					// nothing.
					if (i > 3 ) thrdpool.execute(new answerQuery(os, new String(buffer, 3, i-3)));
			
				// Line feed or carriage return drops any partial frame.
				case 10: case 13: i = 0; break;
				}
				switch (i) {
				case 0:
					if (bytein == '?') i=1;
					break;
				case 1:
					if (bytein == 'D') i=2;
					else i = 0;
					break;
				case 2:
					if (bytein == '*') i=3;
					else i = 0;
					break;
				default: 
					// When 509 text bytes fill the buffer, the next byte is dropped and parsing
					// restarts, discarding that frame.
					if (i == buffer.length) i=0;
					else buffer[i++] = (char) bytein;
				}
			}
		}
	}
}
