/*
 * Builds and parses the gateway's reply: a TSGWHeader followed by a body made of a two-character
 * error code, a four-digit message length, the UTF-8 message, a ten-digit token length and the
 * token bytes. The three-argument constructor sets every field and computes the header body
 * length. decode reads a body whose header has already been removed and skips parts whose length
 * is zero. checkValidation only confirms that the error code is one of ErrorCode's values.
 */
package com.selberia.tsa.common.gwproto;

import com.selberia.tsa.common.util.Utils;

import java.io.UnsupportedEncodingException;

public class TSGWResponse implements StreamCodec {

	public static final int ERRCODE_SIZE = 2;
	public static final int ERRMSGLEN_SIZE = 4;
	public static final int TOKENLEN_SIZE = 10;
    
	private TSGWHeader header;
    private byte[] errCode;    
    private byte[] errMsg;
    private byte[] tsToken;
    
    public TSGWResponse() {
		this.header = new TSGWHeader();
    }
    
    /**
     * errCode must give exactly two bytes, or setErrCode throws. A null or empty errMsg and a null
     * tsToken are sent as zero-length fields. For errCode "00", errMsg "OK" and a 100-byte token,
     * the body length is 2 + 4 + 2 + 10 + 100 = 118.
     */
    public TSGWResponse(String errCode, String errMsg, byte[] tsToken) throws UnsupportedEncodingException {

        this();
    	
    	int errMsgLen = 0;
    	if(errMsg != null && errMsg.isEmpty() == false) {
    		this.setErrMsg(errMsg.getBytes("UTF-8"));
    		errMsgLen = this.errMsg.length;
    	}        
    	this.setErrCode(errCode.getBytes());        
    	
    	int tsTokenLen = 0;
    	if(tsToken != null) {
    		this.setTsToken(tsToken);
    		tsTokenLen = tsToken.length;
    	}
    	
    	//header의 값설정
	    header.setMagicNum(TSGWHeader.MAGICNUM.getBytes());
	    header.setVersion(TSGWHeader.VERSION.getBytes());
	    header.setBodytype(TSGWHeader.BODYTYPE.TSTOKEN_RESPONSE.getValue().getBytes());
	    
	    //body의 길이 설정
        int bodylen = ERRCODE_SIZE +
        		      ERRMSGLEN_SIZE + errMsgLen +            		             		      
        		      TOKENLEN_SIZE + tsTokenLen;
        
		this.header.setBodyLen(bodylen);
    }
        
   public TSGWHeader getHeader() {
	     return header;
   }

   public void setHeader(TSGWHeader header) {
	     this.header = header;
   }

   public void checkValidation() throws Exception {		
		String strErrCode = new String(errCode); 
		// The result is discarded; the call serves only to throw for an unknown code.
		ErrorCode.fromCode(strErrCode);
	}
	
	/**
	 * Length fields are parsed as decimal ASCII. A length of zero leaves the matching field
	 * untouched, so on a reused instance an earlier message or token stays in place.
	 */
	@Override
	public void decode(byte[] encoded) throws Exception {
		int index = 0;
	    
	    errCode = Utils.extractBytes(encoded, index, ERRCODE_SIZE);
	    index += ERRCODE_SIZE;	    
        
	    byte[] baErrMsgLen = Utils.extractBytes(encoded, index, ERRMSGLEN_SIZE);
	    index += ERRMSGLEN_SIZE;
	    String strErrMsgLen = new String(baErrMsgLen);
	    int errMsgLen = Integer.valueOf(strErrMsgLen);	    
	    if(errMsgLen > 0) {
	    	errMsg = Utils.extractBytes(encoded, index, errMsgLen);
	    	index += errMsgLen;
	    }
	    
        byte[] baTokenLen = Utils.extractBytes(encoded, index, TOKENLEN_SIZE);
	    index += TOKENLEN_SIZE;
	    
	    String strTokenLen = new String(baTokenLen);
	    int tokenLen = Integer.valueOf(strTokenLen);	    
	    if(tokenLen > 0) {
	    	tsToken = Utils.extractBytes(encoded, index, tokenLen);
	    	index += tokenLen;
	    }
	}

