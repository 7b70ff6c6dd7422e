package com.selberia.tsa.common;

import com.selberia.tsa.common.util.FileIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads certificates from files, and certificate chains with private keys from a keystore. Every
 * failure is rethrown as TSACommonException.
 */
public class CertGetterImpl implements CertGetter {
	
	private final Logger logger = LoggerFactory.getLogger(CertGetterImpl.class);
	
	// getCerts 사용법
	/*
	 *  입력 파라미터로는 인증서 파일의 path를 String 배열로 전달하고, 인증서 type(예: X.509)이 전달이 된다.
	 *  
	 *  출력으로는 읽은 certificate의 array가 반환된다. (여기에는 certPaths에서 읽은 것만 존재)
	 *  
	 *  각 파일들을 읽을때 ByteArrayInputStream에다 bytes로 읽고 그 stream으로 부터 CertificateFactory.getInstance(type)의 type으로 생성해서 인증서를 받아 온다.
	 */
	@Override
	public Certificate[] getCerts(String[] certPaths, String type) throws TSACommonException {
		List<Certificate> certs = new ArrayList<Certificate>();
		
		InputStream in = null;
		
		try {
			// An unknown type fails here, before any file is read.
			CertificateFactory certFactory = CertificateFactory.getInstance(type);
			// Each file gives one certificate, in the order of certPaths. An empty certPaths gives
			// an empty array.
			for (String certPath : certPaths) {
				in = new ByteArrayInputStream(FileIO.read(certPath));
				Certificate signCert = certFactory.generateCertificate(in);
				
				certs.add(signCert);
				
				// Setting in to null after closing keeps the finally block from closing it twice.
				// If a file fails mid-loop, finally closes the stream still open.
				in.close();
				in = null;
			}
			return certs.toArray(new Certificate[certs.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
			// A failure on any one file discards the certificates already read.
			throw new TSACommonException(e);
		}
		finally {
			if (in != null) {
				try { in.close();} catch (IOException e) { e.printStackTrace();}
			}
		}
	}

	// KeyStore에 있는 alias별 인증서 chain과 PrivateKey를 Map에 담아서 반환. PrivateKey는 비밀 번호가 틀릴 수 있으니 privateKeyPwds를 차례로 시도하고, 일치하는 비밀번호가 없으면 null로 담는다.
	// 한 번 일치한 비밀번호는 이후 alias에서는 다시 시도하지 않는다.
	@Override
	public Map<String, CertGetter.CertKeyPair> getCertAndKeysFromKeyStore(String storeType, String storeFilePath, String storePwd, List<String> privateKeyPwds) 	throws TSACommonException {
		// Work on a copy so that removing matched passwords never changes the caller's list.
		List<String> keyPwds = new ArrayList<String>();
		keyPwds.addAll(privateKeyPwds);
		
		Map<String, CertKeyPair> result = new HashMap<String, CertGetter.CertKeyPair>();
		
		File keystore = new File(storeFilePath);
		if (!keystore.exists()) {
			throw new TSACommonException(String.format("keystore File %s not exist", storeFilePath));
		}
		
		FileInputStream fis  = null;
		try {
			KeyStore ks = KeyStore.getInstance(storeType);
			
			fis = new FileInputStream(keystore);
			
			ks.load(fis, storePwd.toCharArray());
			
			// 저장되어 있는 alias로 iterate해서
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				
				PrivateKey key = null;
				
				// A password that throws is skipped. If no password gives a key, for example on a
				// certificate-only entry, key stays null.
				for (String pwd : keyPwds) {
					try {
						key = (PrivateKey)ks.getKey(alias, pwd.toCharArray());
					} catch (Exception e) {
						continue;
					}
					
					if (key != null) {
						// Removing from keyPwds inside the for-each is only safe because break
						// follows at once. Iterating on after the removal would throw
						// ConcurrentModificationException.
						keyPwds.remove(pwd);
						break;
					}
				}
				
				// This is null for an alias that has no chain, such as a certificate-only entry.
				Certificate chain[] = ks.getCertificateChain(alias);
				
				result.put(alias, new CertKeyPair(key, chain));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new TSACommonException(e);
		}
		finally {
			if (fis != null) {
				try { fis.close();} catch (IOException e) { e.printStackTrace();}
			}
		}
	
		return result;		
	}
	
	public static void main(String [] args) throws TSACommonException {
		
		CertGetter certGetter = new CertGetterImpl();
		
		String certPath = "C:\\Project\\TSA\\Sources\\Test\\yessign_TSA_Test\uc778\uc99d\uc11c\\signCert.der";
		certGetter.getCerts(new String[] { certPath }, "X.509");
		
		
		String keystoreType = "JKS";
		String keyStoreFile = "C:\\Project\\TSA\\Sources\\Test\\Test\uc778\uc99d\uc11c\\clientkeystore.jks" ; 
		String storePwd = "<KEYSTORE_PASSWORD>";
		List<String> privatePwds = new ArrayList<String>();
		privatePwds.add("<PRIVATE_KEY_PASSWORD>");
		 
		certGetter.getCertAndKeysFromKeyStore(keystoreType, keyStoreFile, storePwd, privatePwds);
	}

}
