package com.selberia.tsa.pdfsign;

import java.io.IOException;
import java.io.InputStream;

/**
 * 가시서명 설정: designer로 서명 모양(appearance) PDF를 만들어 SignatureOptions에 넘긴다.
 */
public class PDCustomVisibleSigProperties {
	private boolean visualSignEnabled;
	private PDCustomVisibleSignDesigner pdVisibleSignature;
	private InputStream visibleSignature;

	/**
	 * Builds the appearance from the designer; call after setPdVisibleSignatureDesigner.
	 */
	public void buildSignature() throws IOException {
		// A fresh builder every call, because a builder keeps the state of one build.
		PDFCustomTemplateCreator creator = new PDFCustomTemplateCreator(new PDCustomVisibleSigBuilder());
		// Stays null until buildSignature runs, and getVisibleSignature hands out this same
		// stream.
		visibleSignature = creator.buildPDF(pdVisibleSignature);
	}

	/**
	 * The 0-based page for SignatureOptions: the designer is made for page 1.
	 */
	public int getPage() {
		// Always page index 0, the first page.
		return 0;
	}

	public boolean isVisualSignEnabled() {
		return visualSignEnabled;
	}

	public PDCustomVisibleSigProperties visualSignEnabled(boolean visualSignEnabled) {
		this.visualSignEnabled = visualSignEnabled;
		return this;
	}

	public PDCustomVisibleSigProperties setPdVisibleSignatureDesigner(PDCustomVisibleSignDesigner pdVisibleSignature) {
		this.pdVisibleSignature = pdVisibleSignature;
		return this;
	}

	public InputStream getVisibleSignature() {
		return visibleSignature;
	}
}
