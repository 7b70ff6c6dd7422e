package com.selberia.tsa.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileIO {

	/**
	 * Reads the whole file; an unreadable file throws UncheckedIOException.
	 */
	public static byte[] read(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			// PrivateKeyGetterImpl catches this through its catch of Exception and reports it as
			// TSACommonException.
			throw new UncheckedIOException(e);
		}
	}
}
