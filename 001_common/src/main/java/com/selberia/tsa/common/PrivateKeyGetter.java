/*
 * Declares lookup of a private key from a store file path and password.
 */
package com.selberia.tsa.common;

import java.security.PrivateKey;

public interface PrivateKeyGetter {
	PrivateKey getPrivateKey(String storefilePath, char[] password) throws TSACommonException;
}
