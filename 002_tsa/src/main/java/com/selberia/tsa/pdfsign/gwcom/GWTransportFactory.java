/*
 * Chooses the concrete gateway transport from the parameter's transport type, then gives it the
 * host, port and both timeouts, so the caller gets an object ready to send.
 */
package com.selberia.tsa.pdfsign.gwcom;

import com.selberia.tsa.pdfsign.PdfSignerParameter;

public class GWTransportFactory {
	/**
	 * 전송 타입에 따른 객체생성.
	 * @param param
	 *            게이트웨이 접근 파라미터 (Socket Type: Tcp/Http/Https)
	 * @return GWTransport 객체
	 */
	public static GWTransport createTransport(PdfSignerParameter.GWTransportParameter param) {
		GWTransport.Type type = param.getTransportType();
		GWTransport tsp = null;
		if (type == GWTransport.Type.GW_TCP) {
			tsp = new GWTransportTcp();
		} else if (type == GWTransport.Type.GW_HTTP) {
			tsp = new GWTransportHttp();
		} else if (type == GWTransport.Type.GW_HTTPS){
			tsp = new GWTransportHttps();
		}else {
			// A null type also ends up here, because each == test fails, so no unconfigured
			// transport is ever returned.
			throw new RuntimeException("invalid transport type");
		}
		
		tsp.setParameter(param.getHost(),  param.getPort(), param.getConnectTimeout(), param.getReadTimeout());
		return tsp;
	}	
}
