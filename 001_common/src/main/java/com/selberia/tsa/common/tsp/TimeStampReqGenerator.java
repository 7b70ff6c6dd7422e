package com.selberia.tsa.common.tsp;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
* SC TSA Module용
* TimeStamp Request를 생성하는 Generator 구현 클래스
***/
public class TimeStampReqGenerator {

	
	

	/**
	 * Builds a DER-encoded request that asks for the TSA certificate, with a random 16-byte nonce.
	 */
	public static byte[] generateTimeStampReq(byte[] imprint, String algorithm) throws Exception {
		
		TimeStampRequestGenerator timeStampRequestGenerator = new TimeStampRequestGenerator();
		//Descr : 요청에 TSA의 증명서 요청여부를 지정함.
		timeStampRequestGenerator.setCertReq(true);
        //Nonce 생성 : 16byte size 난수
		SecureRandom random = new SecureRandom();
		byte[] randbt = new byte[16];
    	random.nextBytes(randbt);
    	// A signed conversion, so the nonce can come out negative.
    	BigInteger nonce= new BigInteger(randbt);
    	
    	ASN1ObjectIdentifier tspAlgId = null;
    	
    	//algorithm별 알고리즘 셋팅	
    	if(algorithm.equalsIgnoreCase("SHA-512")){
    		tspAlgId = TSPAlgorithms.SHA512;
    	}else if(algorithm.equalsIgnoreCase("SHA-384")){
    		tspAlgId = TSPAlgorithms.SHA384;
    	}else if(algorithm.equalsIgnoreCase("SHA-256")){
    		tspAlgId = TSPAlgorithms.SHA256;
    	}else if(algorithm.equalsIgnoreCase("SHA-1")){
    		tspAlgId = TSPAlgorithms.SHA1;
    	}else {
    		throw new Exception("invalid(or not support) algId");
    	}
    	
    	//Request Object 생성 (by BC)
    	TimeStampRequest timeStampRequest = timeStampRequestGenerator.generate(tspAlgId, imprint, nonce);
    	//Encoding 
    	byte[] tsRequest = timeStampRequest.getEncoded();
    	
    	return tsRequest;
	}
	
	
	/**
	 * Same as above, plus an optional policy OID and a nonce of caller-chosen size.
	 */
	public static byte[] generateTimeStampReq(byte[] imprint, String algorithm, String policyOid, int nonceByteLen) throws Exception {
		
		TimeStampRequestGenerator timeStampRequestGenerator = new TimeStampRequestGenerator();
		
		// A null or empty policy leaves the request without a policy.
		if(policyOid != null && !policyOid.isEmpty()) {
			
			//Descr : 요청에 TSA 증명서 polic OID 를 지정함　
			timeStampRequestGenerator.setReqPolicy(policyOid);
		}
		
		//Descr : 요청에 TSA의 증명서 요청여부를 지정함.
		timeStampRequestGenerator.setCertReq(true);
        //Nonce 생성 : 128byte 이하의 난수이면 됨.
		SecureRandom random = new SecureRandom();
		
		//128byte이상은 NonceValue로 사용할 수 없음.
		nonceByteLen = Math.min(128, nonceByteLen);
		
		byte[] randbt = new byte[nonceByteLen];
		
    	random.nextBytes(randbt);
    	// A zero length throws NumberFormatException: BigInteger rejects an empty array.
    	BigInteger nonce= new BigInteger(randbt);
    	
    	ASN1ObjectIdentifier tspAlgId = null;
    	
    	//algorithm별 알고리즘 셋팅	
    	if(algorithm.equalsIgnoreCase("SHA-512")){
    		tspAlgId = TSPAlgorithms.SHA512;
    	}else if(algorithm.equalsIgnoreCase("SHA-384")){
    		tspAlgId = TSPAlgorithms.SHA384;
    	}else if(algorithm.equalsIgnoreCase("SHA-256")){
    		tspAlgId = TSPAlgorithms.SHA256;
    	}else if(algorithm.equalsIgnoreCase("SHA-1")){
    		tspAlgId = TSPAlgorithms.SHA1;
    	}else {
    		throw new Exception("invalid(or not support) algId");
    	}
    	
    	//Request Object 생성 (by BC)
    	TimeStampRequest timeStampRequest = timeStampRequestGenerator.generate(tspAlgId, imprint, nonce);
    	//Encoding 
    	byte[] tsRequest = timeStampRequest.getEncoded();
    	
    	return tsRequest;
	}
}
