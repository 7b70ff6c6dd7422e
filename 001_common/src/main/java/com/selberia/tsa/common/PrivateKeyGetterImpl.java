package com.selberia.tsa.common;

import com.selberia.tsa.common.util.FileIO;

import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Reads a PKCS#8 private key file in DER: an EncryptedPrivateKeyInfo when a password is given
 * (openssl pkcs8 -topk8 -v2 ...), a plain PrivateKeyInfo when the password is null.
 */
public class PrivateKeyGetterImpl implements PrivateKeyGetter {
	static {
		// Registers BouncyCastle once, when the class loads, so that setProvider("BC") below can
		// find the provider by name.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Override
	public PrivateKey getPrivateKey(String storefilePath, char[] password) throws TSACommonException {
		try {
			byte[] der = FileIO.read(storefilePath);
			PrivateKeyInfo keyInfo;
			// Only null means a plain key. An empty char array still goes the encrypted way.
			if (password != null) {
				keyInfo = new PKCS8EncryptedPrivateKeyInfo(der).decryptPrivateKeyInfo(
						new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password));
			} else {
				keyInfo = PrivateKeyInfo.getInstance(der);
			}
			return new JcaPEMKeyConverter().getPrivateKey(keyInfo);
		} catch (Exception e) {
			throw new TSACommonException(String.format("can't read private key (%s): %s", storefilePath, e.getMessage()));
		}
	}
}
