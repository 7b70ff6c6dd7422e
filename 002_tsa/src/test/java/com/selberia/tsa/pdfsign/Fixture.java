package com.selberia.tsa.pdfsign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.selberia.tsa.common.KeyStoreManagerImpl;
import com.selberia.tsa.common.PasswordCipherImpl;
import com.selberia.tsa.common.PropertiesConfig;
import com.selberia.tsa.common.TestPki;
import com.selberia.tsa.gateway.TSAGatewayStandIn;
import com.selberia.tsa.pdfverify.SignatureVerifierImpl;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Shared by the signing and verifying tests: the licence check passed by reflection (the stand-in
 * always refuses), the App's parameters, a one-page PDF, and a signer's material as a user has it.
 */
public class Fixture {
	/**
	 * Created once and shared by every test of the run.
	 */
	private static TSAGatewayStandIn gateway;

	/**
	 * One TCP gateway stand-in on a free port, for all the tests of this run.
	 */
	public static synchronized TSAGatewayStandIn gateway() throws Exception {
		if (gateway == null) {
			gateway = new TSAGatewayStandIn(TSAGatewayStandIn.Transport.TCP, 0);
		}
		return gateway;
	}

	public static void passLicence() throws Exception {
		for (Class<?> type : new Class<?>[] { PdfSignerImpl.class, SignatureVerifierImpl.class }) {
			// licensePass is static, hence the null target. Both the signer and the verifier get
			// it.
			java.lang.reflect.Field licensePass = type.getDeclaredField("licensePass");
			licensePass.setAccessible(true);
			licensePass.set(null, true);
		}
	}

	/**
	 * The parameters as the Apps build them, from pdfsigner.properties at the classpath root.
	 */
	public static PdfSignerParameter appParameter(int gatewayPort, Path dir) throws Exception {
		PropertiesConfig config = new PropertiesConfig();
		URL url = PdfSignerImpl.class.getResource("/pdfsigner.properties");
		// URL.getFile keeps escapes such as %20 for spaces, so the path is decoded before loading.
		config.load(URLDecoder.decode(url.getFile(), "UTF-8"));
		PdfSignerParameter param = new PdfSignerParameter(config);
		param.getGwTransportParm().setPort(gatewayPort);
		// Store paths are resolved under dir, so each test works on its own stores.
		param.setTrustRootCACertStoreFile(dir.resolve(param.getTrustRootCACertStoreFile()).toString());
		param.setParentCertStoreFile(dir.resolve(param.getParentCertStoreFile()).toString());
		return param;
	}

	/**
	 * One page with the text "Hello" in an uncompressed content stream.
	 */
	public static String makePdf(Path dir) throws Exception {
		File file = dir.resolve("source.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			// Compression off keeps "Hello" readable in the saved content stream.
			try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 24);
				cs.newLineAtOffset(72, 400);
				cs.showText("Hello");
				cs.endText();
			}
			doc.save(file);
		}
		return file.getPath();
	}

	/**
	 * A signer under root as a user has it: certificate file, PKCS#8 key file with a password
	 * given encrypted, and the parent store holding the root; the root is trusted.
	 */
	public static TestPki signer(PdfSignerParameter param, TestPki root, int fromDay, int toDay, String crlUrl) throws Exception {
		TestPki signer = root.issue("PDF Signer", false, fromDay, toDay, crlUrl);
		// The signer's files go in the same directory as the parent store.
		File dir = new File(param.getParentCertStoreFile()).getParentFile();
		param.setSignCert(Files.write(dir.toPath().resolve("signer.crt"), signer.cert.getEncoded()).toString());
		param.setSignKey(Files.write(dir.toPath().resolve("signer.p8"), signer.pkcs8("keypass".toCharArray())).toString());
		// The key password is passed encrypted, as the parameter holds it.
		param.setKeypassword(new PasswordCipherImpl().encrypt("keypass"));
		store(param.getParentCertStoreFile(), "root", root.cert);
		store(param.getTrustRootCACertStoreFile(), "root", root.cert);
		return signer;
	}

	public static void store(String storeFile, String alias, X509Certificate cert) throws Exception {
		KeyStoreManagerImpl store = new KeyStoreManagerImpl(storeFile, null);
		// The store is created only when the file is missing. An existing alias is kept, so a
		// second call with another certificate changes nothing.
		if (!new File(storeFile).exists()) {
			store.createKeyStore();
		}
		if (!store.getCertificateAliases().contains(alias)) {
			store.setCertificate(alias, cert);
		}
	}

	/**
	 * The pixels of page 1 at 72 dpi (one pixel a point, from the top left) in a rectangle whose
	 * colour is close to rgb.
	 */
	public static int pixels(String pdf, int x, int y, int width, int height, int rgb) throws Exception {
		try (PDDocument doc = PDDocument.load(new File(pdf))) {
			// At the default 72 dpi one pixel is one point, and y counts from the top.
			BufferedImage image = new PDFRenderer(doc).renderImage(0);
			int count = 0;
			for (int px = x; px < x + width; px++) {
				for (int py = y; py < y + height; py++) {
					int pixel = image.getRGB(px, py);
					int distance = 0;
					// Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored. For
					// example, (200,0,0) against pure red gives 55, which counts.
					for (int shift = 0; shift <= 16; shift += 8) {
						distance += Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff));
					}
					count += distance < 150 ? 1 : 0;
				}
			}
			return count;
		}
	}

	/**
	 * A 40x20 PNG of one colour.
	 */
	public static String image(Path dir, String name, Color color) throws Exception {
		// 40x20 pixels.
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		File file = dir.resolve(name).toFile();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	public static PDSignature lastSignature(String pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(new File(pdf))) {
			return doc.getLastSignatureDictionary();
		}
	}

	/**
	 * The token of a TSTOKEN signature, checked to be over the signed byte ranges.
	 */
	public static TimeStampToken tokenOverSignedRanges(String pdf) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(pdf).toPath());
		PDSignature signature = lastSignature(pdf);
		// Contents and signed bytes are both cut from the file bytes by the signature's byte
		// range.
		TimeStampToken token = new TimeStampToken(new CMSSignedData(signature.getContents(bytes)));
		// SHA-256 here means the imprint must have been made with SHA-256 for the check to pass.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.getSignedContent(bytes));
		assertArrayEquals(digest, token.getTimeStampInfo().getMessageImprintDigest());
		return token;
	}
}
