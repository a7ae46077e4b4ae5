/*
 * Tool for the "PolyLine" annotation type; its constructor reads two integer settings,
 * "StartArrowStyle" and "EndArrowStyle" (each defaulting to 0), into the inherited fields
 * savedState and sequence.
 */
package com.ralderia.annot.polygon;

import com.ralderia.app.util.ActionLogger;

import java.util.ArrayList;

class PolyLineTool extends PolygonToolBase {

	public PolyLineTool(PolygonHelper renderer) {
		super("PolyLineTool", renderer);
		this.savedState = ActionLogger.readInt(this.settings, "StartArrowStyle", 0);
		this.sequence = ActionLogger.readInt(this.settings, "EndArrowStyle", 0);
	}

	protected void resetState() {
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public ArrayList<Integer> getDisplayIcons() {
		return null;
	}

}
