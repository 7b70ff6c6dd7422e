/*
 * Checked exception carrying only a text message, for failures the verifier reports.
 */
package com.selberia.tsa.pdfverify;

/**
 * Exception thrown by SignatureVerifier
 */
public class SignatureVerifierException extends Exception {
	private static final long serialVersionUID = 1L;

	public SignatureVerifierException(String message) {
		super(message);
	}
}
