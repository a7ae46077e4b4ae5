/*
 * Tool for cloud-style polygons; its constructor reads the "FillColor" integer setting (defaulting
 * to 0xFFFF0000) into toolMode and the "FillColors" integer array into dashArray.
 */
package com.ralderia.annot.polygon;

import com.ralderia.app.util.ActionLogger;

import java.util.ArrayList;

class PolygonCloudTool extends PolygonToolBase {

	public PolygonCloudTool(PolygonHelper renderer) {
		super("PolygonCloudTool", renderer);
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
