/*
 * Defines certificate operations on a named keystore: listing aliases and certificates, adding one
 * under an alias, deleting one, and clearing all.
 */
package com.selberia.tsa.common;

import java.security.cert.Certificate;
import java.util.List;

public interface KeyStoreManager {
	String getStoreName() ;
	
	List<String> getCertificateAliases() throws TSACommonException;
	
	List<Certificate> getCertificates() throws TSACommonException;
	
	void setCertificate(String alias, Certificate cert) throws TSACommonException;
	
	void clear() throws TSACommonException;
	
	void deleteCertificate(String alias) throws TSACommonException;
}
