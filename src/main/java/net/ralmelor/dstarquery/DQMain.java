/*
 * Starts the query service: loads a properties file, sends standard error and standard output to
 * the log file it names, logs a startup line and hands the remaining properties to DStarQuery. Any
 * failure before or during that hand-off ends the process with exit status 1.
 */
package net.ralmelor.dstarquery;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DQMain {

	private static final Logger classlogger = Logger.getLogger(DQMain.class.getName());

	public static void main(String[] args) {

		final var props = new Properties();
		var dqpropsfile = "dstarquery.properties";
		// The first command-line argument, when given, replaces the default properties path.
		if (args.length > 0) dqpropsfile = args[0];

		try (InputStream fis = new FileInputStream(dqpropsfile);) {
			props.load(fis);
			System.setErr(new PrintStream(new FileOutputStream(props.getProperty("stderr", "dstarqueryerror.log"))));
			// Removed so the stderr setting is not read by DStarQuery as a command definition; a
			// file holding only this key then fails the empty check below.
			props.remove("stderr");
			System.setOut(System.err);
		} 
		catch (Exception e) {
			classlogger.log(Level.SEVERE, "Properties/stderr", e);
			System.exit(1);
		}

		if (props.isEmpty()) {
			classlogger.severe("No properties for DStarQuery, exiting.");
			System.exit(1);
		}

		final var pkg = DQMain.class.getPackage();
		classlogger.log(Level.INFO, "{0} {1}{2} starting", new Object[] {pkg.getSpecificationTitle(), pkg.getSpecificationVersion(), pkg.getImplementationVersion()});

		try { new DStarQuery(props); }
		catch (Exception e) { 
			classlogger.log(Level.SEVERE, "Failed to start DStarQuery.", e);
			System.exit(1);
		}
	}

}
