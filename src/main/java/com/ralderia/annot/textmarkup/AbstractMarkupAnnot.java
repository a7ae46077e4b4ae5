/*
 * Base for text-markup annotation data: most AnnotData fields return fixed defaults, while the
 * bounding box and contents come from the TextSelector that a subclass returns. Dates and the name
 * are produced by PdfUtil on every call rather than stored. A selection should already have been
 * made before these getters are read.
 */
package com.ralderia.annot.textmarkup;

import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

public abstract class AbstractMarkupAnnot implements AnnotData {
	@Override
	public long suppliedProperties() {
		return 36028793797738495L;
	}

	@Override
	public int getColor() {
		return 0;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public float getLineWidth() {
		return 0;
	}

	@Override
	public int getFlags() {
		return 4;
	}

	@Override
	public String getSubject() {
		return null;
	}


	@Override
	public String getIntent() {
		return null;
	}

	@Override
	public String getModifiedDate() {
		return PdfUtil.currentPdfDate();
	}


	@Override
	public String getReplyTo() {
		return null;
	}

	@Override
	public String getCuserId() {
		return null;
	}

	@Override
	public String getCreationDate() {
		return PdfUtil.currentPdfDate();
	}

	@Override
	public String getNM() {
		return PdfUtil.generateUuid(null);
	}

	@Override
	public DM_RectF getBBox() {
		// Reads the selector's union rect, so it reflects the last selectRange call and is empty
		// if none has run.
		return PdfUtil.toDmRectF(getTextSelector().getUnionRect());
	}

	@Override
	public String getContents() {
		// Null until the selector's buildSelectedText or setText has been called.
		return getTextSelector().getText();
	}

	@Override
	public String getBorderStyle() {
		return null;
	}

	@Override
	public ArrayList<Float> getDashes() {
		return null;
	}

	@Override
	public String getReplyType() {
		return null;
	}

	@Override
	public String getServerTime() {
		return null;
	}

	abstract public TextSelector getTextSelector();
}
