/*
 * Holds a signing certificate plus a set of extra certificates, and works out which of them are
 * self-signed and which chain links the signing certificate to a self-signed root. buildCertChain
 * walks upward by matching each certificate's issuer name to a subject name in the extra set, and
 * stops at the first self-signed parent. findRootCertOfSignCert and findParentCertsOfSignCert
 * rebuild that chain on every call: the first returns its last element, the second everything
 * after the signing certificate. Set signCert, and usually the extra certificates, before calling
 * either finder.
 */
package com.selberia.tsa.common.certverify;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Certificates {

	private final Logger logger = LoggerFactory.getLogger(Certificates.class);
	
	private X509Certificate signCert;
	private Set<X509Certificate> addtionalCerts;
	
	public X509Certificate getSignCert() {
		return signCert;
	}

	public void setSignCert(X509Certificate signCert) {
		this.signCert = signCert;
	}

	public Set<X509Certificate> getAddtionalCerts() {
		return addtionalCerts;
	}

	public void setAddtionalCerts(Set<X509Certificate> addtionalCerts) {
		this.addtionalCerts = addtionalCerts;
	}

	/**
	 * Creates the set on first use; a certificate equal to one already held is not added a second
	 * time.
	 */
	public void addAddtionalCert(X509Certificate cert) {
		if(addtionalCerts == null) {
			addtionalCerts = new HashSet<X509Certificate>();
		}
		addtionalCerts.add(cert);
	}
	
	/**
	 * A certificate counts as self-signed only if its signature verifies with its own public key.
	 * A bad signature or an unusable key yields false, while other verification failures propagate
	 * to the caller.
	 */
	static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException sigEx) {
            // Invalid signature --> not self-signed
            return false;
        } catch (InvalidKeyException keyEx) {
            // Invalid key --> not self-signed
            return false;
        }
	}

	/**
	 * Checks the extra certificates first, then signCert, so a signCert that is also in the extra
	 * set is listed twice. Returns an empty list, not null, when nothing is set.
	 */
	public List<X509Certificate> findSelfSignedCerts() throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {

		List<X509Certificate> selfSignedCerts = new ArrayList<X509Certificate>();
		if(addtionalCerts != null) {
			for(X509Certificate addtionalCert : addtionalCerts) {
				if(isSelfSigned(addtionalCert)) {
					selfSignedCerts.add(addtionalCert);
				}				
			}
		}
		if(signCert != null && isSelfSigned(signCert)) {
			selfSignedCerts.add(signCert);
		}
		return selfSignedCerts;
	}
	
	/**
	 * Matches on issuer-to-subject name equality only and returns the first hit in the set's
	 * iteration order, so when two certificates share a subject name, which one is picked is not
	 * fixed.
	 */
	private X509Certificate findParentCert(X509Certificate cert, Set<X509Certificate> parentCerts) {
		for (X509Certificate parentCert : parentCerts) {
			if (cert.getIssuerX500Principal().equals(parentCert.getSubjectX500Principal())) {
				return parentCert;
			}
		}
		return null;
	}
	
	/**
	 * Returns null when signCert is unset, when signCert is not self-signed and there are no extra
	 * certificates, or when the walk finds no fresh parent. A returned chain starts at signCert
	 * and ends at a self-signed certificate; sign -> intermediate -> root gives a list of three.
	 */
	private List<X509Certificate> buildCertChain() throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {

	    if (signCert == null) {
	    	logger.error("signCert is null, so can't buildCertChain");
	    	return null;
	    }
	    
		List<X509Certificate> certChain = new ArrayList<X509Certificate>();
		certChain.add(signCert);

		if(isSelfSigned(signCert)) {
			return certChain;
		}
		
		if(addtionalCerts == null) {
			return null;
		}

		X509Certificate cert = signCert;
		// Ends on a self-signed parent, a missing parent, or a parent already in the chain (a loop
		// of certificates issuing each other without a self-signed member).
		while (true)
		{
			X509Certificate parentCert = findParentCert(cert, addtionalCerts);
			if (parentCert == null || certChain.contains(parentCert)) {
				logger.error(String.format("buildCertPath fail, there are no parent Certificate of signCert(%s)"
						, cert.getSubjectDN().getName()));
				return null;
			}
			
			certChain.add(parentCert);

			if (isSelfSigned(parentCert)) {
				logger.info(String.format("found a Root certificate in parent Certificates : %s", parentCert.getIssuerDN()));
				return certChain;
			}

			cert = parentCert;
		}
	}

	/**
	 * Joins subject names with " ----> " and trims the trailing separator, so [A, B] logs as "A
	 * ----> B".
	 */
	private void printCertChain(List<X509Certificate> certChain) {
		StringBuilder sb = new StringBuilder();
		for(X509Certificate cert : certChain) {
			sb.append(cert.getSubjectDN().getName());
			sb.append(" ----> ");
		}		
		String strChain = sb.toString();
		int pos = strChain.lastIndexOf(" ----> ");
		if(pos != -1) {
			strChain = strChain.substring(0, pos);
		}
		logger.debug("Certficate Chain is :" + strChain);
	}
	
	public X509Certificate findRootCertOfSignCert() throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {

		List<X509Certificate> certChain = buildCertChain();
		if(certChain == null || certChain.isEmpty() == true) {
			return null;
		}

		printCertChain(certChain);

		// The root is the last chain element; for a self-signed signCert the chain has one
		// element, and signCert itself is returned.
		X509Certificate rootCert = certChain.get(certChain.size()-1);
		if(isSelfSigned(rootCert) == false) {
			logger.error("invalid certChain");
			return null;
		}
		
		return rootCert;
	}
	
	/**
	 * Returns the chain without its first element: empty when signCert is self-signed, null when
	 * no chain can be built.
	 */
	public List<X509Certificate> findParentCertsOfSignCert()
	throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {

		List<X509Certificate> parentCerts = null;
				
		List<X509Certificate> certChain = buildCertChain();
		if (certChain != null) {
			printCertChain(certChain);

			parentCerts = new ArrayList<X509Certificate>();
			
			int len = certChain.size();
			for (int ii=1 ; ii < len; ii++) {
				parentCerts.add(certChain.get(ii));
			}
			
			logger.info("find parent certificates of Sign Certifcate is OK");
		}
		
		return parentCerts;				
	}

}
