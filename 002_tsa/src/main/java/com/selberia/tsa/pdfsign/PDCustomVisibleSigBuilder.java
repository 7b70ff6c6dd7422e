/*
 * Builds each piece of a one-page PDF that carries a signature field and its appearance, recording
 * every piece in a PDFBox PDFTemplateStructure. Each method creates one object and stores it in
 * the shared pdfStructure, and most take objects made by earlier calls as arguments, so the caller
 * must run them in dependency order: page, template document, AcroForm, signature field, then the
 * forms and their resources, their content streams, and last the widget dictionary and
 * closeTemplate. The appearance nests forms: the holder form, set as the widget's normal
 * appearance, draws the inner form, whose content is the layer command.
 */
package com.selberia.tsa.pdfsign;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDFTemplateStructure;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Builds the visible-signature template step by step for PDFCustomTemplateCreator. Every step
 * stores its result in the one PDFTemplateStructure that getStructure returns.
 */
public class PDCustomVisibleSigBuilder implements PDFCustomTemplateBuilder
{
    /**
     * The only state: one structure per builder, filled as the steps run and handed out by
     * getStructure, so one builder instance serves one template.
     */
    private final PDFTemplateStructure pdfStructure = new PDFTemplateStructure();

    @Override
    public void createPage(PDCustomVisibleSignDesigner visibleSignDesigner)
    {
        // Width and height come straight from the designer; the page origin stays at 0,0.
        pdfStructure.setPage(new PDPage(new PDRectangle(visibleSignDesigner.getPageWidth(),
                visibleSignDesigner.getPageHeight())));
    }

    @Override
    public void createTemplate(PDPage page) throws IOException
    {
        // The template document stays open after this call; closeTemplate closes it.
        PDDocument template = new PDDocument();
        template.addPage(page);
        pdfStructure.setTemplate(template);
    }

    @Override
    public void createAcroForm(PDDocument template)
    {
        PDAcroForm acroForm = new PDAcroForm(template);
        // Registering the form in the catalog makes the template's fields belong to this document.
        template.getDocumentCatalog().setAcroForm(acroForm);
        pdfStructure.setAcroForm(acroForm);
    }

    @Override
    public void createSignatureField(PDAcroForm acroForm) throws IOException
    {
        pdfStructure.setSignatureField(new PDSignatureField(acroForm));
    }

    @Override
    public void createSignature(PDSignatureField pdSignatureField, PDPage page, String signatureFieldName)
            throws IOException
    {
        PDSignature pdSignature = new PDSignature();
        // Works on widget 0 of the new field; the later steps that set its rectangle, appearance
        // and resources use the same index.
        PDAnnotationWidget widget = pdSignatureField.getWidgets().get(0);
        pdSignatureField.setValue(pdSignature);
        pdSignatureField.setPartialName(signatureFieldName);
        // The widget must be both linked to the page and added to the page's annotations for the
        // field to show on that page.
        widget.setPage(page);
        page.getAnnotations().add(widget);
        pdfStructure.setPdSignature(pdSignature);
    }

    @Override
    public void createAcroFormDictionary(PDAcroForm acroForm, PDSignatureField pdSignatureField)
            throws IOException
    {
        List<PDField> acroFormFields = acroForm.getFields();
        COSDictionary acroFormDict = acroForm.getCOSObject();
        // Sets both SigFlags bits: signatures exist, and the file is to be saved by appending
        // only.
        acroForm.setSignaturesExist(true);
        acroForm.setAppendOnly(true);
        // Direct means the dictionary is written inline in the catalog rather than as a separate
        // indirect object.
        acroFormDict.setDirect(true);
        acroFormFields.add(pdSignatureField);
        // Default appearance: font resource /sylfaen at size 0, which in PDF means automatic
        // sizing, and gray level 0, that is black, for filling.
        acroForm.setDefaultAppearance("/sylfaen 0 Tf 0 g");
        pdfStructure.setAcroFormFields(acroFormFields);
        pdfStructure.setAcroFormDictionary(acroFormDict);
    }

    /**
     * The designer's y is measured from the top of the page, PDF's from the bottom.
     */
    @Override
    public void createSignatureRectangle(PDSignatureField pdSignatureField, PDCustomVisibleSignDesigner dcvsDesigner)
            throws IOException
    {
        PDRectangle rect = new PDRectangle();
        rect.setLowerLeftX(dcvsDesigner.getxAxis());
        rect.setUpperRightX(dcvsDesigner.getxAxis() + dcvsDesigner.getWidth());
        // Example: template height 842, y 100 and height 50 give an upper edge of 742 and a lower
        // edge of 692.
        rect.setUpperRightY(dcvsDesigner.getTemplateHeight() - dcvsDesigner.getyAxis());
        rect.setLowerLeftY(dcvsDesigner.getTemplateHeight() - dcvsDesigner.getyAxis() - dcvsDesigner.getHeight());
        pdSignatureField.getWidgets().get(0).setRectangle(rect);
        pdfStructure.setSignatureRectangle(rect);
    }

