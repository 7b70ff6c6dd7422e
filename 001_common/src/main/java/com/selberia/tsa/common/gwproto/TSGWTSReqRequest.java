/*
 * Builds and parses a gateway packet that carries a time-stamp request: a header, then a body made
 * of a 10-byte ASCII decimal length field and the raw request bytes. The byte-array constructor
 * fills every field, including the header's body length, which encode needs. decode reads only the
 * body and leaves the header as it was, and checkValidation then compares the length field with
 * the real request size.
 */
package com.selberia.tsa.common.gwproto;

import com.selberia.tsa.common.util.Utils;

public class TSGWTSReqRequest implements StreamCodec {
	
	public static final int TSREQLEN_SIZE = 10;
	
	private TSGWHeader header = new TSGWHeader();
	
	/*
	 * TSREQLEN_SIZE(10) digit (number strings value)
	 */
	private byte[] tsRequestLen;
	
	
	private byte[] tsRequest;

	public TSGWTSReqRequest() {}
	
	public TSGWTSReqRequest(byte[] tsRequest) throws Exception {
		setTsRequest(tsRequest);
		
	
		// The size is written as decimal text, e.g. a 300-byte request gives "300", then padded on
		// the left to TSREQLEN_SIZE; setTsRequestLen rejects any result that is not exactly 10
		// bytes.
		byte[] baTSReqLen = String.valueOf(tsRequest.length).getBytes();
		baTSReqLen = Utils.leftZeroPadding(baTSReqLen, TSREQLEN_SIZE);	//10byte
		
		setTsRequestLen(baTSReqLen);
		
		
		header.setMagicNum(TSGWHeader.MAGICNUM.getBytes());
		header.setVersion(TSGWHeader.VERSION.getBytes());
		header.setBodytype(TSGWHeader.BODYTYPE.TSREQ_REQUEST.getValue().getBytes());
		
		//int BodyLength = TSReqLen(10) + tsRequest
		int bodylen = TSREQLEN_SIZE + tsRequest.length;
		// For a 300-byte request this is 10 + 300 = 310, and encode uses it to size the body
		// buffer.
		header.setBodyLen(bodylen);
	}
	
	public TSGWHeader getHeader() {
		return header;
	}

	public void setHeader(TSGWHeader header) {
		this.header = header;
	}

	public byte[] getTsRequest() {
		return tsRequest;
	}



	public void setTsRequest(byte[] tsRequest) {
		// The cap keeps the size within eight digits, so it fits the 10-byte length field and
		// parses as an int in checkValidation.
		if(tsRequest.length > 99999999L)
			throw new IllegalArgumentException("tsRequest is so big");
			
		this.tsRequest = tsRequest;
	}
	
	

	/**
	 * @return TSReqLen
	 */
	public byte[] getTsRequestLen() {
		return tsRequestLen;
	}

	/**
	 * ASCII number strings (10byte)
	 * 
	 * 10byte with left zero pad
	 * @param tsRequestLen 
	 * 
	 */
	public void setTsRequestLen(byte[] tsRequestLen) {
		if( tsRequestLen.length != TSREQLEN_SIZE)
			throw new IllegalArgumentException(String.format("tsRequestLen size must be %d digit", TSREQLEN_SIZE));	
		
		this.tsRequestLen = tsRequestLen;
	}

	/**
	 * check valid length
	 * 
	 */
	public void checkValidation() throws Exception {
		String strReqLen = new String(tsRequestLen);
		// Non-digit bytes make Integer.valueOf throw NumberFormatException; a length field of zero
		// rejects an empty request.
		int reqlenVal = Integer.valueOf(strReqLen);
		//check length of byte array
		if ( reqlenVal <= 0 || reqlenVal != tsRequest.length ) {
			String errMsg = String.format("Invalid tsRequest length (%d)", reqlenVal);
			throw new Exception(errMsg);
		}
	}
	

	@Override
	public byte[] encode() throws Exception {
		if(tsRequest == null)
			throw new RuntimeException("tsRequest has been not set");
		
		byte[] baHeader = header.encode();
		
		// The buffer is sized from the header, so the header's body length must equal
		// TSREQLEN_SIZE plus the request size, as the byte-array constructor sets it.
		byte[] baBody = new byte[header.getBodyLen()];
		
		int index = 0;
		
		//TSREQ_SIZE (10byte)
		Utils.fillBytes(tsRequestLen, baBody, index);
		index += TSREQLEN_SIZE;
		
		//TSREQ (TSReqBody length)
		Utils.fillBytes(tsRequest, baBody, index);
		index += tsRequest.length;
		
		//append
		byte[] encoded = new byte[baHeader.length+baBody.length];
		
		System.arraycopy(baHeader, 0, encoded, 0 , baHeader.length);
		System.arraycopy(baBody, 0, encoded, baHeader.length , baBody.length);
		
		
		return encoded;
	}
	
	/**
	 * This instance should hold 'body data' of packet 
	 */
	@Override
	public void decode(byte[] encoded) throws Exception {
		
		int index = 0;
		
		//TSReqLen (10byte)
		tsRequestLen = Utils.extractBytes(encoded, index , TSREQLEN_SIZE);
		index += TSREQLEN_SIZE;
		
		//TSReq ( TSREQ_SIZE~body end)
		int remain = encoded.length - TSREQLEN_SIZE;
		tsRequest = Utils.extractBytes(encoded, index, remain);
		index += remain;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(header.toString());
		sb.append("\ntsRequestLen :").append(new String(tsRequestLen));
		sb.append("\ntsRequest (HEX) : ");
		sb.append(Utils.toHexString(tsRequest));
		
		return sb.toString();
	}



	
	
}
