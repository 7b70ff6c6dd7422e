package com.selberia.tsa.pdfsign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberia.tsa.gateway.TSAGatewayStandIn;
import com.selberia.tsa.pdfsign.gwcom.GWClient;
import com.selberia.tsa.pdfsign.gwcom.GWTransport;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6 and 10: signing with a time-stamp token only, in a visible box, from the gateway stand-in
 * over TCP, HTTP and HTTPS.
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

		TimeStampToken token = Fixture.tokenOverSignedRanges(signed);
		assertEquals(TSAGatewayStandIn.POLICY_OID, token.getTimeStampInfo().getPolicy().getId());
		// the box (150x60 at 380,40) shows the time text
		assertTrue(Fixture.pixels(signed, 380, 40, 150, 60, BLACK) > 20);
		assertEquals(0, Fixture.pixels(signed, 380, 120, 150, 60, BLACK));
	}

	@Test
	void signsOverHttpAndHttps() throws Exception {
		for (TSAGatewayStandIn.Transport transport : new TSAGatewayStandIn.Transport[] { TSAGatewayStandIn.Transport.HTTP, TSAGatewayStandIn.Transport.HTTPS }) {
			try (TSAGatewayStandIn gateway = new TSAGatewayStandIn(transport, 0)) {
				PdfSignerParameter param = Fixture.appParameter(gateway.getPort(), dir);
				param.getGwTransportParm().setTransportType(GWTransport.Type.fromValue(transport.ordinal() + 1));
				String signed = dir.resolve(transport + ".pdf").toString();
				SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
				try {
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
		assertThrows(RuntimeException.class, () -> GWTransport.Type.fromValue(4));

		try (ServerSocket silent = new ServerSocket(0)) {
			// a gateway that takes the connection and never answers: the read timeout ends it
			param.getGwTransportParm().setPort(silent.getLocalPort());
			param.getGwTransportParm().setReadTimeout(300);
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(PdfSignerException.class, () -> new GWClient(param.getGwTransportParm()).getTimeStampToken(new byte[] { 1 })));
		}
		// now nothing listens there
		assertThrows(PdfSignerException.class, () -> new PdfSignerImpl(param).signPdf(Fixture.makePdf(dir), dir.resolve("out.pdf").toString()));
	}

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
