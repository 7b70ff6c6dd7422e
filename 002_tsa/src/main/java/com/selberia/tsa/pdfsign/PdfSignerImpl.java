/*
 * Signs a PDF with PDFBox and writes the result to a new file using an incremental save. The
 * signature holds either a bare timestamp token or a detached CMS (PKCS#7) signature, and the CMS
 * signature can also carry a timestamp token. signPdf reads the content type from param, loads the
 * document, optionally builds a visible appearance, and hands off to signPdf_TSTokenOnly or
 * signPdf_PKCS7. Those methods register this object as the SignatureInterface, so PDFBox calls
 * sign() during saveIncremental, and sign() dispatches again on the same content type. param must
 * be set through the constructor or setParam before signPdf, and constructors refuse to run when
 * the class-load license check failed.
 */
package com.selberia.tsa.pdfsign;

import com.selberia.license.LicenseCheckException;
import com.selberia.license.LicenseChecker;
import com.selberia.tsa.common.CertGetter;
import com.selberia.tsa.common.CertGetterImpl;
import com.selberia.tsa.common.KeyStoreManager;
import com.selberia.tsa.common.PasswordCipher;
import com.selberia.tsa.common.PasswordCipherImpl;
import com.selberia.tsa.common.PrivateKeyGetter;
import com.selberia.tsa.common.PrivateKeyGetterImpl;
import com.selberia.tsa.common.TSACommonException;
import com.selberia.tsa.common.certverify.Certificates;
import com.selberia.tsa.common.tsp.TimeStampReqGenerator;
import com.selberia.tsa.common.util.HashUtil;
import com.selberia.tsa.pdfsign.gwcom.GWClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuild;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuildDataDict;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the public PdfSigner entry point and PDFBox's SignatureInterface callback, so
 * one instance drives the save and also produces the signature bytes; the sigdic_* fields are
 * overwritten on each PKCS7 sign call.
 */
public class PdfSignerImpl implements PdfSigner, SignatureInterface {
	private static final Logger logger = LoggerFactory.getLogger(PdfSignerImpl.class);

	/**
	 * Name of the provider registered in the static block; the content signer, digest calculator
	 * and MessageDigest lookups all ask for it by this name.
	 */
	private final String PROVIDER_BC = "BC"; // BouncyCastles Provider

	/**
	 * Passed to setPreferredSignatureSize to reserve room for the Contents entry; the token or CMS
	 * bytes returned by sign must fit, and a longer certificate chain or an embedded timestamp
	 * token makes them larger.
	 */
	private final int SIGNATURE_SIZE = 16000;

	//pdf signature parameter
	private PdfSignerParameter param;

	// PKCS7 signature 시 추출된 서명자 개인키/인증서 정보 저장
	private PrivateKey sigdic_privateKey;
	/**
	 * Filled by getCertAndKeyForPKCS7 with the signer certificate at index 0 followed by its
	 * parent certificates; signPKCS7 relies on that order.
	 */
	private List<Certificate> sigdic_certChain;

	/**
	 * Computed once when the class is loaded, and checked by every construction.
	 */
	private static boolean licensePass;

	static {
		// The provider is registered before the license check so it is present whenever an
		// instance can exist.
		Security.addProvider(new BouncyCastleProvider()); //bouncy castle 추가

		checkLicense(); // 라이선스 체크
	}

	/**
	 * A failed check does not stop class loading; it only clears licensePass, and each later
	 * constructor call then throws.
	 */
	private static void checkLicense() {
		try {
			LicenseChecker checker = new LicenseChecker();
			checker.checkLicense();
			licensePass = true;
		} catch (LicenseCheckException e) {
			e.printStackTrace();
			logger.error("License check failed :" + e.getMessage());
			licensePass = false;
		}
	}

	/**
	 * Leaves param null; callers using this constructor must call setParam before signPdf.
	 */
	public PdfSignerImpl() throws PdfSignerException{
		if (!licensePass) {
			throw new PdfSignerException("License exception");
		}
	}

