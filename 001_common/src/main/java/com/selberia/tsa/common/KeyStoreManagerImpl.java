/*
 * Manages certificate entries in one JCEKS keystore file whose path and optional password are
 * fixed at construction. The list, add, delete and clear operations each start from loadKeyStore,
 * which reads the whole file afresh, and those that change it write every entry back, so no
 * keystore object is kept between calls. A null password is replaced by an empty char array
 * wherever the store is loaded or written. Store failures surface as TSACommonException built from
 * the cause's message, and main exposes the operations as command-line options.
 */
package com.selberia.tsa.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// keyStore에서 Certificate만 관리한다.
public class KeyStoreManagerImpl implements KeyStoreManager {
	
	private final Logger logger = LoggerFactory.getLogger(KeyStoreManagerImpl.class);
	
	private final String keyStoreType = "JCEKS";
	private String storefilePath;
	/**
	 * Null when no password was given; each load and store then uses BLANK_PASSWORD instead.
	 */
	private char[] password;
	private final static char[] BLANK_PASSWORD = new char[]{};
	
	// 비밀번호가 없이 만들때는 null이 전달되어야 한다.
	// password가 null이면 BLANK_PASSWORD로 처리한다.
	public KeyStoreManagerImpl(String storefilePath, char[] password) throws TSACommonException {
		this.storefilePath = storefilePath;
		// Cloned so later changes to the caller's array, such as zeroing it, leave the stored
		// password unchanged.
		if (password != null) this.password = password.clone();
	}
	
	
	
	/**
	 * Writes a new empty store to storefilePath, replacing any file there. The stream is opened
	 * before load and store run, so a failure in either still leaves the old file truncated.
	 */
	public void createKeyStore() throws TSACommonException {
		FileOutputStream fos  = null;
		try {
			// the keystore creation
			KeyStore ks = KeyStore.getInstance(keyStoreType);		
			fos = new FileOutputStream(storefilePath);

			if (password != null) {
				ks.load(null, password);
				ks.store(fos, password);
			}
			else  {
				ks.load(null, BLANK_PASSWORD);
				ks.store(fos, BLANK_PASSWORD);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
			// Only the message is passed on; the original exception is seen just in the printed
			// stack trace.
			throw new TSACommonException(e.getMessage());
		}
		finally {
			if (fos != null) {
				try { fos.close();} catch (IOException e) { }
			}
		}
	}
	
	/**
	 * Returns false, with an info log, when the file is missing; otherwise true as long as a JCEKS
	 * instance can be initialized.
	 */
	public boolean isKeyStoreExist() {
		File file = new File(storefilePath);
		if (!file.exists()) {
			String errMsg = String.format("not exist storeFile (%s)", storefilePath);
			logger.info(errMsg);
			return false;
		}
		
		try {
			KeyStore ks = KeyStore.getInstance(keyStoreType);			
			ks.load(null, password);
			return true;
		}
		catch (Exception e) {
			logger.info(String.format("storeFile (%s) can't be loaded: %s", storefilePath, e.getMessage()));
			return false;
		}
	}

	/**
	 * Reads the whole file on every call; a wrong password or damaged file makes load throw, which
	 * becomes TSACommonException with that message.
	 */
	private KeyStore loadKeyStore() throws TSACommonException {
		try {
			KeyStore ks = KeyStore.getInstance(keyStoreType);			
			if (password != null) {
				ks.load(new FileInputStream(storefilePath), password);
			}
			else  {
				ks.load(new FileInputStream(storefilePath), BLANK_PASSWORD);
			}
			
			return ks;
		}
		catch(Exception e){
			e.printStackTrace();
			throw new TSACommonException(e.getMessage());
		}		
	}
	
	/**
	 * Keeps only aliases of trusted certificate entries, skipping key entries in the same file; an
	 * empty store gives an empty list, not null.
	 */
	@Override
	public List<String> getCertificateAliases() throws TSACommonException {
		List<String> result = new ArrayList<String>();
		
		KeyStore ks = loadKeyStore();
		
		try {
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				if (ks.isCertificateEntry(alias)) {
					result.add(alias);
				}
			}
			
			return result;
		}
		catch(Exception e){
			e.printStackTrace();
			throw new TSACommonException(e.getMessage());
		}
	}