    @Override
    public void createAffineTransform(byte[] affineValues)
    {
        // Values go in AffineTransform's order m00, m10, m01, m11, m02, m12; each is a signed
        // byte, so only whole numbers from -128 to 127 fit, and {1,0,0,1,0,0} gives the identity.
        pdfStructure.setAffineTransform(new AffineTransform(affineValues[0], affineValues[1], affineValues[2],
                affineValues[3], affineValues[4], affineValues[5]));
    }

    @Override
    public void createSignatureImage(PDDocument document, BufferedImage image) throws IOException
    {
        // LosslessFactory stores the pixels without lossy compression, and the image object is
        // created in the given document.
        pdfStructure.setImage(LosslessFactory.createFromImage(document, image));
    }

    @Override
    public void createFormatterRectangle(byte[] formatterValues)
    {
        PDRectangle formatterRectangle = new PDRectangle();
        // Min and max put the corners in order whatever order they come in: {100, 20, 0, 80} gives
        // lower left (0, 20) and upper right (100, 80).
        formatterRectangle.setLowerLeftX(Math.min(formatterValues[0], formatterValues[2]));
        formatterRectangle.setLowerLeftY(Math.min(formatterValues[1], formatterValues[3]));
        formatterRectangle.setUpperRightX(Math.max(formatterValues[0], formatterValues[2]));
        formatterRectangle.setUpperRightY(Math.max(formatterValues[1], formatterValues[3]));
        pdfStructure.setFormatterRectangle(formatterRectangle);
    }

    @Override
    public void createHolderFormStream(PDDocument document)
    {
        // An empty stream in the given document; injectXObjAppearanceStreams writes the holder's
        // content into it later.
        pdfStructure.setHolderFormStream(new PDStream(document));
    }

    @Override
    public void createHolderFormResources()
    {
        pdfStructure.setHolderFormResources(new PDResources());
    }

    @Override
    public void createHolderForm(PDResources holderFormResources, PDStream holderFormStream, PDRectangle boxSizeRect)
    {
        // The bounding box given here clips everything the holder form draws.
        pdfStructure.setHolderForm(createForm(holderFormStream, holderFormResources, boxSizeRect));
    }

    @Override
    public void createAppearanceDictionary(PDFormXObject holderForm, PDSignatureField pdSignatureField)
            throws IOException
    {
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        // The appearance dictionary is written inline in the widget, and its normal appearance
        // wraps the holder form's own stream, so the widget shows whatever the holder draws.
        appearance.getCOSObject().setDirect(true);
        appearance.setNormalAppearance(new PDAppearanceStream(holderForm.getCOSObject()));
        pdSignatureField.getWidgets().get(0).setAppearance(appearance);
        pdfStructure.setAppearanceDictionary(appearance);
    }

    @Override
    public void createInnerFormStream(PDDocument document)
    {
        // Stream for the inner form's content, filled later by injectXObjAppearanceStreams.
        pdfStructure.setInnterFormStream(new PDStream(document));
    }

    @Override
    public void createInnerFormResource()
    {
        pdfStructure.setInnerFormResources(new PDResources());
    }

    @Override
    public void createInnerForm(PDResources innerFormResources, PDStream innerFormStream, PDRectangle boxSizeRect)
    {
        pdfStructure.setInnerForm(createForm(innerFormStream, innerFormResources, boxSizeRect));
    }

    @Override
    public void insertInnerFormToHolderResources(PDFormXObject innerForm, PDResources holderFormResources)
    {
        // Under the name FRM the holder's content can draw the inner form with a Do command; the
        // name is recorded so that command can be built from it.
        holderFormResources.put(COSName.FRM, innerForm);
        pdfStructure.setInnerFormName(COSName.FRM);
    }

    @Override
    public void createImageFormStream(PDDocument document)
    {
        pdfStructure.setImageFormStream(new PDStream(document));
    }

    @Override
    public void createImageFormResources()
    {
        pdfStructure.setImageFormResources(new PDResources());
    }

