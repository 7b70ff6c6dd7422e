/*
 * Holds the layout settings for a visible PDF signature. These are the page size and boxes read
 * from one page, the signature position and size, and two optional images with their positions and
 * scales. They also cover the signature text with its font and the affine transforms for the N1
 * and N3 layers. The constructors read the page once; after that each setter stores a value and
 * returns this so calls can be chained, and the getters hand the values to the drawing code.
 * Images are read eagerly with ImageIO when a path or stream is set, so an unreadable file fails
 * at that call.
 */
package com.selberia.tsa.pdfsign;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

// 각 항목별 설정값을 가지고 있는 클래스
public class PDCustomVisibleSignDesigner
{
    /**
     * Boxed so that null means not yet set: zoom skips scaling until both are given, and getWidth
     * or getHeight on a null value throws NullPointerException when unboxing.
     */
    private Float width, height;
    private float xAxis, yAxis;                         // 전체 이미지 기준 좌표
    /**
     * Six entries in PDF matrix order a b c d e f: indexes 0 and 3 scale x and y, 1 and 2 shear,
     * and 4 and 5 translate. The default is the identity, so an untouched layer is drawn unmoved
     * at full size.
     */
    private float[] layerN1AffineTransformParam = { 1, 0, 0, 1, 0, 0 };                 // affine변환(좌표, 확대,축소 설정용)
    private float[] layerN3AffineTransformParam = { 1, 0, 0, 1, 0, 0 };
    private float pageHeight;
    private float pageWidth;

    private String signatureFieldName = "sig";
    /**
     * Stored as bytes, so each entry is limited to -128..127; the default is 0, 0, 100, 50.
     */
    private byte[] formatterRectangleParams = { 0, 0, 100, 50 };
    private byte[] affineTransformParams = { 1, 0, 0, 1, 0, 0 };
    
    boolean isPKCS7VisualSignature = false;             // PKCS7값 형식으로 가시서명인지 여부

    private boolean visibleBGImage;

    // 이하 인증서 이미지삽입 경우 설정값
    private BufferedImage bgImage;                      // 서명 이미지 
    private String bgImgFilePath;
    private float bgimg_xAxis;                          // 서명 이미지 x좌표
    private float bgimg_yAxis;                          // 서명 이미지 y좌표
    private float bgimg_scaleWidth;                     // 서명 이미지 가로너비 비율
    private float bgimg_scaleHeight;                    // 서명 이미지 세로너비 비율

    	// 서명 텍스트 관련
    private String signatureText;
    private float sigTxt_xAxis;                         // 서명 글(주체정보)의 x좌표
    private float sigTxt_yAxis;                         // 서명 글(주체정보)의 y좌표
    private String sigTxt_fontType;                     // 폰트 설정
    private float sigTxt_fontSize;                      // 폰트 크기

        // 서명 상단에 추가되는 이미지
    private BufferedImage signImage;                    // 서명 상단에 나오는 이미지
    private String signImgFilePath;
    private float signimg_xAxis;                        // 서명 상단에 나오는 이미지 x좌표
    private float signimg_yAxis;                        // 서명 상단에 나오는 이미지 y좌표
    private float signimg_scaleWidth;
    private float signimg_scaleHeight;

    /**
     * Both are taken from the page chosen in the constructor; pageWidth and pageHeight come from
     * the media box, not the crop box.
     */
    private PDRectangle mediaBox;
    private PDRectangle cropBox;

    boolean acrobat6_layer_mode = false;

    public PDCustomVisibleSignDesigner(String documentFilename, int page) throws IOException
    {
        calculatePageSizeFromFile(documentFilename, page);
    }
    public PDCustomVisibleSignDesigner(InputStream documentStream, int page) throws IOException
    {
        calculatePageSizeFromStream(documentStream, page);
    }
    /**
     * Reads the page straight from an open document and leaves it open for the caller; the other
     * two constructors load and close their own document.
     */
    public PDCustomVisibleSignDesigner(PDDocument doc, int page)
    {
        calculatePageSize(doc, page);
    }
	/*---------------------------------------------------------------*
	| 서명 상단에 넣는 배경 이미지. 파일경로 또는 인풋스트림으로 넣음
	*---------------------------------------------------------------*/
    public PDCustomVisibleSignDesigner setBackgroundImage(String filePath) throws IOException
    {
    		// A null or empty path leaves the image and the recorded path unchanged; the path is
    		// recorded only after the image was read without an exception.
    		if ( filePath!=null && !filePath.isEmpty()) {
        	InputStream in = null;
        	try {
        	    in = new BufferedInputStream(new FileInputStream(filePath));
        	    readBackgroundImageStream(in);
        	} finally {
        	    // Closing in finally frees the file handle even when ImageIO fails; closeQuietly
        	    // also accepts the null left when opening the file failed.
        	    IOUtils.closeQuietly(in);
        	}
        	bgImgFilePath = filePath;
    		}
        return this;
    }
    public String getBackgroundImageFilePath() {
    	return bgImgFilePath;
    }
    /**
     * Unlike the path variant, this neither closes the caller's stream nor updates bgImgFilePath,
     * so a previously set path is still reported.
     */
    public PDCustomVisibleSignDesigner setBackgroundImage(InputStream imagestream) throws IOException
    {
        readBackgroundImageStream(imagestream);
        return this;
    }
    