	/**
	 * The body buffer is sized from header.getBodyLen(), so when fields are set by hand the header
	 * length must be updated to match. errCode is required, while a missing message or token is
	 * written as a zero length.
	 */
	@Override
	public byte[] encode() throws Exception {
	
		if(errCode == null) {
			throw new RuntimeException("errCode has been not set");
		}
		
		//---------------------------------------------
		//	Header
		//---------------------------------------------
		byte[] baHeader =  header.encode();

		//---------------------------------------------
		//	Body
		//---------------------------------------------
	    byte[] baBody = new byte[header.getBodyLen()];
	    
	    int index = 0;
        Utils.fillBytes(errCode, baBody, index);
	    index += errCode.length;
        
	    byte[] errMsgLen = null;
	    if(errMsg == null) {
			errMsgLen = "0".getBytes();
		} else {
			errMsgLen = String.valueOf(errMsg.length).getBytes();
		}		
		errMsgLen = Utils.leftZeroPadding(errMsgLen, ERRMSGLEN_SIZE);   	
	    Utils.fillBytes(errMsgLen, baBody, index);
	    index += errMsgLen.length;
	    
	    if(errMsg != null) {
	    	Utils.fillBytes(errMsg, baBody, index);
	    	index += errMsg.length;
	    }
	    
	    byte[] tsTokenLen = null;
	    if(tsToken == null) {
	    	tsTokenLen = "0".getBytes();
	    } else {
	    	tsTokenLen = String.valueOf(this.getTsToken().length).getBytes();
	    }	    
		tsTokenLen = Utils.leftZeroPadding(tsTokenLen, TOKENLEN_SIZE);            	    	
	    Utils.fillBytes(tsTokenLen, baBody, index);
	    index += tsTokenLen.length;
	    
	    if(tsToken != null) {
	    	Utils.fillBytes(tsToken, baBody, index);
	    	index += tsToken.length;
	    }
		
		//---------------------------------------------
		//	Header && Body
		//---------------------------------------------
		byte[] encoded = new byte[baHeader.length + baBody.length];
		System.arraycopy(baHeader, 0, encoded, 0, baHeader.length);
		System.arraycopy(baBody, 0, encoded, baHeader.length, baBody.length);
		
		return encoded;	
	}
	
	
	
	
    public byte[] getErrCode() {
		return errCode;
	}

	public void setErrCode(byte[] errCode) {
		
		if(errCode.length != ERRCODE_SIZE) {
	    	   throw new IllegalArgumentException(String.format("errCode must be %d digit", ERRCODE_SIZE));
		}
		
		this.errCode = errCode;
	}
    
	public byte[] getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(byte[] errMsg) {
		
		// Four length digits allow at most 9999 bytes.
		int maxErrMsgLen = (int)Math.pow(10, ERRMSGLEN_SIZE) - 1;
		if(errMsg.length > maxErrMsgLen) {
	    	   throw new IllegalArgumentException(String.format("errMsg length must be less than %d", maxErrMsgLen));
		}
		
		this.errMsg = errMsg;
	}

	public byte[] getTsToken() {
		return tsToken;
	}

	public void setTsToken(byte[] tsToken) {
		
		// Ten length digits give a ceiling of 9999999999, which is computed as a long because it
		// exceeds int range.
		long maxTokenLen = (long)Math.pow(10, TOKENLEN_SIZE) - 1;
		if(tsToken.length > maxTokenLen ) {
	    	   throw new IllegalArgumentException(String.format("errMsg length must be less than %d", maxTokenLen));
		}

		this.tsToken = tsToken;
	}

	   
    /**
     * Decodes errMsg as UTF-8 to match the constructor, and prints the token as hex.
     */
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append(header.toString());	
    	sb.append("\nerrCode :").append(new String(errCode));
    	
    	try {
    		
    		if(errMsg != null) {
    			sb.append("\nerrMsgLen :").append(errMsg.length);
    			sb.append("\nerrMsg :").append(new String(errMsg,"UTF-8"));
    		} else {
    			sb.append("\nerrMsgLen : 0");
    			sb.append("\nerrMsg : null");
    		}
    		
	    } catch (Exception e) {
			e.printStackTrace();
		}
    		
        if(tsToken != null) {            	
        	sb.append("\ntsTokenLen :").append(tsToken.length);
            sb.append("\ntsToken (HEX) : ").append(Utils.toHexString(this.tsToken));
        } else {
        	sb.append("\ntsTokenLen : null");
        	sb.append("\ntsToken (HEX) : null");
        }
        
        return sb.toString();
    }
}
