/*
 * Checked exception declared by PdfSigner.signPdf; its constructors pass a message, a cause, both
 * or neither straight to Exception.
 */
package com.selberia.tsa.pdfsign;

/**
 * Exception thrown by PdfSigner
 */
public class PdfSignerException extends Exception {
	private static final long serialVersionUID = 7717895633619550335L;
	
	public PdfSignerException() {
		super();
	}

	public PdfSignerException(String message) {
		super(message);
	}

	public PdfSignerException(String message, Throwable cause) {
		super(message, cause);
	}

	public PdfSignerException(Throwable cause) {
		super(cause);
	}
}
