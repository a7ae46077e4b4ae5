/*
 * Static helpers for ink annotations. They read and write stroke data in numbered slots of an
 * AppParams, make deep copies of point and pressure lists, convert page-view strokes into PDF
 * coordinates along with their bounding rect, and build Android Paths for drawing. createPaths
 * chooses between two stored forms: a list of strokes smoothed with quadratic curves, or a single
 * PSI path whose per-point flags choose move, line, cubic curve and close operations. Points are
 * converted from PDF to page-view coordinates before they are added to a path.
 */
package com.ralderia.annot.ink;

import android.graphics.Path;
import android.graphics.PointF;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class InkUtils {
	public long getTypeId() {
		return 7L;
	}

	/**
	 * Reads slot 1 as an Integer and returns 0 when the slot is empty; a value of any other type
	 * there throws ClassCastException.
	 */
	protected static int getThickness(AppParams param) {
		Integer value = (Integer)param.getValue(1);

		if (value == null)
			return 0;

		return value;
	}

	protected static void setThickness(AppParams param, int thickness) {
		param.setValue(1, thickness);
	}

	@SuppressWarnings("unchecked")
	protected static ArrayList<ArrayList<PointF>> getInkList(AppParams param) {
		// Unchecked cast: the element types are not checked here, so a wrongly typed list fails
		// only when its elements are read.
		return (ArrayList<ArrayList<PointF>>)param.getValue(9);
	}

	protected static void setInkList(AppParams param, ArrayList<ArrayList<PointF>> inkList) {
		param.setValue(9, inkList);
	}
	

	@SuppressWarnings("unchecked")
	protected static ArrayList<ArrayList<Float>> getPressures(AppParams param) {
		return (ArrayList<ArrayList<Float>>)param.getValue(2);
	}

	protected static void setPressures(AppParams param, ArrayList<ArrayList<Float>> pressure) {
		param.setValue(2, pressure);
	}
	
	@SuppressWarnings("unchecked")
	protected static ArrayList<PointF> getPsiPath(AppParams param) {
		return (ArrayList<PointF>)param.getValue(3);
	}
	
	protected static void setPsiPath(AppParams param, ArrayList<PointF> psiPath) {
		param.setValue(3, psiPath);
	}
	
	@SuppressWarnings("unchecked")
	protected static ArrayList<Integer> getPsiPathFlags(AppParams param) {
		return (ArrayList<Integer>)param.getValue(4);
	}
	
	protected static void setPsiPathFlags(AppParams param, ArrayList<Integer> flags) {
		param.setValue(4, flags);
	}
	
	/**
	 * Deep copy: every stroke list and every PointF is new, so changing the result leaves the
	 * input untouched; null gives null, and empty strokes are copied as empty lists.
	 */
	public static ArrayList<ArrayList<PointF>> copyInkList(ArrayList<ArrayList<PointF>> inkList) {
		ArrayList<ArrayList<PointF>> retInkList = null;
		if (inkList == null)
			return null;

		retInkList = new ArrayList<ArrayList<PointF>>();
		for (int i = 0; i < inkList.size(); i++) {
			ArrayList<PointF> pList = inkList.get(i);
			ArrayList<PointF> retPList = new ArrayList<PointF>();
			for (int j = 0; j < pList.size(); j++) {
				retPList.add(new PointF(pList.get(j).x, pList.get(j).y));
			}
			retInkList.add(retPList);
		}
		return retInkList;
	}

	/**
	 * Deep copy of the per-stroke pressure lists with the same shape as the input; null gives
	 * null.
	 */
	public static ArrayList<ArrayList<Float>> copyPressures(ArrayList<ArrayList<Float>> pressures) {
		ArrayList<ArrayList<Float>> retPressures = null;
		if (pressures == null)
			return null;

		retPressures = new ArrayList<ArrayList<Float>>();
		for (int i = 0; i < pressures.size(); i++) {
			ArrayList<Float> fList = pressures.get(i);
			ArrayList<Float> retFList = new ArrayList<Float>();
			for (int j = 0; j < fList.size(); j++) {
				retFList.add(fList.get(j).floatValue());
			}
			retPressures.add(retFList);
		}
		return retPressures;
	}

	/**
	 * The same deep copy for a flat point list; the capacity of 8 only sizes the first allocation.
	 */
	public static ArrayList<PointF> copyPoints(ArrayList<PointF> points) {
		ArrayList<PointF> retPoints = null;
		if (points == null)
			return null;

		retPoints = new ArrayList<PointF>(8);
		int count = points.size();
		for (int i = 0; i < count; i++) {
			retPoints.add(new PointF(points.get(i).x, points.get(i).y));
		}
		return retPoints;
	}
	
	/**
	 * Copies each point into a new PointF and converts it from page-view to PDF coordinates,
	 * leaving annotInkList unchanged. The bounding rect grows from the page-view points before
	 * they are converted, then is converted once as a whole and written into dmRect. If there are
	 * no points at all, dmRect keeps its old value.
	 */
	protected ArrayList<ArrayList<PointF>> convertInkList(PageView pageView, ArrayList<ArrayList<PointF>> annotInkList, DM_RectF dmRect) {
		ArrayList<ArrayList<PointF>> inkList = new ArrayList<ArrayList<PointF>>();
		android.graphics.RectF devRect = null;

		for (int i = 0; i < annotInkList.size(); i++) {
			ArrayList<PointF> pList = new ArrayList<PointF>();
			for (int j = 0; j < annotInkList.get(i).size(); j++) {
				PointF p = new PointF();
				p.set(annotInkList.get(i).get(j));
				if (devRect == null) {
					devRect = new android.graphics.RectF(p.x, p.y, p.x, p.y);
				} else {
					devRect.union(p.x, p.y);
				}
				pageView.convertPageViewPtToPdfPt(p);
				pList.add(p);
			}

			inkList.add(pList);
		}
		if (devRect != null) {
			pageView.convertPageViewRectToPdfRect(devRect);
			dmRect.set(devRect.left, devRect.top, devRect.right, devRect.bottom);
		}
		return inkList;
	}

	protected static ArrayList<Path> createPaths(PageView pageView, IA_Annot annot) {
		// ink type 1 is stored as a PSI path
		if (annot.getInkType() == 1)
			return createPsiPaths(pageView, annot);
		else
			return createInkPaths(pageView, annot);
	}
	
	/**
	 * Each point of a stroke serves as a quadratic control point, and the curve ends at the
	 * midpoint to the next point, which rounds the corners; the last point is reached by a
	 * straight line. For (0,0),(10,0),(10,10) the path is moveTo(0,0), quadTo(0,0,5,0),
	 * quadTo(10,0,10,5), lineTo(10,10). Empty strokes are skipped, and a one-point stroke becomes
	 * a 0.1-unit segment so it has a length to stroke.
	 */
	protected static ArrayList<Path> createInkPaths(PageView pageView, IA_Annot annot) {
		ArrayList<ArrayList<PointF>> inkList = annot.getInkList();

		ArrayList<Path> pathList = new ArrayList<Path>();
		// One PointF is reused for every conversion; only its coordinates go into the path, and
		// lastX/lastY are reset at the start of each stroke.
		PointF p = new PointF();
		float lastX = 0, lastY = 0;
		int inkCount = inkList.size();
		for (int i = 0; i < inkCount; i++) {
			ArrayList<PointF> pList = inkList.get(i);
			int pCount = pList.size();
			if (pCount == 0)
				continue;
			if (pCount == 1){
				Path path = new Path();
				p.set(pList.get(0).x, pList.get(0).y);

				pageView.convertPdfPtToPageViewPt(p);

				path.moveTo(p.x, p.y);
				path.lineTo(p.x + 0.1f, p.y + 0.1f);
				pathList.add(path);
				
			}else{
				Path path = new Path();
				for (int j = 0; j < pCount; j++) {
					p.set(pList.get(j).x, pList.get(j).y);

					pageView.convertPdfPtToPageViewPt(p);

					if (j == 0) {
						path.moveTo(p.x, p.y);

						lastX = p.x;
						lastY = p.y;
					} else {
						path.quadTo(lastX, lastY, (p.x + lastX) / 2, (p.y + lastY) / 2);

						lastX = p.x;
						lastY = p.y;

						if (j == pList.size() - 1) {
							path.lineTo(p.x, p.y);
						}
					}
				}
				pathList.add(path);
			}
		}
		return pathList;
	}

	/**
	 * Builds the path of a PSI ink annotation from its points and point flags.
	 * 
	 * @param pageView  the pageView
	 * @param annot the annot
	 * @return a list holding the single path, or an empty list if there are no points
	 */
	protected static ArrayList<Path> createPsiPaths(PageView pageView, IA_Annot annot) {
		ArrayList<Path> pathList = new ArrayList<Path>();
		ArrayList<PointF> psiPtList = annot.getPsiPath();
		ArrayList<Integer> psiPtListFlags = annot.getPsiPathFlags();
		if (psiPtList == null)
			return pathList;
		int pCount = psiPtList.size();
		if (pCount <= 0)
			return pathList;
		Path path = new Path();
		PointF p = new PointF();
		PointF p1 = new PointF();
		PointF p2 = new PointF();
		// state counts consecutive bezier points: the first two are stored as control points, the
		// third ends a cubicTo, and then the count restarts. A flag equal to 6 moves; otherwise
		// bit 2 draws a line, and only when bit 2 is clear does bit 4 mark a bezier point.
		int state = 0;
		for (int j = 0; j < pCount; j++) {
			p.set(psiPtList.get(j));
			pageView.convertPdfPtToPageViewPt(p);
			// Flags are read at the same index as the points, so the flag list must be at least as
			// long as the point list.
			int flag = psiPtListFlags.get(j);
			if (flag == 6) { // move to
				path.moveTo(p.x, p.y);
			} else{
				if((flag & 2) != 0){ // line to
					path.lineTo(p.x, p.y);
				} else if ((flag & 4) != 0) { // bezier point
					if (state == 0) { // first control point
						p1.set(p);
					} else if (state == 1) {
						p2.set(p);
					}
					state++;
					if (state == 3) {
						path.cubicTo(p1.x, p1.y, p2.x, p2.y, p.x, p.y);
						state = 0;
					}
				}
			}
			// Checked after the point is handled, so a line or the final bezier point can also
			// close the figure.
			if ((flag & 1) != 0) { // close figure
				path.close();
			}
		}
		pathList.add(path);
		return pathList;
	}
	
	/**
	 * Moves p in place into 0..page-view width by 0..page-view height; for example, (-5, 900) on a
	 * 600x800 view becomes (0, 800).
	 */
	public static void clampPoint(PageView pageView, PointF p) {
		p.x = Math.max(0, p.x);
		p.y = Math.max(0, p.y);
		p.x = Math.min(pageView.getPageViewWidth(), p.x);
		p.y = Math.min(pageView.getPageViewHeight(), p.y);
	}
}
