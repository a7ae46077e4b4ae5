package com.ralderia.module.jscore;

import android.graphics.drawable.BitmapDrawable;

/**
 * One entry of the plug-in panel: a pin kind's id, its icon (a file path or URL, loaded into
 * drawable once), its title, and which cell of the icon strip shows (0 off, 1 on).
 */
class PanelItem
{
    String id;
    String iconName;
    CharSequence title;
    int iconIndex;
    BitmapDrawable drawable;

    PanelItem(String id, String iconName, CharSequence title)
    {
        this.id = id;
        this.iconName = iconName;
        this.title = title;
    }
}
