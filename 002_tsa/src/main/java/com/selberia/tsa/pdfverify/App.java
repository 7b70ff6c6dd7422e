/*
 * Command-line runner that loads signer settings from pdfsigner.properties on the classpath,
 * verifies one signed PDF and prints the outcome.
 */
package com.selberia.tsa.pdfverify;

import com.selberia.tsa.common.PropertiesConfig;
import com.selberia.tsa.common.TSACommonException;
import com.selberia.tsa.pdfsign.PdfSignerException;
import com.selberia.tsa.pdfsign.PdfSignerImpl;
import com.selberia.tsa.pdfsign.PdfSignerParameter;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class App {
	private PdfSignerParameter param = null;
	private String signedPdf;

	/**
	 * Must run before a verifier is built, since param stays null until here.
	 */
	private void setupTest_Common() throws TSACommonException, UnsupportedEncodingException {
		PropertiesConfig config = new PropertiesConfig();
		// getResource returns null when the file is absent, and the next line then fails with
		// NullPointerException.
		URL url = PdfSignerImpl.class.getResource("/pdfsigner.properties");
		// The URL path is percent-encoded, for example a space appears as %20, so it is decoded
		// before loading.
		String path = URLDecoder.decode(url.getFile(), "UTF-8");
		config.load(path);

		param = new PdfSignerParameter(config);
		// The path given to main stays; otherwise this sample path is the default.
		if (signedPdf == null) signedPdf = "C:\\Users\\testuser\\Documents\\orginal_signed.pdf"; 
	}

	
	public void test_verify() throws TSACommonException, UnsupportedEncodingException, SignatureVerifierException{
		setupTest_Common();
		
		SignatureVerifierImpl verifier = new SignatureVerifierImpl(param);
		SignatureVerifier.VerifyResultInfo resultInfo = verifier.verify(signedPdf);
		System.out.println("verify result: " + resultInfo);
	}	

	public static void main(String[] args) throws TSACommonException, PdfSignerException, UnsupportedEncodingException, SignatureVerifierException {
		App tester = new App();
		// Only the first argument is used. With none, setup falls back to the sample path.
		if (args.length >= 1) tester.signedPdf = args[0];
		tester.test_verify();
	}
}
