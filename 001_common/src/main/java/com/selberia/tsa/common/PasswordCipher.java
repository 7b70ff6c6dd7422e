/*
 * Turns a password into an encrypted string and back again.
 */
package com.selberia.tsa.common;

public interface PasswordCipher {
	String encrypt(String password) throws TSACommonException;
	
	String decrypt(String encPassword) throws TSACommonException;
}
