/*
 * Hashes a byte array with a JCA MessageDigest chosen by name. The name is given directly, fixed
 * by the SHA-1, SHA-256, SHA-384 and SHA-512 wrappers, or mapped from a dotted digest OID string
 * to one of those four.
 */
package com.selberia.tsa.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/** digest using SHA-1 
	 * 
	 * @throws NoSuchAlgorithmException 
	 */
	public static byte[] digestSHA1(byte[] data) throws NoSuchAlgorithmException {
		return digest("SHA-1", data);
	}

	/** digest using SHA384
	 * 
	 * @throws NoSuchAlgorithmException 
	 */
	public static byte[] digestSHA384(byte[] data) throws NoSuchAlgorithmException {
		return digest("SHA-384", data);
	}
	
	/**
	 * digest using SHA-256 
	 * 
	 * @throws NoSuchAlgorithmException 
	 */
	public static byte[] digestSHA256(byte[] data) throws NoSuchAlgorithmException {
		return digest("SHA-256", data);
	}
	
	/** digest using SHA-512
	 * 
	 * @throws NoSuchAlgorithmException 
	 */
	public static byte[] digestSHA512(byte[] data) throws NoSuchAlgorithmException {
		return digest("SHA-512", data);
	}

	
    public static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
    
        // A new instance on each call means no digest state is shared between calls or threads; if
        // no installed provider has the algorithm, NoSuchAlgorithmException is thrown.
        MessageDigest md = MessageDigest.getInstance(algorithm); 
        md.update(data); 

        return md.digest(); 
    }
    
    

	/**
	 * digest using the algorithm named by its OID
	 */
	public static byte[] digestWithOID(String algorithmOid, byte[] data) throws NoSuchAlgorithmException {
		
		
		String algorithm = null;
		
    	// Only exact string matches count, so an OID with extra spaces or another algorithm's OID
    	// reaches the IllegalArgumentException branch.
    	if(algorithmOid.equals("1.3.14.3.2.26")){
    		algorithm = "SHA-1";
    	}else if(algorithmOid.equals("2.16.840.1.101.3.4.2.2")){
    		algorithm = "SHA-384";
    	}else if(algorithmOid.equals("2.16.840.1.101.3.4.2.1")){
    		algorithm = "SHA-256";
    	}else if(algorithmOid.equals("2.16.840.1.101.3.4.2.3")){
    		algorithm = "SHA-512";
    	}else {
    		throw new IllegalArgumentException("Invalid or Unsupported digestAlgorithm OID");
    	}
		
		return digest(algorithm, data);
	}
}
