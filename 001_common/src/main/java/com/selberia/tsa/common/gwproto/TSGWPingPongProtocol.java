/*
 * Builds the heartbeat message, which is a header alone with body type "20" and body length zero,
 * so encode returns only the 19 header bytes. decode ignores its input because there is no body to
 * read.
 */
package com.selberia.tsa.common.gwproto;

public class TSGWPingPongProtocol implements StreamCodec{
	
    
    private TSGWHeader header;

	public TSGWPingPongProtocol() {
		super();
		
		this.header = new TSGWHeader();
		
	    header.setMagicNum(TSGWHeader.MAGICNUM.getBytes());
	    header.setVersion(TSGWHeader.VERSION.getBytes());
	    header.setBodytype(TSGWHeader.BODYTYPE.PINGPONG_PROTOCOL.getValue().getBytes());	    
	    // Length zero is allowed for this body type only; TSGWHeader.checkValidation rejects it
	    // for every other type.
	    header.setBodyLen(0);
	}

	public TSGWHeader getHeader() {
		return header;
	}

	public void setHeader(TSGWHeader header) {
		this.header = header;
	}

	public void checkValidation() throws Exception {
	    
	}

	@Override
	public void decode(byte[] encoded) throws Exception {
	    // Do nothing, just heartbeat protocol.
	}

	@Override
	public byte[] encode() throws Exception{
	
		//---------------------------------------------
		//	Header
		//---------------------------------------------
		byte[] baHeader =  header.encode();

		byte[] encoded = new byte[baHeader.length];
		System.arraycopy(baHeader, 0, encoded, 0, baHeader.length);
		
		return encoded;
	}	
	
	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();	
		sb.append(header.toString());
		return sb.toString();
	}	
}
