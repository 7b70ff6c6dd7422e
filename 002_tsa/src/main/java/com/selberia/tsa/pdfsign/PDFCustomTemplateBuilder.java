/*
 * Declares the steps that build a visible-signature template PDF. PDFCustomTemplateCreator calls
 * them in a fixed order: ProcSet, page, template, AcroForm, signature field, holder form, inner
 * form, layer XObjects, visual signature and widget. After each step it reads the product back
 * from the structure returned by getStructure. An implementation must therefore fill that
 * structure as it goes, and the later steps receive the objects made by earlier ones as arguments.
 */
package com.selberia.tsa.pdfsign;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDFTemplateStructure;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public interface PDFCustomTemplateBuilder {
	void createTemplate(PDPage page) throws IOException;

	void createPage(PDCustomVisibleSignDesigner visibleSignDesigner);

	void createSignatureRectangle(PDSignatureField pdSignatureField, PDCustomVisibleSignDesigner dcvsDesigner) throws IOException;

	void createAcroForm(PDDocument template);

	void createSignatureField(PDAcroForm acroForm) throws IOException;

	void createSignature(PDSignatureField pdSignatureField, PDPage page, String signatureFieldName) throws IOException;

	void createAcroFormDictionary(PDAcroForm acroForm, PDSignatureField pdSignatureField) throws IOException;

	/**
	 * Receives the designer's affine parameters; createObject later passes the structure's affine
	 * transform to every addXObjectLayer call, so this one transform applies to each layer.
	 */
	void createAffineTransform(byte[] affineValues);

	void createSignatureImage(PDDocument document, BufferedImage image) throws IOException;

	void createHolderForm(PDResources holderFormResources, PDStream holderFormStream, PDRectangle boxSizeRect);

	void createFormatterRectangle(byte[] formatterValues);

	void createHolderFormResources();

	void createHolderFormStream(PDDocument document);

	void createAppearanceDictionary(PDFormXObject holderForm, PDSignatureField pdSignatureField) throws IOException;

	void createInnerForm(PDResources innerFormResources, PDStream innerFormStream, PDRectangle boxSizeRect);

	/**
	 * Called once per layer. pdImage is null for text and blank layers, and name is the layer name
	 * that the draw command in the inner form refers to.
	 */
	void addXObjectLayer(PDResources resources, PDResources imgFrmRes, PDStream imgFrmStrm,
                         PDRectangle boxSizeRect, AffineTransform affineTransform, String name, PDImageXObject pdImage) throws IOException;

	void insertInnerFormToHolderResources(PDFormXObject innerForm, PDResources holderFormResources);

	void createInnerFormStream(PDDocument document);

	void injectProcSetArray(PDFormXObject innerForm, PDPage page, PDResources innerFormResources,
                            PDResources holderFormResources, COSArray procSetArray);

	void createInnerFormResource();

	void createVisualSignature(PDDocument document);

	/**
	 * xobjCommand is a content fragment that draws layers by name with their matrices; the creator
	 * builds and injects it before the named layers are created.
	 */
	void injectXObjAppearanceStreams(PDStream holderFormStream, PDStream innerFormStream, COSName iFName,
                                     String xobjCommand) throws IOException;

	void injectProcSetArrayToImgFrmRes(PDResources imgFrmRes, COSArray procSetArray);

	void createWidgetDictionary(PDSignatureField pdSignatureField, PDResources holderFormResources) throws IOException;

	void createProcSetArray();

	void injectLayerAppearanceStreams(PDStream imgFrmStrm, String command) throws IOException;

	/**
	 * Called at the start of every layer in the creator, which then reads the new stream from the
	 * structure, so each call must supply a fresh stream for the next layer.
	 */
	void createImageFormStream(PDDocument document);

	void createImageFormResources();

	void closeTemplate(PDDocument document) throws IOException;

	/**
	 * The creator holds this object from the first step and fetches it again per layer, so it must
	 * return the same structure every time.
	 */
	PDFTemplateStructure getStructure();
}
