/*
 * Tracks a text selection on a page as a character index range plus a selection box, and turns it
 * into line rectangles, segments and the list of selected character indices. selectCharAt and
 * extendSelection set the box and hand off to selectRange. selectRange walks the indices in
 * ascending order, skips characters outside the box, and closes a line whenever the character
 * origin changes. buildSelectedText reads the indices collected by selectRange, so it must run
 * after it. unionRect, lineRects and segments are reused between selections and handed out by
 * reference.
 */
package com.ralderia.annot.textmarkup;

import android.graphics.RectF;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_TextPage;

import java.util.ArrayList;

public class TextSelector{
	/**
	 * Slack added to the box's top when isSameLine tests a horizontal character.
	 */
	private float lineTolerance = 10;
	private String text;
	private RectF rect = new RectF();
	/**
	 * -1 marks no selection; selectRange ignores a call whose from is -1.
	 */
	private int startIndex = -1;
	private int endIndex = -1;
	private final RectF unionRect = new RectF();
	private final ArrayList<RectF> lineRects = new ArrayList<RectF>();
	private ArrayList<Integer> charIndices = new ArrayList<Integer>();
	public ArrayList<Segment> segments = new ArrayList<TextSelector.Segment>();
	/**
	 * Inclusive index range of one selected line; vertical comes from the character being
	 * processed when the segment is closed.
	 */
	public class Segment {
		int start;

		public int getStart() {
			return start;
		}

