package com.selberia.license;

/**
 * Stand-in for the maker's licence library, which can't be had here (see README).
 */
public class LicenseCheckException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseCheckException(String message) {
		super(message);
	}
}
