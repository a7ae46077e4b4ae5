package com.ralderia.resource;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.util.AppResource;

/** The titles of the More menu's groups by their codes (2 Connect, 3 Protect, 4 Comment, 5 Form; others: plug-ins). */
public class PanelResources {
    public static String getTitle(int code) {
        switch (code) {
            case 2:
                return AppResource.getString("connected_pdf_menu_group", R.string.connected_pdf_menu_group);
            case 3:
                return AppResource.getString("jscore_panel_protect", R.string.jscore_panel_protect);
            case 4:
                return AppResource.getString("jscore_panel_comment", R.string.jscore_panel_comment);
            case 5:
                return AppResource.getString("menu_more_group_form", R.string.menu_more_group_form);
            default:
                return AppResource.getString("jscore_panel_plugins", R.string.jscore_panel_plugins);
        }
    }
}