	/**
	 * Delegates to this() first so the license check guards this path too.
	 */
	public PdfSignerImpl(PdfSignerParameter param)  throws PdfSignerException {
		this();
		setParam(param);
	}

	public void setParam(PdfSignerParameter param) {
		this.param = param;
	}

	/**
	 * get parent certificates of signCert from parent cert store
	 * @param signCert signer certificate
	 * @param parentCertsStore store holding the candidate parent certificates
	 * @return parent certificates of signCert, or null if parentCertsStore is null
	 * @throws PdfSignerException 
	 */
	private List<X509Certificate> getParentCertificates(X509Certificate signCert, KeyStoreManager parentCertsStore) throws PdfSignerException {
		// A null store only logs and returns null. A store that has no certificates, or whose
		// search returns null, raises an error. Any exception, including that error, is rewrapped
		// with a "failed to getParentCertificates" prefix.
		List<X509Certificate> parentCertsOfSignCert = null;
		try {
			Certificates certs = new Certificates();

			certs.setSignCert(signCert);

			if (parentCertsStore != null) {
				List<Certificate> parentCerts = parentCertsStore.getCertificates();
				if (!parentCerts.isEmpty()) {
					for (Certificate parentCert : parentCerts) {	//추가 인증서 저장

						// Entries that are not X.509 are skipped with a warning, so they never
						// reach the search.
						if(parentCert instanceof X509Certificate) {
							certs.addAddtionalCert((X509Certificate)parentCert);
							logger.info("found parent certifcate: " + ((X509Certificate)parentCert).getSubjectDN().getName());
						} else {
							logger.warn("this parent certificate not X.509 format");
						}
					}
					// Whatever this returns becomes the method result; a null result is turned
					// into the error below.
					parentCertsOfSignCert = certs.findParentCertsOfSignCert();	//parent 인증서 검색
				}		

				if(parentCertsOfSignCert ==null) {
					String errMsg = String.format("can't find parent Certificate (%s) of signCert from parentCertsStore(%s)",signCert.getIssuerDN(),parentCertsStore.getStoreName());
					logger.error(errMsg);
					throw new PdfSignerException(errMsg);
				}
			} else {
				logger.error("can't find parent Certificate of signCert because of parentCertsStore is null");
			}
		} catch (Exception e) {
			throw new PdfSignerException("failed to getParentCertificates :" + e.getMessage());			
		}
		return parentCertsOfSignCert;
	}

	/**
	 * 서명자 개인키와 서명자 인증서와 상위 인증서 정보를 추출
	 * @param param
	 * @throws TSACommonException
	 * @throws PdfSignerException
	 */

	private void getCertAndKeyForPKCS7(PdfSignerParameter param) throws TSACommonException, PdfSignerException {
		// The key password arrives encrypted and is decrypted with PasswordCipher before use.
		String 				signCertPath = param.getSignCert();
		String 				privkeyPath	 = param.getSignKey();
		String 				privKeyPwd   = param.getKeypassword();

		CertGetter cg = new CertGetterImpl();
		Certificate[] certs = cg.getCerts(new String[] { signCertPath }, "X.509");
		// Only the first certificate read from the signer file is used as the signer certificate.
		X509Certificate signCert = (X509Certificate) certs[0];

		char[] keyPwd = null;
		// 개인키 비밀번호 복원
		if (privKeyPwd != null && !privKeyPwd.isEmpty()) {
			PasswordCipher cipher = new PasswordCipherImpl();
			String decPasswd = cipher.decrypt(privKeyPwd);
			keyPwd = decPasswd.toCharArray();
		}
		// 개인키 유효성 검사 및 추출
		PrivateKeyGetter keyGetter = new PrivateKeyGetterImpl();
		sigdic_privateKey = keyGetter.getPrivateKey(privkeyPath, keyPwd);

		// 상위 인증서 추출
		KeyStoreManager parentCertsStore = KeyStoreManagerFactory.create(param.getParentCertStoreFile(),
				param.getParentCertStorePwd(), false);

		// Throws PdfSignerException when the store yields no matching parent, which aborts the
		// PKCS7 signing.
		List<X509Certificate> parentCerts = getParentCertificates(signCert, parentCertsStore);

		// 서명자 인증서, 상위인증서 chain 저장
		sigdic_certChain = new ArrayList<Certificate>();	
		// The signer goes first because signPKCS7 builds its signer info from element 0 and embeds
		// the list in this order.
		sigdic_certChain.add(certs[0]);
		sigdic_certChain.addAll(parentCerts);

		// Catches a null key returned by the key getter after the chain has been built.
		if (sigdic_privateKey == null || sigdic_certChain == null || sigdic_certChain.isEmpty())
			throw new PdfSignerException("Error while loading certificates and private key");
	}

