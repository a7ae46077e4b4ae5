package com.ralderia.app.util;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.doc.model.DM_Document;

/** Logs the user's editing actions on documents, and knows the icon of each annotation type. */
public class ActionLogger {
    public static void log(Context context, DM_Document document, Object action) {
        String file = document != null && document.getFileDescriptor() != null ? document.getFileDescriptor().title : null;
        AppLogger.info("ActionLogger", "edit " + file + (action != null ? " " + action : ""));
    }

    /** The drawable annot_icon_<type in lower case>, or the generic annotation icon. */
    public static int getIconResId(String type) {
        Context context = AppContext.getInstance().getContext();
        int id = type == null ? 0 : context.getResources().getIdentifier("annot_icon_" + type.toLowerCase(), "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.annot_icon;
    }
}
