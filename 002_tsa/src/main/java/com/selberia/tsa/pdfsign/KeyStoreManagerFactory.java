/*
 * Opens or creates a key store for the PDF signer. create decrypts the given password with
 * PasswordCipherImpl when one is present and builds a KeyStoreManagerImpl on the file. When the
 * file is absent it either creates the store or, with fCreate false, logs and throws
 * PdfSignerException.
 */
package com.selberia.tsa.pdfsign;

import com.selberia.tsa.common.KeyStoreManager;
import com.selberia.tsa.common.KeyStoreManagerImpl;
import com.selberia.tsa.common.PasswordCipher;
import com.selberia.tsa.common.PasswordCipherImpl;
import com.selberia.tsa.common.TSACommonException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreManagerFactory {
	private final static Logger logger = LoggerFactory.getLogger( KeyStoreManagerFactory.class );
	
	public static KeyStoreManager create(String keySoreFile, String keyStoreEncPwd, boolean fCreate) throws	PdfSignerException, TSACommonException {
		// Stays null when keyStoreEncPwd is null or empty, so the manager is built with no
		// password rather than an empty one.
		char[] keyStorePwd = null;
		if ( keyStoreEncPwd != null && !keyStoreEncPwd.isEmpty() ) {
			PasswordCipher cipher = new PasswordCipherImpl();
			String decPwd = cipher.decrypt(keyStoreEncPwd);
			keyStorePwd = decPwd.toCharArray();
		}
		
		KeyStoreManagerImpl keyStore = new KeyStoreManagerImpl(keySoreFile, keyStorePwd);
		if ( !keyStore.isKeyStoreExist() ) {
			if ( fCreate == false ) {
				String errMsg = String.format("keyStoreFile (%s) not exist", keySoreFile);
				logger.error(errMsg);
				throw new PdfSignerException( errMsg );
			}
			keyStore.createKeyStore();
		}
		return keyStore;
	}
}