		int end;
		boolean vertical;
	}
	/**
	 * Leaves the selection box and the last built text untouched.
	 */
	public void reset() {
		startIndex = endIndex = -1;
		unionRect.setEmpty();
		lineRects.clear();
		charIndices.clear();
		segments.clear();
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * Sets the selection box.
	 * 
	 * @param rect
	 *            the selection box
	 */
	public void setRect(RectF rect) {
		this.rect.set(rect);
	}

	public RectF getRect() {
		return rect;
	}

	public void selectCharAt(DM_Page page, int index, RectF charRectInViewCS) {
		rect.set(charRectInViewCS);
		selectRange(page, index, index);
	}

	public void extendSelection(DM_Page page, int index, RectF charRectInViewCS) {
		rect.set(charRectInViewCS);
		// Anchors at the touched character when nothing is selected yet, so the first call selects
		// just that character.
		if (startIndex < 0) {
			startIndex = index;
		}
		selectRange(page, startIndex, index);
	}
	
	public String buildSelectedText(DM_Page page) {
		StringBuffer buffer = new StringBuffer();
		int count = charIndices.size();
		for (int i = 0; i < count; i++) {
			// Characters skipped by selectRange as outside the box are missing here, but zero-size
			// characters are included.
			buffer.append((char) page.getTextPage().getCharInfo(charIndices.get(i)).mUnicode);
		}

		text = buffer.toString();
		return text;
	}

	/**
	 * Returns the union of rectangles for all the lines in this selection.
	 */
	public RectF getUnionRect() {
		return unionRect;
	}

	/**
	 * Gets the rectangles of the selected lines.
	 */
	public ArrayList<RectF> getLineRects() {
		return lineRects;
	}

	public void selectRange(DM_Page page, int from, int to) {
		// A page with no valid start leaves the previous selection in place.
		if (page == null || (from == to && from == -1) || from == -1)
			return;
		startIndex = from;
		endIndex = to;

		int lineStart;
		int lineEnd;
		// A backwards drag, e.g. from 12 to 5, walks 5..12 while startIndex stays 12 and endIndex
		// stays 5.
		if (to >= from) {
			// regular selection
			lineStart = from;
			lineEnd = to;
		} else {
			lineStart = to;
			lineEnd = from;
		}

		lineRects.clear();
		segments.clear();
		charIndices.clear();
		// Holds the rect of the open line; unionInto grows it in place.
		RectF tempLineRect = null;
		int segStart = lineStart;

		// The first character falls through to the origin update below, so the second character is
		// compared against the first character's origin.
		float prevOriginX = 0;
		float prevOriginY = 0;

		for (int index = lineStart; index <= lineEnd; index++) {
			DM_TextPage textpage = page.getTextPage();
			DM_TextPage.CharInfo charInfo = textpage.getCharInfo(index);

			RectF charRectInViewCS = charInfo.mCharBox.toRectF();

			boolean charVertical = charInfo.originalOnVerticalLine();
			float tempOriginX = charInfo.mOriginX;
			float tempOriginY = charInfo.mOriginY;

			// The first character is always taken, with no box test.
			if (index == lineStart) {
				charIndices.add(index);
				unionRect.set(charRectInViewCS);
				tempLineRect = charRectInViewCS;
				if (lineStart == lineEnd) {
					lineRects.add(charRectInViewCS);
					Segment lineSeg = new Segment();
					lineSeg.start = lineStart;
					lineSeg.end = lineEnd;
					lineSeg.vertical = charVertical;
					segments.add(lineSeg);
					continue;
				}
			} else if (charRectInViewCS.left != 0 && charRectInViewCS.right != 0 && charRectInViewCS.top != 0 && charRectInViewCS.bottom != 0
					&& !overlaps(rect, charRectInViewCS) && !isSameLine(charRectInViewCS, rect, charVertical)) {
				// char is out of selection box, skip it.
				AppLogger.debug("markup", "TextSelector: out of rect , index " + index);
				// A character is dropped only when all four edges are non-zero, it misses the box
				// and it is off the box's line; the continue also keeps its origin out of the
				// line-change check.
				if (index == lineEnd) {
					// the last character is outside the box, add the open line.
					lineRects.add(tempLineRect);
					unionInto(unionRect, tempLineRect);
					Segment lineSeg = new Segment();
					lineSeg.start = segStart;
					lineSeg.end = lineEnd;
					lineSeg.vertical = charVertical;
					segments.add(lineSeg);
				}
				continue;
			} else {
				charIndices.add(index);

				// Degenerate boxes are indexed for the text but add nothing to the rectangles.
				if (charRectInViewCS.left == charRectInViewCS.right || charRectInViewCS.top == charRectInViewCS.bottom) {
					if (index == lineEnd) {
						// the last character is selected, and the rect of the char has zero width or height. add the last segment.
						lineRects.add(tempLineRect);
						unionInto(unionRect, tempLineRect);
						Segment lineSeg = new Segment();
						lineSeg.start = segStart;
						lineSeg.end = lineEnd;
						lineSeg.vertical = charVertical;
						segments.add(lineSeg);
						break;
					}
					// the character has zero width or height, skip it
					continue;
				}

				// This reads as (vertical and X moved) or (horizontal and Y moved). Each segment
				// records the range of its own line.
				if (charVertical && tempOriginX != prevOriginX || (!charVertical && tempOriginY != prevOriginY)) {                // start a new rectangle if the origin changed

					// Closes the previous line at index - 1, e.g. horizontal chars 0..3 at Y 100
					// and char 4 at Y 120 give segment 0..3 and a new rect starting at char 4.
					lineRects.add(tempLineRect);
					unionInto(unionRect, tempLineRect);
					Segment lineSeg = new Segment();
					lineSeg.start = segStart;
					lineSeg.end = index - 1;
					lineSeg.vertical = charVertical;
					segments.add(lineSeg);

					segStart = index;
					tempLineRect = charRectInViewCS;
				} else {
					unionInto(tempLineRect, charRectInViewCS);
				}

				if (index == lineEnd) {
					// last character
					unionInto(tempLineRect, charRectInViewCS);
					lineRects.add(tempLineRect);
					unionInto(unionRect, tempLineRect);
					Segment lineSeg = new Segment();
					lineSeg.start = segStart;
					lineSeg.end = lineEnd;
					lineSeg.vertical = charVertical;
					segments.add(lineSeg);
				}
			}
			// Only characters that reach this point set the origin for the next comparison.
			prevOriginX = tempOriginX;
			prevOriginY = tempOriginY;
		}
	}

	/**
	 * Grows left in place, taking the minimum bottom and the maximum top, so it assumes top is
	 * above bottom with y pointing up.
	 */
	private void unionInto(RectF left, RectF right) {
		if (right.left < left.left) {
			left.left = right.left;
		}

		if (right.right > left.right) {
			left.right = right.right;
		}

		if (right.bottom < left.bottom) {
			left.bottom = right.bottom;
		}

		if (right.top > left.top) {
			left.top = right.top;
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	/**
	 * Checks if two rectangles overlap.
	 */
	private boolean overlaps(RectF r1, RectF r2) {
		// Compares twice the distance between centres with the sum of the widths, e.g. 0..10 and
		// 8..20 give 18 < 22, so they overlap on x.
		float o1 = Math.abs(r1.left + r1.right - (r2.left + r2.right));
		float o2 = r1.right - r1.left + r2.right - r2.left;
		if (o1 >= o2) {
			return false;
		}

		o1 = Math.abs(r1.top + r1.bottom - (r2.top + r2.bottom));
		// Height is top - bottom here, which follows the same y-up convention as unionInto.
		o2 = r1.top - r1.bottom + r2.top - r2.bottom;
		if (o1 >= o2) {
			return false;
		}

		return true;
	}

	private boolean isSameLine(RectF r1, RectF r2, boolean vertical) {
		if (vertical) {
			// Vertical text shares a column when the x ranges intersect.
			return r1.right > r2.left && r1.left < r2.right;
		} else {
			// Horizontal text is on the line when r1 lies between r2's bottom and r2's top plus
			// the tolerance.
			return r1.bottom < r2.top + lineTolerance && r1.top > r2.bottom;
		}
	}
}
