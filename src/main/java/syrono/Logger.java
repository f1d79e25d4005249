/*
 * Sends each message to the java.util.logging logger of the given name, always at SEVERE level.
 */
package syrono;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger logger;

	public Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public void log(String message) {
		logger.log(Level.SEVERE, message);
	}
}
