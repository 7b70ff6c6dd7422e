package com.selberia.tsa.pdfsign;

/**
 * Signs PDF using given information.
 */
public interface PdfSigner {
	/**
	 * Signs an input PDF and saves output PDF.
	 * 
	 * @param inputFilePath File path of an input PDF to sign
	 * @param outputFilePath File path of an output PDF to save
	 * @throws PdfSignerException Thrown when any error occurs
	 */
	void signPdf(String inputFilePath, String outputFilePath) throws PdfSignerException;
}