    /**
     * Adds the layer form under name to resources. Its image goes into the layer's resources under
     * the name that the creator's layer command draws: /img2 for the sign image (n4), /img1 for
     * the background image (n0).
     */
    @Override
    public void addXObjectLayer(PDResources resources, PDResources imgFrmRes, PDStream imgFrmStrm,
            PDRectangle boxSizeRect, AffineTransform affineTransform, String name, PDImageXObject pdImage)
            throws IOException
    {
        // Each call builds one layer form from the given stream, resources and box, and its matrix
        // maps the layer's space onto that box.
        PDFormXObject layerForm = createForm(imgFrmStrm, imgFrmRes, boxSizeRect);
        layerForm.setMatrix(affineTransform);
        // Written inline in the layer form rather than as a separate object.
        imgFrmRes.getCOSObject().setDirect(true);

        COSName layerName = COSName.getPDFName(name);
        resources.put(layerName, layerForm);
        if (pdImage != null)
        {
            COSName imageName = COSName.getPDFName("n4".equals(name) ? "img2" : "img1");
            imgFrmRes.put(imageName, pdImage);
            // Image and form names in the structure are overwritten on each call, so after several
            // layers they describe the last one; a call with no image leaves the earlier image
            // name in place.
            pdfStructure.setImageName(imageName);
        }
        pdfStructure.setImageForm(layerForm);
        pdfStructure.setImageFormName(layerName);
    }

    @Override
    public void injectProcSetArray(PDFormXObject innerForm, PDPage page, PDResources innerFormResources,
            PDResources holderFormResources, COSArray procSetArray)
    {
        // The same array object goes into the inner form's resources, the page and both resource
        // dictionaries given, so every one lists the same procedure sets.
        innerForm.getResources().getCOSObject().setItem(COSName.PROC_SET, procSetArray);
        page.getCOSObject().setItem(COSName.PROC_SET, procSetArray);
        innerFormResources.getCOSObject().setItem(COSName.PROC_SET, procSetArray);
        holderFormResources.getCOSObject().setItem(COSName.PROC_SET, procSetArray);
    }

    @Override
    public void injectProcSetArrayToImgFrmRes(PDResources imgFrmRes, COSArray procSetArray)
    {
        imgFrmRes.getCOSObject().setItem(COSName.PROC_SET, procSetArray);
    }

    /**
     * The holder form draws the inner form, whose content is the layer command.
     */
    @Override
    public void injectXObjAppearanceStreams(PDStream holderFormStream, PDStream innerFormStream, COSName iFName,
            String xobjCommand) throws IOException
    {
        // q and Q save and restore the graphics state around an identity cm and a Do of the inner
        // form by its resource name.
        appendRawCommands(holderFormStream, "q 1 0 0 1 0 0 cm /" + iFName.getName() + " Do Q\n");
        appendRawCommands(innerFormStream, xobjCommand);
    }

    @Override
    public void injectLayerAppearanceStreams(PDStream imgFrmStrm, String command) throws IOException
    {
        appendRawCommands(imgFrmStrm, command);
    }

    @Override
    public void createProcSetArray()
    {
        // The procedure sets named here cover plain PDF operators, text, and grayscale, colour and
        // indexed images.
        COSArray procSetArr = new COSArray();
        procSetArr.add(COSName.getPDFName("PDF"));
        procSetArr.add(COSName.getPDFName("Text"));
        procSetArr.add(COSName.getPDFName("ImageB"));
        procSetArr.add(COSName.getPDFName("ImageC"));
        procSetArr.add(COSName.getPDFName("ImageI"));
        pdfStructure.setProcSet(procSetArr);
    }

    @Override
    public void createVisualSignature(PDDocument document)
    {
        // Keeps the low-level COS document of the given document, not the PDDocument itself.
        pdfStructure.setVisualSignature(document.getDocument());
    }

    @Override
    public void createWidgetDictionary(PDSignatureField pdSignatureField, PDResources holderFormResources)
            throws IOException
    {
        COSDictionary widgetDict = pdSignatureField.getWidgets().get(0).getCOSObject();
        // Marks the widget to be written in an incremental save, and gives it the holder resources
        // as its /DR default resources.
        widgetDict.setNeedToBeUpdated(true);
        widgetDict.setItem(COSName.DR, holderFormResources.getCOSObject());
        pdfStructure.setWidgetDictionary(widgetDict);
    }

    @Override
    public void closeTemplate(PDDocument document) throws IOException
    {
        // Closes both the document given and the template from createTemplate; neither can be used
        // after this.
        document.close();
        pdfStructure.getTemplate().close();
    }

    @Override
    public PDFTemplateStructure getStructure()
    {
        return pdfStructure;
    }

    private PDFormXObject createForm(PDStream stream, PDResources resources, PDRectangle bbox)
    {
        PDFormXObject form = new PDFormXObject(stream);
        form.setResources(resources);
        form.setBBox(bbox);
        // Form type 1 is the only form type PDF defines; the bounding box clips what the form
        // draws.
        form.setFormType(1);
        return form;
    }

    private void appendRawCommands(PDStream stream, String commands) throws IOException
    {
        OutputStream os = stream.createOutputStream();
        // ISO-8859-1 turns each character into one byte; a character outside that set is written
        // as '?', so the commands must stay within Latin-1.
        os.write(commands.getBytes(StandardCharsets.ISO_8859_1));
        // Closing the stream finishes the write; until then the commands may not have reached the
        // stream.
        os.close();
    }
}