	/**
	 * Swallows IOException so that closing in signPdf's finally blocks never replaces the
	 * exception that caused the failure.
	 */
	private void closeDocument(PDDocument doc) {
		if (doc != null) {
			try {
				doc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void signPdf(String srcFilePath, String desFilePath) throws PdfSignerException {
		// Each branch loads and closes its own document; any failure inside a branch is logged and
		// rethrown wrapped in PdfSignerException.
		logger.debug("signPdf srcFilePath:{}, desFilePath:{}", srcFilePath, desFilePath);

		PdfSignerParameter.SigDicContType sigContType = param.getSigDicContType();
		logger.info("signature dictionary's content type :"+sigContType.getDescription());

		/* 시점 서명만 */
		if (sigContType == PdfSignerParameter.SigDicContType.TSTOKEN) {
			PDDocument doc = null;
			try {
				logger.info("start to load document ("+srcFilePath+")");
				long start = System.currentTimeMillis();
				doc = PDDocument.load(new File(srcFilePath));
				long end = System.currentTimeMillis();
				logger.info("end load document ("+srcFilePath+") , elasped time (millsec) :" + String.valueOf(end-start));
				// The appearance is placed on page 1.
				PDCustomVisibleSignDesigner visibleSigDesign = new PDCustomVisibleSignDesigner(doc, 1); //사각형 check

				// customize parameter
				visibleSigDesign.xAxis(param.getSigImage().getSigImagePosX())
				.yAxis(param.getSigImage().getSigImagePosY())
				.width(param.getSigImage().getSigImageWidth())	// 사각형 크기 check
				.height(param.getSigImage().getSigImageHeight()) //사각형 크기 check
				.signatureFieldName("Signature")
				.pKCS7VisualSignature(false)
				;
				
				/* 설정에 따라 그림포함 설정 */
				PdfSignerParameter.PKCS7VisualSignatureParameter visualSignatureParam = param.getPkcs7VisSigParm();

				// The background image and its offsets are applied only when the flag is set;
				// otherwise the box is drawn without one.
				visibleSigDesign.setVisibleBGImage(visualSignatureParam.isVisibleBGImage());
				if(visibleSigDesign.isVisibleBGImage()) {
					visibleSigDesign.setBackgroundImage(visualSignatureParam.getBgimgFile())
					.bgimg_xAxis(visualSignatureParam.getBgimg_posX())
					.bgimg_yAxis(visualSignatureParam.getBgimg_posY())
					.bgimg_scaleWidth(visualSignatureParam.getBgimage_scaleWidth())
					.bgimg_scaleHeight(visualSignatureParam.getBgimage_scaleHeight())
					;
				}

				visibleSigDesign
				.acrobat6_layer_mode(visualSignatureParam.isAcrobat6_layer_mode())
				.layerN1Pos(visualSignatureParam.getLayerN1_posX(),visualSignatureParam.getLayerN1_posY())
				.layerN1Scale(visualSignatureParam.getLayerN1_scaleWidth(), visualSignatureParam.getLayerN1_scaleHeight())
				.layerN3Pos(visualSignatureParam.getLayerN3_posX(), visualSignatureParam.getLayerN3_posY())
				.layerN3Scale(visualSignatureParam.getLayerN3_scaleWidth(), visualSignatureParam.getLayerN3_scaleHeight())
				;

				visibleSigDesign.sigTxt_xAxis(visualSignatureParam.getTxt_posX())
				.sigTxt_yAxis(visualSignatureParam.getTxt_posY())
				.sigTxt_fontType(visualSignatureParam.getTxt_FontType())
				.sigTxt_fontSize(visualSignatureParam.getTxt_fontSize())
				;

				// buildSignature must run after the designer is fully configured, because
				// signPdf_TSTokenOnly reads the built visible signature from these properties.
				PDCustomVisibleSigProperties  signatureVisProperties = new PDCustomVisibleSigProperties();
				signatureVisProperties.visualSignEnabled(true);
				signatureVisProperties.setPdVisibleSignatureDesigner(visibleSigDesign);
				signatureVisProperties.buildSignature();

				// Finally sign the PDF 
				signPdf_TSTokenOnly(doc, desFilePath, signatureVisProperties);

			} catch (Exception e) {
				logger.error("SignPDF fail :" + e.getMessage(),e);
				if(logger.isDebugEnabled())
					e.printStackTrace();

				throw new PdfSignerException(e);
			} finally {
				closeDocument(doc);
			}
		/* PKCS7 서명 (시점 서명 포함 가능) */
		} else if (sigContType == PdfSignerParameter.SigDicContType.PKCS7_DETACHED
				|| sigContType == PdfSignerParameter.SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN) {

			PDDocument doc = null;

			try {
				logger.info("start to load document ("+srcFilePath+")");
				long start = System.currentTimeMillis();
				doc = PDDocument.load(new File(srcFilePath));
				long end = System.currentTimeMillis();
				logger.info("end load document ("+srcFilePath+") , elasped time (millsec) :" + String.valueOf(end-start));
				
				/* 설정에 따라 그림포함 설정 */
				PdfSignerParameter.PKCS7VisualSignatureParameter pkcsVisSigParm = param.getPkcs7VisSigParm();
				/* 보이는 서명 파라미터 설정 시 */
				if(pkcsVisSigParm.isVisualSignature()) {
					PDCustomVisibleSignDesigner visibleSigDesign = new PDCustomVisibleSignDesigner(doc, 1); 

					// customize parameter
					visibleSigDesign.pKCS7VisualSignature(true)
					.xAxis(pkcsVisSigParm.getBox_posX())
					.yAxis(pkcsVisSigParm.getBox_posY())
					.width(pkcsVisSigParm.getBox_width())	
					.height(pkcsVisSigParm.getBox_height())
					.setBackgroundImage(pkcsVisSigParm.getBgimgFile())
					.bgimg_xAxis(pkcsVisSigParm.getBgimg_posX())
					.bgimg_yAxis(pkcsVisSigParm.getBgimg_posY())
					.bgimg_scaleWidth(pkcsVisSigParm.getBgimage_scaleWidth())
					.bgimg_scaleHeight(pkcsVisSigParm.getBgimage_scaleHeight())

					.sigTxt_xAxis(pkcsVisSigParm.getTxt_posX())
					.sigTxt_yAxis(pkcsVisSigParm.getTxt_posY())
					.sigTxt_fontType(pkcsVisSigParm.getTxt_FontType())
					.sigTxt_fontSize(pkcsVisSigParm.getTxt_fontSize())
					.signatureText(param.getLocation()+"\n"+param.getReason()+"\n"+param.getName())

					.setSignImage(pkcsVisSigParm.getSignimgFilePath())
					.signimg_xAxis(pkcsVisSigParm.getSignimg_posX())
					.signimg_yAxis(pkcsVisSigParm.getSignimg_posY())
					.signimg_scaleWidth(pkcsVisSigParm.getSignimg_scaleWidth())
					.signimg_scaleHeight(pkcsVisSigParm.getSignimg_scaleHeight())

					.acrobat6_layer_mode(pkcsVisSigParm.isAcrobat6_layer_mode())
					.layerN1Pos(pkcsVisSigParm.getLayerN1_posX(),pkcsVisSigParm.getLayerN1_posY())
					.layerN1Scale(pkcsVisSigParm.getLayerN1_scaleWidth(), pkcsVisSigParm.getLayerN1_scaleHeight())
					.layerN3Pos(pkcsVisSigParm.getLayerN3_posX(), pkcsVisSigParm.getLayerN3_posY())
					.layerN3Scale(pkcsVisSigParm.getLayerN3_scaleWidth(), pkcsVisSigParm.getLayerN3_scaleHeight())
					.signatureFieldName("Signature")
					;

					PDCustomVisibleSigProperties  signatureVisProperties = new PDCustomVisibleSigProperties();

					signatureVisProperties.visualSignEnabled(true);

					signatureVisProperties.setPdVisibleSignatureDesigner(visibleSigDesign);
					signatureVisProperties.buildSignature();

					// Finally sign the PDF 
					signPdf_PKCS7(doc, desFilePath, signatureVisProperties);
				}else {
					// Passing null makes signPdf_PKCS7 skip setVisualSignature and setPage.
					signPdf_PKCS7(doc, desFilePath, null);
				}

			} catch (Exception e) {
				logger.error("SignPDF fail :" +e.getMessage());
				if(logger.isDebugEnabled())
					e.printStackTrace();

				throw new PdfSignerException(e);
			} finally {
				closeDocument(doc);
			}
		} else{
			// Any content type other than the three handled ones is rejected before a document is
			// loaded.
			throw new PdfSignerException("invalid signatureType :" + param.getSigDicContType().getValue());
		}
	}

	/**
	 * Turns the signature into a certifying signature: the catalog's Perms dictionary points
	 * DocMDP at this signature dictionary, and a DocMDP reference is then added to the signature
	 * itself. Both callers run this before addSignature, so the entries are written in the same
	 * save.
	 */
	private void addMDP(PDDocument doc, PDSignature sigDic)
	{
		// set MDP to DocMDP
		COSDictionary signatureDict = sigDic.getCOSObject();
		COSDictionary permsDict = new COSDictionary();
		permsDict.setDirect(false);
		permsDict.setItem("DocMDP", signatureDict);
		COSDictionary catalogDict = doc.getDocumentCatalog().getCOSObject();
		catalogDict.setItem("Perms", permsDict);
		addSigRefDictionary(sigDic, catalogDict);
	}

	/**
	 * Builds a single SigRef dictionary whose Data is the catalog and whose TransformParams carry
	 * P from getCertificationLevel with version 1.2. In PDF, P=1 forbids changes, 2 allows form
	 * filling and signing, and 3 also allows annotations. The dictionary is stored as a
	 * one-element Reference array.
	 */
	private void addSigRefDictionary(PDSignature sigDic, COSDictionary catalogDict)
	{
		// get signature dictionary
		COSDictionary signatureDict = sigDic.getCOSObject();
		COSDictionary refDict = new COSDictionary();
		refDict.setDirect(true);
		refDict.setItem("Data", catalogDict);
		refDict.setItem("Type", COSName.getPDFName("SigRef"));
		refDict.setItem("TransformMethod", COSName.getPDFName("DocMDP"));
		refDict.setItem("DigestMethod", COSName.getPDFName("MD5"));
		COSArray loc = new COSArray();
		loc.add(COSInteger.ZERO);
		loc.add(COSInteger.ZERO);
		refDict.setItem("DigestLocation", loc);
		refDict.setString("DigestValue", "aa");
		COSDictionary transformDict = new COSDictionary();
		transformDict.setDirect(true);
		transformDict.setItem("Type", COSName.getPDFName("TransformParams"));
		transformDict.setInt("P", param.getCertificationLevel());
		transformDict.setItem("V", COSName.getPDFName("1.2"));
		refDict.setItem("TransformParams", transformDict);
		COSArray refArray = new COSArray();
		refArray.add(refDict);
		signatureDict.setItem("Reference", refArray);
	}

	// 시점 서명만
	private void signPdf_TSTokenOnly(PDDocument doc, String dest, 
			PDCustomVisibleSigProperties signatureProperties) throws Exception 
	{
		try {
			// Create output file
			File outputDocument = new File(dest);

			// Create Signature Object
			PDSignature sigDic = new PDSignature(); 

			// The filter comes from configuration here, while the PKCS7 path fixes it to
			// Adobe.PPKLite; the subfilter is adbe.pkcs7.detached in both paths.
			sigDic.setFilter(COSName.getPDFName(param.getSigdicFilter()));	// 필터값 설정

			sigDic.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);		// 서브 필터값 설정		
			
			// begin //	시점서명 버전을 보여준다.
			PDPropBuildDataDict app = new PDPropBuildDataDict();
			app.setTrustedMode(false);
			app.setVersion("1");
			app.setRevision(1);
			app.setMinimumRevision(1);
			app.setName("Selberia.PdfSigner");

			PDPropBuildDataDict pubSec = new PDPropBuildDataDict();
			pubSec.getCOSObject().setItem("NonEFontNoWarn", COSBoolean.getBoolean(true));
			PDPropBuild propBuild = new PDPropBuild();
			propBuild.setPDPropBuildApp(app);
			propBuild.setPDPropBuildPubSec(pubSec);
			sigDic.setPropBuild(propBuild);
			// end //
			
			sigDic.setName(param.getName()); 		//	서명자명
			sigDic.setReason(param.getReason());	//	서명사유	
			sigDic.setLocation(param.getLocation());	//  장소

			// The signing time is this machine's local clock; a timestamp token, where present,
			// carries the authority's own time separately.
			Calendar cal = Calendar.getInstance();
			sigDic.setSignDate(cal);		// 서명일시

			
			// Add MDP (Certification Level)		
			if (param.isAddDocMDP()) addMDP(doc, sigDic);

			SignatureOptions signatureOptions = new SignatureOptions();
			// Reserves the fixed SIGNATURE_SIZE for the token that sign will return.
			signatureOptions.setPreferredSignatureSize(SIGNATURE_SIZE);	// signature size configuration

			if (signatureProperties!=null)
				if (signatureProperties.isVisualSignEnabled()) {
					signatureOptions.setVisualSignature(signatureProperties.getVisibleSignature());
					signatureOptions.setPage(signatureProperties.getPage());
				}

			// Registers this object as the callback; nothing is signed yet, because PDFBox calls
			// sign() while saveIncremental writes the file.
			doc.addSignature(sigDic, this, signatureOptions);

			FileOutputStream fos = new FileOutputStream(outputDocument);
			// Appends the new revision after the original bytes, which leaves any earlier
			// signatures' byte ranges intact.
			doc.saveIncremental(fos);

			// The visible-signature template is closed only after the save, because the save still
			// reads from it.
			if ((signatureOptions.getVisualSignature() != null)) {
				signatureOptions.getVisualSignature().close();
			}
		} catch (Exception e) {
			throw e;
		} 
	}
	
	/**
	 * Loads the source file itself and delegates to the document-based overload.
	 */
	private void signPdf_TSTokenOnly(String src, String dest, 
			PDCustomVisibleSigProperties signatureProperties) throws Exception {
		PDDocument doc = PDDocument.load(new File(src));
		signPdf_TSTokenOnly(doc, dest, signatureProperties);
	}

	// PKCS7 서명
	private void signPdf_PKCS7(PDDocument doc, String dest, 
			PDCustomVisibleSigProperties signatureProperties) throws Exception 
	{
		try {
			// Create output file
			File outputDocument = new File(dest);

			// Create Signature Object
			PDSignature sigDic = new PDSignature(); 

			// Unlike the timestamp-only path, the filter is fixed rather than read from param.
			sigDic.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);

			sigDic.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);		// 서브 필터값 설정		

			sigDic.setName(param.getName()); 		//	서명자명
			sigDic.setReason(param.getReason());	//	서명사유	
			sigDic.setLocation(param.getLocation());	//	장소

			Calendar cal = Calendar.getInstance();
			sigDic.setSignDate(cal);	// 서명일시

			// Add MDP (Certification Level)
			if (param.isAddDocMDP()) addMDP(doc, sigDic);

			SignatureOptions signatureOptions = new SignatureOptions();
			// The returned CMS contains the whole certificate chain and, when requested, a
			// timestamp token, so all of it must fit in this reserved space.
			signatureOptions.setPreferredSignatureSize(SIGNATURE_SIZE);		// signature size configuration
			if (signatureProperties!=null)
				if (signatureProperties.isVisualSignEnabled()) {
					signatureOptions.setVisualSignature(signatureProperties.getVisibleSignature());
					signatureOptions.setPage(signatureProperties.getPage());	// 사각형 Position Page Num
				}

			// As in the timestamp path, sign() runs during saveIncremental and receives the
			// byte-range content.
			doc.addSignature(sigDic, this, signatureOptions);

			FileOutputStream fos = new FileOutputStream(outputDocument);
			doc.saveIncremental(fos);

			if ((signatureOptions.getVisualSignature() != null)) {
				signatureOptions.getVisualSignature().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
	}

	/**
	 * Loads the source file itself and delegates to the document-based overload.
	 */
	private void signPdf_PKCS7(String src, String dest, PDCustomVisibleSigProperties signatureProperties) throws Exception 
	{
		PDDocument doc = PDDocument.load(new File(src));
		signPdf_PKCS7(doc, dest, signatureProperties);	
	}

	@Override
	public byte[] sign(InputStream content) throws IOException {
		PdfSignerParameter.SigDicContType sigContType = param.getSigDicContType();

		if (sigContType == PdfSignerParameter.SigDicContType.TSTOKEN) {
			return signTokenDirectly(content);
		} else if (sigContType == PdfSignerParameter.SigDicContType.PKCS7_DETACHED) {
			return signPKCS7(content, false);
		} else if (sigContType == PdfSignerParameter.SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN) {
			return signPKCS7(content, true);
		}
		throw new RuntimeException("no matching signatureType");
	}

	/**
	 * 개인키 서명(PKCS #7)
	 * @param content			서명대상 데이터
	 * @param includeTimeStamp  시점서명 포함 여부 
	 */
	private byte[] signPKCS7(InputStream content, boolean includeTimeStamp) throws IOException {
		// The whole signed range is buffered in memory before hashing.
		byte[] c = IOUtils.toByteArray(content);		// 서명 대상 데이터

		try {		
			// The key and chain are reloaded from the configured files on every call.
			getCertAndKeyForPKCS7(param);	// 서명자 개인키와 서명자 인증서와 상위 인증서 정보를 추출

			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

			// Joins the configured hash name with the key algorithm, for example "SHA256" and an
			// RSA key give "SHA256withRSA".
			String signatureAlgorithm = param.getPkcs7_hashAlgo() +"with" + sigdic_privateKey.getAlgorithm();

			ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(PROVIDER_BC).build(sigdic_privateKey);

			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
					.setProvider(PROVIDER_BC).build()).build(signer, (X509Certificate) sigdic_certChain.get(0)));//서명자 cert, 1번 item

			// The chain built by getCertAndKeyForPKCS7 is embedded so verifiers can build the path
			// without fetching certificates.
			Store certs = new JcaCertStore(sigdic_certChain);	// 서명 cert chain
			gen.addCertificates(certs);

			CMSTypedData msg = new CMSProcessableByteArray(c);	// 서명 대상 데이터
			// false leaves the content out of the CMS (detached), because the signed bytes are the
			// PDF itself.
			CMSSignedData signedData = gen.generate(msg, false);//detached

			if (includeTimeStamp) signedData = addTimestamp(signedData);	// 시점서명포함시

			return signedData.getEncoded();
		} catch (Exception e) {
			logger.error("Error while creating pkcs7 signature :" + e.getMessage());
			e.printStackTrace();
			// The original cause is only logged; PDFBox propagates this RuntimeException to
			// signPdf, which wraps it in PdfSignerException.
			throw new RuntimeException("Problem while preparing signature");
		}
	}

