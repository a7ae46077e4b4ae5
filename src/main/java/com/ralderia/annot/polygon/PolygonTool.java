/*
 * Tool for plain polygons; its constructor reads the "FillColor" integer setting (defaulting to
 * 0xFFFF0000) into toolMode and the "FillColors" integer array into dashArray.
 */
package com.ralderia.annot.polygon;

import com.ralderia.app.util.ActionLogger;

import java.util.ArrayList;

class PolygonTool extends PolygonToolBase {

	public PolygonTool(PolygonHelper renderer) {
		super("PolygonTool", renderer);
		this.toolMode = ActionLogger.readInt(this.settings, "FillColor", 0xFFFF0000);
		this.dashArray = ActionLogger.readIntArray(settings, "FillColors");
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
