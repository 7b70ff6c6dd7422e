/*
 * Holds the gateway host, port and timeouts stored by setParameter, sends a time-stamp request
 * over HTTP or HTTPS, and turns the gateway's reply into token bytes. recvToken reads a fixed-size
 * header, then exactly the body length it declares, decodes and validates the response, and
 * returns the token only for the OK error code, otherwise throwing with the gateway's message.
 * sendAndRecvTokenOverHttp feeds it the HTTP response stream.
 */
package com.selberia.tsa.pdfsign.gwcom;

import com.selberia.tsa.common.gwproto.ErrorCode;
import com.selberia.tsa.common.gwproto.TSGWHeader;
import com.selberia.tsa.common.gwproto.TSGWResponse;
import com.selberia.tsa.common.gwproto.TSGWTSReqRequest;
import com.selberia.tsa.common.util.PrintUtil;
import com.selberia.tsa.common.util.Utils;
import com.selberia.tsa.pdfsign.PdfSignerException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the gateway address and timeouts, and reads the gateway's answer (TSGWHeader and
 * TSGWResponse) the same way for every transport.
 */
public abstract class GWTransportAbstract implements GWTransport {
	private final Logger logger = LoggerFactory.getLogger(GWTransportAbstract.class);

	/**
	 * Unset until setParameter runs; the HTTP path uses all four as they stand.
	 */
	protected String ip;
	protected int port;
	protected int connectTimeout;
	protected int readTimeout;

	@Override
	public void setParameter(String host, int port, int connectTimeout, int readTimeout) {
		this.ip = host;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * 게이트웨이 응답(TSGWHeader + TSGWResponse)을 읽어 토큰을 반환한다. 오류 응답이면 그 메시지로 예외.
	 */
	protected byte[] recvToken(InputStream is) throws Exception {
		//Read TSGWHeader
		int readlen = 0;
		
		byte[] baHeader = new byte[TSGWHeader.HEADER_SIZE];
		// One read must return the full header; any other count is reported as a header error.
		readlen = is.read(baHeader); 
		if (readlen != baHeader.length) {
			throw new Exception("read TSGWHeader error");
		}
		
		TSGWHeader header = new TSGWHeader();
		header.decode(baHeader);
		header.checkValidation();
		// The declared body length sizes the buffer and bounds the read loop below.
		int expectBodyLength = header.getBodyLen();
		
		//Read TSGWResponse Body
		byte[] baBody = new byte[expectBodyLength];
		int readedBodyLength = 0;
		readlen = 0;
		// read may return fewer bytes than asked, so the loop keeps reading from the offset
		// reached; -1 means the stream ended early.
		while (readedBodyLength < expectBodyLength) { 
			readlen = is.read(baBody, readedBodyLength, (expectBodyLength-readedBodyLength)); 
			if (readlen == -1) {
				break;
			}
			readedBodyLength += readlen;
		}
		// Example: a header declaring 310 and a stream that ends after 120 body bytes gives
		// "length(read/expected) 120/310, readlen(-1)".
		if (readedBodyLength != expectBodyLength) {
			throw new Exception(String.format("read BODY error, length(read/expected) %d/%d, readlen(%s)", readedBodyLength, expectBodyLength, readlen));
		}

		//Decode Body
		TSGWResponse resp = new TSGWResponse();
		// The response gets the header already validated above before it decodes its body.
		resp.setHeader(header);
		resp.decode(baBody);
		resp.checkValidation();
		
		//check is ErrCode "0" -> Success
		String code = new String(resp.getErrCode());
		if(code.equals(ErrorCode.TSGW_OK.getCode())){
			byte[] baToken = resp.getTsToken();
			logger.debug("TimeStamp Token (Hex): " + Utils.toHexString(baToken));
			// Parsing the bytes as a CMS time-stamp token only feeds the log, but a token that
			// does not parse makes this method throw instead of returning.
			TimeStampToken token = new TimeStampToken(new CMSSignedData(baToken));
			logger.info("\n" + PrintUtil.TokenTstInfoToString(token));
			return baToken;
		}else {
			String errMsg = null;
			// A missing message becomes an empty one, so the exception always carries a non-null
			// message.
			if(resp.getErrMsg() == null) 
				errMsg = "";
			else 
				errMsg = new String(resp.getErrMsg(), "UTF-8");
			
			logger.error(String.format("Error code: %s, msg:%s", code, errMsg));
			throw new Exception(errMsg);
		}
	}

	/**
	 * HTTP(S): the encoded TSGWTSReqRequest is the body of a POST to scheme://ip:port/, and the
	 * gateway's answer is the body of the response.
	 */
	protected byte[] sendAndRecvTokenOverHttp(String scheme, byte[] tsRequest) throws PdfSignerException {
		HttpURLConnection conn = null;
		try {
			// Path / on the configured host and port; scheme chooses http or https.
			conn = (HttpURLConnection) new URL(scheme, ip, port, "/").openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(new TSGWTSReqRequest(tsRequest).encode());
			}
			// Any status other than 200 fails before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception(String.format("gateway answered HTTP %d", conn.getResponseCode()));
			}
			try (InputStream is = conn.getInputStream()) {
				return recvToken(is);
			}
		} catch (Exception e) {
			logger.error("sendAndRecvToken failed :" + e.getMessage());
			// Every failure, including an error answer passed on by recvToken, reaches the caller
			// as a PdfSignerException wrapping the cause.
			throw new PdfSignerException(e);
		} finally {
			if (conn != null) {
				// disconnect runs on success and on failure alike.
				conn.disconnect();
			}
		}
	}
}
