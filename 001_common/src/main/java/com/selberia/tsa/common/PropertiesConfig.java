package com.selberia.tsa.common;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings read from a properties file (UTF-8). A missing key, or a value that isn't a number or
 * a boolean where one is asked for, throws IllegalArgumentException naming the key.
 */
public class PropertiesConfig {
	private final Properties props = new Properties();

	public void load(String filePath) throws TSACommonException {
		// Goes through a UTF-8 Reader because Properties.load on an InputStream reads ISO-8859-1.
		try (Reader reader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8)) {
			props.load(reader);
		} catch (Exception e) {
			throw new TSACommonException(String.format("can't load properties file (%s): %s", filePath, e.getMessage()));
		}
	}

	public String get(String key) {
		String value = props.getProperty(key);
		if (value == null) {
			throw new IllegalArgumentException(String.format("missing config key (%s)", key));
		}
		// Trimmed so "port = 10020 " still parses. A key with an empty value returns "" rather
		// than counting as missing.
		return value.trim();
	}

	public int getInt(String key) {
		try {
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("config key (%s) is not a number", key));
		}
	}

	public boolean getBoolean(String key) {
		String value = get(key);
		// Only true or false, in any case, are accepted. Boolean.parseBoolean alone would quietly
		// read "yes" or "1" as false.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		throw new IllegalArgumentException(String.format("config key (%s) is not true or false", key));
	}
}
