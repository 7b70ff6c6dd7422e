/*
 * Signs generated PDFs with PdfSignerImpl as PKCS#7 detached signatures, with and without a
 * time-stamp token in the unsigned attributes, and checks the output with Bouncy Castle and with
 * pixel counts from Fixture. Each test builds its parameters through parameter(), which starts
 * from Fixture.appParameter with the shared gateway's port and the per-test temporary folder.
 * Fixture.signer, given the class-wide root, returns the TestPki whose certificate must verify the
 * result. Both signing tests pass the output through verifiedSigner, which rebuilds the CMS from
 * the last signature's byte ranges and Contents and checks the signature, the certificate count
 * and the box.
 */
package com.selberia.tsa.pdfsign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberia.tsa.common.TestPki;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PKCS#7 detached signatures, without and with a time-stamp token, visible or not.
 */
class Pkcs7SigningTest {
	private static final int GREEN = 0x00c800;
	private static final int RED = 0xff0000;

	/**
	 * Created once in start and shared by every test, so all signers in this class are issued
	 * under the same root.
	 */
	private static TestPki root;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		Fixture.passLicence();
		root = TestPki.root("PDF Root CA");
	}

	/**
	 * Only the content type and the visible flag vary between tests; the gateway port and the
	 * folder for stores and images come from Fixture.appParameter.
	 */
	private PdfSignerParameter parameter(PdfSignerParameter.SigDicContType type, boolean visible) throws Exception {
		PdfSignerParameter param = Fixture.appParameter(Fixture.gateway().getPort(), dir);
		param.setSigDicContType(type);
		param.getPkcs7VisSigParm().setVisualSignature(visible);
		return param;
	}

	/**
	 * Checks the signature over the signed byte ranges with the signer's certificate, and whether
	 * the box (200x60 at 40,40) is there.
	 */
	private SignerInformation verifiedSigner(String pdf, TestPki signer, boolean visible) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(pdf).toPath());
		PDSignature signature = Fixture.lastSignature(pdf);
		// getSignedContent returns the bytes the byte range covers and getContents the CMS blob,
		// so the signature is checked as detached data over exactly the bytes that were signed.
		CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
		// The signer is expected to write one SignerInfo, and only the first one is examined.
		SignerInformation signerInfo = signedData.getSignerInfos().getSigners().iterator().next();
		assertTrue(signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer.cert)));
		// getMatches(null) selects every certificate in the CMS set, so exactly two must be
		// embedded.
		assertEquals(2, signedData.getCertificates().getMatches(null).size());
		// More than 20 black pixels in the box region count as drawn; an invisible signature must
		// leave 20 or fewer there.
		assertEquals(visible, Fixture.pixels(pdf, 40, 40, 200, 60, 0x000000) > 20);
		return signerInfo;
	}

	@Test
	void signsPkcs7DetachedVisibleWithImagesAndInvisible() throws Exception {
		// Each pass makes a new signer, new images and its own output file, pkcs7-true.pdf or
		// pkcs7-false.pdf, in the shared temp folder.
		for (boolean visible : new boolean[] { true, false }) {
			PdfSignerParameter param = parameter(PdfSignerParameter.SigDicContType.PKCS7_DETACHED, visible);
			TestPki signer = Fixture.signer(param, root, -1, 10, null);
			// background over the box, sign image from x 150 of the box on
			param.getPkcs7VisSigParm().setBgimgFile(Fixture.image(dir, "bg.png", new Color(GREEN)));
			param.getPkcs7VisSigParm().setSignimgFilePath(Fixture.image(dir, "sign.png", new Color(RED)));
			param.getPkcs7VisSigParm().setSignimg_posX(150);
			String signed = dir.resolve("pkcs7-" + visible + ".pdf").toString();
			new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), signed);

			SignerInformation signerInfo = verifiedSigner(signed, signer, visible);
			// Plain PKCS7_DETACHED must add no unsigned attributes at all, so no token is
			// attached.
			assertNull(signerInfo.getUnsignedAttributes());
			// The box starts at x 40, so posX 150 puts the sign image from x 190 on. The strip at
			// 150 to 180 then shows only the green background, and the strip at 200 to 230 shows
			// the red image. When visible, each 30x60 strip must hold over 1000 pixels of its
			// colour; when invisible, at most 1000.
			assertEquals(visible, Fixture.pixels(signed, 150, 40, 30, 60, GREEN) > 1000);
			assertEquals(visible, Fixture.pixels(signed, 200, 40, 30, 60, RED) > 1000);
		}
	}

	@Test
	void signsPkcs7WithTokenOverTheSignatureValue() throws Exception {
		for (boolean visible : new boolean[] { true, false }) {
			// PKCS7_DETACHED_WITH_TSTOKEN must put the gateway's token into the unsigned
			// attributes of the same SignerInfo that verifiedSigner checks.
			PdfSignerParameter param = parameter(PdfSignerParameter.SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN, visible);
			TestPki signer = Fixture.signer(param, root, -1, 10, null);
			String signed = dir.resolve("pkcs7token-" + visible + ".pdf").toString();
			new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), signed);

			SignerInformation signerInfo = verifiedSigner(signed, signer, visible);
			Attribute attribute = signerInfo.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			assertNotNull(attribute);
			// The attribute's first value is itself an encoded CMS SignedData, which
			// TimeStampToken parses.
			TimeStampToken token = new TimeStampToken(new CMSSignedData(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
			// The token's message imprint must equal the SHA-256 of the signature value, not of
			// the document, so the token stamps the signature itself.
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signerInfo.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
		}
	}

	@Test
	void wrongKeyPasswordAndParentStoreWithoutIssuerFail() throws Exception {
		// The three failures run in order on one param. The password is restored before the parent
		// store is edited, and the missing store comes last, so each failure has a single cause.
		PdfSignerParameter param = parameter(PdfSignerParameter.SigDicContType.PKCS7_DETACHED, false);
		Fixture.signer(param, root, -1, 10, null);
		String source = Fixture.makePdf(dir);
		String keyPassword = param.getKeypassword();

		// The key password is held encrypted with PasswordCipherImpl, so the wrong one is
		// encrypted the same way before signing must fail with it.
		param.setKeypassword(new com.selberia.tsa.common.PasswordCipherImpl().encrypt("wrong"));
		assertThrows(PdfSignerException.class, () -> new PdfSignerImpl(param).signPdf(source, dir.resolve("a.pdf").toString()));

		param.setKeypassword(keyPassword);
		// With the entry under the alias root deleted and an unrelated root stored instead, the
		// parent store no longer holds the signer's issuer.
		new com.selberia.tsa.common.KeyStoreManagerImpl(param.getParentCertStoreFile(), null).deleteCertificate("root");
		Fixture.store(param.getParentCertStoreFile(), "other", TestPki.root("Other Root").cert);
		assertThrows(PdfSignerException.class, () -> new PdfSignerImpl(param).signPdf(source, dir.resolve("b.pdf").toString()));

		// A parent store path that does not exist must also end in PdfSignerException.
		param.setParentCertStoreFile(dir.resolve("missing.jceks").toString());
		assertThrows(PdfSignerException.class, () -> new PdfSignerImpl(param).signPdf(source, dir.resolve("c.pdf").toString()));
	}
}