    private void calculatePageSizeFromFile(String documentFilename, int page) throws IOException
    {
        // The document is closed even when calculatePageSize throws, for example on page 0.
        PDDocument doc = PDDocument.load(new File(documentFilename));
        try {
            calculatePageSize(doc, page);
        } finally {
            doc.close();
        }
    }
    private void calculatePageSizeFromStream(InputStream documentStream, int page) throws IOException 	{
        PDDocument doc = PDDocument.load(documentStream);
        try {
            calculatePageSize(doc, page);
        } finally {
            doc.close();
        }
    }
    /**
     * page is one-based: page 1 reads index 0, and page 0 or less is rejected before the document
     * is touched.
     */
    private void calculatePageSize(PDDocument doc, int page) {
        if (page < 1)
        	throw new IllegalArgumentException("First page of pdf is 1, not " + page);
        // Despite the variable name, this is the requested page and not always the first.
        PDPage firstPage = doc.getPage(page - 1);
        PDRectangle pageSize = firstPage.getMediaBox();

        pageHeight(pageSize.getHeight());
        pageWidth = pageSize.getWidth();
        this.cropBox = firstPage.getCropBox();
        this.mediaBox = firstPage.getMediaBox();
    }

    /**
     * percent is added to the current size. With height 50 and percent 20 the new height is 50 +
     * 50*20/100 = 60, and percent -50 halves it. Repeated calls compound: 50 becomes 60, then 72.
     */
    public PDCustomVisibleSignDesigner zoom(float percent)
    {
        if (height != null && width != null)
        {
            this.height = height + ((height * percent) / 100);
            this.width = width + ((width * percent) / 100);
        }
        return this;
    }
    /**
     * Shorthand for xAxis(x) and yAxis(y); no check against the page size is made.
     */
    public PDCustomVisibleSignDesigner coordinates(float x, float y)
    {
        xAxis(x);
        yAxis(y);
        return this;
    }

    public float getxAxis() {
        return xAxis;
    }
    public PDCustomVisibleSignDesigner xAxis(float xAxis) {
        this.xAxis = xAxis;
        return this;
    }
    public float getyAxis() {
        return yAxis;
    }
    public PDCustomVisibleSignDesigner yAxis(float yAxis) {
        this.yAxis = yAxis;
        return this;
    }

    public float getWidth() {
        return width;
    }
    public PDCustomVisibleSignDesigner width(float width) {
        this.width = width;
        return this;
    }
    public float getHeight() {
        return height;
    }
    public PDCustomVisibleSignDesigner height(float height) {
        this.height = height;
        return this;
    }

    /**
     * Returns the page height read in the constructor, not the signature height.
     */
    protected float getTemplateHeight() {
        return this.getPageHeight();
    }

    private PDCustomVisibleSignDesigner pageHeight(float templateHeight)
    {
        this.pageHeight = templateHeight;
        return this;
    }
    public String getSignatureFieldName() {
        return signatureFieldName;
    }
    public PDCustomVisibleSignDesigner signatureFieldName(String signatureFieldName)
    {
        this.signatureFieldName = signatureFieldName;
        return this;
    }


    /*---------------------------------------------------------------*
	| 배경 이미지
	*---------------------------------------------------------------*/
    public BufferedImage getBackgroundImage()
    {
        return bgImage;
    }

    private void readBackgroundImageStream(InputStream imagestream) throws IOException
    {
        // setUseCache(false) is a JVM-wide ImageIO setting that keeps stream reads in memory
        // instead of temporary files. It stays in effect for all later ImageIO use.
        ImageIO.setUseCache(false);
        // ImageIO.read returns null when no registered reader recognises the format, so bgImage
        // can become null without an exception.
        setBackgroundImage(ImageIO.read(imagestream));
    }
    private void setBackgroundImage(BufferedImage backgroundImage)
    {
        this.bgImage = backgroundImage;
    }
	/*---------------------------------------------------------------*
	| pdf서명 구성할때 사용하는 설정값 byte배열임
	*---------------------------------------------------------------*/
    public byte[] getAffineTransformParams()
    {
        // The array itself is returned, so changes the caller makes to it alter this designer's
        // settings.
        return affineTransformParams;
    }
    public PDCustomVisibleSignDesigner affineTransformParams(byte[] affineTransformParams)
    {
        this.affineTransformParams = affineTransformParams;
        return this;
    }
    public byte[] getFormatterRectangleParams()
    {
        return formatterRectangleParams;
    }
    public PDCustomVisibleSignDesigner formatterRectangleParams(byte[] formatterRectangleParams)
    {
        this.formatterRectangleParams = formatterRectangleParams;
        return this;
    }

