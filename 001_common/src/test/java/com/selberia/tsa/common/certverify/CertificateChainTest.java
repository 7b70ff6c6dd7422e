/*
 * Exercises chain discovery in Certificates and path and CRL validation in CertificateVerifier,
 * using certificates made by TestPki. The CRL test runs a local HTTP server and switches its
 * response between a proper CRL and one signed by a different key. It then stops the server to
 * show which calls are answered from the cache.
 */
package com.selberia.tsa.common.certverify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberia.tsa.common.TestPki;
import com.sun.net.httpserver.HttpServer;

import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Certificates (parents and root through the pool) and CertificateVerifier (PKIX path, CRL).
 */
class CertificateChainTest {

	@Test
	void certificatesFindParentsAndRootThroughThePool() throws Exception {
		TestPki root = TestPki.root("Root");
		TestPki inter = root.issue("Intermediate", true, -1, 20, null);
		TestPki signer = inter.issue("Signer", false, -1, 10, null);

		Certificates certs = new Certificates();
		certs.setSignCert(signer.cert);
		// The root is added before the intermediate, so the parents must be found by issuer
		// relationship, not by insertion order.
		certs.addAddtionalCert(root.cert);
		certs.addAddtionalCert(inter.cert);
		// Parents are listed from the signer's issuer upward, ending at the root.
		assertEquals(Arrays.asList(inter.cert, root.cert), certs.findParentCertsOfSignCert());
		assertEquals(root.cert, certs.findRootCertOfSignCert());

		Certificates missingLink = new Certificates();
		missingLink.setSignCert(signer.cert);
		missingLink.addAddtionalCert(root.cert);
		// Without the intermediate the chain breaks, and both lookups return null instead of a
		// partial result.
		assertNull(missingLink.findParentCertsOfSignCert());
		assertNull(missingLink.findRootCertOfSignCert());

		Certificates selfSigned = new Certificates();
		selfSigned.setSignCert(root.cert);
		// A self-signed sign certificate has no parents, given as an empty list, not null.
		assertEquals(List.of(), selfSigned.findParentCertsOfSignCert());

		// two authorities that certify each other, and no self-signed one among them
		TestPki interUnderCross = root.issue("Cross", true, -1, 20, null).issue("Intermediate", true, -1, 20, null);
		Certificates loop = new Certificates();
		loop.setSignCert(signer.cert);
		loop.addAddtionalCert(interUnderCross.cert);
		loop.addAddtionalCert(inter.issue("Cross", true, -1, 20, null).cert);
		// The call is aborted after ten seconds, so a lookup that keeps following the Intermediate
		// and Cross names fails the test instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(loop.findRootCertOfSignCert()));
	}

	@Test
	void verifierAcceptsGoodChainAndRefusesExpiredOrForeign() throws Exception {
		TestPki root = TestPki.root("Root");
		TestPki inter = root.issue("Intermediate", true, -1, 20, null);
		TestPki signer = inter.issue("Signer", false, -1, 10, null);
		// Valid from ten days ago to one day ago, so already expired.
		TestPki expired = inter.issue("Expired", false, -10, -1, null);
		TestPki foreign = TestPki.root("Foreign Root").issue("Foreign Signer", false, -1, 10, null);
		// Only the root in this pool is self-signed, so it alone becomes the trust anchor.
		HashSet<X509Certificate> pool = new HashSet<>(Arrays.asList(root.cert, inter.cert));

		CertificateVerifier verifier = new CertificateVerifier();
		PKIXCertPathBuilderResult result = verifier.verifyCertificate(signer.cert, pool);
		// The path starts at the signer and stops below the anchor, which is reported separately.
		assertEquals(Arrays.asList(signer.cert, inter.cert), result.getCertPath().getCertificates());
		assertEquals(root.cert, result.getTrustAnchor().getTrustedCert());
		assertThrows(Exception.class, () -> verifier.verifyCertificate(expired.cert, pool));
		assertThrows(Exception.class, () -> verifier.verifyCertificate(foreign.cert, pool));
		// Without the intermediate no path reaches the root.
		assertThrows(Exception.class, () -> verifier.verifyCertificate(signer.cert, new HashSet<>(Arrays.asList(root.cert))));
	}

	@Test
	void verifierChecksCrlOfEachCertificateAndKeepsItInTheCache() throws Exception {
		AtomicReference<byte[]> crl = new AtomicReference<>();
		HttpServer server = TestPki.serve(crl);
		// All certificates below name this one URL, so they share one CRL and one cache file.
		String crlUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/root.crl";
		TestPki root = TestPki.root("CRL Root");
		TestPki good = root.issue("Good", false, -1, 10, crlUrl);
		TestPki revoked = root.issue("Revoked", false, -1, 10, crlUrl);
		TestPki noDistributionPoint = root.issue("No CDP", false, -1, 10, null);
		HashSet<X509Certificate> pool = new HashSet<>(Arrays.asList(root.cert));
		crl.set(root.crl(revoked.cert));

		CertificateVerifier verifier = new CertificateVerifier();
		verifier.setCheckCRL(true);
		try {
			// checkCRL is on and the cache is off, so each call here downloads the CRL.
			verifier.verifyCertificate(good.cert, pool);
			Exception e = assertThrows(Exception.class, () -> verifier.verifyCertificate(revoked.cert, pool));
			assertTrue(e.getMessage().contains("revoked"), e.getMessage());
			// A certificate with no distribution point fails under checkCRL even though its path
			// is valid.
			assertThrows(Exception.class, () -> verifier.verifyCertificate(noDistributionPoint.cert, pool));

			// a CRL signed by another CA is not taken
			crl.set(TestPki.root("CRL Root").crl());
			assertThrows(Exception.class, () -> verifier.verifyCertificate(good.cert, pool));

			crl.set(root.crl(revoked.cert));
			verifier.setUseCRLlocalCache(true);
			// This call fetches the CRL again and writes it to the cache, which the calls after
			// the server stops depend on.
			verifier.verifyCertificate(good.cert, pool);
		} finally {
			server.stop(0);
		}
		// the server is gone: the cached CRL answers, and without the cache the CRL can't be had
		verifier.verifyCertificate(good.cert, pool);
		// The cached CRL still lists the revoked certificate, so revocation is detected without
		// the server.
		assertThrows(Exception.class, () -> verifier.verifyCertificate(revoked.cert, pool));
		verifier.setUseCRLlocalCache(false);
		// With the cache off, the fetch from the stopped server fails, and so does verification.
		assertThrows(Exception.class, () -> verifier.verifyCertificate(good.cert, pool));
	}
}
