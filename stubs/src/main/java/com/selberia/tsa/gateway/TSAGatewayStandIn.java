package com.selberia.tsa.gateway;

import com.selberia.tsa.common.gwproto.ErrorCode;
import com.selberia.tsa.common.gwproto.TSGWHeader;
import com.selberia.tsa.common.gwproto.TSGWResponse;
import com.selberia.tsa.common.gwproto.TSGWTSReqRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in for the maker's TSA gateway, which can't be had here (see README). It speaks the gwproto
 * protocol on 127.0.0.1: it reads a TSGWHeader and a TSREQ_REQUEST body, issues a real RFC 3161
 * token for the request, signed by a TSA certificate of a root CA that it makes at start, and
 * answers with a TSGWResponse (code 00 and the token, or an error code and message). Over HTTP and
 * HTTPS the same bytes are the body of a POST and of its answer; for HTTPS it serves a certificate
 * for 127.0.0.1 issued by its root CA.
 */
public class TSAGatewayStandIn implements Closeable {
	public enum Transport { TCP, HTTP, HTTPS }

	public static final String POLICY_OID = "1.2.3.4.1";
	private static final X500Name ROOT_NAME = new X500Name("CN=TSA Gateway Stand-in Root CA");
	private static final long VALIDITY = 365L * 24 * 60 * 60 * 1000;

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private final KeyPair rootKey;
	private final X509Certificate rootCert;
	private final TimeStampResponseGenerator responseGenerator;
	private ServerSocket serverSocket;
	private HttpServer httpServer;

	/**
	 * Starts listening on 127.0.0.1; port 0 takes a free port (see getPort).
	 */
	public TSAGatewayStandIn(Transport transport, int port) throws Exception {
		rootKey = newKeyPair();
		rootCert = issue(ROOT_NAME, rootKey.getPublic(), new Extension[] {
				new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()) });

		KeyPair tsaKey = newKeyPair();
		X509Certificate tsaCert = issue(new X500Name("CN=TSA Gateway Stand-in TSA"), tsaKey.getPublic(), new Extension[] {
				new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()),
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature).getEncoded()) });
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey.getPrivate(), tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(POLICY_OID));
		tokenGenerator.addCertificates(new JcaCertStore(Arrays.asList(tsaCert, rootCert)));
		responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		if (transport == Transport.TCP) {
			serverSocket = new ServerSocket(port, 50, loopback);
			Thread acceptor = new Thread(this::acceptLoop, "tsa-gateway-stand-in");
			acceptor.setDaemon(true);
			acceptor.start();
			return;
		}
		if (transport == Transport.HTTPS) {
			HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
			httpServer = httpsServer;
		} else {
			httpServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		}
		httpServer.createContext("/", this::handleHttp);
		httpServer.start();
	}

	public int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : httpServer.getAddress().getPort();
	}

	public X509Certificate getRootCert() {
		return rootCert;
	}

	@Override
	public void close() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
		}
		if (httpServer != null) {
			httpServer.stop(0);
		}
	}

	/**
	 * Answers one request: the encoded TSGWResponse with the token, or with an error code and
	 * message when the request can't be read or the token can't be granted.
	 */
	private byte[] answer(InputStream in) throws Exception {
		TSGWResponse response;
		try {
			DataInputStream data = new DataInputStream(in);
			byte[] baHeader = new byte[TSGWHeader.HEADER_SIZE];
			data.readFully(baHeader);
			TSGWHeader header = new TSGWHeader();
			header.decode(baHeader);
			header.checkValidation();
			if (!new String(header.getBodytype()).equals(TSGWHeader.BODYTYPE.TSREQ_REQUEST.getValue())) {
				throw new IllegalArgumentException("unsupported bodytype " + new String(header.getBodytype()));
			}
			byte[] baBody = new byte[header.getBodyLen()];
			data.readFully(baBody);
			TSGWTSReqRequest request = new TSGWTSReqRequest();
			request.decode(baBody);
			request.checkValidation();
			response = grant(new TimeStampRequest(request.getTsRequest()));
		} catch (Exception e) {
			response = new TSGWResponse(ErrorCode.TSGW_ERR_INTERNAL.getCode(), "invalid request: " + e.getMessage(), null);
		}
		return response.encode();
	}

	private synchronized TSGWResponse grant(TimeStampRequest request) throws Exception {
		TimeStampResponse tsResponse = responseGenerator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
		if (tsResponse.getTimeStampToken() == null) {
			return new TSGWResponse(ErrorCode.TSGW_ERR_TSACLIENT.getCode(), "time-stamp refused: " + tsResponse.getStatusString(), null);
		}
		return new TSGWResponse(ErrorCode.TSGW_OK.getCode(), null, tsResponse.getTimeStampToken().getEncoded());
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				socket.setSoTimeout(15000);
				socket.getOutputStream().write(answer(socket.getInputStream()));
			} catch (Exception e) {
				// a closed server ends the loop; a failed connection is dropped
			}
		}
	}

	private void handleHttp(HttpExchange exchange) throws IOException {
		try {
			byte[] answer = answer(exchange.getRequestBody());
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private SSLContext serverSslContext() throws Exception {
		KeyPair serverKey = newKeyPair();
		X509Certificate serverCert = issue(new X500Name("CN=127.0.0.1"), serverKey.getPublic(), new Extension[] {
				new Extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")).getEncoded()),
				new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth).getEncoded()) });
		char[] password = "stand-in".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", serverKey.getPrivate(), password, new Certificate[] { serverCert, rootCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * A certificate issued by the root CA (or the root itself), valid from a minute ago for a year.
	 */
	private X509Certificate issue(X500Name subject, PublicKey publicKey, Extension[] extensions) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ROOT_NAME, BigInteger.valueOf(serial.incrementAndGet()),
				new Date(now - 60000), new Date(now + VALIDITY), subject, publicKey);
		for (Extension extension : extensions) {
			builder.addExtension(extension);
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())));
	}

	/**
	 * args: port, file to write the root CA certificate to (DER), and tcp (default), http or https.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: TSAGatewayStandIn {port} {rootCACertFile} [tcp|http|https]");
			return;
		}
		Transport transport = Transport.valueOf(args.length > 2 ? args[2].toUpperCase() : "TCP");
		TSAGatewayStandIn gateway = new TSAGatewayStandIn(transport, Integer.parseInt(args[0]));
		try (FileOutputStream out = new FileOutputStream(args[1])) {
			out.write(gateway.getRootCert().getEncoded());
		}
		System.out.println(String.format("TSA gateway stand-in (%s) listening on 127.0.0.1:%d, root CA certificate in %s",
				transport, gateway.getPort(), args[1]));
		Thread.currentThread().join();
	}
}
