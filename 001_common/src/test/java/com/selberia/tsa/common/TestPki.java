/*
 * Builds a throwaway PKI for tests. Each instance holds an RSA key pair and its certificate, and
 * can issue child certificates, sign CRLs and export its key as PKCS#8. root makes a self-signed
 * instance and issue chains from any instance, so a test builds root, intermediate and leaf in a
 * few calls. serve exposes a CRL over a local HTTP server whose body can be swapped between
 * requests. stdout captures what a command prints.
 */
package com.selberia.tsa.common;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test material: keys, certificates and CRLs made with BouncyCastle, a CRL server on 127.0.0.1,
 * and the output of a command's main.
 */
public class TestPki {
	/**
	 * Seeded with the current time and incremented per certificate, so serial numbers differ
	 * within a run and rarely repeat across runs.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
	private static final long DAY = 24L * 60 * 60 * 1000;

	public final KeyPair keyPair;
	public final X509Certificate cert;

	private TestPki(KeyPair keyPair, X509Certificate cert) {
		this.keyPair = keyPair;
		this.cert = cert;
	}

	public static TestPki root(String cn) throws Exception {
		// A root signs itself and is a CA valid from a day ago to 30 days ahead, with no CRL
		// distribution point.
		return issue(cn, null, true, -1, 30, null);
	}

	/**
	 * A certificate of this CA, valid from fromDay to toDay (days from now), with an optional
	 * CRL distribution point.
	 */
	public TestPki issue(String cn, boolean ca, int fromDay, int toDay, String crlUrl) throws Exception {
		return issue(cn, this, ca, fromDay, toDay, crlUrl);
	}

	/**
	 * With a null issuer the certificate is self-signed: the issuer name equals the subject and
	 * the new key signs it.
	 */
	private static TestPki issue(String cn, TestPki issuer, boolean ca, int fromDay, int toDay, String crlUrl) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name subject = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		// Validity offsets are whole days from now. fromDay -1 and toDay 10 give a certificate
		// valid from yesterday for ten days, while -10 and -1 give one already expired.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
				issuer == null ? subject : new JcaX509CertificateHolder(issuer.cert).getSubject(),
				BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now + fromDay * DAY), new Date(now + toDay * DAY),
				subject, keyPair.getPublic());
		// Both extensions are marked critical. A CA gets keyCertSign and cRLSign, an end entity
		// only digitalSignature.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			// The distribution point carries just a full name holding one URI, with no reasons or
			// CRL issuer, which is the form CertificateVerifier reads.
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		PrivateKey signingKey = issuer == null ? keyPair.getPrivate() : issuer.keyPair.getPrivate();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey)));
		return new TestPki(keyPair, cert);
	}

	/**
	 * A DER CRL of this CA, valid for a day, revoking the given certificates.
	 */
	public byte[] crl(X509Certificate... revoked) throws Exception {
		Date now = new Date();
		// The issuer is this certificate's subject and the signature uses this instance's key. A
		// CA with the same name but another key therefore produces a CRL that fails verification.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(cert).getSubject(), now);
		// nextUpdate one day ahead keeps a cached copy current for the rest of a test run.
		builder.setNextUpdate(new Date(now.getTime() + DAY));
		for (X509Certificate certificate : revoked) {
			// Entries match by serial number alone, all with reason keyCompromise.
			builder.addCRLEntry(certificate.getSerialNumber(), now, CRLReason.keyCompromise);
		}
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
	}

	/**
	 * The private key as PKCS#8 DER, as `openssl pkcs8 -topk8 -v2 aes-256-cbc -outform DER` writes
	 * it, or plain when password is null.
	 */
	public byte[] pkcs8(char[] password) throws Exception {
		JceOpenSSLPKCS8EncryptorBuilder encryptor = null;
		if (password != null) {
			// When no password is given the encryptor stays null, and the generator then writes an
			// unencrypted PrivateKeyInfo.
			encryptor = new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC);
			encryptor.setProvider(new BouncyCastleProvider());
			encryptor.setPassword(password);
		}
		return new JcaPKCS8Generator(keyPair.getPrivate(), encryptor == null ? null : encryptor.build()).generate().getContent();
	}

	/**
	 * Serves whatever body holds, at any path of http://127.0.0.1:port/.
	 */
	public static HttpServer serve(AtomicReference<byte[]> body) throws Exception {
		// Port 0 lets the system pick a free port; callers read it back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			// The reference is read on each request, so a test can change the served body while
			// the server runs.
			byte[] bytes = body.get();
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public interface MainCall {
		void run() throws Exception;
	}

	/**
	 * What a command's main prints to standard output.
	 */
	public static String stdout(MainCall call) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush and UTF-8 ensure everything printed during the call lands in the buffer in a
		// form the final decode reads back.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			call.run();
		} finally {
			// Restoring in finally keeps System.out intact even when the call throws.
			System.setOut(saved);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
