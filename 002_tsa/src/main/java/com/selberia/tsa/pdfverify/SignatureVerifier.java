/*
 * Contract for checking a signed PDF. verify takes a file path and returns a VerifyResultInfo that
 * pairs a result with an optional time. The enum maps each result to a number from 1 to 4 and a
 * Korean message.
 */
package com.selberia.tsa.pdfverify;

import java.util.Date;

public interface SignatureVerifier {
	enum VerifyResult {
		UNCHANGED(1, "진본"),
		CHANGED(2, "변조"),
		CERT_VERIFYFAIL(3, "인증서검증 실패"),
		CANT_VERIFY(4, "미검증");
		
		private int value;
		private String msg;
		
		private VerifyResult(int value, String msg) {
			this.value = value;
			this.msg = msg;
		}
		
		public int getValue() {
			return this.value;
		}
		
		public String getMessage() {
			return this.msg;
		}

		/**
		 * Searches the four constants in order. An unmatched code such as 5 throws
		 * RuntimeException rather than returning null.
		 */
		public static VerifyResult fromValue(int value) {
			VerifyResult[] values = VerifyResult.values();

			for (VerifyResult sigResult : values) {
				if (sigResult.getValue() == value) {
					return sigResult;
				}
			}
			
			throw new RuntimeException("no matching value");
		}
	}	
	
	class VerifyResultInfo {
		private VerifyResult result;
		private Date genTime;
		
		public VerifyResultInfo() {
		}
		
		public VerifyResultInfo(VerifyResult result) {
			this.result = result;
		}
		
		public VerifyResultInfo(VerifyResult result, Date genTime) {
			this.result = result;
			this.genTime = genTime;
		}
		
		/**
		 * Null fields print as null, for example UNCHANGED without a time gives "result: 진본
		 * (null)".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (result != null)
				sb.append("result: " + result.getMessage());
			else
				sb.append("result: null");
			
			if (genTime != null)
				sb.append(" (" + genTime.toString() + ")");
			else
				sb.append(" (null)");
			return sb.toString();
		}
	}
	
	VerifyResultInfo verify(final String pdfPath);
}