    public float getPageWidth() {
        return pageWidth;
    }
    /**
     * Page width can be overridden here, but page height comes only from the constructor because
     * pageHeight(float) is private.
     */
    public PDCustomVisibleSignDesigner pageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }
    public float getPageHeight() {
        return pageHeight;
    }
    public String getSignatureText() {
        return signatureText;
    }
    public PDCustomVisibleSignDesigner signatureText(String signatureText) {
        this.signatureText = signatureText;
        return this;
    }

    public float getBgimg_xAxis() {
        return bgimg_xAxis;
    }
    public PDCustomVisibleSignDesigner bgimg_xAxis(float bg_xAxis) {
        this.bgimg_xAxis = bg_xAxis;
        return this;
    }
    public float getBgimg_yAxis() {
        return bgimg_yAxis;
    }
    public PDCustomVisibleSignDesigner bgimg_yAxis(float bg_yAxis) {
        this.bgimg_yAxis = bg_yAxis;
        return this;
    }

    public float getBgimg_scaleWidth() { return bgimg_scaleWidth; }
    public PDCustomVisibleSignDesigner bgimg_scaleWidth(float bgimg_scaleWidth) {
        this.bgimg_scaleWidth = bgimg_scaleWidth;
        return this;
    }
    public float getBgimg_scaleHeight() {
        return bgimg_scaleHeight;
    }
    public PDCustomVisibleSignDesigner bgimg_scaleHeight(float bgimg_scaleHeight) {
        this.bgimg_scaleHeight = bgimg_scaleHeight;
        return this;
    }

    // 서명 텍스트의 좌표 및 폰트
    public float getSigTxt_xAxis() {
        return sigTxt_xAxis;
    }
    public PDCustomVisibleSignDesigner sigTxt_xAxis(float sigTxt_xAxis) {
        this.sigTxt_xAxis = sigTxt_xAxis;
        return this;
    }
    public float getSigTxt_yAxis() {
        return sigTxt_yAxis;
    }
    public PDCustomVisibleSignDesigner sigTxt_yAxis(float sigTxt_yAxis) {
        this.sigTxt_yAxis = sigTxt_yAxis;
        return this;
    }
    public String getSigTxt_fontType() {
        return sigTxt_fontType;
    }
    public PDCustomVisibleSignDesigner sigTxt_fontType(String sigTxt_fontType) {
        this.sigTxt_fontType = sigTxt_fontType;
        return this;
    }
    public float getSigTxt_fontSize() {
        return sigTxt_fontSize;
    }
    public PDCustomVisibleSignDesigner sigTxt_fontSize(float sigTxt_fontSize) {
        this.sigTxt_fontSize = sigTxt_fontSize;
        return this;
    }

    // 서명 상단에 나오는 이미지
    public BufferedImage getSignImage()
    {
        return signImage;
    }

    private void setSignImage(BufferedImage backgroundImage)
    {
        this.signImage = backgroundImage;
    }
    /**
     * Same handling as readBackgroundImageStream, including the null result for an unknown format,
     * but the image goes to signImage.
     */
    private void readSignImageStream(InputStream imagestream) throws IOException
    {
        ImageIO.setUseCache(false);
        setSignImage(ImageIO.read(imagestream));
    }
    public PDCustomVisibleSignDesigner setSignImage(String filePath) throws IOException
    {
    		// Follows the rules of setBackgroundImage(String): a null or empty path does nothing,
    		// and signImgFilePath changes only after a successful read.
    		if ( filePath!=null && !filePath.isEmpty()) {
	    		InputStream in = null;
	        try {
	            in = new BufferedInputStream(new FileInputStream(filePath));
	            readSignImageStream(in);
	        } finally {
	            IOUtils.closeQuietly(in);
	        }
	    		signImgFilePath = filePath;
    		}
        return this;
    }
    
    public String getSignImgFilePath() {
  	return signImgFilePath;
}

    public float getSignimg_xAxis() {
        return signimg_xAxis;
    }
    public PDCustomVisibleSignDesigner signimg_xAxis(float signimg_xAxis) {
        this.signimg_xAxis = signimg_xAxis;
        return this;
    }

    public float getSignimg_yAxis() {
        return signimg_yAxis;
    }
    public PDCustomVisibleSignDesigner signimg_yAxis(float signimg_yAxis) {
        this.signimg_yAxis = signimg_yAxis;
        return this;
    }

    public float getSignimg_scaleWidth() { return signimg_scaleWidth; }
    public PDCustomVisibleSignDesigner signimg_scaleWidth(float signimg_scaleWidth) {
        this.signimg_scaleWidth = signimg_scaleWidth;
        return this;
    }

    public float getSignimg_scaleHeight() {
        return signimg_scaleHeight;
    }
    public PDCustomVisibleSignDesigner signimg_scaleHeight(float signimg_scaleHeight) {
        this.signimg_scaleHeight = signimg_scaleHeight;
        return this;
    }

    public boolean isAcrobat6_layer_mode() {
        return acrobat6_layer_mode;
    }
    public PDCustomVisibleSignDesigner acrobat6_layer_mode(boolean acrobat6_layer_mode) {
        this.acrobat6_layer_mode = acrobat6_layer_mode;
        return this;
    }

    /*---------------------------------------------------------------*
	| N1 레이어의 x,y좌표
	*---------------------------------------------------------------*/
    public PDCustomVisibleSignDesigner layerN1Pos(float x, float y) {
        // Only the translation entries change, so a scale set by layerN1Scale is kept whatever
        // order the two calls come in.
        layerN1AffineTransformParam[4] = x;                             // x좌표 설정
        layerN1AffineTransformParam[5] = y;                             // y좌표 설정
        
        return this;
    }

    /*---------------------------------------------------------------*
	| N3 레이어의 x,y좌표
	*---------------------------------------------------------------*/
    public PDCustomVisibleSignDesigner layerN3Pos(float x, float y) {
        // Same as layerN1Pos but for the N3 matrix; the two layers keep separate arrays.
        layerN3AffineTransformParam[4] = x;                             // x좌표 설정
        layerN3AffineTransformParam[5] = y;                             // y좌표 설정
        
        return this;
    }

    /*---------------------------------------------------------------*
	| N1 레이어의 x,y축 사이즈
	*---------------------------------------------------------------*/
    public PDCustomVisibleSignDesigner layerN1Scale(float x, float y) {
        // Writes the diagonal entries 0 and 3; with the shear entries left at 0 this is a pure
        // scale, so 0.5, 0.5 draws the layer at half size.
        layerN1AffineTransformParam[0] = x;                             // x축 사이즈
        layerN1AffineTransformParam[3] = y;                             // y축 사이즈
        
        return this;
    }

    /*---------------------------------------------------------------*
	| N3 레이어의 x,y축 사이즈
	*---------------------------------------------------------------*/
    public PDCustomVisibleSignDesigner layerN3Scale(float x, float y) {
        // Same as layerN1Scale but for the N3 matrix; the translation set by layerN3Pos is kept.
        layerN3AffineTransformParam[0] = x;                             // x축 사이즈
        layerN3AffineTransformParam[3] = y;                             // y축 사이즈
        
        return this;
    }

    /*---------------------------------------------------------------*
	| affine변환을 위한 좌표, 축소 값 배열구성임.
	*---------------------------------------------------------------*/
    public float[] getLayerN1AffineTransformParam()
    {
        // Returns the live array, so callers see later layerN1Pos and layerN1Scale changes, and
        // their own writes change this designer.
        return layerN1AffineTransformParam;
    }
    public float[] getLayerN3AffineTransformParam()
    {
        return layerN3AffineTransformParam;
    }

    /*---------------------------------------------------------------*
	| PKCS7 type으로 가시서명이 만들어져야 하는지 여부
	*---------------------------------------------------------------*/
    public boolean getIsPKCS7VisualSignature()
    {
        return isPKCS7VisualSignature;
    }
    /**
     * Within this class, only this setter changes the package-private flag, which starts false.
     */
    public PDCustomVisibleSignDesigner pKCS7VisualSignature(boolean isPKCS7VisualSignature)
    {
        this.isPKCS7VisualSignature = isPKCS7VisualSignature;

        return this;
    }

    public PDRectangle getMediaBox() {
        return mediaBox;
    }

    public PDRectangle getCropBox() {
        return cropBox;
    }

    public boolean isVisibleBGImage() {
        return visibleBGImage;
    }

    /**
     * Stores only the flag; bgImage is loaded separately by setBackgroundImage, so either can be
     * set without the other.
     */
    public PDCustomVisibleSignDesigner setVisibleBGImage(boolean visibleBGImage) {
        this.visibleBGImage = visibleBGImage;
        return this;
    }
	
}
