/*
 * Drives the password cipher and the key store manager through their command-line main, reading
 * what they print via TestPki.stdout. It also calls their methods directly to check the exceptions
 * they raise. Every key store file is created inside a JUnit temporary directory.
 */
package com.selberia.tsa.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The password cipher and certificate store commands, run through their main.
 */
class CommandsTest {
	@TempDir
	Path dir;

	@Test
	void passwordCipherEncryptsAndDecryptsBack() throws Exception {
		// The printed line is "encrypted: " followed by the cipher text. That text is cut out and
		// fed back to -decrypt to complete a round trip.
		String encrypted = TestPki.stdout(() -> PasswordCipherImpl.main(new String[] { "-encrypt", "s3cret pass" })).trim();
		assertTrue(encrypted.startsWith("encrypted: "), encrypted);
		String cipherText = encrypted.substring("encrypted: ".length());

		String decrypted = TestPki.stdout(() -> PasswordCipherImpl.main(new String[] { "-decrypt", cipherText }));
		assertEquals("decrypted: s3cret pass", decrypted.trim());
	}

	@Test
	void passwordCipherRefusesWrongOptionAndForeignText() throws Exception {
		assertTrue(TestPki.stdout(() -> PasswordCipherImpl.main(new String[] { "-scramble", "x" })).contains("error (Invalid Options)"));
		// Too few arguments print the usage text, which includes the -decrypt form.
		assertTrue(TestPki.stdout(() -> PasswordCipherImpl.main(new String[] { "-encrypt" })).contains("-decrypt {encryptedtext}"));

		// Text never produced by encrypt is refused with this fixed message.
		TSACommonException e = assertThrows(TSACommonException.class, () -> new PasswordCipherImpl().decrypt("not one of its outputs!"));
		assertEquals("PasswordCipherImpl decrypt fail", e.getMessage());
	}

	@Test
	void keyStoreManagerCreatesAddsListsDeletesAndClears() throws Exception {
		TestPki root = TestPki.root("Store Root");
		TestPki other = TestPki.root("Other Root");
		Path der = Files.write(dir.resolve("root.der"), root.cert.getEncoded());
		Path pem = Files.writeString(dir.resolve("other.pem"), "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(other.cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");

		// The whole create, add, list, delete and clear sequence runs twice, the second time with
		// the literal text "null" as the password argument.
		for (String password : new String[] { "storepass", "null" }) {
			String store = dir.resolve("store-" + password + ".jceks").toString();
			// Each file name embeds the password, so the two passes never share a store.
			KeyStoreManagerImpl.main(new String[] { "-create", store, password });
			KeyStoreManagerImpl.main(new String[] { "-add", store, password, "root", der.toString() });
			KeyStoreManagerImpl.main(new String[] { "-add", store, password, "other", pem.toString() });
			String aliases = TestPki.stdout(() -> KeyStoreManagerImpl.main(new String[] { "-aliases", store, password }));
			assertTrue(aliases.contains("root") && aliases.contains("other"), aliases);

			KeyStoreManagerImpl.main(new String[] { "-del", store, password, "root" });
			// After root is deleted, the listing holds exactly the one remaining alias.
			assertEquals("other", TestPki.stdout(() -> KeyStoreManagerImpl.main(new String[] { "-aliases", store, password })).trim());

			KeyStoreManagerImpl.main(new String[] { "-clear", store, password });
			// The store still opens after -clear, and its listing is empty.
			assertEquals("", TestPki.stdout(() -> KeyStoreManagerImpl.main(new String[] { "-aliases", store, password })).trim());
		}
	}

	@Test
	void keyStoreManagerRefusesExistingAliasAndWrongPassword() throws Exception {
		TestPki root = TestPki.root("Store Root");
		String store = dir.resolve("store.jceks").toString();
		KeyStoreManagerImpl manager = new KeyStoreManagerImpl(store, "storepass".toCharArray());
		manager.createKeyStore();
		manager.setCertificate("root", root.cert);

		// Adding an alias already in the store throws, and the first entry stays the only one.
		TSACommonException e = assertThrows(TSACommonException.class, () -> manager.setCertificate("root", root.cert));
		assertTrue(e.getMessage().contains("already exist"), e.getMessage());
		assertEquals(1, manager.getCertificates().size());

		// The wrong password fails on first use of the store, here when listing aliases.
		assertThrows(TSACommonException.class, () -> new KeyStoreManagerImpl(store, "wrong".toCharArray()).getCertificateAliases());
		// -add without a certificate path is reported as invalid options instead of throwing.
		assertTrue(TestPki.stdout(() -> KeyStoreManagerImpl.main(new String[] { "-add", store, "storepass", "alias" })).contains("error (Invalid Options)"));
	}
}
