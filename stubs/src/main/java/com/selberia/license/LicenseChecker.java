package com.selberia.license;

/**
 * Stand-in for the maker's licence library, which can't be had here (see README). It always
 * refuses: no key, setting or date lets the check pass.
 */
public class LicenseChecker {

	public void checkLicense() throws LicenseCheckException {
		throw new LicenseCheckException("no licence: this is the licence stand-in, which always refuses");
	}
}
