/*
 * Holds the settings for PDF signing and timestamping. It can be filled by hand through setters,
 * or in one pass from a PropertiesConfig. The config constructor reads each value by key and
 * parses comma-separated pairs into numbers. It also builds three nested holders: the gateway
 * transport settings, a signature image box, and the PKCS7 visual signature layout. The holders
 * are non-static inner classes, so each instance is tied to the PdfSignerParameter that created
 * it. The no-arg constructor keeps the field defaults and leaves the three holder references null
 * until they are set.
 */
package com.selberia.tsa.pdfsign;

import com.selberia.tsa.common.PropertiesConfig;
import com.selberia.tsa.pdfsign.gwcom.GWTransport;

import java.io.Serializable;

public class PdfSignerParameter implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Chooses what content goes into the signature dictionary. Each constant carries the integer
	 * code used in configuration and a description equal to its own name.
	 */
	public static enum SigDicContType {
		PKCS7_DETACHED(1, "PKCS7_DETACHED"),
		PKCS7_DETACHED_WITH_TSTOKEN(2, "PKCS7_DETACHED_WITH_TSTOKEN"),
		TSTOKEN(3, "TSTOKEN");
		
		private int value;
		private String desc;
		
		private SigDicContType(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}
		
		public int getValue() {
			return this.value;
		}
		
		public String getDescription() {
			return this.desc;
		}
		
		/**
		 * Searches the three constants by code. For example, 2 returns
		 * PKCS7_DETACHED_WITH_TSTOKEN, while 0 or 4 reaches the throw below, so an unknown
		 * configured code stops construction of the outer object.
		 */
		public static SigDicContType fromValue(int value) {
            for (SigDicContType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            throw new RuntimeException("no matching value");
        }
	}
	
	/**
	 * Default nonce length in bytes. It only survives with the no-arg constructor, because the
	 * config constructor overwrites it and every other field below.
	 */
	private int nonceByteLen = 16;
	private String policyOid;
	private GWTransportParameter gwTransportParm;
	private SigDicContType sigDicContType = SigDicContType.TSTOKEN;
	/**
	 * hashAlgo and pkcs7_hashAlgo are separate strings read from different keys. The defaults
	 * spell the same digest two ways, and nothing in this class keeps the two in step.
	 */
	private String hashAlgo = "SHA-256";
	private String pkcs7_hashAlgo = "SHA256";
	/**
	 * The certificate, key and password values are stored exactly as read; this class neither
	 * loads nor checks them.
	 */
	private String signCert;
	private String signKey;
	private String keypassword;
	
	private String trustRootCACertStoreFile;
	private String trustRootCACertStorePwd;
	
	private boolean checkCRL;
	private boolean useCRLlocalCache;
	private String parentCertStoreFile;
	private String parentCertStorePwd;
	
	private String sigdicFilter;
	
	private String name;
	private String reason;
	private String location;
	private boolean addDocMDP;
	/**
	 * Defaults to 1. The config constructor replaces it with "pdf.certificationLevel" without any
	 * range check here.
	 */
	private int certificationLevel = 1;
	
	private SignatureImage sigImage;
	private PKCS7VisualSignatureParameter pkcs7VisSigParm;
	
	/**
	 * Box for the signature image, defaulting to position 30,30 and size 60 by 60. The config
	 * constructor overwrites the four numbers but never sets sigImageFile, which stays null unless
	 * setSigImageFile is called. As an inner class, it needs an enclosing instance, as in
	 * param.new SignatureImage(), and serializing it also serializes that enclosing instance.
	 */
	public class SignatureImage implements Serializable {
		private static final long serialVersionUID = 1L;

		private int sigImagePosX = 30;
		private int sigImagePosY = 30;
		private int sigImageWidth = 60;
		private int sigImageHeight = 60;
		private String sigImageFile;
		
		public int getSigImagePosX() {
			return sigImagePosX;
		}
		public void setSigImagePosX(int sigImagePosX) {
			this.sigImagePosX = sigImagePosX;
		}
		public int getSigImagePosY() {
			return sigImagePosY;
		}
		public void setSigImagePosY(int sigImagePosY) {
			this.sigImagePosY = sigImagePosY;
		}
		public int getSigImageWidth() {
			return sigImageWidth;
		}
		public void setSigImageWidth(int sigImageWidth) {
			this.sigImageWidth = sigImageWidth;
		}
		public int getSigImageHeight() {
			return sigImageHeight;
		}
		public void setSigImageHeight(int sigImageHeight) {
			this.sigImageHeight = sigImageHeight;
		}
		public String getSigImageFile() {
			return sigImageFile;
		}
		public void setSigImageFile(String sigImageFile) {
			this.sigImageFile = sigImageFile;
		}
	}
	
	/**
	 * Layout for a visible PKCS7 signature: a box, an optional background image, text, a signature
	 * image, and positions and scales for layers n1 and n3. Layers n1 and n3 go with the Acrobat 6
	 * layer mode flag. The no-arg constructor leaves every number at zero, every string null and
	 * both flags false.
	 */
	public class PKCS7VisualSignatureParameter implements Serializable {
		private static final long serialVersionUID = 1L;

		private boolean isVisualSignature = false;
		private boolean isVisibleBGImage = false;
		
		private int box_posX;
		private int box_posY;
		private int box_width;
		private int box_height;
		
		private String bgimgFile;
		private int bgimg_posX;
		private int bgimg_posY;
		private float bgimage_scaleWidth;
		private float bgimage_scaleHeight;
		
		private int txt_posX;
		private int txt_posY;
		private String txt_fontType;
		private float txt_fontSize;
		
		private String signimgFilePath;
		private int signimg_posX;
		private int signimg_posY;
		private int signimg_scaleWidth;
		private int signimg_scaleHeight;
		
		private boolean isAcrobat6_layer_mode = false;
		private float layerN1_posX;
		private float layerN1_posY;
		private float layerN1_scaleWidth;
		private float layerN1_scaleHeight;
		private float layerN3_posX;
		private float layerN3_posY;
		private float layerN3_scaleWidth;
		private float layerN3_scaleHeight;
		
		public PKCS7VisualSignatureParameter() {		
		}
		
		/**
		 * Reads the layout keys in a fixed order, and any missing or malformed value throws so no
		 * object is produced. Pairs are split on "," without trimming: "30,40" gives 30 and 40,
		 * "30, 40" fails in Integer.valueOf on " 40", and "30" alone fails on index 1. A null
		 * value would fail at split.
		 */
		public PKCS7VisualSignatureParameter(final PropertiesConfig config) {
			setVisualSignature( config.getBoolean("pdf.visualSignature") );
			
			String posVal = config.get("pdf.signature_box_pos");
			String[] pos = posVal.split(",");
			setBox_posX( Integer.valueOf(pos[0]) );
			setBox_posY( Integer.valueOf(pos[1]) );
			
			String sizeVal = config.get("pdf.signature_box_size");
			String[] size = sizeVal.split(",");
			setBox_width( Integer.valueOf(size[0]) );
			setBox_height( Integer.valueOf(size[1]) );
			
			boolean bgVisible = config.getBoolean("pdf.signature_bgimage.visible");
			setVisibleBGImage(bgVisible);
			
			String bgimgFile = config.get("pdf.signautre_bgimage");
			setBgimgFile(bgimgFile);
			
			posVal = config.get("pdf.signautre_bgimage_pos");
			pos = posVal.split(",");
			setBgimg_posX( Integer.valueOf(pos[0])  );
			setBgimg_posY( Integer.valueOf(pos[1])  );
			
			// The background scale is parsed with Integer.valueOf and then widened to float. So
			// "80,40" stores 80.0 and 40.0, while a fractional value such as "0.5,1" throws
			// NumberFormatException.
			sizeVal = config.get("pdf.signautre_bgimage_scale");
			size = sizeVal.split(",");
			setBgimage_scaleWidth( Integer.valueOf(size[0]) );
			setBgimage_scaleHeight( Integer.valueOf(size[1]) );
			
			posVal = config.get("pdf.signautre_txt_pos");
			pos = posVal.split(",");
			setTxt_posX( Integer.valueOf(pos[0]) );
			setTxt_posY( Integer.valueOf(pos[1]) );
			
			String fontSize = config.get("pdf.signautre_txt_fontSize");
			setTxt_fontSize( Float.valueOf(fontSize) );
			
			// Assigns the field directly instead of calling setTxt_FontType; the setter does the
			// same single assignment.
			txt_fontType = config.get("pdf.signautre_txt_fontType");
			
			String signImgFile = config.get("pdf.signautre_signimage");
			setSignimgFilePath(signImgFile);
			
			posVal = config.get("pdf.signautre_signimage_pos");
			pos = posVal.split(",");
			setSignimg_posX( Integer.valueOf(pos[0])  );
			setSignimg_posY( Integer.valueOf(pos[1]) );

			// The signature image scale stays integral end to end, unlike the float background
			// scale above.
			sizeVal = config.get("pdf.signautre_signimage_scale");
			size = sizeVal.split(",");
			setSignimg_scaleWidth( Integer.valueOf(size[0]) );
			setSignimg_scaleHeight( Integer.valueOf(size[1]) );
			
			setAcrobat6_layer_mode( config.getBoolean("pdf.acrobat6_layer_mode") );
			
			// Layer values use Float.valueOf, so fractions such as "0.5,1.25" are accepted here,
			// unlike the integer-parsed keys above.
			posVal = config.get("pdf.layer_n1_pos");
			pos = posVal.split(",");
			setLayerN1_posX( Float.valueOf(pos[0])  );
			setLayerN1_posY( Float.valueOf(pos[1]) );
			
			sizeVal = config.get("pdf.layer_n1_scale");
			size = sizeVal.split(",");
			setLayerN1_scaleWidth( Float.valueOf(size[0]) );
			setLayerN1_scaleHeight( Float.valueOf(size[1]) );

			posVal = config.get("pdf.layer_n3_pos");
			pos = posVal.split(",");
			setLayerN3_posX( Float.valueOf(pos[0])  );
			setLayerN3_posY( Float.valueOf(pos[1]) );
			
			sizeVal = config.get("pdf.layer_n3_scale");
			size = sizeVal.split(",");
			setLayerN3_scaleWidth( Float.valueOf(size[0]) );
			setLayerN3_scaleHeight( Float.valueOf(size[1]) );			
		}
		
		public boolean isVisualSignature() {
			return isVisualSignature;
		}
		public void setVisualSignature(boolean isVisualSignature) {
			this.isVisualSignature = isVisualSignature;
		}
		public int getBox_posX() {
			return box_posX;
		}
		public void setBox_posX(int box_posX) {
			this.box_posX = box_posX;
		}
		public int getBox_posY() {
			return box_posY;
		}
		public void setBox_posY(int box_posY) {
			this.box_posY = box_posY;
		}
		public int getBox_width() {
			return box_width;
		}
		public void setBox_width(int box_width) {
			this.box_width = box_width;
		}
		public int getBox_height() {
			return box_height;
		}
		public void setBox_height(int box_height) {
			this.box_height = box_height;
		}
		public String getBgimgFile() {
			return bgimgFile;
		}
		public void setBgimgFile(String bgimgFile) {
			this.bgimgFile = bgimgFile;
		}
		public int getBgimg_posX() {
			return bgimg_posX;
		}
		public void setBgimg_posX(int bgimg_posX) {
			this.bgimg_posX = bgimg_posX;
		}
		public int getBgimg_posY() {
			return bgimg_posY;
		}
		public void setBgimg_posY(int bgimg_posY) {
			this.bgimg_posY = bgimg_posY;
		}
		public float getBgimage_scaleWidth() {
			return bgimage_scaleWidth;
		}
		public void setBgimage_scaleWidth(float bgimage_scaleWidth) {
			this.bgimage_scaleWidth = bgimage_scaleWidth;
		}
		public float getBgimage_scaleHeight() {
			return bgimage_scaleHeight;
		}
		public void setBgimage_scaleHeight(float bgimage_scaleHeight) {
			this.bgimage_scaleHeight = bgimage_scaleHeight;
		}
		public int getTxt_posX() {
			return txt_posX;
		}
		public void setTxt_posX(int txt_posX) {
			this.txt_posX = txt_posX;
		}
		public int getTxt_posY() {
			return txt_posY;
		}
		public void setTxt_posY(int txt_posY) {
			this.txt_posY = txt_posY;
		}
		public String getTxt_FontType() {
			return txt_fontType;
		}
		public void setTxt_FontType(String txt_fontType) {
			this.txt_fontType = txt_fontType;
		}
		public float getTxt_fontSize() {
			return txt_fontSize;
		}
		public void setTxt_fontSize(float txt_fontSize) {
			this.txt_fontSize = txt_fontSize;
		}
		public String getSignimgFilePath() {
			return signimgFilePath;
		}
		public void setSignimgFilePath(String signimgFilePath) {
			this.signimgFilePath = signimgFilePath;
		}
		public int getSignimg_posX() {
			return signimg_posX;
		}
		public void setSignimg_posX(int signimg_posX) {
			this.signimg_posX = signimg_posX;
		}
		public int getSignimg_posY() {
			return signimg_posY;
		}
		public void setSignimg_posY(int signimg_posY) {
			this.signimg_posY = signimg_posY;
		}
		public int getSignimg_scaleWidth() {
			return signimg_scaleWidth;
		}
		public void setSignimg_scaleWidth(int signimg_scaleWidth) {
			this.signimg_scaleWidth = signimg_scaleWidth;
		}
		public int getSignimg_scaleHeight() {
			return signimg_scaleHeight;
		}
		public void setSignimg_scaleHeight(int signimg_scaleHeight) {
			this.signimg_scaleHeight = signimg_scaleHeight;
		}
		public boolean isAcrobat6_layer_mode() {
			return isAcrobat6_layer_mode;
		}
		public void setAcrobat6_layer_mode(boolean isAcrobat6_layer_mode) {
			this.isAcrobat6_layer_mode = isAcrobat6_layer_mode;
		}
		public float getLayerN1_posX() {
			return layerN1_posX;
		}
		public void setLayerN1_posX(float layerN1_posX) {
			this.layerN1_posX = layerN1_posX;
		}
		public float getLayerN1_posY() {
			return layerN1_posY;
		}
		public void setLayerN1_posY(float layerN1_posY) {
			this.layerN1_posY = layerN1_posY;
		}
		public float getLayerN1_scaleWidth() {
			return layerN1_scaleWidth;
		}
		public void setLayerN1_scaleWidth(float layerN1_scaleWidth) {
			this.layerN1_scaleWidth = layerN1_scaleWidth;
		}
		public float getLayerN1_scaleHeight() {
			return layerN1_scaleHeight;
		}
		public void setLayerN1_scaleHeight(float layerN1_scaleHeight) {
			this.layerN1_scaleHeight = layerN1_scaleHeight;
		}
		public float getLayerN3_posX() {
			return layerN3_posX;
		}
		public void setLayerN3_posX(float layerN3_posX) {
			this.layerN3_posX = layerN3_posX;
		}
		public float getLayerN3_posY() {
			return layerN3_posY;
		}
		public void setLayerN3_posY(float layerN3_posY) {
			this.layerN3_posY = layerN3_posY;
		}
		public float getLayerN3_scaleWidth() {
			return layerN3_scaleWidth;
		}
		public void setLayerN3_scaleWidth(float layerN3_scaleWidth) {
			this.layerN3_scaleWidth = layerN3_scaleWidth;
		}
		public float getLayerN3_scaleHeight() {
			return layerN3_scaleHeight;
		}
		public void setLayerN3_scaleHeight(float layerN3_scaleHeight) {
			this.layerN3_scaleHeight = layerN3_scaleHeight;
		}
		public boolean isVisibleBGImage() {
			return isVisibleBGImage;
		}
		public void setVisibleBGImage(boolean isVisibleBGImage) {
			this.isVisibleBGImage = isVisibleBGImage;
		}
	}

	public class GWTransportParameter implements Serializable {
		private static final long serialVersionUID = 1L;

		private GWTransport.Type transportType = GWTransport.Type.GW_TCP;
		private String host = "127.0.0.1";
		private int port = 9090;
		private int connectTimeout = 10000;
		private int readTimeout = 15000;
		
		public GWTransportParameter() {
			
		}
		
		/**
		 * Reads five keys in order, and the type code is mapped through
		 * GWTransport.Type.fromValue. The port comes from the key spelled "trasnport.port", so the
		 * properties file must use that exact spelling for the port to be found.
		 */
		public GWTransportParameter(final PropertiesConfig config) {
			int typeVal = config.getInt("transport.type");
			setTransportType( GWTransport.Type.fromValue(typeVal) );
			setHost( config.get("transport.ip") );
			setPort( config.getInt("trasnport.port") );
			setConnectTimeout( config.getInt("transport.connectTimeout") );
			setReadTimeout( config.getInt("transport.readTimeout") );
		}
		
		public GWTransport.Type getTransportType() {
			return transportType;
		}

		public void setTransportType(GWTransport.Type transportType) {
			this.transportType = transportType;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getConnectTimeout() {
			return connectTimeout;
		}

		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}

		public int getReadTimeout() {
			return readTimeout;
		}

		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}		
	}
	
	/**
	 * Keeps the field defaults. gwTransportParm, sigImage and pkcs7VisSigParm stay null, so any
	 * caller that reads them must set them first.
	 */
	public PdfSignerParameter() {		
	}
	
	/**
	 * Fills every field from config. The nested holders are built from the same config with this
	 * object as their enclosing instance. An exception from any key, such as an unknown dictionary
	 * type code, aborts construction partway.
	 */
	public PdfSignerParameter(final PropertiesConfig config) {
		nonceByteLen = config.getInt("nonceByteLen");
		policyOid = config.get("policy");
		
		gwTransportParm = new GWTransportParameter(config);
		
		hashAlgo = config.get("pdf.imprint_hashAlgo");
		pkcs7_hashAlgo = config.get("pdf.pkcs7_hashAlg");
		
		// The integer code must match one of the three SigDicContType codes, 1 to 3, or fromValue
		// throws.
		int sigContType = config.getInt("pdf.signature_dic_type");
		sigDicContType = SigDicContType.fromValue( sigContType );
		
		sigdicFilter = config.get("pdf.signature_verify_filter");
			
		// The image position is split here but used only later, when sigImage is created. Reading
		// the certificate and CRL settings in between does not touch pos. For example, "30,30"
		// with a size of "60,60" reproduces the SignatureImage defaults.
		String posVal = config.get("pdf.signature_image_pos");
		String[] pos = posVal.split(",");
	
		signCert = config.get("pdf.signCert");
		signKey = config.get("pdf.signKey");
		keypassword = config.get("pdf.keypassword");
		
		trustRootCACertStoreFile = config.get("trustRootCACertStoreFile");
		trustRootCACertStorePwd = config.get("trustRootCACertStorePwd");
		
		parentCertStoreFile = config.get("parentCertStoreFile");
		parentCertStorePwd = config.get("parentCertStorePwd");
		
		checkCRL = config.getBoolean("checkCRL");
		useCRLlocalCache = config.getBoolean("useCRLlocalCache");
		
		// A fresh SignatureImage starts at its defaults and then has all four numbers overwritten
		// from the two pairs.
		sigImage = new SignatureImage();
		sigImage.setSigImagePosX( Integer.valueOf(pos[0]) );
		sigImage.setSigImagePosY( Integer.valueOf(pos[1]) );
		
		String sizeVal = config.get("pdf.signature_image_size");
		String[] size = sizeVal.split(",");

		sigImage.setSigImageWidth( Integer.valueOf(size[0]) );
		sigImage.setSigImageHeight( Integer.valueOf(size[1]) );		
		
		name = config.get("pdf.name");
		reason = config.get("pdf.reason");
		location = config.get("pdf.location");
		
		addDocMDP = config.getBoolean("pdf.addDocMDP");
		certificationLevel = config.getInt("pdf.certificationLevel");
		
		// Built last, so the visual layout keys are only read once every earlier key has been
		// parsed successfully.
		pkcs7VisSigParm = new PKCS7VisualSignatureParameter(config);
	}
	
	public String getPolicyOid() {
		return policyOid;
	}
	public void setPolicyOid(String policyOid) {
		this.policyOid = policyOid;
	}
	public SigDicContType getSigDicContType() {
		return sigDicContType;
	}
	public void setSigDicContType(SigDicContType sigDicContType) {
		this.sigDicContType = sigDicContType;
	}
	public String getHashAlgo() {
		return hashAlgo;
	}
	public void setHashAlgo(String hashAlgo) {
		this.hashAlgo = hashAlgo;
	}
	public String getSignCert() {
		return signCert;
	}
	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}
	public String getSignKey() {
		return signKey;
	}
	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}
	public String getKeypassword() {
		return keypassword;
	}
	public void setKeypassword(String keypassword) {
		this.keypassword = keypassword;
	}
	public String getTrustRootCACertStoreFile() {
		return trustRootCACertStoreFile;
	}
	public void setTrustRootCACertStoreFile(String trustRootCACertStoreFile) {
		this.trustRootCACertStoreFile = trustRootCACertStoreFile;
	}
	public String getTrustRootCACertStorePwd() {
		return trustRootCACertStorePwd;
	}
	public void setTrustRootCACertStorePwd(String trustRootCACertStorePwd) {
		this.trustRootCACertStorePwd = trustRootCACertStorePwd;
	}
	public String getParentCertStoreFile() {
		return parentCertStoreFile;
	}
	public void setParentCertStoreFile(String parentCertStoreFile) {
		this.parentCertStoreFile = parentCertStoreFile;
	}
	public String getParentCertStorePwd() {
		return parentCertStorePwd;
	}

	public void setParentCertStorePwd(String parentCertStorePwd) {
		this.parentCertStorePwd = parentCertStorePwd;
	}

	public boolean isCheckCRL() {
		return checkCRL;
	}

	public void setCheckCRL(boolean checkCRL) {
		this.checkCRL = checkCRL;
	}

	public boolean isUseCRLlocalCache() {
		return useCRLlocalCache;
	}

	public void setUseCRLlocalCache(boolean useCRLlocalCache) {
		this.useCRLlocalCache = useCRLlocalCache;
	}
	public String getSigdicFilter() {
		return sigdicFilter;
	}

	public void setSigdicFilter(String sigdicFilter) {
		this.sigdicFilter = sigdicFilter;
	}
	/**
	 * Returns null after the no-arg constructor until setSigImage is called.
	 */
	public SignatureImage getSigImage() {
		return sigImage;
	}
	
	/**
	 * Stores the given reference, so later changes made through that SignatureImage are seen here
	 * too.
	 */
	public void setSigImage(SignatureImage sigImage) {
		this.sigImage = sigImage;
	}
	/**
	 * Returns null after the no-arg constructor until setGwTransportParm is called.
	 */
	public GWTransportParameter getGwTransportParm() {
		return gwTransportParm;
	}

	public void setGwTransportParm(GWTransportParameter gwTransportParm) {
		this.gwTransportParm = gwTransportParm;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	public int getCertificationLevel() {
		return certificationLevel;
	}

	public void setCertificationLevel(int certificationLevel) {
		this.certificationLevel = certificationLevel;
	}

	/**
	 * The matching setter is named setPkcs7VisSigParameter rather than following this getter's
	 * name.
	 */
	public PKCS7VisualSignatureParameter getPkcs7VisSigParm() {
		return pkcs7VisSigParm;
	}

	public void setPkcs7VisSigParameter(PKCS7VisualSignatureParameter pkcs7VisSigParm) {
		this.pkcs7VisSigParm = pkcs7VisSigParm;
	}

	public String getPkcs7_hashAlgo() {
		return pkcs7_hashAlgo;
	}

	public void setPkcs7_hashAlgo(String pkcs7_hashAlgo) {
		this.pkcs7_hashAlgo = pkcs7_hashAlgo;
	}

	/**
	 * Nonce length in bytes: 16 by default, or whatever "nonceByteLen" holds. Zero or negative
	 * values are not rejected here.
	 */
	public int getNonceByteLen() {
		return nonceByteLen;
	}

	public void setNonceByteLen(int nonceByteLen) {
		this.nonceByteLen = nonceByteLen;
	}

	/**
	 * addDocMDP and certificationLevel are stored independently; nothing in this class ties one to
	 * the other.
	 */
	public boolean isAddDocMDP() {
		return addDocMDP;
	}

	public void setAddDocMDP(boolean addDocMDP) {
		this.addDocMDP = addDocMDP;
	}	
	
}
