/*
 * Trades one timestamp request for a token over a raw TCP socket. Each call opens a new connection
 * to the inherited ip and port, writes the encoded gateway request, reads the reply through the
 * inherited recvToken, and closes the socket afterwards.
 */
package com.selberia.tsa.pdfsign.gwcom;

import com.selberia.tsa.common.gwproto.TSGWTSReqRequest;
import com.selberia.tsa.pdfsign.PdfSignerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWTransportTcp extends GWTransportAbstract {
	private final Logger logger = LoggerFactory.getLogger(GWTransportTcp.class);
	
	/**
	 * 타임스템프요청에 해당되는 토큰을 얻는다.
	 * @param tsRequest
	 * @return byte[]-타임스템프토큰
	 */	
	@SuppressWarnings({"resource"})
	@Override
	public byte[] sendAndRecvToken(byte[] tsRequest) throws PdfSignerException {
		
		Socket soc = null;
		InputStream is = null;
		OutputStream os = null;		
		
		try {
			soc = new Socket();
			// Both timeouts are in milliseconds. The read timeout makes a stalled reply throw
			// SocketTimeoutException instead of blocking forever.
			soc.connect(new InetSocketAddress(ip, port), connectTimeout);
			soc.setSoTimeout(readTimeout);
			is = soc.getInputStream();
			os = soc.getOutputStream();
			
			//요청 보내기.
			TSGWTSReqRequest request = new TSGWTSReqRequest(tsRequest);

			byte[] encoded = request.encode();
			os.write(encoded);
			
			return recvToken(is);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sendAndRecvToken failed :" + e.getMessage());
			// Every failure, timeouts included, reaches the caller as PdfSignerException.
			throw new PdfSignerException(e);
		} finally{
			// Each close has its own try, so one failing close does not skip the ones after it.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (soc != null) {
				try {
					soc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}
}
