/*
 * Signs PDFs with the default parameters from Fixture.appParameter, a token-only signature in a
 * visible box, and reads the token back over the signed byte ranges. The tests cover the box's
 * pixels, its appearance content under a comma-decimal locale, the gateway's TCP, HTTP and HTTPS
 * transports, and failures from a missing source, an unreadable request, a silent port and a
 * closed port. signsOverHttpAndHttps starts its own gateways and swaps the JVM-wide default HTTPS
 * socket factory, restoring it in finally; the other tests use the shared Fixture.gateway().
 */
package com.selberia.tsa.pdfsign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberia.tsa.gateway.TSAGatewayStandIn;
import com.selberia.tsa.pdfsign.gwcom.GWClient;
import com.selberia.tsa.pdfsign.gwcom.GWTransport;

import java.awt.Color;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.security.KeyStore;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing with a time-stamp token only, in a visible box, from the gateway stand-in over TCP,
 * HTTP and HTTPS.
 */
class TokenSigningTest {
	private static final int BLACK = 0x000000;

	@TempDir
	Path dir;

	@BeforeAll
	static void licence() throws Exception {
		Fixture.passLicence();
	}

	@Test
	void signsWithTokenFromGatewayInVisibleBox() throws Exception {
		PdfSignerParameter param = Fixture.appParameter(Fixture.gateway().getPort(), dir);
		String signed = dir.resolve("signed_tokenonly.pdf").toString();
		new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), signed);

		// The token found over the signed ranges must carry the policy the gateway issues under.
		TimeStampToken token = Fixture.tokenOverSignedRanges(signed);
		assertEquals(TSAGatewayStandIn.POLICY_OID, token.getTimeStampInfo().getPolicy().getId());
		// the box (150x60 at 380,40) shows the time text
		assertTrue(Fixture.pixels(signed, 380, 40, 150, 60, BLACK) > 20);
		// The same-sized region at 380,120, above the box's top edge at 100, must hold no black at
		// all, so the text stays inside the box.
		assertEquals(0, Fixture.pixels(signed, 380, 120, 150, 60, BLACK));
	}

	@Test
	void boxDrawsOnlyLayersItHoldsWithPointNumbersInAnyLocale() throws Exception {
		// Locale.GERMANY formats decimals with a comma, so a number written through locale-aware
		// formatting would show as 10,00. The default is JVM-wide, so the saved locale is restored
		// in finally.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			PdfSignerParameter param = Fixture.appParameter(Fixture.gateway().getPort(), dir);
			// Acrobat6 layer mode is switched off and a background image is set, so the appearance
			// must draw the image (/img1 Do) and set the text font (/F1 10.00 Tf).
			param.getPkcs7VisSigParm().setAcrobat6_layer_mode(false);
			param.getPkcs7VisSigParm().setBgimgFile(Fixture.image(dir, "bg.png", Color.GREEN));
			String signed = dir.resolve("signed_tokenonly.pdf").toString();
			new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), signed);

			try (PDDocument doc = PDDocument.load(new File(signed))) {
				// The signature's appearance is read from the first field's first widget, and
				// drawn() appends every form it draws.
				String drawn = drawn(doc.getDocumentCatalog().getAcroForm().getFields().get(0).getWidgets().get(0)
						.getAppearance().getNormalAppearance().getAppearanceStream());
				assertTrue(drawn.contains("/img1 Do") && drawn.contains("/F1 10.00 Tf"), drawn);
				// No digit-comma-digit may appear anywhere in the collected content, so numbers in
				// the operators use a point whatever the default locale; (?s) lets . span line
				// breaks.
				assertFalse(drawn.matches("(?s).*\\d,\\d.*"), drawn);
			}
		} finally {
			Locale.setDefault(saved);
		}
	}

	/**
	 * The content of a form and of the forms it draws; each XObject it draws is in its resources.
	 */
	private static String drawn(PDFormXObject form) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary bytes survive and operator text stays
		// matchable.
		String content = new String(form.getContentStream().toByteArray(), StandardCharsets.ISO_8859_1);
		StringBuilder all = new StringBuilder(content);
		// Each name before Do is looked up in this form's own resources; a missing name fails the
		// test, with the whole content as the message.
		Matcher matcher = Pattern.compile("/(\\S+) Do").matcher(content);
		while (matcher.find()) {
			PDXObject xobject = form.getResources().getXObject(COSName.getPDFName(matcher.group(1)));
			assertNotNull(xobject, matcher.group(1) + " in " + content);
			// Only form XObjects are recursed into; images have no content stream to add.
			if (xobject instanceof PDFormXObject) {
				all.append(drawn((PDFormXObject) xobject));
			}
		}
		return all.toString();
	}

	@Test
	void signsOverHttpAndHttps() throws Exception {
		for (TSAGatewayStandIn.Transport transport : new TSAGatewayStandIn.Transport[] { TSAGatewayStandIn.Transport.HTTP, TSAGatewayStandIn.Transport.HTTPS }) {
			// Port 0 lets the gateway pick a free port, read back with getPort; try-with-resources
			// closes it after each transport.
			try (TSAGatewayStandIn gateway = new TSAGatewayStandIn(transport, 0)) {
				PdfSignerParameter param = Fixture.appParameter(gateway.getPort(), dir);
				// ordinal() + 1 maps TCP, HTTP and HTTPS to 1, 2 and 3 for
				// GWTransport.Type.fromValue, so HTTP gives 2 and HTTPS gives 3.
				param.getGwTransportParm().setTransportType(GWTransport.Type.fromValue(transport.ordinal() + 1));
				String signed = dir.resolve(transport + ".pdf").toString();
				SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
				try {
					// For the signing and the error request, the default factory trusts only the
					// gateway's root, which is what lets the HTTPS connection succeed.
					HttpsURLConnection.setDefaultSSLSocketFactory(trusting(gateway));
					new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), signed);
					// the gateway's error answer, carried over HTTP(S)
					PdfSignerException e = assertThrows(PdfSignerException.class, () -> new GWClient(param.getGwTransportParm()).getTimeStampToken(new byte[] { 1, 2, 3 }));
					assertTrue(e.getMessage().contains("invalid request"), e.getMessage());
				} finally {
					HttpsURLConnection.setDefaultSSLSocketFactory(saved);
				}
				Fixture.tokenOverSignedRanges(signed);

				// without the stand-in's root among the JVM's trusted, HTTPS fails; HTTP needs none
				if (transport == TSAGatewayStandIn.Transport.HTTPS) {
					assertThrows(PdfSignerException.class, () -> new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), signed));
				}
			}
		}
	}

	@Test
	void missingSourceStoppedSilentOrRefusingGatewayFail() throws Exception {
		PdfSignerParameter param = Fixture.appParameter(Fixture.gateway().getPort(), dir);
		assertThrows(PdfSignerException.class, () -> new PdfSignerImpl(param).signPdf(dir.resolve("none.pdf").toString(), dir.resolve("out.pdf").toString()));

		// a request the gateway can't read gets its error answer
		PdfSignerException e = assertThrows(PdfSignerException.class, () -> new GWClient(param.getGwTransportParm()).getTimeStampToken(new byte[] { 1, 2, 3 }));
		assertTrue(e.getMessage().contains("invalid request"), e.getMessage());
		// 4 lies past the three transport values used above and must throw.
		assertThrows(RuntimeException.class, () -> GWTransport.Type.fromValue(4));

		// ServerSocket(0) binds a free port and never calls accept, so the client's connection
		// waits in the backlog and no byte comes back.
		try (ServerSocket silent = new ServerSocket(0)) {
			// a gateway that takes the connection and never answers: the read timeout ends it
			param.getGwTransportParm().setPort(silent.getLocalPort());
			// The 300 ms read timeout must end the call. If the client ignores it,
			// assertTimeoutPreemptively aborts after 10 s, so a hang fails instead of blocking the
			// run.
			param.getGwTransportParm().setReadTimeout(300);
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(PdfSignerException.class, () -> new GWClient(param.getGwTransportParm()).getTimeStampToken(new byte[] { 1 })));
		}
		// now nothing listens there
		assertThrows(PdfSignerException.class, () -> new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), dir.resolve("out.pdf").toString()));
	}

	/**
	 * Builds a TLS socket factory that trusts only the gateway's root. An in-memory PKCS12 store
	 * is initialised empty by load(null, null) and given the root as its one trusted entry. No key
	 * managers are set, so the client presents no certificate.
	 */
	private static SSLSocketFactory trusting(TSAGatewayStandIn gateway) throws Exception {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("gateway", gateway.getRootCert());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}
}
