package com.selberia.tsa.pdfsign.gwcom;

import com.selberia.tsa.common.gwproto.ErrorCode;
import com.selberia.tsa.common.gwproto.TSGWHeader;
import com.selberia.tsa.common.gwproto.TSGWResponse;
import com.selberia.tsa.common.gwproto.TSGWTSReqRequest;
import com.selberia.tsa.common.util.PrintUtil;
import com.selberia.tsa.common.util.Utils;
import com.selberia.tsa.pdfsign.PdfSignerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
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
			// A new connection is opened for every request and closed in the finally block, so no
			// connection is reused between calls.
			soc = new Socket(ip, port);
			is = soc.getInputStream();
			os = soc.getOutputStream();
			
			//요청 보내기.
			TSGWTSReqRequest request = new TSGWTSReqRequest(tsRequest);

			byte[] encoded = request.encode();
			os.write(encoded);
			
			//Read TSGWHeader
			int readlen = 0;
			
			// The header is read as exactly 19 bytes; this size must match what TSGWHeader.decode
			// expects.
			byte[] baHeader = new byte[19]; 
			readlen = is.read(baHeader); 
			if (readlen != baHeader.length) {
				throw new Exception("read TSGWHeader error");
			}
			
			TSGWHeader header = new TSGWHeader();
			header.decode(baHeader);
			header.checkValidation();
			// The body buffer is sized from the header's length field, so the header must be
			// validated first.
			int expectBodyLength = header.getBodyLen();
			
			//Read TSGWResponse Body
			byte[] baBody = new byte[expectBodyLength];
			int readedBodyLength = 0;
			readlen = 0;
			// A single read may return fewer bytes than asked for. The loop keeps reading until
			// the body is full or the stream ends (-1). A short body is then caught by the length
			// check below.
			while (readedBodyLength < expectBodyLength) { 
				readlen = is.read(baBody, readedBodyLength, (expectBodyLength-readedBodyLength)); 
				if (readlen == -1) {
					break;
				}
				readedBodyLength += readlen;
			}
			if (readedBodyLength != expectBodyLength) {
				throw new Exception(String.format("read BODY error, length(read/expected) %d/%d, readlen(%s)", readedBodyLength, expectBodyLength, readlen));
			}

			//Decode Body
			TSGWResponse resp = new TSGWResponse();
			// The header is attached before decoding, so the response can be checked against it.
			resp.setHeader(header);
			resp.decode(baBody);
			resp.checkValidation();
			
			//check is ErrCode "0" -> Success
			String code = new String(resp.getErrCode());
			if(code.equals(ErrorCode.TSGW_OK.getCode())){
				byte[] baToken = resp.getTsToken();
				logger.debug("TimeStamp Token (Hex): " + Utils.toHexString(baToken));
				// Parsing the token as CMS signed data throws on malformed bytes, so a bad token
				// fails here instead of being returned.
				TimeStampToken token = new TimeStampToken(new CMSSignedData(baToken));
				logger.info("\n" + PrintUtil.TokenTstInfoToString(token));
				return baToken;
			}else {
				String errMsg = null;
				// A missing error message becomes an empty exception message.
				if(resp.getErrMsg() == null) 
					errMsg = "";
				else 
					errMsg = new String(resp.getErrMsg(), "UTF-8");
				
				logger.error(String.format("Error code: %s, msg:%s", code, errMsg));
				throw new Exception(errMsg);
			}		
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sendAndRecvToken failed :" + e.getMessage());
			// Every failure, including I/O and decoding errors, is wrapped in PdfSignerException.
			throw new PdfSignerException(e);
		} finally{
			// Streams and socket are closed one by one. A failed close is only printed, so the
			// remaining closes still run.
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
