package com.selberia.tsa.pdfsign.gwcom;

import com.selberia.tsa.pdfsign.PdfSignerException;

/**
 * 게이트웨이와의 통신 객체 (TCP / HTTP / HTTPS)
 */
public interface GWTransport {
	/**
	 * The int codes 1 to 3 are what the config key transport.type carries.
	 */
	enum Type {
		GW_TCP(1),
		GW_HTTP(2),
		GW_HTTPS(3);

		private int value;

		private Type(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static Type fromValue(int value) {
			for (Type v : values()) {
				if (v.getValue() == value) {
					return v;
				}
			}
			// An unknown code throws rather than returning null.
			throw new RuntimeException("no matching value");
		}
	}

	/**
	 * Timeouts are in milliseconds, as HttpURLConnection takes them.
	 */
	void setParameter(String host, int port, int connectTimeout, int readTimeout);

	/**
	 * 타임스템프요청을 보내고 토큰을 받는다.
	 */
	byte[] sendAndRecvToken(byte[] tsRequest) throws PdfSignerException;
}
