/*
 * Turns polygon and polyline vertex lists into drawable geometry. buildPath builds a view-space
 * Path from an annotation's PDF-space vertices, and transformPoints applies a view-space Matrix to
 * PDF-space vertices. The static helpers copy vertex lists and map line-ending names to integer
 * codes.
 */
package com.ralderia.annot.polygon;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.ralderia.doc.PageView;

import java.util.ArrayList;

class PolygonHelper
{
	public PolygonHelper()
	{
	}

	public long getAnnotType()
	{
		return 7L;
	}

	/**
	 * Each point becomes a new PointF, so the copy can be edited freely; a null source gives an
	 * empty list.
	 */
	public static ArrayList<PointF> copyPoints(ArrayList<PointF> src)
	{
		ArrayList<PointF> dst = new ArrayList<PointF>();
		if (src != null)
		{
			int count = src.size();
			for (int i = 0; i < count; i++)
			{
				dst.add(new PointF(src.get(i).x, src.get(i).y));
			}
		}
		return dst;
	}
	
	/**
	 * Each vertex goes to view space, through mat, and back to PDF space, overwriting the PointF
	 * in place.
	 */
	public static void transformPoints(PageView pageView, ArrayList<PointF> points, Matrix mat)
	{
		float[] data = { 0, 0 };
		for (int i = 0; i < points.size(); i++)
		{
			PointF pdfPoint = new PointF(points.get(i).x, points.get(i).y);
			pageView.toViewPoint(pdfPoint);
			data[0] = pdfPoint.x;
			data[1] = pdfPoint.y;
			mat.mapPoints(data);
			pdfPoint.set(data[0], data[1]);
			pageView.toPdfPoint(pdfPoint);
			points.get(i).set(pdfPoint.x, pdfPoint.y);
		}
	}

	public Path buildPath(PageView pageView, PLG_Annot polygon)
	{
		Path path = new Path();
		ArrayList<PointF> vertices = polygon.getVertices();
		PointF tmpPoint = new PointF();
		// Fewer than three vertices give an empty Path; a null pageView leaves vertices
		// unconverted.
		if (vertices.size() > 2)
		{
			tmpPoint.set(vertices.get(0).x, vertices.get(0).y);
			if (pageView != null)
			{	
				pageView.toViewPoint(tmpPoint);
			}
			path.moveTo(tmpPoint.x, tmpPoint.y);

			for (int i = 1; i < vertices.size(); i++)
			{
				tmpPoint.set(vertices.get(i).x, vertices.get(i).y);
				if (pageView != null)
				{
					pageView.toViewPoint(tmpPoint);
				}
				path.lineTo(tmpPoint.x, tmpPoint.y);
			}

			// Only type "Polygon" is closed; a polyline stays open.
			if ("Polygon".equals(polygon.getType()))
			{
				path.close();
			}
		}
		return path;
	}

	/**
	 * Null, "None" and unknown names all give 0; e.g. "Diamond" gives 6.
	 */
	public static int parseArrowStyle(String style)
	{
		int ret = 0;
		if (style == null || "None".equals(style))
		{
			ret = 0;
		}
		else if ("OpenArrow".equals(style))
		{
			ret = 1;
		}
		else if ("ClosedArrow".equals(style))
		{
			ret = 2;
		}
		else if ("ROpenArrow".equals(style))
		{
			ret = 3;
		}
		else if ("RClosedArrow".equals(style))
		{
			ret = 4;
		}
		else if ("Butt".equals(style))
		{
			ret = 5;
		}
		else if ("Diamond".equals(style))
		{
			ret = 6;
		}
		else if ("Circle".equals(style))
		{
			ret = 7;
		}
		else if ("Square".equals(style))
		{
			ret = 8;
		}
		else if ("Slash".equals(style))
		{
			ret = 9;
		}
		return ret;
	}
}
