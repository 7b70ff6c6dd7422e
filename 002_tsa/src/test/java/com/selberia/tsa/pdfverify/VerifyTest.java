/*
 * Signs PDFs with PdfSignerImpl and checks the verdict SignatureVerifierImpl gives for them, using
 * only the word between "result: " and " (" in its printed result. signed() stores the shared
 * gateway's root in the trust store before each signing, so tokens can verify unless a test
 * removes it again. The cases cover every SigDicContType, a changed byte and an incremental update
 * after signing, cleared or partial trust, an unsigned or absent file, a CMS with two signers, and
 * an expired or CRL-listed signer certificate served from a local HTTP server.
 */
package com.selberia.tsa.pdfverify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberia.tsa.common.TestPki;
import com.selberia.tsa.pdfsign.Fixture;
import com.selberia.tsa.pdfsign.PdfSignerImpl;
import com.selberia.tsa.pdfsign.PdfSignerParameter;
import com.selberia.tsa.pdfsign.PdfSignerParameter.SigDicContType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Verifying what the signer wrote, through SignatureVerifierImpl as the verify App joins it.
 */
class VerifyTest {
	private static TestPki root;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		Fixture.passLicence();
		root = TestPki.root("PDF Root CA");
	}

	/**
	 * Signs a fresh PDF of this kind; the roots of the signer and of the gateway are trusted.
	 */
	private String signed(PdfSignerParameter param, SigDicContType type) throws Exception {
		param.setSigDicContType(type);
		// It is stored before each signing, so a test that deleted or cleared the entry gets it
		// back on its next call.
		Fixture.store(param.getTrustRootCACertStoreFile(), "gateway", Fixture.gateway().getRootCert());
		// The file is named after the type, so signing the same type twice overwrites the earlier
		// file.
		String signed = dir.resolve(type + ".pdf").toString();
		new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), signed);
		return signed;
	}

	/**
	 * The message of the result, as the App prints it ("result: 진본 (time)").
	 */
	private String verify(PdfSignerParameter param, String pdf) throws Exception {
		String printed = new SignatureVerifierImpl(param).verify(pdf).toString();
		// For "result: 변조 (…)" this returns 변조; printed text without " (" makes indexOf give -1,
		// and substring then throws.
		return printed.substring("result: ".length(), printed.indexOf(" ("));
	}

	@Test
	void verifiesEachKindAsUnchangedWithTheTokenTime() throws Exception {
		PdfSignerParameter param = Fixture.appParameter(Fixture.gateway().getPort(), dir);
		Fixture.signer(param, root, -1, 10, null);
		// values() runs every type with one param and one trust setup; each must print 진본.
		for (SigDicContType type : SigDicContType.values()) {
			String signed = signed(param, type);
			String printed = new SignatureVerifierImpl(param).verify(signed).toString();
			assertTrue(printed.startsWith("result: 진본 ("), printed);
			// a token's time, where there is a token
			assertEquals(type == SigDicContType.PKCS7_DETACHED, printed.endsWith("(null)"), printed);
		}
	}

	@Test
	void changedByteOrLaterUpdateIsChanged() throws Exception {
		PdfSignerParameter param = Fixture.appParameter(Fixture.gateway().getPort(), dir);
		Fixture.signer(param, root, -1, 10, null);
		// Both a token-only and a PKCS#7 signature must show the change.
		for (SigDicContType type : new SigDicContType[] { SigDicContType.TSTOKEN, SigDicContType.PKCS7_DETACHED }) {
			String signed = signed(param, type);

			byte[] bytes = Files.readAllBytes(Path.of(signed));
			String text = new String(bytes, StandardCharsets.ISO_8859_1);
			// Decoding as ISO-8859-1 keeps the char index equal to the byte offset, so the first
			// "(Hello)" in the raw file becomes "(Jello)".
			bytes[text.indexOf("(Hello)") + 1] = 'J';
			String changed = Files.write(dir.resolve("changed.pdf"), bytes).toString();
			assertEquals("변조", verify(param, changed), type.toString());

			String updated = dir.resolve("updated.pdf").toString();
			try (PDDocument doc = PDDocument.load(new File(signed)); FileOutputStream out = new FileOutputStream(updated)) {
				doc.getDocumentInformation().setTitle("changed after signing");
				// saveIncremental writes only objects flagged as needing an update, so both the
				// catalog and the info dictionary are flagged; the new revision is appended after
				// the signed bytes.
				doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
				doc.getDocumentInformation().getCOSObject().setNeedToBeUpdated(true);
				doc.saveIncremental(out);
			}
			// A later revision outside the signed ranges must also give 변조.
			assertEquals("변조", verify(param, updated), type.toString());
		}
	}

	@Test
	void untrustedRootAndUnsignedPdfCantBeVerified() throws Exception {
		PdfSignerParameter param = Fixture.appParameter(Fixture.gateway().getPort(), dir);
		Fixture.signer(param, root, -1, 10, null);
		String signed = signed(param, SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN);
		// With the gateway root deleted from the trust store, the signature with a token must give
		// 미검증.
		new com.selberia.tsa.common.KeyStoreManagerImpl(param.getTrustRootCACertStoreFile(), null).deleteCertificate("gateway");
		assertEquals("미검증", verify(param, signed));

		// The store is cleared before signing and again after it, so the verification runs with no
		// trusted roots at all, whatever signing put in.
		new com.selberia.tsa.common.KeyStoreManagerImpl(param.getTrustRootCACertStoreFile(), null).clear();
		signed = signed(param, SigDicContType.PKCS7_DETACHED);
		new com.selberia.tsa.common.KeyStoreManagerImpl(param.getTrustRootCACertStoreFile(), null).clear();
		assertEquals("미검증", verify(param, signed));

		// A PDF with no signature at all also gives 미검증.
		assertEquals("미검증", verify(param, Fixture.makePdf(dir)));

		// the trusted signer's certificate on a signature that its key didn't make, then an
		// untrusted signer's valid signature, which its longer issuer name sorts last in the DER set
		TestPki trusted = Fixture.signer(param, root, -1, 10, null);
		TestPki other = TestPki.root("Untrusted Other Root");
		String twoSigners = dir.resolve("two-signers.pdf").toString();
		try (PDDocument doc = PDDocument.load(new File(Fixture.makePdf(dir))); FileOutputStream out = new FileOutputStream(twoSigners)) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			// PDFBox hands the interface the bytes of the byte ranges; the CMS is built over them
			// as detached content (generate with false), like the signer's own output.
			doc.addSignature(signature, content -> {
				try {
					CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
					for (TestPki signer : new TestPki[] { trusted, other }) {
						// other's private key signs for both entries, and only the certificate
						// differs: trusted's certificate with other's key gives a signature that
						// fails, and other's certificate with its own key gives a valid one.
						generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", other.keyPair.getPrivate(), signer.cert));
					}
					// Both certificates are embedded, so each SignerInfo's certificate can be
					// found in the CMS.
					generator.addCertificates(new JcaCertStore(List.of(trusted.cert, other.cert)));
					return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
				} catch (Exception e) {
					throw new IOException(e);
				}
			});
			// saveIncremental after addSignature is what makes PDFBox fill the byte range and call
			// the signing interface.
			doc.saveIncremental(out);
		}
		assertEquals("미검증", verify(param, twoSigners));
		// A path to no file at all must also give 미검증.
		assertEquals("미검증", verify(param, dir.resolve("none.pdf").toString()));
	}

	@Test
	void expiredOrRevokedSignerFailsCertificateCheck() throws Exception {
		PdfSignerParameter param = Fixture.appParameter(Fixture.gateway().getPort(), dir);
		// Unlike the -1 and 10 used elsewhere, -10 and -1 give the expired signer this test needs.
		Fixture.signer(param, root, -10, -1, null);
		String signed = signed(param, SigDicContType.PKCS7_DETACHED);
		assertEquals("인증서검증 실패", verify(param, signed));

		AtomicReference<byte[]> crl = new AtomicReference<>();
		HttpServer server = TestPki.serve(crl);
		try {
			TestPki signer = Fixture.signer(param, root, -1, 10, "http://127.0.0.1:" + server.getAddress().getPort() + "/root.crl");
			signed = signed(param, SigDicContType.PKCS7_DETACHED);
			// CRL checking is turned on only from here, so the verdict on the expired signer above
			// did not involve a CRL.
			param.setCheckCRL(true);
			// root.crl() with no argument must leave the signer at 진본, while root.crl(signer.cert)
			// lists its certificate and must turn the verdict to 인증서검증 실패; crl is set before each
			// verification.
			crl.set(root.crl());
			assertEquals("진본", verify(param, signed));
			crl.set(root.crl(signer.cert));
			assertEquals("인증서검증 실패", verify(param, signed));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}
}
