/*
 * Builds the appearance of a visible signature as a standalone PDF and returns it as an in-memory
 * stream. buildPDF drives a PDFCustomTemplateBuilder through a fixed sequence of steps, reading
 * each product back from the builder's shared PDFTemplateStructure before passing it to the next
 * step. It then fills the inner form with named layer XObjects: a background image or blank, blank
 * spacer layers, a text layer, and optionally a signature image. The PKCS7 flag and the Acrobat 6
 * layer mode decide which layers exist. createObject builds each layer and createTextObject turns
 * lines of text into one. Finally the result is serialized with COSWriter and both documents are
 * closed.
 */
package com.selberia.tsa.pdfsign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDFTemplateCreator;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDFTemplateStructure;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFCustomTemplateCreator {
    /**
     * Log instance.
     */
    private static final Logger logger = LoggerFactory.getLogger(PDFTemplateCreator.class);

    /**
     * Used by every step. buildPDF and createObject cast it to PDCustomVisibleSigBuilder for three
     * calls, so a builder of any other class makes those calls throw ClassCastException.
     */
    private final PDFCustomTemplateBuilder pdfBuilder;
    /**
     * Maps the fourteen standard Type 1 font names to PDFBox font objects; filled once in the
     * constructor and afterwards only read, by pdfFontFromString.
     */
    private Map<String, PDType1Font> fontTypeMap;

    /**
     * default constructor.
     *
     * @param templateBuilder builder used to build the template.
     */
    public PDFCustomTemplateCreator(PDFCustomTemplateBuilder templateBuilder)
    {
        this.pdfBuilder = templateBuilder;
        this.buildFontTypeMap();
    }

    private void buildFontTypeMap()
    {
        // Keys are exact, case-sensitive names, so a name such as "helvetica" misses and takes the
        // Helvetica fallback in pdfFontFromString.
        this.fontTypeMap = new HashMap<>();
        this.fontTypeMap.put("Times-Roman", PDType1Font.TIMES_ROMAN);
        this.fontTypeMap.put("Times-Bold", PDType1Font.TIMES_BOLD);
        this.fontTypeMap.put("Times-Italic", PDType1Font.TIMES_ITALIC);
        this.fontTypeMap.put("Times-BoldItalic", PDType1Font.TIMES_BOLD_ITALIC);
        this.fontTypeMap.put("Helvetica", PDType1Font.HELVETICA);
        this.fontTypeMap.put("Helvetica-Bold", PDType1Font.HELVETICA_BOLD);
        this.fontTypeMap.put("Helvetica-Oblique", PDType1Font.HELVETICA_OBLIQUE);
        this.fontTypeMap.put("Helvetica-BoldOblique", PDType1Font.HELVETICA_BOLD_OBLIQUE);
        this.fontTypeMap.put("Courier", PDType1Font.COURIER);
        this.fontTypeMap.put("Courier-Bold", PDType1Font.COURIER_BOLD);
        this.fontTypeMap.put("Courier-Oblique", PDType1Font.COURIER_OBLIQUE);
        this.fontTypeMap.put("Courier-BoldOblique", PDType1Font.COURIER_BOLD_OBLIQUE);
        this.fontTypeMap.put("Symbol", PDType1Font.SYMBOL);
        this.fontTypeMap.put("ZapfDingbats", PDType1Font.ZAPF_DINGBATS);
    }

    /**
     * returns the pdf structure.
     *
     * @return pdf structure object
     */
    public PDFTemplateStructure getPdfStructure()
    {
        return this.pdfBuilder.getStructure();
    }

    /**
     * An unknown name, or null (HashMap.get finds no null key here), logs a warning and yields
     * Helvetica, so a bad font setting never stops the build.
     */
    private PDType1Font pdfFontFromString(String fontType) {
        final PDType1Font ret = this.fontTypeMap.get(fontType);
        if (ret == null) {
            logger.warn(String.format("fontType (%s) invalid or not supported", fontType));
            return PDType1Font.HELVETICA;
        }

        return ret;
    }

    /**
     * method to build the pdf with all the components.
     *
     * @param designer Visual Signature Designer instance.
     * @return pdf as inputstream.
     * @throws IOException while reading the given file.
     */
    public InputStream buildPDF(PDCustomVisibleSignDesigner designer)
        throws IOException
    {
        logger.info("pdf building has been started");
        // Held for the whole method; each builder call below is followed by a getter on it, and
        // the calls must stay in this order because later steps take the page, template, AcroForm
        // and field made by earlier ones.
        final PDFTemplateStructure pdfStructure = this.pdfBuilder.getStructure();

        // Comes first because injectProcSetArray and every createObject call later take the
        // ProcSet array from the structure.
        this.pdfBuilder.createProcSetArray();
        this.pdfBuilder.createPage(designer);
        final PDPage page = pdfStructure.getPage();

        this.pdfBuilder.createTemplate(page);
        final PDDocument template = pdfStructure.getTemplate();

        this.pdfBuilder.createAcroForm(template);
        final PDAcroForm acroForm = pdfStructure.getAcroForm();

        this.pdfBuilder.createSignatureField(acroForm);
        final PDSignatureField pdSignatureField = pdfStructure.getSignatureField();

        this.pdfBuilder.createSignature(pdSignatureField, page, designer.getSignatureFieldName());

        this.pdfBuilder.createAcroFormDictionary(acroForm, pdSignatureField);

        // The transform set up here is reused for every layer, as createObject passes
        // pdfStructure.getAffineTransform() to each addXObjectLayer call.
        this.pdfBuilder.createAffineTransform(designer.getAffineTransformParams());

        this.pdfBuilder.createSignatureRectangle(pdSignatureField, designer);

        // The cast truncates toward zero, e.g. a width of 150.7 becomes 150, so holder, inner and
        // layer boxes all get whole-point sizes.
        int boxWidth = (int)designer.getWidth();
        int boxHeight = (int)designer.getHeight();

        this.pdfBuilder.createHolderFormStream(template);
        final PDStream holderFormStream = pdfStructure.getHolderFormStream();

        this.pdfBuilder.createHolderFormResources();
        final PDResources holderFormResources = pdfStructure.getHolderFormResources();

        // Holder and inner boxes start at the origin, so the positions in the layer commands below
        // are measured from the box's lower-left corner.
        final PDRectangle holderBox = new PDRectangle(0, 0, boxWidth, boxHeight);
        this.pdfBuilder.createHolderForm(holderFormResources, holderFormStream, holderBox);

        this.pdfBuilder.createAppearanceDictionary(pdfStructure.getHolderForm(), pdSignatureField);

        this.pdfBuilder.createInnerFormStream(template);
        final PDStream innerFormStream = pdfStructure.getInnerFormStream();

        this.pdfBuilder.createInnerFormResource();
        final PDResources innerFormResource = pdfStructure.getInnerFormResources();

        final PDRectangle innerBox = new PDRectangle(0, 0, boxWidth, boxHeight);
        this.pdfBuilder.createInnerForm(innerFormResource, innerFormStream, innerBox);

        final PDFormXObject innerForm = pdfStructure.getInnerForm();

        // Registers the inner form in the holder's resources so the holder form can draw it under
        // iFName.
        this.pdfBuilder.insertInnerFormToHolderResources(innerForm, holderFormResources);

        ((PDCustomVisibleSigBuilder) this.pdfBuilder).injectProcSetArray(innerForm, page, innerFormResource,
                        holderFormResources, pdfStructure.getProcSet());

        // The layer matrices are fixed here: n1 is scaled by 1.15 and shifted, and n3 is scaled by
        // 0.54 and moved to (103, 103). As in the other branch, the command draws only the
        // XObjects created below: n2 with the background flag, n3 and n4 in Acrobat 6 layer mode.
        if (!designer.getIsPKCS7VisualSignature()) {
            final COSName iFName = pdfStructure.getInnerFormName();
            // Layers are painted in the listed order, so a later layer covers an earlier one where
            // they overlap.
            String xobjCommand = "q 1 0 0 1 0 0 cm /n0 Do Q\nq 1.15 0 0 1.15 -8.4 -25.3 cm /n1 Do Q\n"
                    + (designer.isVisibleBGImage() ? "q 1 0 0 1 0 0 cm /n2 Do Q\n" : "")
                    + (designer.isAcrobat6_layer_mode() ? "q 0.54 0 0 0.54 103 103 cm /n3 Do Q\nq 1 0 0 1 0 0 cm /n4 Do Q\n" : "");
            // Injected before the layers are created; every name drawn here must match a name
            // passed to createObject below.
            this.pdfBuilder.injectXObjAppearanceStreams(holderFormStream, innerFormStream, iFName, xobjCommand);

            // n0 b/g
            String command = null;
            final PDRectangle objectRect0 = new PDRectangle(0,0, boxWidth, boxHeight);
            PDImageXObject bgimg = null;
            final String bgImgFile = designer.getBackgroundImageFilePath();
            // With the flag off or no path, n0 gets a comment-only stream and bgimg stays null, so
            // no image is attached to the layer.
            if (designer.isVisibleBGImage() && bgImgFile != null && !bgImgFile.isEmpty()) {
                // Loads the image into the template document; a missing or unreadable file throws
                // IOException out of buildPDF.
                bgimg = PDImageXObject.createFromFile(bgImgFile, template);

                float bgImgX = designer.getBgimg_xAxis();
                float bgImgY = designer.getBgimg_yAxis();
                float bgImgScaleWidth = designer.getBgimg_scaleWidth();
                float bgImgScaleHeight = designer.getBgimg_scaleHeight();

                // An image is drawn into the unit square, so the cm matrix sizes it to box times
                // factor: a 200 by 100 box with factors 0.5 and 0.8 gives "q 100.00 0 0 80.00 x y
                // cm", a 100 by 80 image at (x, y). Locale.ROOT keeps a dot as decimal separator,
                // as content stream syntax requires.
                command = String.format(Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /img1 Do Q"
                        , boxWidth * bgImgScaleWidth
                        , boxHeight * bgImgScaleHeight
                        , bgImgX
                        , bgImgY
                );
            }
            else {
                // A content stream holding only a "%" comment is valid and paints nothing, so the
                // layer exists but stays empty.
                command = "% DSBlank\n";
            }
            this.createObject(template, innerFormResource, "n0", objectRect0, command, bgimg, null);

            // n1 for acrobat 6 layer
            this.createObject(template, innerFormResource, "n1", objectRect0, "% DSBlank\n", null, null);

            // n2 timestamp text
            if (designer.isVisibleBGImage()) {
                final PDRectangle objectRect2 = new PDRectangle(0, 0, boxWidth, boxHeight);
                // Split on whitespace, the current Seoul time gives date, time and zone as
                // separate elements, each drawn on its own line.
                final String[] sa = this.getDateString();
                createTextObject(template, innerFormResource, designer, "n2", objectRect2, sa);
            }

            if (designer.isAcrobat6_layer_mode()) {
                // n3 for acrobat 6 layer
                final PDRectangle objectRect3 = new PDRectangle(0, 0, boxWidth, boxHeight);
                this.createObject(template, innerFormResource, "n3", objectRect3, "% DSBlank\n", null, null);

                // n4 for acrobat 6 layer
                final PDRectangle objectRect4 = new PDRectangle(17, -25, 57, 57);
                // Unlike the other layers, n4 here gets a 57 by 57 box offset to (17, -25) instead
                // of the full box.
                this.createObject(template, innerFormResource, "n4", objectRect4, "% DSBlank\n", null, null);
            }
        }
        else {
            // In this branch the n1 and n3 matrices come from the designer; each array is read at
            // indices 0 to 5 only in layer mode, so it must then hold at least six values.
            final boolean isAcrobat6LayerMode = designer.isAcrobat6_layer_mode();
            final String signImgFile = designer.getSignImgFilePath();
            final COSName iFName = pdfStructure.getInnerFormName();
            float[] affineTransN1 = designer.getLayerN1AffineTransformParam();
            float[] affineTransN3 = designer.getLayerN3AffineTransformParam();

            final StringBuilder sbd = new StringBuilder();
            sbd.append("q 1 0 0 1 0 0 cm /n0 Do Q\n");
            // Floats are appended with Float.toString, which always uses a dot and does not depend
            // on the default locale.
            if (isAcrobat6LayerMode)
                sbd.append("q ").append(affineTransN1[0]).append(" ").append(affineTransN1[1])
                    .append(" ").append(affineTransN1[2]).append(" ").append(affineTransN1[3]).append(" ")
                    .append(affineTransN1[4]).append(" ").append(affineTransN1[5]).append(" cm /n1 Do Q\n");
            // n2 is drawn in every case here; with no signature text createTextObject still
            // creates it as a blank layer.
            sbd.append("q 1 0 0 1 0 0 cm /n2 Do Q\n");
            if (isAcrobat6LayerMode)
                sbd.append("q ").append(affineTransN3[0]).append(" ").append(affineTransN3[1])
                    .append(" ").append(affineTransN3[2]).append(" ").append(affineTransN3[3]).append(" ")
                    .append(affineTransN3[4]).append(" ").append(affineTransN3[5]).append(" cm /n3 Do Q\n");
            // n4 is drawn only with a signature image path, the same test that guards creating the
            // n4 layer at the end of this branch.
            if (signImgFile != null && !signImgFile.isEmpty())
                sbd.append("q 1 0 0 1 0 0 cm /n4 Do Q\n");
            final String xobjCommand2 = sbd.toString();
            this.pdfBuilder.injectXObjAppearanceStreams(holderFormStream, innerFormStream, iFName, xobjCommand2);

            // n0 b/g
            String command = null;
            PDRectangle objectRect2 = new PDRectangle(0, 0, boxWidth, boxHeight);
            PDImageXObject bgimg = null;
            final String bgImgFile = designer.getBackgroundImageFilePath();
            // Unlike the other branch, the background here depends only on a non-empty path, not
            // on isVisibleBGImage.
            if (bgImgFile != null && !bgImgFile.isEmpty()) {
                bgimg = PDImageXObject.createFromFile(bgImgFile, template);

                float bgImgX = designer.getBgimg_xAxis();
                float bgImgY = designer.getBgimg_yAxis();
                float bgImgScaleWidth = designer.getBgimg_scaleWidth();
                float bgImgScaleHeight = designer.getBgimg_scaleHeight();

                command = String.format(Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /img1 Do Q"
                    , boxWidth * bgImgScaleWidth
                    , boxHeight * bgImgScaleHeight
                    , bgImgX
                    , bgImgY
                );
            }
            else
                command = "% DSBlank\n";
            this.createObject(template, innerFormResource, "n0", objectRect2, command, bgimg, null);

            if (isAcrobat6LayerMode) {
                // n1 for acrobat 6 layer
                this.createObject(template, innerFormResource, "n1", objectRect2, "% DSBlank\n", null, null);
            }

            // n2 sign text
            final String sigText = designer.getSignatureText();
            // split drops trailing empty strings, so "A\nB\n" gives two lines; null or empty text
            // leaves arrSigText null and makes n2 a blank layer.
            String[] arrSigText = null;
            if (sigText != null && !sigText.isEmpty())
                arrSigText = sigText.split("\n");
            final PDRectangle objectRect3 = new PDRectangle(0, 0, boxWidth, boxHeight);
            createTextObject(template, innerFormResource, designer, "n2", objectRect3, arrSigText);

            if (isAcrobat6LayerMode) {
                // n3 for acrobat 6 layer
                this.createObject(template, innerFormResource, "n3", objectRect2, "% DSBlank\n", null, null);
            }

            // Draws the signature image with the same rule as the background: box size times the
            // designer's scale factors, placed at the designer's x and y, referenced as img2.
            if (signImgFile != null && !signImgFile.isEmpty()) {
                PDImageXObject signImg = null;

                float sigImgX = designer.getSignimg_xAxis();
                float sigImgY = designer.getSignimg_yAxis();
                float signImgScaleWidth = designer.getSignimg_scaleWidth();
                float signImgScaleHeight = designer.getSignimg_scaleHeight();

                if (signImgFile != null && !signImgFile.isEmpty()) {
                    signImg = PDImageXObject.createFromFile(signImgFile, template);
                    command = String.format(Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /img2 Do Q"
                            , boxWidth * signImgScaleWidth
                            , boxHeight * signImgScaleHeight
                            , sigImgX
                            , sigImgY
                    );
                }
                else
                    command = "% DSBlank\n";
                this.createObject(template, innerFormResource, "n4", objectRect2, command, signImg, null);
            }
        }

        // Runs only after every layer has been added to the inner form's resources.
        this.pdfBuilder.createVisualSignature(template);
        this.pdfBuilder.createWidgetDictionary(pdSignatureField, holderFormResources);

        final COSDocument visualSignature = pdfStructure.getVisualSignature();
        // Serialized into memory before both documents are closed, so the returned stream stays
        // readable after close.
        final InputStream in = this.getVisualSignatureAsStream(visualSignature);
        // For a ByteArrayInputStream available() is the full remaining byte count, so this logs
        // the size of the serialized signature.
        logger.debug("stream returning started, size= " + in.available());

        visualSignature.close();
        template.close();
        return in;
    }

    /**
     * Writes the whole COSDocument into a byte buffer and wraps a copy of those bytes, so the
     * caller needs no open document to read the result.
     */
    private InputStream getVisualSignatureAsStream(COSDocument visualSignature) throws IOException
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final COSWriter writer = new COSWriter(baos);
        writer.write(visualSignature);
        writer.close();
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Builds one named layer: it creates a fresh layer stream and resources, adds an optional font
     * dictionary, and adds the layer to targetResource under name with the shared transform and an
     * optional image. It then injects the ProcSet and command into the layer stream. command must
     * be a content fragment; img and fontDic may be null.
     */
    private void createObject(PDDocument document, PDResources targetResource, String name, PDRectangle objectRect,
            String command, PDImageXObject img, COSDictionary fontDic)
        throws IOException
    {
        final PDFTemplateStructure pdfStructure = getPdfStructure();

        this.pdfBuilder.createImageFormStream(document);
        final PDStream layerFormStream = pdfStructure.getImageFormStream();

        this.pdfBuilder.createImageFormResources();
        final PDResources layerFormResources = pdfStructure.getImageFormResources();

        // The font is set before the layer is added, so /F1 in a text command resolves in these
        // resources.
        if (fontDic != null)
            layerFormResources.getCOSObject().setItem(COSName.FONT, fontDic);

        // Each failure is logged with the layer name and rethrown, so buildPDF stops at the first
        // layer that cannot be built.
        try {
            this.pdfBuilder.addXObjectLayer(targetResource, layerFormResources, layerFormStream, objectRect,
                    pdfStructure.getAffineTransform(), name, img);
        }
        catch (IOException e) {
            logger.error(String.format("addXObjectLayer \"%s\" failed: %s", name, e.getMessage()));
            throw e;
        }

        ((PDCustomVisibleSigBuilder) this.pdfBuilder).injectProcSetArrayToImgFrmRes(layerFormResources, pdfStructure.getProcSet());

        try {
            ((PDCustomVisibleSigBuilder) this.pdfBuilder).injectLayerAppearanceStreams(layerFormStream, command);
        }
        catch (IOException e) {
            logger.error(String.format("injectLayerAppearanceStreams \"%s\" failed: %s", name, e.getMessage()));
            throw e;
        }
    }

    /**
     * Turns lines of text into one BT/ET block using the designer's font type, size and start
     * position; null or empty contents give a blank layer with no font resources.
     */
    private void createTextObject(PDDocument document, PDResources targetResource, PDCustomVisibleSignDesigner desginer, String name, PDRectangle objectRect,
     String[] contents)
        throws IOException
    {
        String command = null;
        COSDictionary fontDic = null;

        if (contents != null && contents.length > 0) {
             // fontDic
             fontDic = new COSDictionary();
             // Registered as F1, the name the Tf operator below selects.
             fontDic.setItem("F1", this.pdfFontFromString(desginer.getSigTxt_fontType()));
             // Marked direct so the dictionary is written inline inside the layer resources rather
             // than as a separate indirect object.
             fontDic.setDirect(true);

             final float fontSize = desginer.getSigTxt_fontSize();

             final StringBuilder sbd = new StringBuilder();
             sbd.append("BT\n");
             sbd.append(String.format(Locale.ROOT, "/F1 %.2f Tf\n", fontSize));

             float posX = desginer.getSigTxt_xAxis();
             float posY = desginer.getSigTxt_yAxis();

             for (String text : contents)
             {
                 // Tm sets the text matrix to a plain translation for each line, so posX and posY
                 // are absolute positions, not offsets from the previous line.
                 sbd.append(String.format(Locale.ROOT, "1 0 0 1 %.2f %.2f Tm\n", posX, posY));
                 // Backslashes are escaped before parentheses; the other order would double the
                 // backslashes just added, e.g. "a(b)" must become "a\(b\)".
                 sbd.append(String.format("(%s)Tj\n", text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")));

                 // Each line moves down by 1.2 times the font size and right by 3.5: size 10 from
                 // (5, 40) puts lines at (5, 40), (8.5, 28) and (12, 16).
                 posY = (float) (posY - (fontSize * 1.2));
                 posX = (float) (posX + 3.5);
             }
             sbd.append("ET\n");
             command = sbd.toString();
        }
        else {
            command = "% DSBlank\n";
        }

        this.createObject(document, targetResource, name, objectRect, command, null, fontDic);
    }

    /**
     * Formats the current time in the Asia/Seoul zone as date, time and zone name; the zone text
     * follows the default locale, and the split puts each whitespace-separated part in its own
     * element.
     */
    private String[] getDateString() {
        final Date date = new Date();
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        final TimeZone tz = TimeZone.getTimeZone("Asia/Seoul");
        df.setTimeZone(tz);
        final String str = df.format(date);
        return str.split("\\s");
    }
}
