/*
 * Turns time-stamp tokens and CMS signed data into multi-line text and logs it at info level.
 * TokenTstInfoToString also returns the TSTInfo text for use elsewhere. printSignedData lists the
 * content type, one line per signer with issuer, serial and digest algorithm, and one line per
 * certificate subject.
 */
package com.selberia.tsa.common.util;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time-stamp tokens and signed data as readable text, for the log.
 */
public class PrintUtil {
	private static final Logger logger = LoggerFactory.getLogger(PrintUtil.class);

	public static String TokenTstInfoToString(TimeStampToken token) {
		TimeStampTokenInfo info = token.getTimeStampInfo();
		StringBuilder sb = new StringBuilder();
		sb.append("TSTInfo genTime : ").append(info.getGenTime());
		sb.append("\nTSTInfo serialNumber : ").append(info.getSerialNumber());
		sb.append("\nTSTInfo policy : ").append(info.getPolicy());
		sb.append("\nTSTInfo messageImprint algorithm : ").append(info.getMessageImprintAlgOID());
		// The digest is written as lowercase hex.
		sb.append("\nTSTInfo messageImprint digest (HEX) : ").append(Utils.toHexString(info.getMessageImprintDigest()));
		// Optional fields such as nonce and tsa appear as "null" when the token lacks them, since
		// StringBuilder appends a null object that way.
		sb.append("\nTSTInfo nonce : ").append(info.getNonce());
		sb.append("\nTSTInfo tsa : ").append(info.getTsa());
		return sb.toString();
	}

	public static void printTokenTstInfo(TimeStampToken token) {
		logger.info("\n" + TokenTstInfoToString(token));
	}

	public static void printSignedData(CMSSignedData signedData) {
		StringBuilder sb = new StringBuilder();
		sb.append("SignedData contentType : ").append(signedData.getSignedContentTypeOID());
		for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
			sb.append("\nsigner issuer : ").append(signer.getSID().getIssuer()).append(", serialNumber ")
					.append(signer.getSID().getSerialNumber()).append(", digestAlgorithm ").append(signer.getDigestAlgOID());
		}
		// getMatches with a null selector returns every certificate held in the signed data.
		for (X509CertificateHolder cert : signedData.getCertificates().getMatches(null)) {
			sb.append("\ncertificate : ").append(cert.getSubject());
		}
		logger.info("\n" + sb);
	}
}
