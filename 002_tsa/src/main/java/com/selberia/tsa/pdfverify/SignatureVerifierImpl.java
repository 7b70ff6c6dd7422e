package com.selberia.tsa.pdfverify;

import com.selberia.license.LicenseCheckException;
import com.selberia.license.LicenseChecker;
import com.selberia.tsa.common.KeyStoreManager;
import com.selberia.tsa.common.KeyStoreManagerImpl;
import com.selberia.tsa.common.PasswordCipher;
import com.selberia.tsa.common.PasswordCipherImpl;
import com.selberia.tsa.common.TSACommonException;
import com.selberia.tsa.common.certverify.CertificateVerifier;
import com.selberia.tsa.common.certverify.Certificates;
import com.selberia.tsa.common.util.FileIO;
import com.selberia.tsa.common.util.HashUtil;
import com.selberia.tsa.common.util.PrintUtil;
import com.selberia.tsa.common.util.Utils;
import com.selberia.tsa.pdfsign.PdfSignerParameter;
import com.selberia.tsa.pdfsign.PdfSignerParameter.SigDicContType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureVerifierImpl implements SignatureVerifier {
	/**
	 * Three-way outcome of certificate checking: VERIFY_OK after successful path validation,
	 * CANT_VERIFY when no root is found or it is not in the trusted store, and VERIFY_FAIL when
	 * path validation throws; callers map the last two to CANT_VERIFY and CERT_VERIFYFAIL.
	 */
	private enum VerifyCertResult {
		VERIFY_OK(0), CANT_VERIFY(1), VERIFY_FAIL(2);
		private int value;

		VerifyCertResult(int value) {
			this.value = value;
		}
	}

	private final static Logger logger = LoggerFactory.getLogger(SignatureVerifierImpl.class);

	/**
	 * Provider name passed to the Bouncy Castle converters and verifier builders; it resolves
	 * because the static block registers that provider.
	 */
	private final String PROVIDER_BC = "BC";
	/**
	 * Key store of trusted root certificates; the root of a signer's chain must equal one of its
	 * X.509 entries before path validation runs.
	 */
	private KeyStoreManager trustRootCertSore;
	/**
	 * Key store whose X.509 entries are appended to every certificate set as candidate
	 * intermediates, so chains can be built even when the CMS leaves them out.
	 */
	private KeyStoreManager parentCertSore;

	/**
	 * Supplies the key store paths, the encrypted passwords and the CRL settings handed to
	 * CertificateVerifier.
	 */
	private PdfSignerParameter param;

	/**
	 * Set once by the static block and read by every constructor call, so a failed license check
	 * blocks all instances for as long as the class stays loaded.
	 */
	private static boolean licensePass;

	static {
		// Registered before the license check so the BC provider name used throughout is available
		// as soon as the class is initialized.
		Security.addProvider(new BouncyCastleProvider());
		checkLicense();
	}

	/**
	 * Records the outcome instead of throwing, because an exception here would fail class
	 * initialization; the constructor turns a false result into SignatureVerifierException.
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
	 * Refuses to build a verifier when the license check failed, then opens or creates both key
	 * stores; any key store failure is logged and rethrown as SignatureVerifierException carrying
	 * the cause's message.
	 */
	public SignatureVerifierImpl(PdfSignerParameter param) throws SignatureVerifierException {
		if (!licensePass)
			throw new SignatureVerifierException("License exception");

		this.param = param;
		try {
			setCertStore();
		} catch (TSACommonException e) {
			e.printStackTrace();
			String msg = "setCertStore error :" + e.getMessage();
			logger.error(msg);
			throw new SignatureVerifierException(msg);
		}
	}

	/**
	 * Decrypts the stored password with PasswordCipherImpl when one is given; a null or empty
	 * value leaves the password null. The key store file is created when absent, so a missing file
	 * yields a store instead of an error.
	 */
	private KeyStoreManager createKeyStoreManager(String storeFile, String encStorePwd) throws TSACommonException {
		char[] storePwd = null;

		if (encStorePwd != null && !encStorePwd.isEmpty()) {
			PasswordCipher cipher = new PasswordCipherImpl();
			String decPwd = cipher.decrypt(encStorePwd);
			storePwd = decPwd.toCharArray();
		} else {
			storePwd = null;
		}

		KeyStoreManagerImpl keyStore = new KeyStoreManagerImpl(storeFile, storePwd);
		if (keyStore.isKeyStoreExist() == false) {
			keyStore.createKeyStore();
		}
		return keyStore;
	}

	/**
	 * The trusted-root store is opened first, then the parent store; if the first throws, the
	 * second is never attempted and the constructor fails.
	 */
	private void setCertStore() throws TSACommonException {
		String storeFile;
		String storeEncPwd;
		storeFile = param.getTrustRootCACertStoreFile();
		storeEncPwd = param.getTrustRootCACertStorePwd();
		trustRootCertSore = createKeyStoreManager(storeFile, storeEncPwd);

		storeFile = param.getParentCertStoreFile();
		storeEncPwd = param.getParentCertStorePwd();
		parentCertSore = createKeyStoreManager(storeFile, storeEncPwd);
	}

	private VerifyResult verifyPKCS7Detached(byte[] sigDicContent, byte[] byteRangeCont, int[] byteRange, File pdfFile) {
		return verifyPKCS7DetachedSignatureEx(sigDicContent, byteRangeCont, byteRange, pdfFile);
	}

	/**
	 * Checks a detached CMS signature against the ByteRange bytes and returns UNCHANGED, CHANGED,
	 * CERT_VERIFYFAIL or CANT_VERIFY. Each signer is tried in turn: its signed attributes are
	 * hashed and compared with the digest recovered from its RSA signature, and a mismatch moves
	 * on to the next signer. The first matching signer decides the result through certificate
	 * validation, the messageDigest attribute and the incremental-update test. An exception for
	 * one signer is printed and the loop continues; if no signer decides, the result is
	 * CANT_VERIFY.
	 */
	private VerifyResult verifyPKCS7DetachedSignatureEx(byte[] sigDicContent, byte[] byteRangeCont, int[] byteRange,
			File pdfFile) {
		try {
			CMSSignedData signedData = new CMSSignedData(sigDicContent);

			// Detached means content type id-data with no encapsulated content; anything else,
			// such as a bare time-stamp token, is rejected here.
			if (!signedData.getSignedContentTypeOID().equals(PKCSObjectIdentifiers.data.getId())
					|| signedData.getSignedContent() != null) {
				logger.warn("it's NOT PKCS7 Detached signautre");
				return VerifyResult.CANT_VERIFY;
			}

			SignerInformationStore signers = signedData.getSignerInfos();
			for (Iterator it = signers.getSigners().iterator(); it.hasNext();) {
				SignerInformation signer = (SignerInformation) it.next();
				String digestAlgOid = signer.getDigestAlgorithmID().getAlgorithm().getId();

				byte[] digestValue = null;
				try {
					byte[] signedAttr = signer.getEncodedSignedAttributes();
					if (signedAttr != null) {
						// The signature covers the DER of the signed attributes, not the document,
						// so this digest is the value the recovered DigestInfo must carry.
						byte[] signedAttrHash = HashUtil.digestWithOID(digestAlgOid, signedAttr);
						logger.info("SignedAttr's digest value (HEX) :" + Utils.toHexString(signedAttrHash));
						digestValue = signedAttrHash;

						if (digestValue != null) {
							byte[] signature = signer.getSignature();
							List<SubjectPublicKeyInfo> pubkeyInfos = getPublicKeyInfosFromSinger(signedData, signer);
							// Only the first matching certificate's key is used; an empty list
							// makes get(0) throw, which the per-signer catch turns into trying the
							// next signer.
							byte[] decryptedSigBytes = decodeSignature(signature, pubkeyInfos.get(0));
							logger.info("decrypted Signature (= DigestInfo DER encoded) (HEX) :"
									+ Utils.toHexString(decryptedSigBytes));

							try {
								// A different digest OID or digest value makes this throw; the
								// exception is the mismatch signal.
								compareSigBytesWithDigestValue(digestAlgOid, digestValue, decryptedSigBytes);
							} catch (Exception e) {
								logger.warn(
										"digest value included in decrypted Signaure is NOT SAME with SignedAtrr digested value");
								continue;
							}
							logger.info(
									"digest value included in decrypted Signaure is SAME with SignedAttr digested value");

							// Certificates are gathered only after the signature matched, so chain
							// building runs just for a signer whose signature holds.
							Certificates pkcs7Certs = getCertificates(signedData, signer.getSID(), parentCertSore);
							if (pkcs7Certs == null) {
								logger.error("failed to get all needed certificates to verify");
								return VerifyResult.CANT_VERIFY;
							}

							VerifyCertResult verifyCertResult = verifyCertifcate(pkcs7Certs, trustRootCertSore);
							if (verifyCertResult == VerifyCertResult.CANT_VERIFY)
								return VerifyResult.CANT_VERIFY;
							if (verifyCertResult == VerifyCertResult.VERIFY_FAIL)
								return VerifyResult.CERT_VERIFYFAIL;

							logger.info("signerInfo digestAlgorithm Oid :" + digestAlgOid);
							// The messageDigest attribute binds the signed attributes to the PDF
							// bytes; hashing the ByteRange content with the signer's digest
							// algorithm and comparing closes that link.
							byte[] digestedCont = HashUtil.digestWithOID(digestAlgOid, byteRangeCont);
							logger.info("ByteRange Content's digested value (HEX): " + Utils.toHexString(digestedCont));
							ASN1OctetString messageDigestOct = ((ASN1OctetString) signer.getSignedAttributes()
									.get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0));
							byte[] messageDigest = messageDigestOct.getOctets();
							logger.info("messageDigest included in SignedAttr's attribute (HEX): "
									+ Utils.toHexString(messageDigest));
							if (Arrays.equals(digestedCont, messageDigest)) {
								logger.info(
										"messageDigest included in SignedAttr's attribute is SAME with ByteRange Content's digest");
								try {
									// Even with matching digests, bytes appended after the signed
									// range mean the file was updated later, reported as CHANGED;
									// a ByteRange not starting at 0 throws and yields CANT_VERIFY.
									if (isPdfIncUpdatedAfterSigned(byteRange, pdfFile) == true) {
										logger.info("PDF file has been updated incrementally after signed.");
										return VerifyResult.CHANGED;
									}
								} catch (Exception e) {
									return VerifyResult.CANT_VERIFY;
								}
								return VerifyResult.UNCHANGED;
							} else {
								logger.warn(
										"messageDigest included in SignedAttr's attribute is NOT SAME with ByteRange Content's digest");
								// A different messageDigest means the covered bytes differ from
								// what was signed.
								return VerifyResult.CHANGED;
							}

						}
					} else {
						logger.warn("SignedAttr not exist");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return VerifyResult.CANT_VERIFY;
	}

	/**
	 * Compares the token's message imprint with a digest of the ByteRange content, computed with
	 * the imprint's own algorithm OID; true means they differ. This is the bare-token case, where
	 * the token stamps the signed bytes directly.
	 */
	private boolean isPdfChanged(TimeStampTokenInfo info, byte[] byteRangeCont) throws NoSuchAlgorithmException {
		String algId = info.getMessageImprintAlgOID().getId();
		logger.info("messageImprint algOid :" + algId);

		byte[] imprintDigest = info.getMessageImprintDigest();
		byte[] byteRangeDigest = HashUtil.digestWithOID(algId, byteRangeCont);
		logger.info("ByteRange Content's digested value (HEX): " + Utils.toHexString(byteRangeDigest));

		logger.info("messageImprint digest (HEX):" + Utils.toHexString(imprintDigest));

		if (Arrays.equals(byteRangeDigest, imprintDigest) == false) {
			logger.info("imprintDigest is different with ByteRanges's digest");
			return true;
		}

		return false;
	}

	/**
	 * Close failures are only printed, since the caller has already read everything it needs from
	 * the document.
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

	/**
	 * Builds the certificate set for chain validation: the signer certificate and all other
	 * certificates from the CMS, plus every X.509 entry of the parent store. Returns null on any
	 * failure, including the RuntimeException thrown when the CMS has no certificate for the
	 * signer or no certificates at all; non-X.509 store entries are logged and skipped.
	 */
	private Certificates getCertificates(CMSSignedData signedData, SignerId signerId, KeyStoreManager parentCertsStore) {
		Certificates certs = null;
		try {
			certs = getCertificatesInSignedData(signedData, signerId);
			if (certs.getSignCert() == null) {
				logger.error("can't find singer's certificates from signedData");
				return null;
			}

			// Missing extra certificates is only a warning, since the parent store may still
			// complete the chain.
			if (certs.getAddtionalCerts() == null || certs.getAddtionalCerts().isEmpty()) {
				logger.warn("can't find UnSigner's certificates from signedData");
			}

			if (parentCertsStore != null) {
				List<Certificate> parentCerts = parentCertsStore.getCertificates();
				for (Certificate parentCert : parentCerts) {
					if (parentCert instanceof X509Certificate) {
						certs.addAddtionalCert((X509Certificate) parentCert);
						logger.info("found parent certifcate: "
								+ ((X509Certificate) parentCert).getSubjectDN().getName());
					} else {
						logger.warn("this parent certificate not X.509 format");
					}
				}
				return certs;
			}
			return certs;
		} catch (Exception e) {
			logger.error("failed to get all needed certificates to verify from token");
		}

		return null;
	}

	/**
	 * Only the first certificate matching the signer id becomes the signing certificate. Every
	 * other certificate in the CMS is added as additional; the signer's own certificate is skipped
	 * by equals so it is not listed twice.
	 */
	private Certificates getCertificatesInSignedData(CMSSignedData signedData, SignerId signerId)
			throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		Certificates certs = new Certificates();

		Store certStore = signedData.getCertificates();

		JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(PROVIDER_BC);

		// only the signer whose signature was checked is taken into account
		Collection<X509CertificateHolder> signerCertHolders = certStore.getMatches(signerId);
		if (signerCertHolders.isEmpty() == false) {
			for (Iterator iterator = signerCertHolders.iterator(); iterator.hasNext();) {
				X509CertificateHolder certHolder = (X509CertificateHolder) iterator.next();
				X509Certificate cert = converter.getCertificate(certHolder);
				certs.setSignCert(cert);
				break;
			}
		} else {
			logger.warn("there is no signer's certificates of signer(" + signerId + ") in SignedData");
		}

		X509Certificate singerCert = certs.getSignCert();
		if (singerCert == null) {
			String errMsg = "can't find certifcate from SignedData";
			logger.warn(errMsg);
			throw new RuntimeException(errMsg);
		}
		logger.info(String.format("found signer's certificate from SignedData: subjectDN(%s), issuerDN(%s)",
				singerCert.getSubjectDN().getName(), singerCert.getIssuerDN().getName()));
		logger.debug("found signer's certificate from SignedData (HEX): "
				+ Utils.toHexString(singerCert.getEncoded()));

		// A null selector matches every certificate in the Bouncy Castle store, giving the full
		// certificate set of the CMS.
		Collection<X509CertificateHolder> certHolders = certStore.getMatches(null);
		if (certHolders.isEmpty() == false) {
			for (X509CertificateHolder certHolder : certHolders) {
				X509Certificate cert = converter.getCertificate(certHolder);
				if (cert.equals(singerCert)) {
					continue;
				}

				logger.info("found UnSigner's certifcate from SignedData: " + cert.getSubjectDN().getName());
				certs.addAddtionalCert(cert);
			}
		} else {
			String errMsg = "there are no certificates in SignedData";
			logger.warn(errMsg);
			throw new RuntimeException(errMsg);
		}

		return certs;
	}

	private void verifyTimeStampTokenSignature(TimeStampToken token) throws Exception {

		verifyTokenSignatureEx(token);
	}

	/**
	 * Finds the root of the signing certificate's chain within the gathered set and requires it to
	 * equal an X.509 entry of the trusted store. It then runs PKIX path building with the CRL
	 * settings from the parameters. A missing root, an untrusted root or a store read error gives
	 * CANT_VERIFY; any failure inside path validation gives VERIFY_FAIL.
	 */
	private VerifyCertResult verifyCertifcate(Certificates certs, KeyStoreManager trustCertStore) {


		X509Certificate rootCert = null;
		try {
			rootCert = certs.findRootCertOfSignCert();
			if (rootCert == null) {
				logger.error("there is no self-signed Certifcate. so can't verify certificate");
				return VerifyCertResult.CANT_VERIFY;
			}
			logger.info("Root(self-signed) certificate : " + rootCert.getSubjectDN().getName());
		} catch (Exception e) {
			logger.error("failed to findSelfSignedCerts : " + e.getMessage());
			return VerifyCertResult.CANT_VERIFY;
		}

		if (trustCertStore != null) {
			try {
				boolean isTrusted = false;
				List<Certificate> trustedCerts = trustCertStore.getCertificates();
				for (Certificate trustedCert : trustedCerts) {
					if (trustedCert instanceof X509Certificate) {
						// Certificate.equals compares encoded forms, so a root with the same
						// subject but a different key or serial does not count as trusted.
						if (rootCert.equals(trustedCert)) {
							logger.info("Root(self-signed) certificate is Trusted.");
							isTrusted = true;
							break;
						}
					}
				}

				if (isTrusted == false) {
					logger.error("Root(self-signed) certificate is NOT Trusted. you have to add it to trusted-certifcated store("
							+ trustRootCertSore.getStoreName() + ")");
					return VerifyCertResult.CANT_VERIFY;
				}
			} catch (Exception e) {
				logger.error("failed to getTrustCertificates : " + e.getMessage());
				return VerifyCertResult.CANT_VERIFY;
			}
		} else {
			logger.warn(" <NOTE> !!!!!!! keyStoreManager is nulll, so skip to verify Root Certificate is Trusted !!!!!!!");
		}

		try {
			CertificateVerifier certificateVerifier = new CertificateVerifier();
			certificateVerifier.setCheckCRL(param.isCheckCRL());
			certificateVerifier.setUseCRLlocalCache(param.isUseCRLlocalCache());

			PKIXCertPathBuilderResult certPathBuildResult = certificateVerifier.verifyCertificate(certs.getSignCert(),
					certs.getAddtionalCerts());

			List<X509Certificate> validCerts = (List<X509Certificate>) certPathBuildResult.getCertPath()
					.getCertificates();
			// This comparison only decides whether to log; the result is VERIFY_OK whenever path
			// building returns without throwing.
			if (validCerts.get(0).getSubjectDN().equals(certs.getSignCert().getSubjectDN())) {
				logger.info("TSA certificate validated (" + validCerts.get(0).getSubjectDN().getName() + ")");
			}

			return VerifyCertResult.VERIFY_OK;
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("failed to validate Certificate : " + e.getMessage());
			return VerifyCertResult.VERIFY_FAIL;
		}

	}


	/**
	 * Runs the full check on the file at pdfPath and wraps the result; a generation time is
	 * attached only on the time-stamp paths. Steps run in a fixed order: load the PDF and take the
	 * last signature dictionary, then read the Contents and ByteRange bytes from a second read of
	 * the raw file and classify the CMS. Next comes the detached PKCS#7 check when present, then
	 * the token's signature, its TSA certificates and finally its imprint. Every failure that is
	 * not a proven modification or certificate failure becomes CANT_VERIFY.
	 */
	@Override
	public VerifyResultInfo verify(String pdfPath) {
		logger.info(String.format("---------- PDF file (%s) verifySignature start ----------", pdfPath));

		PDDocument doc = null;
		PDSignature sigDic;
		File file = null;
		try {
			logger.info("start to load document (" + pdfPath + ")");
			long start = System.currentTimeMillis();
			file = new File(pdfPath);
			doc = PDDocument.load(file);
			long end = System.currentTimeMillis();
			logger.info("end load document (" + pdfPath + ")" + " , elasped time (millsec) :"
					+ String.valueOf(end - start));
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn(String.format("can't load PDDocument : %s", e.getMessage()));
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		}

		try {
			// Only the last signature is examined; when the file has none, the null dictionary
			// makes extractSigDicContent fail and the method returns CANT_VERIFY.
			sigDic = doc.getLastSignatureDictionary();
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn(String.format("can't find last signautre dictionary : %s", e.getMessage()));
			closeDocument(doc);
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		}

		// The raw bytes are needed because Contents and ByteRange refer to file offsets, not to
		// the parsed object model.
		byte[] baPdf = FileIO.read(pdfPath);

		byte[] sigDicCont = extractSigDicContent(baPdf, sigDic);
		if (sigDicCont == null) {
			closeDocument(doc);
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		}

		// Kept for the incremental-update test, which compares the end of the second range with
		// the file length.
		int byteRange[] = getByteRange(sigDic);

		byte[] byteRangeCont = getByteRangeContent(baPdf, sigDic);
		if (byteRangeCont == null) {
			closeDocument(doc);
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		}

		// The whole-file array is released and the document closed before the CMS work, because
		// only the extracted byte arrays and the File are used from here on.
		baPdf = null;
		closeDocument(doc);


		CMSSignedData signedData = null;
		TimeStampToken token = null;
		SigDicContType sigDicContType = null;
		try {
			signedData = new CMSSignedData(sigDicCont);

			PrintUtil.printSignedData(signedData);

			// Throws for content types other than id-data or id-ct-TSTInfo, which the catch below
			// reports as CANT_VERIFY.
			sigDicContType = findSigDicContentType(signedData);

			if (sigDicContType == SigDicContType.PKCS7_DETACHED
					|| sigDicContType == SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN) {
				logger.info("-------------- verifyPKCS7Detached start ----------------");

				VerifyResult pkcsResult = verifyPKCS7Detached(sigDicCont, byteRangeCont, byteRange, file);

				logger.info("-------------- verifyPKCS7Detached end -----------------");

				// Any result other than UNCHANGED is final, so CHANGED and CERT_VERIFYFAIL from
				// the signature check are returned without looking at the time-stamp.
				if (pkcsResult != VerifyResult.UNCHANGED) {
					logger.warn("verifyPKCS7Detached failed");
					return new VerifyResultInfo(pkcsResult);
				}

				logger.info("verifyPKCS7Detached success");


				// A plain detached signature has no token, so the result carries no generation
				// time.
				if (sigDicContType == SigDicContType.PKCS7_DETACHED) {
					return new VerifyResultInfo(VerifyResult.UNCHANGED);
				}
			}

			// Reached for TSTOKEN and PKCS7_DETACHED_WITH_TSTOKEN; for the first the whole
			// Contents is the token, for the second it comes from a signer's unsigned attributes.
			token = extractTimeStampToken(signedData, sigDicContType);

			logger.info("TimeStampToken has been extracted");
			logger.debug("extracted TimeStampToken:" + Utils.toHexString(token.getEncoded()));

			PrintUtil.printTokenTstInfo(token);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("fail to extract TimeStampToken from SignedData(=Signature Dictionary Content) : "
					+ e.getMessage());
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		}

		logger.info("========= start to validate signature of token =========");

		try {
			verifyTimeStampTokenSignature(token);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("fail to validate Token Signature  : " + e.getMessage());
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		}

		logger.info("========= start to validate TSA certifcates =========");
		// TSA certificates come from the token's own CMS, matched by the token's signer id, and
		// are validated against the same two key stores as the document signer.
		CMSSignedData tokenSignedData = token.toCMSSignedData();
		Certificates tsaCerts = getCertificates(tokenSignedData, token.getSID(), parentCertSore);
		if (tsaCerts == null) {
			logger.error("failed to get all needed certificates to verify");
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		}
		VerifyCertResult verifyCertResult = verifyCertifcate(tsaCerts, trustRootCertSore);
		if (verifyCertResult == VerifyCertResult.CANT_VERIFY)
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		if (verifyCertResult == VerifyCertResult.VERIFY_FAIL)
			return new VerifyResultInfo(VerifyResult.CERT_VERIFYFAIL);

		TimeStampTokenInfo info = token.getTimeStampInfo();
		Date genTime = info.getGenTime();
		// For an embedded signature time-stamp the token stamps the PKCS#7 signature value, not
		// the document: the imprint must equal the hash, under the imprint's algorithm, of the
		// first signer's signature bytes. The detached-signature step already checked the document
		// bytes, so a match returns UNCHANGED with the token time, and a mismatch returns
		// CANT_VERIFY rather than CHANGED.
		if (sigDicContType == SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN) {
			logger.info("========= start to validate imprint (in case PKCS7_DETACHED_WITH_TSTOKEN only) =========");
			try {
				byte[] imprint = info.getMessageImprintDigest();
				logger.debug("imprint:" + Utils.toHexString(imprint));

				Collection ss = signedData.getSignerInfos().getSigners();
				SignerInformation si = (SignerInformation) ss.iterator().next();
				byte[] signatureHash = HashUtil.digestWithOID(info.getMessageImprintAlgOID().getId(),
						si.getSignature());
				logger.debug("hashed PKCS7 signature:" + Utils.toHexString(signatureHash));

				if (Arrays.equals(imprint, signatureHash)) {
					return new VerifyResultInfo(VerifyResult.UNCHANGED, genTime);
				} else {
					logger.info("imprintDigest is different with hashed PKCS#7 signature");
					return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("fail to compare imprint with PKCS#7 signature: " + e.getMessage());
				return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
			}
		}


		logger.info("========= start to validate to PDF has been modificated =========");


		// Remaining case is TSTOKEN: the imprint is compared with the ByteRange digest first, then
		// appended bytes are looked for.
		try {
			if (isPdfChanged(info, byteRangeCont)) {
				return new VerifyResultInfo(VerifyResult.CHANGED, genTime);
			}

			try {
				if (isPdfIncUpdatedAfterSigned(byteRange, file) == true) {
					logger.info("PDF file has been updated incrementally after signed.");
					return new VerifyResultInfo(VerifyResult.CHANGED, genTime);
				}

			} catch (Exception e) {
				return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
			}

			logger.info(String.format("PDF file (%s) Not Changed", pdfPath));
			return new VerifyResultInfo(VerifyResult.UNCHANGED, genTime);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("fail to validate document's change : " + e.getMessage());
			return new VerifyResultInfo(VerifyResult.CANT_VERIFY);
		}


	}

	/**
	 * Detects data appended after the signed ranges. ByteRange holds start1, length1, start2,
	 * length2; with [0, 1000, 9000, 500] the signed area ends at 9500, so a 9600-byte file returns
	 * true and a 9500-byte file returns false. A first range not starting at 0 throws, which
	 * callers report as CANT_VERIFY.
	 */
	private boolean isPdfIncUpdatedAfterSigned(int[] byteRange, File pdfFile) {

		if (byteRange[0] == 0) {
			long signedEndOffset = byteRange[2] + byteRange[3];
			long fileLength = pdfFile.length();

			if (fileLength > signedEndOffset) {
				return true;
			}

			return false;
		} else {
			String errMsg = "ByteRange[0] is not 0, so can't verify PDF offset ranges of from 0 to byteRange[0]";
			logger.error(errMsg);
			throw new RuntimeException(errMsg);
		}

	}

	/**
	 * Reads the Contents value of the dictionary out of the raw file bytes; any failure, including
	 * a null dictionary, is logged and returns null for the caller to map to CANT_VERIFY.
	 */
	private byte[] extractSigDicContent(byte[] baPdf, PDSignature sigDic) {
		try {
			byte[] sigDicContent = sigDic.getContents(baPdf);
			logger.debug("Signautre Dictionary's Content : " + Utils.toHexString(sigDicContent));

			return sigDicContent;
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("can't get Signature Dictionary's Content");
			return null;
		}
	}

	private byte[] extractSigDicContent(String pdfPath, PDSignature sigDic) {
		byte[] sigDicContent = null;

		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(pdfPath));

			sigDicContent = sigDic.getContents(in);
			logger.debug("Signautre Dictionary's Content : " + Utils.toHexString(sigDicContent));

			return sigDicContent;
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("can't get Signature Dictionary's Content");
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the two ByteRange segments joined together, the exact bytes a PDF signature covers,
	 * or null when they cannot be read.
	 */
	private byte[] getByteRangeContent(byte[] baPdf, PDSignature sigDic) {
		try {
			byte[] byteRangeContent = sigDic.getSignedContent(baPdf);
			return byteRangeContent;
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn(String.format("can't get ByteRange's Content: (%s)", e.getMessage()));
			return null;
		}
	}

	private int[] getByteRange(PDSignature sigDic) {
		return sigDic.getByteRange();
	}

	/**
	 * Returns the token from the first signer whose unsigned attributes hold
	 * id-aa-signatureTimeStampToken; signers without unsigned attributes or without that attribute
	 * are skipped with a warning, and it throws if none has it. The attribute's first value is a
	 * ContentInfo sequence, re-encoded and parsed as CMS SignedData to build the token.
	 */
	private TimeStampToken extractTokenFromPKCS7(CMSSignedData signedData)
			throws CMSException, IOException, TSPException {

		Collection<SignerInformation> singers = signedData.getSignerInfos().getSigners();

		for (SignerInformation signer : singers) {
			AttributeTable at = signer.getUnsignedAttributes();
			if (at == null) {
				logger.warn("can't getUnsignedAttributes from PDF PKCS7 Signature");
				continue;
			} else {
				Attribute attr = at.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (attr != null) {
					ASN1Set vals = attr.getAttrValues();
					ASN1Sequence seq = (ASN1Sequence) vals.getObjectAt(0);
					CMSSignedData cms = new CMSSignedData(seq.getEncoded());
					TimeStampToken token = new TimeStampToken(cms);
					return token;
				} else {
					logger.warn("can't find 'id-aa-timeStampToken' attribute value in UnSignedAttribute");
				}
			}
		}

		String errMsg = "extract TimeStampToken from PKCS7 failed";
		logger.warn(errMsg);
		throw new RuntimeException(errMsg);
	}

	/**
	 * Same scan as extractTokenFromPKCS7 without parsing, used to classify the content before
	 * extraction.
	 */
	@SuppressWarnings("rawtypes")
	private boolean isTimeStampTokenIncluded(CMSSignedData signedData) {

		Collection<SignerInformation> singers = signedData.getSignerInfos().getSigners();

		for (SignerInformation signer : singers) {
			AttributeTable at = signer.getUnsignedAttributes();
			if (at != null) {
				Attribute attr = at.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (attr != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * id-ct-TSTInfo means the Contents is itself a time-stamp token; id-data is a detached
	 * signature, split by whether any signer carries a time-stamp attribute. Any other type
	 * throws.
	 */
	private SigDicContType findSigDicContentType(CMSSignedData sigDicContent) {
		String contentTypeOid = sigDicContent.getSignedContentTypeOID();

		if (contentTypeOid.equals(PKCSObjectIdentifiers.id_ct_TSTInfo.getId())) {
			logger.info("Signautre Dictionary's Content is 'TimeStampToken'");
			return SigDicContType.TSTOKEN;
		} else if (contentTypeOid.equals(PKCSObjectIdentifiers.data.getId())) {

			if (isTimeStampTokenIncluded(sigDicContent) == true) {
				logger.info("Signautre Dictionary's Content is 'PKCS#7 signed data with TimeStampToken'");
				return SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN;
			} else {
				logger.info("Signautre Dictionary's Content is 'PKCS#7 signed data'");
				return SigDicContType.PKCS7_DETACHED;
			}
		} else {
			String errMsg = "unsupported SigendData (=PDF signature dictionary Content) ContentTypeOid : "
					+ contentTypeOid;
			logger.warn(errMsg);
			throw new RuntimeException(errMsg);
		}
	}

	/**
	 * Maps the classified type to a token; PKCS7_DETACHED has no token and throws, but verify
	 * returns before calling this in that case.
	 */
	private TimeStampToken extractTimeStampToken(CMSSignedData sigDicContent, SigDicContType sigDicContType)
			throws Exception {
		TimeStampToken token = null;
		if (sigDicContType == SigDicContType.TSTOKEN) {
			token = new TimeStampToken(sigDicContent);
			return token;
		} else if (sigDicContType == SigDicContType.PKCS7_DETACHED_WITH_TSTOKEN) {
			token = extractTokenFromPKCS7(sigDicContent);
			return token;
		} else {
			throw new RuntimeException("invalid or unsupported PDF signature dictionary's contentType");
		}
	}

	/**
	 * Collects the public key info of every certificate matching the signer id; the list is empty,
	 * never null, when none match, so callers reading index 0 then throw.
	 */
	private List<SubjectPublicKeyInfo> getPublicKeyInfosFromSinger(CMSSignedData signedData, SignerInformation signer) {
		List<SubjectPublicKeyInfo> pubkeyInfos = new ArrayList<SubjectPublicKeyInfo>();
		Store certStore = signedData.getCertificates();

		Collection<X509CertificateHolder> certHolders = certStore.getMatches(signer.getSID());
		if (certHolders.isEmpty() == false) {
			for (X509CertificateHolder certHolder : certHolders) {
				SubjectPublicKeyInfo pubInfo = certHolder.getSubjectPublicKeyInfo();
				pubkeyInfos.add(pubInfo);
			}
			return pubkeyInfos;
		}

		return pubkeyInfos;
	}

	/**
	 * Checks the token's CMS signature by hand and returns on the first signer that passes,
	 * throwing only when every signer failed. The digest to match is that of the DER signed
	 * attributes when present, otherwise that of the encapsulated TSTInfo. The DigestInfo
	 * recovered from the RSA signature must carry it, and the messageDigest attribute must then
	 * equal the TSTInfo digest so the signed attributes are bound to the token content. Failures
	 * for one signer are printed and the next one is tried.
	 */
	private void verifyTokenSignatureEx(TimeStampToken token) throws Exception {
		logger.info("verifyTokenSignatureEx start");
		CMSSignedData signedData = token.toCMSSignedData();

		SignerInformationStore signers = signedData.getSignerInfos();
		for (Iterator it = signers.getSigners().iterator(); it.hasNext();) {
			SignerInformation signer = (SignerInformation) it.next();
			String digestAlgOid = signer.getDigestAlgorithmID().getAlgorithm().getId();

			byte[] digestValue = null;
			try {
				CMSProcessable eContentInfo = signedData.getSignedContent();
				// For a time-stamp token the encapsulated content is the DER TSTInfo, so its
				// digest is the value the messageDigest attribute must hold.
				byte[] eContent = (byte[]) eContentInfo.getContent();
				byte[] eContentDigest = HashUtil.digestWithOID(digestAlgOid, eContent);
				logger.debug("TSTinfo's digest value (HEX) :" + Utils.toHexString(eContentDigest));

				byte[] signedAttr = signer.getEncodedSignedAttributes();
				if (signedAttr != null) {
					byte[] signedAttrDigest = HashUtil.digestWithOID(digestAlgOid, signedAttr);
					logger.debug("SignedAttr's digest value (HEX) :" + Utils.toHexString(signedAttrDigest));
					digestValue = signedAttrDigest;
				} else {
					digestValue = eContentDigest;
				}

				if (digestValue == null)
					continue;

				byte[] signature = signer.getSignature();
				List<SubjectPublicKeyInfo> pubkeyInfos = getPublicKeyInfosFromSinger(signedData, signer);
				byte[] decryptedSigBytes = decodeSignature(signature, pubkeyInfos.get(0));
				logger.debug("decrypted Signature  (= DigestInfo DER encoded) (HEX) :"
						+ Utils.toHexString(decryptedSigBytes));


				try {
					compareSigBytesWithDigestValue(digestAlgOid, digestValue, decryptedSigBytes);
				} catch (Exception e) {
					logger.warn(String.format(
							"digest value included in decrypted Signaure is NOT SAME with %s digested value",
							signedAttr != null ? "SignedAttr" : "TSTInfo"));
					continue;
				}
				logger.info(String.format("digest value included in decrypted Signaure is SAME with %s digested value",
						signedAttr != null ? "SignedAttr" : "TSTInfo"));

				ASN1OctetString messageDigestOct = ((ASN1OctetString) signer.getSignedAttributes()
						.get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0));
				byte[] messageDigest = messageDigestOct.getOctets();
				logger.debug("messageDigest included in SignedAttr's attribute (HEX): "
						+ Utils.toHexString(messageDigest));

				if (Arrays.equals(eContentDigest, messageDigest)) {
					logger.info("messageDigest included in SignedAttr's attribute is SAME with eContent(=TSTInfo)'s digest");
				} else {
					throw new RuntimeException(
							"messageDigest included in SignedAttr's attribute is NOT SAME with eContent(=TSTInfo)'s digest");
				}

				return;
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("verifyTokenSignatureEx failed : " + e.getMessage());
			}

		}

		throw new Exception("verifyTokenSignatureEx failed");
	}

	@SuppressWarnings("rawtypes")
	private void verifyTokenSignautre(TimeStampToken token) throws OperatorCreationException, CertificateException,
			IOException, TSPValidationException, TSPException {
		logger.info("verifyTokenSignautre start");

		CMSSignedData signedData = token.toCMSSignedData();
		Store certStore = token.getCertificates();

		SignerInformationStore signers = signedData.getSignerInfos();
		Collection c = signers.getSigners();
		for (Iterator it = c.iterator(); it.hasNext();) {
			SignerInformation signer = (SignerInformation) it.next();

			@SuppressWarnings("unchecked")
			Collection certCollection = certStore.getMatches(signer.getSID());
			for (Iterator certIt = certCollection.iterator(); certIt.hasNext();) {
				X509CertificateHolder tsaCert = ((X509CertificateHolder) certIt.next());
				logger.debug("TSA certification : " + Utils.toHexString(tsaCert.getEncoded()));

				SignerInformationVerifier siv;
				siv = new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER_BC).build(tsaCert);
				token.isSignatureValid(siv);
				token.validate(siv);
				logger.info("token signature validation OK");
			}
		}
	}

	/**
	 * Recovers the data inside an RSA signature by applying the public key in decrypt mode; the
	 * caller parses the result as a DER DigestInfo. The key is rebuilt from the
	 * SubjectPublicKeyInfo bit string, which for rsaEncryption is a SEQUENCE of modulus and public
	 * exponent. Other key algorithms throw, which makes the calling signer loop move on.
	 */
	private byte[] decodeSignature(byte[] signAlgoSignature, SubjectPublicKeyInfo pubKeyInfo)
			throws Exception
 {

		byte[] publicKey = pubKeyInfo.getPublicKeyData().getBytes();
		String publicKeyAlgId = pubKeyInfo.getAlgorithmId().getAlgorithm().getId();
		if (publicKeyAlgId.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
			ASN1InputStream asn1 = new ASN1InputStream(publicKey);
			ASN1Sequence rsaPubKeySeq = (ASN1Sequence) asn1.readObject();

			BigInteger modulus = ((ASN1Integer) rsaPubKeySeq.getObjectAt(0)).getValue();
			BigInteger exponent = ((ASN1Integer) rsaPubKeySeq.getObjectAt(1)).getValue();

			RSAPublicKeySpec pubks = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(pubks);

			// "RSA" without mode or padding takes the provider default, which in the standard JCE
			// is RSA/ECB/PKCS1Padding, so the block-type padding is removed and only the
			// DigestInfo remains.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
			byte[] decryptedSigBytes = cipher.doFinal(signAlgoSignature);

			return decryptedSigBytes;
		} else {
			String errMsg = "currently not supported publickey algorithmOID (" + publicKeyAlgId + ")";
			throw new RuntimeException(errMsg);
		}

	}

	/**
	 * Parses DigestInfo as SEQUENCE { AlgorithmIdentifier SEQUENCE { OID, params }, OCTET STRING
	 * digest }. Throws when the OID differs from the signer's digest algorithm or the octets
	 * differ from digestValue; returning normally means a match. For example, a SHA-256 signer
	 * expects OID 2.16.840.1.101.3.4.2.1 and 32 digest bytes.
	 */
	private void compareSigBytesWithDigestValue(String digestAlgOid, byte[] digestValue, byte[] decryptedSigBytes)
			throws Exception {

		ASN1InputStream asn1 = new ASN1InputStream(decryptedSigBytes);
		ASN1Sequence digestInfoSeq = (ASN1Sequence) asn1.readObject();

		ASN1Sequence digestAlgSeq = ((ASN1Sequence) digestInfoSeq.getObjectAt(0));
		ASN1ObjectIdentifier sigDigestAlgOid = ((ASN1ObjectIdentifier) digestAlgSeq.getObjectAt(0));
		if (sigDigestAlgOid.getId().equals(digestAlgOid) == false) {
			throw new Exception("signautre's digestOid is different from eContent's digestOid");
		}
		byte[] sigDigest = ((ASN1OctetString) digestInfoSeq.getObjectAt(1)).getOctets();
		logger.debug("digest value included in decrypted Signaure (HEX) : " + Utils.toHexString(sigDigest));

		if (Arrays.equals(digestValue, sigDigest) == false) {
			throw new RuntimeException(
					"digest value included in decrypted Signaure is different from eContent's digest");
		}
	}

	private boolean verifyPKCS7DetachedSignature(byte[] contentBytes, byte[] signatureBytes)
			throws CMSVerifierCertificateNotValidException, CMSException, CertificateException,
			OperatorCreationException, NoSuchAlgorithmException, IOException {
		CMSSignedData sp = new CMSSignedData(new CMSProcessableByteArray(contentBytes), signatureBytes);

		Store certStore = sp.getCertificates();
		SignerInformationStore signers = sp.getSignerInfos();
		for (Iterator it = signers.getSigners().iterator(); it.hasNext();) {
			SignerInformation signer = (SignerInformation) it.next();
			if (verifySignedData(signer, certStore) == false)
				return false;
		}
		return true;
	}

	/**
	 * Verifies one signer with Bouncy Castle using the first certificate matching its id; true
	 * requires both the cryptographic check and the signing-certificate attribute check to pass.
	 */
	@SuppressWarnings("rawtypes")
	private boolean verifySignedData(SignerInformation signer, Store certStore)
			throws CertificateException, IOException, OperatorCreationException,
			CMSVerifierCertificateNotValidException, CMSException, NoSuchAlgorithmException {
		Collection certCollection = certStore.getMatches(signer.getSID());
		Iterator certIt = certCollection.iterator();
		X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
		Certificate x509Cert = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

		JcaSimpleSignerInfoVerifierBuilder sigVerifBuilder = new JcaSimpleSignerInfoVerifierBuilder();
		SignerInformationVerifier signerInfoVerif = sigVerifBuilder.setProvider(PROVIDER_BC)
				.build(x509Cert.getPublicKey());
		boolean rawVerif = signer.verify(signerInfoVerif);

		boolean signerCertRefVerif = signingCertificateAttributeVerif(signer, x509Cert);

		if (rawVerif && signerCertRefVerif)
			return true;

		return false;
	}

	/**
	 * Compares the hash of the signer's certificate with the ESS signing-certificate reference in
	 * the signed attributes: version 1 is checked with SHA-1, version 2 with the hash algorithm it
	 * names. When neither attribute is present the check passes.
	 */
	private boolean signingCertificateAttributeVerif(SignerInformation signer, Certificate x509Cert)
			throws CertificateException, NoSuchAlgorithmException {
		boolean signerCertRefVerif = true;
		ESSCertID signingCertRef = getSigningCertificateAttribute(signer.getSignedAttributes());
		if (signingCertRef != null) {
			byte[] certHash = HashUtil.digestSHA1(x509Cert.getEncoded());
			signerCertRefVerif = Arrays.equals(certHash, signingCertRef.getCertHash());
		} else {
			ESSCertIDv2 signingCertRefV2 = getSigningCertificateV2Attribute(signer.getSignedAttributes());
			if (signingCertRefV2 != null) {
				String hashAlgorithm = signingCertRefV2.getHashAlgorithm().getAlgorithm().getId();
				byte[] certHash = HashUtil.digest(hashAlgorithm, x509Cert.getEncoded());
				signerCertRefVerif = Arrays.equals(certHash, signingCertRefV2.getCertHash());
			}
		}
		return signerCertRefVerif;
	}

	/**
	 * Returns the first ESSCertID of the signing-certificate attribute, or null when the table,
	 * the attribute or its certificate list is missing or empty.
	 */
	private ESSCertID getSigningCertificateAttribute(AttributeTable atab) {
		ESSCertID result = null;
		if (atab != null) {
			Attribute attr = atab.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
			if (attr != null) {
				ESSCertID[] signingCerts = SigningCertificate.getInstance(attr.getAttrValues().getObjectAt(0))
						.getCerts();
				if ((signingCerts != null) && (signingCerts.length > 0)) {
					result = signingCerts[0];
				}
			}
		}
		return result;
	}

	/**
	 * Same lookup as the version 1 method, for signing-certificate-v2, whose entries carry their
	 * own hash algorithm identifier.
	 */
	private ESSCertIDv2 getSigningCertificateV2Attribute(AttributeTable atab) {
		ESSCertIDv2 result = null;
		if (atab != null) {
			Attribute attr = atab.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			if (attr != null) {
				ESSCertIDv2[] signingCerts = SigningCertificateV2.getInstance(attr.getAttrValues().getObjectAt(0))
						.getCerts();
				if ((signingCerts != null) && (signingCerts.length > 0)) {
					result = signingCerts[0];
				}
			}
		}
		return result;
	}
}
