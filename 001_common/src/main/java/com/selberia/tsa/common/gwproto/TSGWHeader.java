/*
 * Encodes and parses the fixed header shared by every gateway message: a five-byte magic "TSAGW",
 * a two-byte version, a two-byte body type code and a ten-byte ASCII decimal body length. Message
 * classes fill the header in their constructors and put its encoding in front of their body. On
 * receipt, decode reads the header bytes, checkValidation vets them, and bodyLen tells how many
 * body bytes follow. The byte-array setters enforce exact field widths, while decode assigns the
 * fields directly without those checks.
 */
package com.selberia.tsa.common.gwproto;

import com.selberia.tsa.common.util.Utils;

public class TSGWHeader implements StreamCodec {
    
	/**
	 * Two-character codes carried in the bodytype field; checkValidation accepts exactly these
	 * four.
	 */
	public enum BODYTYPE {
		TSREQ_REQUEST	("00"),
		HASH_REQUEST	("01"),
		TSTOKEN_RESPONSE("10"),
		PINGPONG_PROTOCOL("20");
		
		private String value;
		
		private BODYTYPE(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	public static final int MAGICNUM_SIZE = 5;
	public static final int VERSION_SIZE = 2;
	public static final int BODYTYPE_SIZE = 2;
	public static final int BODYLEN_SIZE = 10;	
	
    /**
     * 5 + 2 + 2 + 10 = 19 bytes.
     */
    public static final int HEADER_SIZE = MAGICNUM_SIZE + 
										VERSION_SIZE + 
                                        BODYTYPE_SIZE +
                                        BODYLEN_SIZE;
	
	public static final String MAGICNUM = "TSAGW";
	public static final String VERSION = "01";

	private byte[] magicNum;	// "TSAGW"
	private byte[] version;
	private byte[] bodytype;
	private int bodyLen;
	
	public TSGWHeader() {
	}
	
	public byte[] getMagicNum() {
		return magicNum;
	}
	
	public void setMagicNum(byte[] magicNum) {

		if(magicNum.length != MAGICNUM_SIZE) {
			throw new IllegalArgumentException(String.format("magicNum must be %d digit", MAGICNUM_SIZE));
		}
		this.magicNum = magicNum;
	}
	
	public byte[] getVersion() {
		return version;
	}
	
	public void setVersion(byte[] version) {

		if(version.length != VERSION_SIZE) {
			throw new IllegalArgumentException(String.format("version must be %d digit", VERSION_SIZE));
		}
		this.version = version;
	}
	
	public int getBodyLen() {
		return bodyLen;
	}

	/**
	 * Accepts at most 99999999. Negative values pass here, and checkValidation rejects zero or
	 * below for every type except ping-pong.
	 */
	public void setBodyLen(int bodyLen) {
		
		if(bodyLen > 99999999L) {
			throw new IllegalArgumentException("bodyLen is so big");
		}

		this.bodyLen = bodyLen;
	}

	public byte[] getBodytype() {
		return bodytype;
	}
	
	public void setBodytype(byte[] bodytype) {
	    if(bodytype.length != BODYTYPE_SIZE) {
	        throw new IllegalArgumentException(String.format("bodytype must be %d digit", BODYTYPE_SIZE));
	    }
		this.bodytype = bodytype;
	}
	

	/**
	 * Checks run in the order magic, version, type, length, so the first bad field is the one
	 * reported. A ping-pong header may carry length zero; any other type needs a positive length.
	 */
	public void checkValidation() throws Exception {
	    
		String strMagicNum = new String(magicNum);
	    if(strMagicNum.equals(MAGICNUM) == false) {
	    	String errMsg = String.format("invalid MagicNum (%s)", strMagicNum);
	    	throw new RuntimeException(errMsg);
	    }
	    
		String strVersion = new String(version);
	    if(strVersion.equals(VERSION) == false) {
	    	String errMsg = String.format("Invalid version (%s)", strVersion);
	    	throw new RuntimeException(errMsg);
	    }
	    
		String strBodyType = new String(bodytype);
		if(strBodyType.equals(BODYTYPE.TSREQ_REQUEST.getValue()) == false 
				&& strBodyType.equals(BODYTYPE.HASH_REQUEST.getValue()) == false
				&& strBodyType.equals(BODYTYPE.PINGPONG_PROTOCOL.getValue()) == false
				&& strBodyType.equals(BODYTYPE.TSTOKEN_RESPONSE.getValue()) == false) {
	    	String errMsg = String.format("invalid bodytype (%s)", strBodyType);
	    	throw new RuntimeException(errMsg);
		}
		
		if(bodyLen <= 0 && strBodyType.equals(BODYTYPE.PINGPONG_PROTOCOL.getValue()) == false) {
			String errMsg = String.format("Invalid body length (%d)", bodyLen);
	    	throw new RuntimeException(errMsg);
		}
	}
	
	/**
	 * Reads only the first 19 bytes; a body length that is not a decimal number within int range
	 * throws NumberFormatException.
	 */
	@Override
	public void decode(byte[] encoded) throws Exception  {
		
		int headerPos = 0;

		magicNum = Utils.extractBytes(encoded, headerPos, MAGICNUM_SIZE);
		headerPos += MAGICNUM_SIZE;

		version = Utils.extractBytes(encoded, headerPos, VERSION_SIZE);
		headerPos += VERSION_SIZE;

		bodytype = Utils.extractBytes(encoded, headerPos, BODYTYPE_SIZE);
		headerPos += BODYTYPE_SIZE;

		byte[] baBodylen = Utils.extractBytes(encoded, headerPos, BODYLEN_SIZE);
		headerPos += BODYLEN_SIZE;
		String strBodylen = new String(baBodylen);
		bodyLen = Integer.valueOf(strBodylen);
	}
	
	/**
	 * Fails if magicNum, version or bodytype is unset. The length is written as decimal ASCII and
	 * passed through leftZeroPadding to fill the ten-byte field.
	 */
	@Override
	public byte[] encode() throws Exception {
	
		byte[] encoded =  new byte[HEADER_SIZE];

		int index = 0;
	   
		Utils.fillBytes(magicNum, encoded, index);
		index += magicNum.length;
		
		Utils.fillBytes(version, encoded, index);
		index += version.length;
		
		Utils.fillBytes(bodytype, encoded, index);
		index += bodytype.length;

		byte[] baBodylen = String.valueOf(this.bodyLen).getBytes();
		baBodylen = Utils.leftZeroPadding(baBodylen, BODYLEN_SIZE);
		Utils.fillBytes(baBodylen, encoded, index);
		index += BODYLEN_SIZE;
		
		return encoded;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Null-safe, so a partly filled header can still be logged.
		sb.append("magicNum: ").append(magicNum!=null?new String(magicNum):"null");
		sb.append("\nversion:  ").append(version!=null?new String(version):"null");
		sb.append("\nbodytype: ").append(bodytype!=null?new String(bodytype):"null");
		sb.append("\nbodyLen: ").append(bodyLen);
		return sb.toString();
	}
}
