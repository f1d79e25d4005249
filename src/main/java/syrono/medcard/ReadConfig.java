/*
 * Reads the server and ARCHID settings from a properties file, loading the file again on each
 * lookup.
 */
package syrono.medcard;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReadConfig {

	/**
	 * The path is relative to the working directory; it is not final, so the tests point it at a
	 * temporary file.
	 */
	static String file = "config.properties";

	public static String getServer() throws IOException {
		return read("server");
	}

	public static String getARCHID() throws IOException {
		return read("ARCHID");
	}

	private static String read(String key) throws IOException {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			config.load(in);
		}
		String value = config.getProperty(key);
		// A key with an empty value gives an empty string and does not reach this exception.
		if (value == null) {
			throw new IOException("Нет ключа " + key + " в " + file);
		}
		return value;
	}
}
