/*
 * Checks the certificate getter, the PKCS#8 key reader and the properties reader against files
 * written to a JUnit temporary directory. Each test covers the normal result and the exception
 * raised on missing or malformed input. Keys and certificates come fresh from TestPki, so no fixed
 * files are involved.
 */
package com.selberia.tsa.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading certificates, key store entries and PKCS#8 private keys.
 */
class CertAndKeyTest {
	@TempDir
	Path dir;

	@Test
	void certGetterReadsCertificateFilesAndKeyStoreEntries() throws Exception {
		TestPki root = TestPki.root("Root");
		TestPki alice = root.issue("Alice", false, -1, 10, null);
		TestPki bob = root.issue("Bob", false, -1, 10, null);
		// One certificate is written as raw DER and the other as PEM, so a single getCerts call is
		// shown to accept both encodings in the order given.
		Path der = Files.write(dir.resolve("alice.der"), alice.cert.getEncoded());
		Path pem = Files.writeString(dir.resolve("bob.pem"), "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(bob.cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
		CertGetter getter = new CertGetterImpl();
		Certificate[] certs = getter.getCerts(new String[] { der.toString(), pem.toString() }, "X.509");
		assertArrayEquals(new Certificate[] { alice.cert, bob.cert }, certs);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty PKCS12 store in memory before entries are added.
		ks.load(null, null);
		ks.setKeyEntry("alice", alice.keyPair.getPrivate(), "alicepw".toCharArray(), new Certificate[] { alice.cert, root.cert });
		ks.setKeyEntry("bob", bob.keyPair.getPrivate(), "bobpw".toCharArray(), new Certificate[] { bob.cert, root.cert });
		Path store = dir.resolve("keys.p12");
		try (var out = Files.newOutputStream(store)) {
			ks.store(out, "storepw".toCharArray());
		}

		// The password list starts with a wrong one and is not in alias order. Each entry's key
		// therefore has to be found by trying the candidates, not by position.
		Map<String, CertGetter.CertKeyPair> pairs = getter.getCertAndKeysFromKeyStore("PKCS12", store.toString(), "storepw",
				Arrays.asList("wrong", "bobpw", "alicepw"));
		assertEquals(alice.keyPair.getPrivate(), pairs.get("alice").getPrivateKey());
		assertEquals(bob.keyPair.getPrivate(), pairs.get("bob").getPrivateKey());
		assertArrayEquals(new Certificate[] { alice.cert, root.cert }, pairs.get("alice").getCertChain());

		// When no candidate password fits, the entry is still returned, with a null key rather
		// than an exception.
		assertNull(getter.getCertAndKeysFromKeyStore("PKCS12", store.toString(), "storepw", Arrays.asList("wrong")).get("bob").getPrivateKey());
		// A missing store or certificate file surfaces as TSACommonException.
		assertThrows(TSACommonException.class, () -> getter.getCertAndKeysFromKeyStore("PKCS12", dir.resolve("none.p12").toString(), "storepw", Arrays.asList()));
		assertThrows(TSACommonException.class, () -> getter.getCerts(new String[] { dir.resolve("none.der").toString() }, "X.509"));
	}

	@Test
	void privateKeyGetterReadsEncryptedAndPlainPkcs8() throws Exception {
		TestPki signer = TestPki.root("Signer");
		Path encrypted = Files.write(dir.resolve("signer.p8"), signer.pkcs8("keypass".toCharArray()));
		// Both files hold the same key, so each read result must compare equal to the original
		// private key.
		Path plain = Files.write(dir.resolve("plain.p8"), signer.pkcs8(null));
		PrivateKeyGetter getter = new PrivateKeyGetterImpl();

		assertEquals(signer.keyPair.getPrivate(), getter.getPrivateKey(encrypted.toString(), "keypass".toCharArray()));
		assertEquals(signer.keyPair.getPrivate(), getter.getPrivateKey(plain.toString(), null));
		// A wrong password is reported as TSACommonException, not as a null key.
		assertThrows(TSACommonException.class, () -> getter.getPrivateKey(encrypted.toString(), "wrong".toCharArray()));
		assertThrows(TSACommonException.class, () -> getter.getPrivateKey(dir.resolve("none.p8").toString(), null));
	}

	@Test
	void propertiesConfigNamesMissingAndMalformedKeys() throws Exception {
		// The file exercises trimming ("10020 " has a trailing space), a value that is not a
		// boolean, and an empty value.
		Path file = Files.writeString(dir.resolve("test.properties"), "port = 10020 \nflag=yes\nname=\n");
		PropertiesConfig config = new PropertiesConfig();
		config.load(file.toString());
		assertEquals(10020, config.getInt("port"));
		// An empty value still counts as present, so get returns "" instead of throwing.
		assertEquals("", config.get("name"));

		assertEquals("missing config key (absent)", assertThrows(IllegalArgumentException.class, () -> config.get("absent")).getMessage());
		// Only true or false, in any letter case, is accepted, so "yes" is refused.
		assertThrows(IllegalArgumentException.class, () -> config.getBoolean("flag"));
		assertThrows(IllegalArgumentException.class, () -> config.getInt("name"));
		assertThrows(TSACommonException.class, () -> new PropertiesConfig().load(dir.resolve("none.properties").toString()));
	}
}
