/*
 * Runs PDF signing end to end from the command line. main fills in the source PDF and the output
 * folder, then calls one test method. That method runs a setup method to build a
 * PdfSignerParameter and the output path, then hands both to a new PdfSignerImpl. setupTest_Common
 * loads the classpath properties file and points the gateway transport at the local host. Each
 * variant-specific setup then picks the signature dictionary content type, an optional visible
 * signature and the certificate stores. State passes between steps only through the fields param,
 * srcPdf, dstPdf and dstFolder, so a setup must run before each signPdf call.
 */
package com.selberia.tsa.pdfsign;

import com.selberia.tsa.common.PropertiesConfig;
import com.selberia.tsa.common.TSACommonException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class App 
{
	/**
	 * Rebuilt from the properties file by every setup call, so settings from one test method never
	 * carry into the next.
	 */
	private PdfSignerParameter param;
	private String srcPdf;
	/**
	 * Derived by each setup from dstFolder plus a fixed file name per variant; it is never taken
	 * from the arguments.
	 */
	private String dstPdf;
	private String dstFolder;
	
    private void setupTest_Common() throws TSACommonException, UnsupportedEncodingException {	    	
    		PropertiesConfig config = new PropertiesConfig();
    		// Looked up from the classpath root, so pdfsigner.properties must be packaged at the
    		// top level; getResource returns null when it is absent.
    		URL url = PdfSignerImpl.class.getResource("/pdfsigner.properties");
    		// URL paths encode characters such as spaces as %20, and decoding turns the URL path
    		// back into a file path that config.load can open.
    		String path = URLDecoder.decode(url.getFile(), "UTF-8");
    		config.load(path);
    		
    		param = new PdfSignerParameter(config);
    		// Host and port are set after the parameter is built from config, so they replace
    		// whatever the properties file gave for the gateway transport.
    		param.getGwTransportParm().setHost("127.0.0.1");
    		param.getGwTransportParm().setPort(10020);
    		
        // The paths given to main stay; otherwise these sample paths are the defaults.
        if (this.srcPdf == null) this.srcPdf = "D:\\temp\\TSA\\client\\sample.pdf";
        if (this.dstFolder == null) this.dstFolder = "D:/temp/TSA/client/";
    }
    
    private void setupTest_TSToken() throws TSACommonException, PdfSignerException, UnsupportedEncodingException {
    		setupTest_Common();
    		
    		param.setSigDicContType(PdfSignerParameter.SigDicContType.TSTOKEN);
    		// new File(folder, name) normalises separators, so a dstFolder with or without a
    		// trailing slash gives the same path.
    		this.dstPdf = new File(dstFolder, "signed_tokenonly.pdf").getPath();
    }
    
    /**
     * Differs from setupTest_PKCS7 only in selecting PKCS7_DETACHED_WITH_TSTOKEN and in the output
     * file names.
     */
    private void setupTest_PKCS7_WITH_TOKEN(boolean isVisibleSig) throws TSACommonException, PdfSignerException, UnsupportedEncodingException {
    		setupTest_Common();
    		
    		param.setSigDicContType(PdfSignerParameter.SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN);
    		param.getPkcs7VisSigParm().setVisualSignature(isVisibleSig);
    		// The background image is set only in the visible case; for an invisible signature the
    		// visual parameters keep what the properties file loaded.
    		if ( isVisibleSig ) {
    			param.getPkcs7VisSigParm().setBgimgFile("C:\\Project\\TSA\\Sample_bg.png");
    		}
    		
    		param.setSignCert("C:\\Project\\TSA\\Sources\\Certificates\\pdfSigner\\pdfSigner.crt");
    		param.setSignKey("C:\\Project\\TSA\\Sources\\Certificates\\pdfSigner\\pdfSigner.key");
    		param.setKeypassword("1O6i0qskSMlEFRXRO41mKO==");
    		
    		param.setTrustRootCACertStoreFile("C:\\Project\\TSA\\Sources\\Certificates\\PdfSigner\\trustRootCACerts.jceks");
    		param.setTrustRootCACertStorePwd("1O6i0qskSMlEFRXRO41mKO==");
    		
    		param.setParentCertStoreFile("C:\\Project\\TSA\\Sources\\Certificates\\PdfSigner\\parentCerts.jceks");
    		param.setParentCertStorePwd(null);
    		
    		if ( isVisibleSig ) {
    			this.dstPdf = new File(dstFolder, "signed_pkcs7WithToken_visible.pdf").getPath();
    		} else {
    			this.dstPdf = new File(dstFolder, "signed_pkcs7WithToken_NoVisible.pdf").getPath();
    		}
    }
    
    private void setupTest_PKCS7(boolean isVisibleSig) throws TSACommonException, PdfSignerException, UnsupportedEncodingException {
		setupTest_Common();
		
		param.setSigDicContType(PdfSignerParameter.SigDicContType.PKCS7_DETACHED);
		param.getPkcs7VisSigParm().setVisualSignature(isVisibleSig);
		if ( isVisibleSig ) {
			param.getPkcs7VisSigParm().setBgimgFile("C:\\Project\\TSA\\Sample_bg.png");
		}
		
		param.setSignCert("C:\\Project\\TSA\\Sources\\Certificates\\pdfSigner\\pdfSigner.crt");
		param.setSignKey("C:\\Project\\TSA\\Sources\\Certificates\\pdfSigner\\pdfSigner.key");
		param.setKeypassword("1O6i0qskSMlEFRXRO41mKO==");
		
		param.setTrustRootCACertStoreFile("C:\\Project\\TSA\\Sources\\Certificates\\PdfSigner\\trustRootCACerts.jceks");
		param.setTrustRootCACertStorePwd("1O6i0qskSMlEFRXRO41mKO==");
		
		param.setParentCertStoreFile("C:\\Project\\TSA\\Sources\\Certificates\\PdfSigner\\parentCerts.jceks");
		param.setParentCertStorePwd(null);
		
		if ( isVisibleSig ) {
			this.dstPdf = new File(dstFolder, "signed_pkcs7_visible.pdf").getPath();
		} else {
			this.dstPdf = new File(dstFolder, "signed_pkcs7_NoVisible.pdf").getPath();
		}
    }
    
    //테스트 메소드------------------------------------------------------------------
    public void test_PKCS7_WITH_TOKEN_WITHVISIBLE()	throws PdfSignerException, TSACommonException, UnsupportedEncodingException {
    		// Each test method keeps the same order: setup rewrites param and dstPdf, then a fresh
    		// PdfSignerImpl signs srcPdf into dstPdf.
    		setupTest_PKCS7_WITH_TOKEN(true);
    		
    		PdfSigner signer = new PdfSignerImpl(param);
    		signer.signPdf(srcPdf, dstPdf);
    }
    
    public void test_PKCS7_WITH_TOKEN_NOVISIBLE()	throws PdfSignerException, TSACommonException, UnsupportedEncodingException {
		setupTest_PKCS7_WITH_TOKEN(false);
		
		PdfSigner signer = new PdfSignerImpl(param);
		signer.signPdf(srcPdf, dstPdf);
    }

    public void test_PKCS7_WITHVISIBLE()	throws PdfSignerException, TSACommonException, UnsupportedEncodingException {
		setupTest_PKCS7(true);
		
		PdfSigner signer = new PdfSignerImpl(param);
		signer.signPdf(srcPdf, dstPdf);
    }
    
    public void test_PKCS7_NOVISIBLE()	throws PdfSignerException, TSACommonException, UnsupportedEncodingException {
		setupTest_PKCS7(false);
		
		PdfSigner signer = new PdfSignerImpl(param);
		signer.signPdf(srcPdf, dstPdf);
    }
	
	public void test_TSToken() throws PdfSignerException, TSACommonException, UnsupportedEncodingException {
		setupTest_TSToken();
		
		PdfSigner signer = new PdfSignerImpl(param);
		signer.signPdf(srcPdf, dstPdf);
	}
	
    
    /**
     * args: the source PDF and the output folder (signed_tokenonly.pdf lands there).
     */
    public static void main( String[] args ) throws TSACommonException, PdfSignerException, UnsupportedEncodingException
    {
        App tester = new App();
        // With fewer than two arguments both defaults from setupTest_Common apply, and a single
        // argument is ignored. For example, args in.pdf and out give out plus the separator plus
        // signed_tokenonly.pdf.
        if (args.length >= 2) {
            tester.srcPdf = args[0];
            tester.dstFolder = args[1];
        }
        // Only the timestamp-token variant runs from main; the other test methods must be called
        // directly.
        tester.test_TSToken();
    }
}
