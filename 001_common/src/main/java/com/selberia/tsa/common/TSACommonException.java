package com.selberia.tsa.common;

/**
 * Exception thrown by the common library (passwords, certificate stores, keys, configuration)
 */
public class TSACommonException extends Exception {
	private static final long serialVersionUID = 1L;

	public TSACommonException(String message) {
		super(message);
	}

	/**
	 * The message becomes cause.toString(), i.e. the cause's class name and message.
	 */
	public TSACommonException(Throwable cause) {
		super(cause);
	}
}
