package com.selberia.tsa.pdfsign.gwcom;

import com.selberia.tsa.pdfsign.PdfSignerException;
import com.selberia.tsa.pdfsign.PdfSignerParameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWClient {
	private final Logger logger = LoggerFactory.getLogger(GWClient.class);
	private GWTransport gwTransport = null;	 //내장 C/S 통신 수행 객체.
	
    /**
     * 게이트웨이 접근 파라미터를  받아 통신 객체를 생성한다. 
     * @param param 게이트웨이 접근 파라미터
     */	
	public GWClient(PdfSignerParameter.GWTransportParameter param) {
		// The transport type is fixed when the client is built; every later token request goes
		// through this one transport object.
		gwTransport = GWTransportFactory.createTransport(param);
	}

    /**
     * 입력된 타임스템프요청에 해당하는 토큰획득한다.
     * @param tsRequest 타임스템프요청
     * @return 요청에 대한 타임스템프토큰
     * @throws PdfSignerException 
     */	
	public byte[] getTimeStampToken(byte[] tsRequest) throws PdfSignerException {
        // Failures inside the transport reach the caller as PdfSignerException.
        return gwTransport.sendAndRecvToken(tsRequest);
	}
}