	/**
	 * Reads the first signer's signature value and hashes it with getHashAlgo, which is configured
	 * separately from the PKCS7 hash. It then requests a token for that imprint and stores the
	 * token as that signer's only unsigned attribute. The result is rebuilt as a new
	 * CMSSignedData, because the CMS objects are changed by replacement.
	 */
	private CMSSignedData addTimestamp(CMSSignedData signedData) throws Exception {
		Collection ss = signedData.getSignerInfos().getSigners();
		SignerInformation si = (SignerInformation) ss.iterator().next();

		byte[] signature = si.getSignature();// original signature
		byte[] imprint = HashUtil.digest(param.getHashAlgo(),signature);		// 원서명 대상 부호문의 digest 

		// TimeStampReq 생성
		byte[] tsRequest = TimeStampReqGenerator.generateTimeStampReq(imprint, param.getHashAlgo(), param.getPolicyOid(), param.getNonceByteLen());

		// 생성된 TimeStampReq를 전송 및 응답 수신/파싱/획득
		GWClient gwClient = new GWClient(param.getGwTransportParm());			// 타임서버 연결정보 세팅
		byte[] token = gwClient.getTimeStampToken(tsRequest);

		ASN1InputStream tempstream = new ASN1InputStream(new ByteArrayInputStream(token));
		// The token bytes must decode as a single ASN.1 sequence; anything else fails this cast
		// and aborts signing.
		ASN1Sequence seq = (ASN1Sequence) tempstream.readObject();
		tempstream.close();

		DERSet ds = new DERSet(seq);

		// The RFC 3161 timestamp-token unsigned attribute; readers look for the token under it.
		Attribute a = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ds);	// 시점서명 OID

