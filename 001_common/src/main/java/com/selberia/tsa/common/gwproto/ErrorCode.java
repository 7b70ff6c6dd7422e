/*
 * Maps two-character gateway result codes to fixed messages, as carried in a response's errCode
 * field.
 */
package com.selberia.tsa.common.gwproto;

public enum ErrorCode {
	TSGW_OK("00", "OK"),
	TSGW_ERR_INTERNAL("01", "Internal Error"),
	TSGW_ERR_TSACLIENT("02", "TSAClient Error"),
	TSGW_ERR_TSACOMMON("03", "TSACommon Error");
	
	private String code;
	private String msg;
	
	private ErrorCode(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
	
	/**
	 * Any code with no match, null included, throws a RuntimeException instead of returning null.
	 */
	public static ErrorCode fromCode(String code) {
		for(ErrorCode value: ErrorCode.values()) {
			if(value.getCode().equals(code)) {
				return value;
			}
		}
		throw new RuntimeException("no matching value");
	}
}
