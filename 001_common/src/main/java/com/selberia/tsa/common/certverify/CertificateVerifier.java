/*
 * Validates a certificate in two stages: a PKIX path search, then an optional revocation pass.
 * verifyCertificate splits the pool into anchors and intermediates and asks the PKIX builder for a
 * path. When checkCRL is set it walks that path and calls getCRL with each certificate and its
 * issuer. getCRL takes the first http URL from the distribution points and reuses a cached copy
 * when allowed. Otherwise it downloads the CRL and checks its signature before use. The two flags
 * are per-instance state and should be set before verifying, while the cache directory is one
 * static location for all instances.
 */
package com.selberia.tsa.common.certverify;

import com.selberia.tsa.common.util.HashUtil;
import com.selberia.tsa.common.util.InputStreamIO;
import com.selberia.tsa.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and validates a PKIX path from a certificate: the self-signed certificates of the pool are
 * the trust anchors, the others intermediates. With checkCRL, every certificate of the path below
 * the anchor is checked against the CRL that its CRL distribution point (http) names; with
 * useCRLlocalCache, a fetched CRL is kept in CRL_CACHE_DIR and used again until its nextUpdate.
 */
public class CertificateVerifier {
	private final Logger logger = LoggerFactory.getLogger(CertificateVerifier.class);

	/**
	 * Cache files are named by the hex SHA-256 of the CRL URL, so certificates naming the same URL
	 * share one file.
	 */
	public static final File CRL_CACHE_DIR = new File(System.getProperty("java.io.tmpdir"), "tsa-crl-cache");
	/**
	 * Milliseconds, applied separately to connecting and to reading when a CRL is fetched.
	 */
	private static final int CRL_TIMEOUT = 10000;

	/**
	 * Both flags start false, so a fresh verifier checks only the path.
	 */
	private boolean checkCRL;
	private boolean useCRLlocalCache;

	public void setCheckCRL(boolean checkCRL) {
		this.checkCRL = checkCRL;
	}

	public void setUseCRLlocalCache(boolean useCRLlocalCache) {
		this.useCRLlocalCache = useCRLlocalCache;
	}

	/**
	 * Throws when no valid path exists (expired, wrong issuer, bad signature) or, with checkCRL,
	 * when a certificate of the path is revoked or its CRL can't be had.
	 */
	public PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, Set<X509Certificate> additionalCerts) throws Exception {
		// Self-signed pool members become trust anchors with no name constraints. Every other
		// member, plus the target itself, goes into the collection store that the builder searches
		// for intermediates.
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		certs.add(cert);
		if (additionalCerts != null) {
			for (X509Certificate additionalCert : additionalCerts) {
				if (Certificates.isSelfSigned(additionalCert)) {
					anchors.add(new TrustAnchor(additionalCert, null));
				} else {
					certs.add(additionalCert);
				}
			}
		}

		// The selector pins this exact certificate, so the builder can only start its path from
		// cert.
		X509CertSelector target = new X509CertSelector();
		target.setCertificate(cert);
		PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
		// The builder's own revocation checking is off. Revocation is handled by the CRL loop
		// below, and only when checkCRL is set.
		params.setRevocationEnabled(false);
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));

		// Throws CertPathBuilderException when no anchor can be reached, e.g. a signer whose
		// intermediate is not in the pool. The returned path does not contain the anchor.
		PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
		if (checkCRL) {
			List<? extends java.security.cert.Certificate> path = result.getCertPath().getCertificates();
			for (int ii = 0; ii < path.size(); ii++) {
				X509Certificate pathCert = (X509Certificate) path.get(ii);
				// The last path certificate is issued by the anchor. For path [signer,
				// intermediate], the signer is checked with the intermediate's key and the
				// intermediate with the root's key.
				X509Certificate issuer = (ii + 1 < path.size()) ? (X509Certificate) path.get(ii + 1)
						: result.getTrustAnchor().getTrustedCert();
				// Any failure to find, fetch or verify a CRL propagates and fails the whole
				// verification.
				X509CRL crl = getCRL(pathCert, issuer);
				if (crl.isRevoked(pathCert)) {
					throw new CertificateException(String.format("certificate (%s) is revoked", pathCert.getSubjectX500Principal()));
				}
				logger.info(String.format("certificate (%s) is not revoked", pathCert.getSubjectX500Principal()));
			}
		}
		return result;
	}

	private X509CRL getCRL(X509Certificate cert, X509Certificate issuer) throws Exception {
		String crlUrl = getCRLDistributionPointUrl(cert);
		// The URL is resolved first, so a certificate without an http distribution point throws
		// before any cache lookup.
		File cacheFile = new File(CRL_CACHE_DIR, Utils.toHexString(HashUtil.digestSHA256(crlUrl.getBytes(StandardCharsets.UTF_8))) + ".crl");

		// A cached CRL is used only while its nextUpdate lies in the future and its signature
		// checks against the issuer's key. A cached CRL without nextUpdate is always fetched
		// again.
		if (useCRLlocalCache && cacheFile.exists()) {
			X509CRL cached = toCRL(Files.readAllBytes(cacheFile.toPath()));
			if (cached.getNextUpdate() != null && cached.getNextUpdate().after(new Date())) {
				try {
					cached.verify(issuer.getPublicKey());
					logger.info("CRL from local cache: " + cacheFile);
					return cached;
				} catch (GeneralSecurityException e) {
					// Falls through to a fresh download, and since caching is on, that download
					// overwrites this file.
					logger.warn("cached CRL is not signed by the issuer, fetch it again: " + cacheFile);
				}
			}
		}

		logger.info("fetch CRL: " + crlUrl);
		URLConnection conn = new URL(crlUrl).openConnection();
		conn.setConnectTimeout(CRL_TIMEOUT);
		conn.setReadTimeout(CRL_TIMEOUT);
		byte[] encoded;
		try (InputStream in = conn.getInputStream()) {
			encoded = InputStreamIO.read(in);
		}
		X509CRL crl = toCRL(encoded);
		// Verification comes before caching, so a CRL signed by another key is neither returned
		// nor stored.
		crl.verify(issuer.getPublicKey());

		if (useCRLlocalCache) {
			// The mkdirs result is not needed: if the directory still can't be made, Files.write
			// throws.
			CRL_CACHE_DIR.mkdirs();
			Files.write(cacheFile.toPath(), encoded);
		}
		return crl;
	}

	private X509CRL toCRL(byte[] encoded) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoded));
	}

	private String getCRLDistributionPointUrl(X509Certificate cert) throws Exception {
		// getExtensionValue returns the extension wrapped in a DER OCTET STRING, which
		// parseExtensionValue removes before CRLDistPoint parses it.
		byte[] extValue = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (extValue != null) {
			CRLDistPoint distPoint = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extValue));
			for (DistributionPoint dp : distPoint.getDistributionPoints()) {
				DistributionPointName dpName = dp.getDistributionPoint();
				// Distribution points given as a name relative to the issuer are skipped; only
				// full names carry URIs here.
				if (dpName == null || dpName.getType() != DistributionPointName.FULL_NAME) {
					continue;
				}
				for (GeneralName name : GeneralNames.getInstance(dpName.getName()).getNames()) {
					String url = name.getName().toString();
					// The first URI starting with "http" wins, so any non-http URI listed before
					// it is passed over.
					if (name.getTagNo() == GeneralName.uniformResourceIdentifier && url.startsWith("http")) {
						return url;
					}
				}
			}
		}
		throw new CertificateException(String.format("no http CRL distribution point in certificate (%s)", cert.getSubjectX500Principal()));
	}
}
