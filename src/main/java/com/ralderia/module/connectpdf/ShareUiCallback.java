package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.view.dialog.FormDialog;

import java.util.ArrayList;

/** Shows the service's sharing news in the reader: who shared which document, and who has access. */
public class ShareUiCallback {
    private FormDialog dialog;

    public void showMessage(String text) {
        AppContext.getInstance().getToastManager().show(text);
    }

    /**
     * requestCode 103: the document was shared with you; 101: access was asked for; 102: access
     * was granted. acl is the rights given, link where the document can be fetched.
     */
    public void showShareInfo(int requestCode, String who, String docName, int acl, String link) {
        int text = requestCode == 101 ? R.string.cpdf_share_requested : requestCode == 102 ? R.string.cpdf_share_granted : R.string.cpdf_share_shared;
        show(AppContext.getInstance().getApplicationContext().getString(text, who, docName));
    }

    /** The users who have access, with the list's title; OK tells the listener. */
    public void showUsers(String title, String leftButton, ArrayList<String> users, final OnResultListener listener) {
        StringBuilder text = new StringBuilder();
        for (String user : users) {
            text.append(user).append('\n');
        }
        show(text.toString().trim());
        if (dialog == null) {
            return;
        }
        dialog.setTitle(title);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onResult(true, null, null, null);
                }
            }
        });
    }

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void show(String text) {
        release();
        Activity activity = ConnectPdfHelper.getCurrentActivity();
        if (activity == null) {
            return;
        }
        dialog = new FormDialog(activity);
        dialog.setTitle(R.string.connected_pdf_menu_group);
        dialog.getMessageView().setText(text);
        dialog.getInputEditText().setVisibility(View.GONE);
        dialog.getCancelButton().setVisibility(View.GONE);
        dialog.show();
    }
}
