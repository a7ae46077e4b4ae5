package com.ralderia.doc.task;

import android.graphics.Color;
import android.graphics.Point;

/**
 * Defaults shared by every page view: the colour of a page while its drawing is missing, and the
 * size a page is shown at before its real size is known (set once by PageLayout).
 */
class ViewDefaults
{
	static int pageColor = Color.WHITE;
	static Point pageSize = null;
}
