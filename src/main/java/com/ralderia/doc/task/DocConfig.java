package com.ralderia.doc.task;

import android.graphics.Color;

/**
 * Colours of the reflowed text mode, and whether the scheduler only serves queue 4 while the view
 * is busy (scrolling or zooming).
 */
class DocConfig
{
	static int reflowBgColor = Color.WHITE;
	static int reflowTextColor = Color.BLACK;
	static boolean restrictedScheduling = false;
}
