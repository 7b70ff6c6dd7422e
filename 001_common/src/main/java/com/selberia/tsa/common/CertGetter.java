/*
 * Declares two reads: certificates from files, and private keys with their certificate chains from
 * a key store. The key store entries come back keyed by alias, each as a CertKeyPair.
 */
package com.selberia.tsa.common;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

public interface CertGetter {
	/**
	 * 한 alias의 개인키(비밀번호가 맞지 않으면 null)와 인증서 chain
	 */
	class CertKeyPair {
		private PrivateKey privateKey;
		private Certificate[] certChain;

		/**
		 * Stores the array reference as given, and getCertChain returns that same array.
		 */
		public CertKeyPair(PrivateKey privateKey, Certificate[] certChain) {
			this.privateKey = privateKey;
			this.certChain = certChain;
		}

		public PrivateKey getPrivateKey() {
			return privateKey;
		}

		public Certificate[] getCertChain() {
			return certChain;
		}
	}

	Certificate[] getCerts(String[] certPaths, String type) throws TSACommonException;

	Map<String, CertKeyPair> getCertAndKeysFromKeyStore(String storeType, String storeFilePath, String storePwd, List<String> privateKeyPwds) throws TSACommonException;
}
