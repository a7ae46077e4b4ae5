package com.ralderia.module.permission;

import android.app.Activity;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.view.dialog.FormDialog;

/** Shows what the open document allows: whether annotations may be added and whether it may be saved. */
public class PermissionInfoDialog {
    public void show() {
        Activity activity = AppContext.getInstance().getReader().getFrame().getActivity();
        DM_Document doc = AppContext.getInstance().getReader().getDocumentManager().getCurrentDocument();
        if (activity == null || doc == null) {
            return;
        }
        FormDialog dialog = new FormDialog(activity);
        dialog.setTitle(R.string.connected_pdf_menu_view_permission);
        dialog.getMessageView().setText(activity.getString(R.string.permission_info_text,
                activity.getString(doc.canAddAnnot() ? R.string.permission_allowed : R.string.permission_denied),
                activity.getString(doc.canModifyFile() ? R.string.permission_allowed : R.string.permission_denied)));
        dialog.getInputEditText().setVisibility(View.GONE);
        dialog.getCancelButton().setVisibility(View.GONE);
        dialog.show();
    }
}