		ASN1EncodableVector dv = new ASN1EncodableVector();
		dv.add(a);
		AttributeTable at = new AttributeTable(dv);

		// replaceUnsignedAttributes replaces the signer's whole unsigned attribute table, so any
		// unsigned attributes it had are dropped.
		si = SignerInformation.replaceUnsignedAttributes(si, at);
		// The store is rebuilt from this one updated signer, so any other signers would be
		// dropped.
		ss.clear();
		ss.add(si);
		SignerInformationStore sis = new SignerInformationStore(ss);
		signedData = CMSSignedData.replaceSigners(signedData, sis);

		return signedData;
	}

	//시점서명 가공 X
	private byte[] signTokenDirectly(InputStream content) throws IOException {			
		byte[] c = IOUtils.toByteArray(content);		// 서명 대상 데이터

		try {
			// digest
			MessageDigest mda = MessageDigest.getInstance(param.getHashAlgo(), PROVIDER_BC);
			byte[] imprint = mda.digest(c);

			//TimeStampReq 생성	
			byte[] tsRequest = TimeStampReqGenerator.generateTimeStampReq(
					imprint, param.getHashAlgo(), param.getPolicyOid(), param.getNonceByteLen());

			//  생성된 TimeStampReq를 전송 및 응답 수신/파싱/획득
			GWClient gwClient = new GWClient(param.getGwTransportParm());			// 타임서버 연결정보 세팅
			// The bytes from the gateway are returned unchanged and become the entire Contents
			// value.
			byte[] token = gwClient.getTimeStampToken(tsRequest);

			return token;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Sign token directly failed, "+ e.getMessage(), e);
			// Unlike signPKCS7, this wrapper keeps the original exception as its cause.
			throw new RuntimeException("Problem while preparing signature", e);
		}

	}

}
