/*
 * Works like the HTTP transport but passes the "https" scheme to the inherited helper.
 */
package com.selberia.tsa.pdfsign.gwcom;

import com.selberia.tsa.pdfsign.PdfSignerException;

public class GWTransportHttps extends GWTransportAbstract {
	@Override
	public byte[] sendAndRecvToken(byte[] tsRequest) throws PdfSignerException {
		return sendAndRecvTokenOverHttp("https", tsRequest);
	}
}
