package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.view.dialog.FormDialog;

import java.util.UUID;

/**
 * Asks for the title of the document's new version, showing the latest version's title. OK hands
 * a new version (a new id and the title typed) to the callback.
 */
public class RegisterVersionDialog {
    private final FormDialog dialog;

    public RegisterVersionDialog(Activity activity, Object latestVersionId, Object latestTitle, final RegisterVersionCallback callback) {
        dialog = new FormDialog(activity);
        dialog.setTitle(R.string.connected_pdf_menu_register_new_version);
        dialog.getMessageView().setText(latestTitle == null ? "" : String.valueOf(latestTitle));
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = dialog.getInputEditText().getText().toString().trim();
                if (CommonUtil.isEmpty(title)) {
                    return;
                }
                dialog.dismiss();
                callback.onRegistered(new VersionInfo(UUID.randomUUID().toString(), title));
            }
        });
    }

    public FormDialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }
}
