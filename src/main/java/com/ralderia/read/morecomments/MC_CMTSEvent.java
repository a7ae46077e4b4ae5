/*
 * Event that holds a settable bitmap and builds 32 by 32 icons for an annotation type.
 * getBitmapByType refines the type with its subject, gets a drawable id from
 * ActionLogger.getIconResId, decodes it from the app context's resources and scales it; it never
 * touches the stored bitmap. isModifyDocument always returns true.
 */
package com.ralderia.read.morecomments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.doc.model.DM_Event;

public class MC_CMTSEvent extends DM_Event {

    private Bitmap    mBitmap;

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}

	public void setTest(String string) {
		AppLogger.log("==/wz", "Test()/Java层 annotType:" + string);
	}

	public Bitmap getBitmapByType(String type, String subject) {
		// Refine the annotation type by its subtype to pick the matching icon
		if ("Line".equals(type)) {
			// The Line checks are separate ifs, but a subject can equal only one of the strings,
			// so at most one rewrite happens.
			if (subject != null) {
				if ("LineArrow".equals(subject))
					type = "LineArrow";
			}
			if (subject != null) {
				if ("LineDimension".equals(subject))
					type = "LineDimension";
			}
		}

		if ("Caret".equals(type)) {
			if (subject != null) {
				if ("Replace".equals(subject))
					type = "Replace";
			}
		}

		if ("FreeText".equals(type)) {
			if (subject != null) {
				if ("FreeTextTypewriter".equals(subject))
					type = "FreeTextTypewriter";
				else if ("FreeTextCallout".equals(subject))
					type = "FreeTextCallout";
			}
		}

		if ("Polygon".equals(type)) {
			if (subject != null) {
				if ("PolygonCloud".equals(subject))
					type = "PolygonCloud";
				if ("PolygonDimension".equals(subject)) {
					type = "PolygonDimension";
				}
			}
		}

		if ("PolyLine".equals(type)) {
			// No null check is needed here, because equals on a literal returns false for a null
			// subject.
			if ("PolyLineDimension".equals(subject)) {
				type = "PolyLineDimension";
			}
		}

		Bitmap mTmpBitmap = BitmapFactory.decodeResource(AppContext
				.getInstance().getContext().getResources(), ActionLogger.getIconResId(type));
		int width = mTmpBitmap.getWidth();
		int height = mTmpBitmap.getHeight();
		// Scale the icon to 32x32
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own. A 64 by 48 icon gets factors 0.5 and about 0.667 and
		// ends up 32 by 32, so its aspect ratio is not kept.
		float scaleWidth = 32.0f / width;
		float scaleHeight = 32.0f / height;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp = Bitmap.createBitmap(mTmpBitmap, 0, 0, width, height,
				matrix, true);
		AppLogger.log("==/wz", "Java层 annotType:[" + type + "], newbmp:"
				+ newbmp.getWidth() + ", " + newbmp.getHeight());
		// Bitmap.createBitmap can return the source itself when no scaling is needed, so the
		// decoded bitmap is recycled only when it differs from the one returned.
		if (newbmp != mTmpBitmap && !mTmpBitmap.isRecycled()) {
			mTmpBitmap.recycle();
		}
		
		return newbmp;
	}

	@Override
    public boolean isModifyDocument(){
        return true;
    }

}
