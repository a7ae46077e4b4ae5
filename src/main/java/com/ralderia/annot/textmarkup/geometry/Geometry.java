/*
 * Static helpers for scaling and rotating 2D vectors in place, and for setting a paint's stroke
 * width from a page-space size converted into view space.
 */
package com.ralderia.annot.textmarkup.geometry;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.AppContext;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;

public class Geometry {

	public static float PI = (float) Math.PI;

	public static void scaleVector(PointF v, float scale) {
		// A zero-length vector divides by zero and yields NaN.
		double length = Math.sqrt(v.x * v.x + v.y * v.y);
		v.x = (float) (v.x / length) * scale;
		v.y = (float) (v.y / length) * scale;
	}

	public static void rotateVector(double angle, PointF vec) {
		// Angle is in radians.
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		double xRot = vec.x * c - vec.y * s;
		double yRot = vec.x * s + vec.y * c;
		vec.x = (float) xRot;
		vec.y = (float) yRot;
	}

	public static void applyStrokeWidth(DocView floatingPage, PageView pagerView, Paint paint, float x, float y) {
		// E.g. x = 100 and y = 20 give 5; anything under 1 is raised to 1, so the stroke covers at
		// least one page unit.
		float scale = Math.abs(x - y) / 16;
		if (scale < 1)
			scale = 1;
		RectF rF = new RectF(0, 0, scale, scale);
		AppContext.getInstance().getDocManager().getDocument();
		floatingPage.convertRect(pagerView.getPageIndex(), rF);
		// Uses the converted width, made positive because the converted rect may come back
		// flipped.
		paint.setStrokeWidth(Math.abs(rF.width()));
	}
}