	/**
	 * Same filter as getCertificateAliases, returning the certificate stored under each
	 * certificate-entry alias instead of the alias.
	 */
	@Override
	public List<Certificate> getCertificates() throws TSACommonException {
		KeyStore ks = loadKeyStore();
		
		try {
			List<Certificate> certs = new ArrayList<Certificate>();
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				if (ks.isCertificateEntry(alias)) {
					certs.add(ks.getCertificate(alias));
				}
			}
			
			return certs;
		}
		catch(Exception e){
			e.printStackTrace();
			throw new TSACommonException(e.getMessage());
		}
	}

	@Override
	public String getStoreName() {
		if (storefilePath != null) return storefilePath;	
		else return "";
	}

	/**
	 * The duplicate check covers certificate entries only; if the alias names a key entry,
	 * setCertificateEntry itself throws KeyStoreException. The duplicate exception is thrown
	 * inside the try, so it is caught below and rethrown as a new TSACommonException with the same
	 * message.
	 */
	@Override
	public void setCertificate(String alias, Certificate cert) throws TSACommonException {
		try {
			KeyStore ks = loadKeyStore();
			
			if (ks.isCertificateEntry(alias)) {
				String errMsg = String.format("alias(%s) is already exist", alias);
				logger.warn(errMsg);
				
				throw new TSACommonException(errMsg);
			}
			
			// The file is rewritten only after the in-memory change succeeds, so a rejected alias
			// leaves it untouched.
			ks.setCertificateEntry(alias, cert);		
			if (password != null) {
				ks.store(new FileOutputStream(storefilePath), password);
			}
			else  {
				ks.store(new FileOutputStream(storefilePath), BLANK_PASSWORD);
			}
		}			
		catch(Exception e){
			e.printStackTrace();
			throw new TSACommonException(e.getMessage());
		}	
	}

	/**
	 * Removes every entry, certificate or key. loadKeyStore runs before the output stream opens,
	 * so a wrong password fails before the file is truncated.
	 */
	@Override
	public void clear() throws TSACommonException {
		KeyStore ks = loadKeyStore();
		FileOutputStream fos  = null;
		try {
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				ks.deleteEntry(alias);
			}
			
			fos = new FileOutputStream(storefilePath);
			
			if (password != null) {
				// Reloading with a null stream resets the in-memory store to empty before it is
				// written.
				ks.load(null, password);
				ks.store(fos, password);
			}
			else  {
				ks.load(null, BLANK_PASSWORD);
				ks.store(fos, BLANK_PASSWORD);
			}		
		}
		catch(Exception e){
			e.printStackTrace();
			throw new TSACommonException(e.getMessage());
		}
		finally {
			if (fos != null) {
				try {  fos.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Deletes the entry under alias whatever its type, then writes the store back; the file is
	 * opened only after loading succeeds.
	 */
	@Override
	public void deleteCertificate(String alias) throws TSACommonException {
		KeyStore ks = loadKeyStore();
		FileOutputStream fos  = null;
		try {
			ks.deleteEntry(alias);
			
			fos = new FileOutputStream(storefilePath);
			
			if (password != null) {
				ks.store(fos, password);
			}
			else  {
				ks.store(fos, BLANK_PASSWORD);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new TSACommonException(e.getMessage());
		}
		finally {
			if (fos != null) {
				try { fos.close(); } catch (IOException e) {} 
			}
		}
	}
	
	private static void printOptions() {
		System.out.println("error (Invalid Options)");
		System.out.println("Options :");
		
		System.out.println("\t-create {keyStoreFilePath} {password ('null' 가능)}");
		System.out.println("\t-clear {keyStoreFilePath} {password ('null' 가능)}");
		System.out.println("\t-aliases {keyStoreFilePath} {password ('null' 가능)}");
		System.out.println("\t-add {keyStoreFilePath} {password ('null' 가능)} {alias} {X509CerificateFilePath}");
		System.out.println("\t-del {keyStoreFilePath} {password ('null' 가능)} {alias}");
	}
		
	/**
	 * Arguments are option, store path and password, then alias for -del or alias and certificate
	 * path for -add; too few arguments or an unknown option print usage. Example: -add store.jceks
	 * null root root.der parses root.der as X.509 and stores it under alias root with an empty
	 * store password.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length >= 3) {
			
			String  option = args[0];
			String  filePath = args[1];
			String  pwd = args[2];
			
			if(pwd.equalsIgnoreCase("null")) {
				pwd = null;
			}
			
			KeyStoreManagerImpl keyStoreMgr = new KeyStoreManagerImpl(filePath, pwd != null ? pwd.toCharArray() : null);
			
			if (option.equals("-create")) {
				keyStoreMgr.createKeyStore();
			}
			else if (option.equals("-clear")) {
				keyStoreMgr.clear();
			}
			else if (option.equals("-aliases")) {
				List<String> certAlias = keyStoreMgr.getCertificateAliases();
				for (String alias : certAlias) {
					System.out.println(alias);
				}
			}
			else if (option.equals("-del")) {
				if (args.length >= 4) {
					String alias = args[3];
					keyStoreMgr.deleteCertificate(alias);
				}
				else {
					printOptions();
				}
			}
			else if (option.equals("-add")) {
				if (args.length >= 5) {
					String alias = args[3];
					String certFilePath = args[4];
					
					FileInputStream in = null;
					try {
						in = new FileInputStream(certFilePath);
						CertificateFactory cf = CertificateFactory.getInstance("x.509");  		
						X509Certificate x509cert = (X509Certificate)cf.generateCertificate(in);
						keyStoreMgr.setCertificate(alias, x509cert);
					}
					catch (Exception e) {
						e.printStackTrace();
						// Rethrown unchanged, so main ends with the original exception rather than
						// TSACommonException.
						throw e;
					}
					finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {  }
						}
					}
				}
				else {
					printOptions();
				}
			}
			else {
				printOptions();
			}
		}
		else {
			printOptions();
		}
	}
}
