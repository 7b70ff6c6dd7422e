/*
 * Builds and parses a hash-submission message: a TSGWHeader followed by a body made of a
 * two-character algorithm code, a four-digit ASCII hash length and the raw hash bytes. The (hash,
 * AlgId) constructor fills every field and the header, body length included, so encode can be
 * called right away. decode fills only the body fields and leaves the header to be read
 * separately. After decoding, checkValidation compares the declared length with the actual hash.
 */
package com.selberia.tsa.common.gwproto;

import com.selberia.tsa.common.util.Utils;

public class TSGWHashRequest implements StreamCodec {

	/**
	 * Each constant pairs its two-character wire code with the JCA digest name; fromValue throws
	 * for an unknown code.
	 */
	public enum AlgId {
		
		SHA256("00", "SHA-256"),
		SHA1("01", "SHA-1"),
		SHA384("02", "SHA-384"),
		SHA512("03", "SHA-512");
		
		private String value;
		private String algrothism;
		
		private AlgId(String value, String algrothism) {
			this.value = value;
			this.algrothism = algrothism;
		}
		
		public String getValue() {
			return value;
		}

		public String getAlgrothism() {
			return algrothism;
		}

		public static AlgId fromValue(String value) {
			for(AlgId algId : AlgId.values()) {
				if(algId.getValue().equals(value)){
					return algId;
				}
			}
			throw new RuntimeException("no matching value");
		}
	}
	
	public static final int ALGID_SIZE = 2;
	public static final int HASHLEN_SIZE = 4;
	
	private TSGWHeader header;
	private byte[] algId;
	private byte[] hashlen;
			
	private byte[] hash;
	
	public TSGWHashRequest() {
		header = new TSGWHeader();
	}
	   
   /**
    * For a 32-byte SHA-256 hash: algId "00", hashlen "32" padded to four bytes, bodyLen 2 + 4 + 32
    * = 38, so encode yields 19 + 38 = 57 bytes. The padded length must come out at exactly four
    * bytes, or setHashlen throws.
    */
   public TSGWHashRequest(byte[] hash, AlgId algId) throws Exception {
		this();
		this.setAlgId(algId.getValue().getBytes());
		
		byte[] baHashLen = String.valueOf(hash.length).getBytes();
		baHashLen  = Utils.leftZeroPadding(baHashLen, HASHLEN_SIZE);
		this.setHashlen(baHashLen);
		
		this.setHash(hash);
		
		header.setMagicNum(TSGWHeader.MAGICNUM.getBytes());
		header.setVersion(TSGWHeader.VERSION.getBytes());
		header.setBodytype(TSGWHeader.BODYTYPE.HASH_REQUEST.getValue().getBytes());
		
		int bodylen = ALGID_SIZE + 
					  HASHLEN_SIZE + 
					  hash.length;
		header.setBodyLen(bodylen);	   
    }
   
   public TSGWHeader getHeader() {
		return header;
	   }

	public void setHeader(TSGWHeader header) {
		this.header = header;
	}

	public byte[] getAlgId() {
		return algId;
	}

	public void setAlgId(byte[] algId) {
		if(algId.length != ALGID_SIZE) {
			throw new IllegalArgumentException(String.format("algId size must be %d digit", ALGID_SIZE));
		}
		this.algId = algId;
	}

	public byte[] getHashlen() {
		return hashlen;
	}

	public void setHashlen(byte[] hashlen) {
		
		if(hashlen.length != HASHLEN_SIZE) {		   
			throw new IllegalArgumentException(String.format("hashLen size must be %d digit", HASHLEN_SIZE));
		}
		this.hashlen = hashlen;
	}

	public byte[] getHash() {
		return hash;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}	

	public void checkValidation() throws Exception {
		   
		String strHashLen = new String(hashlen);
		// Non-digit content throws NumberFormatException; a zero length, or one that differs from
		// the hash array's length, is rejected.
		int hashlenVal = Integer.valueOf(strHashLen);
		if(hashlenVal > 0  && hashlenVal == hash.length) {
			return;
		}
		String errMsg = String.format("Invalid hash length (%d)", hashlenVal);
		throw new Exception(errMsg);
	}

	@Override
	public byte[] encode() throws Exception {
	
		if(algId == null) {
			throw new RuntimeException("algId has been not set");
		}
		if(hashlen == null) {
			throw new RuntimeException("hashlen has been not set");
		}
		if(hash == null) {
			throw new RuntimeException("hash has been not set");
		}

		byte[] baHeader =  header.encode();
		
		// The body buffer is sized from header.getBodyLen(), so when a blank instance is filled
		// through setters, the header length must be set to 6 plus the hash length.
		byte[] baBody = new byte[header.getBodyLen()];
		int index = 0;

		Utils.fillBytes(algId, baBody, index);
		index += ALGID_SIZE;

		Utils.fillBytes(hashlen, baBody, index);
		index += HASHLEN_SIZE;

		Utils.fillBytes(hash, baBody, index);
		index += hash.length;	
		
		//---------------------------------------------
		//	Header && Body
		//---------------------------------------------
		byte[] encoded = new byte[baHeader.length + baBody.length];
		System.arraycopy(baHeader, 0, encoded, 0, baHeader.length);
		System.arraycopy(baBody, 0, encoded, baHeader.length, baBody.length);
		
		return encoded;
	}

	/**
	 * Reads from offset 0, so it expects the body alone; every byte after the first six becomes
	 * the hash, whatever hashlen declares.
	 */
	@Override
	public void decode(byte[] encoded) throws Exception {		
		int index = 0;

		algId = Utils.extractBytes(encoded, index, ALGID_SIZE);
		index += ALGID_SIZE;

		hashlen = Utils.extractBytes(encoded, index, HASHLEN_SIZE);
		index += HASHLEN_SIZE;

		int remain = encoded.length - (ALGID_SIZE + HASHLEN_SIZE);
		hash = Utils.extractBytes(encoded, index, remain);
		index += remain;
	}
	
	@Override
	public String toString() {
	
		StringBuilder sb = new StringBuilder();
		
		sb.append(header.toString());
		sb.append("\nAlgId :").append(new String(algId));
		sb.append("\nhashlen :").append(new String(hashlen));
		
		sb.append("\nhash (HEX) : ").append(Utils.toHexString(hash));
		return sb.toString();
	}
}
